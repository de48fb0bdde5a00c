/*
 * Reply to FCM registration, where messageCode is a String, unlike the Int under the same key in
 * AppVersionResponse.
 */
package com.ixvolix.superslot.remote

import com.google.gson.annotations.SerializedName

data class FcmTokenResponse(
    @SerializedName("messageCode")
    val messageCode: String = "0000",
    @SerializedName("messageDescription")
    val messageDescription: String = "",
    @SerializedName("requestID")
    val requestID: Int = 954
)
