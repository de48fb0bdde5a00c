/*
 * Receives the version check result: a message, or a response with a download URL.
 */
package com.ixvolix.superslot.remote

interface UpdateVersionCallback {
    fun onFailure(error: String)
    fun onSuccess(response: AppVersionResponse)
}
