/*
 * Request body for both FCM registration calls, whose platform default matches the Platform header
 * AppInterceptor adds.
 */
package com.ixvolix.superslot.remote

import com.google.gson.annotations.SerializedName

data class DataFcmToken(
    @SerializedName("token")
    val token: String = "",

    @SerializedName("username")
    val username: String = "",

    @SerializedName("platform")
    val platform: String = "android"
)
