/*
 * Receives an FCM token result, either error text or the parsed response.
 */
package com.ixvolix.superslot.remote

interface UpdateFCMTokenCallback {
    fun onFailure(error: String)
    fun onSuccess(response: FcmTokenResponse)
}
