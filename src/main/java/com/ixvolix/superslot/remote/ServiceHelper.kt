/*
 * Sets up one Retrofit client over OkHttp, with a disk cache, an AppInterceptor, lenient Gson
 * parsing and an RxJava3 call adapter, then sends four kinds of request through it: quit, FCM
 * token update, FCM login binding and version check. The only instance comes from with(context),
 * which builds it on the first call and later just swaps the stored context. The client is built
 * once in init, so a later context swap does not change the interceptor or the cache directory.
 * Each request is enqueued to run asynchronously, and its URL is logged before it is sent. Only
 * the version check reports back to its caller; the other results are only logged.
 */
package com.ixvolix.superslot.remote

import android.content.Context
import android.util.Log
import com.google.gson.GsonBuilder
import hu.akarnokd.rxjava3.retrofit.RxJava3CallAdapterFactory
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ServiceHelper private constructor(private var context: Context) {

    private val api: ApiService

    init {
        val cacheSize: Long = 10 * 1024 * 1024 // 10 MB
        // Each construction gets a new random subdirectory under the app cache dir, so responses
        // cached by an earlier instance are not read back.
        val cache = Cache(File(context.cacheDir, UUID.randomUUID().toString()), cacheSize)

        // The interceptor keeps the context passed at construction, not any context set later
        // through with().
        val appInterceptor = AppInterceptor(context)
        val httpClient = OkHttpClient.Builder()
            .cache(cache)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .connectTimeout(60, TimeUnit.SECONDS)
            .addInterceptor(appInterceptor)
            .build()

        // Lenient mode lets Gson accept JSON that strict parsing would reject.
        val gson = GsonBuilder()
            .setLenient()
            .create()

        val retrofit = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(httpClient)
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
        api = retrofit.create(ApiService::class.java)
    }

    fun quit(user: String) {
        // request() builds the outgoing request without running it, so its URL can be logged
        // before enqueue.
        val apiCall = api.quit(user)
        Log.d(
            "Start",
            "Quit Req :" + apiCall.request()
                .url + " on user :" + user + " "
        )

        // onResponse runs for any HTTP reply, including error statuses; a null body is logged as
        // the text "null".
        apiCall.enqueue(object : Callback<BaseResponse?> {
            override fun onResponse(
                call: Call<BaseResponse?>,
                response: Response<BaseResponse?>
            ) {
                Log.d(
                    "Start",
                    "Quit Res Success :" + response.body()
                        .toString()
                )
            }

            override fun onFailure(call: Call<BaseResponse?>, t: Throwable) {
                Log.d(
                    "Start",
                    "Quit Res Fail :" + t.message
                )
            }
        })

    }

    /**
     * A successful HTTP reply counts as success only when the body's data.url is non-empty. For
     * example, a 404 with no body gives url "" and leads to onFailure("").
     */
    fun updateVersion(callback: UpdateVersionCallback?) {
        val apiCall = api.updateVersion()
        Log.d(
            "Start",
            "updateVersion Req :" + apiCall.request()
                .url + " "
        )
        apiCall.enqueue(object : Callback<AppVersionResponse> {
            override fun onFailure(call: Call<AppVersionResponse>, t: Throwable) {
                // Network or parsing errors with no message are passed on as an empty string.
                callback?.onFailure(t.message ?: "")
            }

            override fun onResponse(
                call: Call<AppVersionResponse>,
                response: Response<AppVersionResponse>
            ) {
                val data = response.body()
                val url = data?.data?.url ?: ""
                if (url.isNotEmpty()) {
                    callback?.onSuccess(data ?: AppVersionResponse())
                } else {
                    callback?.onFailure(data?.messageDescription ?: "")
                }

            }
        })
    }


    /**
     * Sends the same token and user payload as fcmUserId, but to the updateFCM endpoint; the
     * outcome is only logged.
     */
    fun updateFCM(fcmToken: String, userId: String) {
        val dataFcmToken = DataFcmToken(fcmToken, userId)
        val apiCall = api.updateFCM(dataFcmToken)
        Log.d(
            "Start",
            "updateFCM Req :" + apiCall.request()
                .url + " "
        )
        apiCall.enqueue(object : Callback<FcmTokenResponse?> {
            override fun onResponse(
                call: Call<FcmTokenResponse?>,
                response: Response<FcmTokenResponse?>
            ) {
                Log.d(
                    "Start",
                    "UpdateFCM Res Success :" + response.body()
                )
                Log.d("", call.toString())
            }

            override fun onFailure(call: Call<FcmTokenResponse?>, t: Throwable) {
                Log.d(
                    "Start",
                    "UpdateFCM Res Fail :" + t.message
                )
            }
        })
    }

    /**
     * Posts the token and user pair to loginFcmUserId; nothing is reported back to the caller.
     */
    fun fcmUserId(fcmToken: String, userId: String) {
        val dataFcmToken = DataFcmToken(fcmToken, userId)
        val apiCall = api.loginFcmUserId(dataFcmToken)
        Log.d(
            "Start",
            "fcmUserId Req :" + apiCall.request()
                .url + " "
        )
        apiCall.enqueue(object : Callback<FcmTokenResponse?> {
            override fun onResponse(
                call: Call<FcmTokenResponse?>,
                response: Response<FcmTokenResponse?>
            ) {
                Log.d(
                    "Start",
                    "loginFcmUserId Res Success :" + response.body()
                )
            }

            override fun onFailure(call: Call<FcmTokenResponse?>, t: Throwable) {
                Log.d(
                    "Start",
                    "loginFcmUserId Res Fail :" + t.message
                )
            }
        })
    }


    companion object {
        /**
         * The system property "api.base.url" overrides the built-in default base URL when it is
         * set.
         */
        private val BASE_URL = System.getProperty("api.base.url") ?: "https://api.game-backend.example/slg/v1/"
        private var instance: ServiceHelper? = null

        /**
         * Synchronized so that concurrent first calls cannot build two clients, each with its own
         * cache directory.
         */
        @Synchronized
        fun with(context: Context): ServiceHelper {
            if (instance == null) {
                instance = ServiceHelper(context)
            } else if (context != instance!!.context) {
                instance!!.context = context
            }
            return instance!!
        }
    }
}
