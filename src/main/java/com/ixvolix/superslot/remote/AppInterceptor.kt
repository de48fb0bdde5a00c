/*
 * An OkHttp interceptor that adds a fixed set of identifying headers to each request it handles
 * before passing the request down the chain.
 */
package com.ixvolix.superslot.remote

import android.content.Context
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class AppInterceptor(private val context: Context) : Interceptor {


    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        // header() replaces any earlier value of the same name, so a Content-Type set through
        // @Headers becomes form-urlencoded here. Method and body are carried over unchanged.
        val request = original.newBuilder()
            .header("User-Agent", "com.ixvolix.superslot.pord")
            .header("Accept", "application/json")
            .header("Content-Type", "application/x-www-form-urlencoded")
            .header("Platform", "android")
            .header("App-Version", "1.4")
            .method(original.method, original.body)
            .build()
        // The response is returned as received, with no retry or inspection.
        return chain.proceed(request)
    }
}
