/*
 * Gson model of the version-check reply. Because every parameter has a default, Kotlin generates a
 * no-argument constructor, so fields missing from the JSON keep these defaults.
 */
package com.ixvolix.superslot.remote

import com.google.gson.annotations.SerializedName

data class AppVersionResponse(
    @SerializedName("messageCode")
    val messageCode: Int = 998,
    @SerializedName("messageDescription")
    val messageDescription: String = "",
    @SerializedName("data")
    val data: DataAppVersion = DataAppVersion()
)
