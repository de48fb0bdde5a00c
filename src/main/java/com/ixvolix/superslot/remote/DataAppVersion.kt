/*
 * Nested data of the version reply, where url stays empty if absent.
 */
package com.ixvolix.superslot.remote

import com.google.gson.annotations.SerializedName

data class DataAppVersion(
    @SerializedName("url")
    val url: String = ""
)
