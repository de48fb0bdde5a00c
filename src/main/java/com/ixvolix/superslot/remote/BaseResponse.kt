/*
 * Reply of the quit call, with a numeric code defaulting to 998.
 */
package com.ixvolix.superslot.remote

import com.google.gson.annotations.SerializedName

data class BaseResponse(
    @SerializedName("code")
    val code: Int = 998,
    @SerializedName("message")
    val message: String = "",
)
