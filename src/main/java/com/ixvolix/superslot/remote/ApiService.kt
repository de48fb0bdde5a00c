/*
 * Retrofit endpoints for a version check, leaving a game session, and registering an FCM device
 * token with or without a username. Each returns a Call that the caller must enqueue or execute.
 * Bodies and replies map onto the Gson-annotated classes in this package.
 */
package com.ixvolix.superslot.remote

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {

    @Headers("Content-Type: application/json")
    @GET("updateVersion/android")
    fun updateVersion(@Query("version") versionName: String = "1.4"): Call<AppVersionResponse>

    @Headers("Content-Type: application/json")
    @GET("game/leaveNative/{user}")
    fun quit(@Path("user") username: String = "usertest11"): Call<BaseResponse>

    @POST("broadcast/setDevice")
    fun updateFCM(@Body dataFcm: DataFcmToken): Call<FcmTokenResponse>

    @POST("broadcast/setDeviceWithUsername")
    fun loginFcmUserId(@Body dataFcm: DataFcmToken): Call<FcmTokenResponse>

}
