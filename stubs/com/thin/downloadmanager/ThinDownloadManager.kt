// Stand-in for the ThinDownloadManager library, which no registry here serves: only the members
// the app calls. Each request is an HTTP GET on a thread of its own, written to the destination
// path; progress, completion and failure are reported on the main thread.
package com.thin.downloadmanager

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

interface DownloadStatusListenerV1 {
    fun onDownloadComplete(downloadRequest: DownloadRequest)
    fun onDownloadFailed(downloadRequest: DownloadRequest, errorCode: Int, errorMessage: String)
    fun onProgress(downloadRequest: DownloadRequest, totalBytes: Long, downloadedBytes: Long, progress: Int)
}

/** How long each try may wait, and how many more tries follow one that breaks off. */
class DefaultRetryPolicy {
    val timeoutMs = 5000L
    val maxRetries = 1
}

class DownloadRequest(val uri: Uri) {

    enum class Priority { NORMAL, HIGH }

    val headers = mutableMapOf<String, String>()
    var retryPolicy = DefaultRetryPolicy()
        private set
    var destinationURI: Uri? = null
        private set
    var priority = Priority.NORMAL
        private set
    var listener: DownloadStatusListenerV1? = null
        private set

    fun addCustomHeader(key: String, value: String) = apply { headers[key] = value }
    fun setRetryPolicy(policy: DefaultRetryPolicy) = apply { retryPolicy = policy }
    fun setDestinationURI(uri: Uri) = apply { destinationURI = uri }
    fun setPriority(priority: Priority) = apply { this.priority = priority }
    fun setDownloadContext(@Suppress("UNUSED_PARAMETER") context: Context) = this
    fun setStatusListener(listener: DownloadStatusListenerV1) = apply { this.listener = listener }
}

class ThinDownloadManager {

    private val mainThread = Handler(Looper.getMainLooper())
    /**
     * Unlike the ThinDownloadManager library, whose add returns an id for the download and queues
     * requests by priority for its own dispatcher threads, this stub returns nothing and starts a
     * new thread for each request, mapping HIGH priority to that thread's priority.
     */
    fun add(request: DownloadRequest) {
        Thread { download(request) }.apply {
            priority = if (request.priority == DownloadRequest.Priority.HIGH) Thread.MAX_PRIORITY else Thread.NORM_PRIORITY
        }.start()
    }

    private fun download(request: DownloadRequest) {
        val policy = request.retryPolicy
        var tries = 0
        while (true) {
            try {
                fetch(request, policy.timeoutMs)
                return report(request) { onDownloadComplete(request) }
            } catch (e: HttpError) {
                return report(request) { onDownloadFailed(request, e.code, e.message.orEmpty()) }
            } catch (e: IOException) {
                if (++tries > policy.maxRetries) {
                    return report(request) { onDownloadFailed(request, 0, e.toString()) }
                }
            }
        }
    }

    /** An answer other than 2xx: reported at once, not retried. */
    private class HttpError(val code: Int, message: String) : IOException(message)

    private fun fetch(request: DownloadRequest, timeoutMs: Long) {
        val client = OkHttpClient.Builder()
            .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .build()
        val httpRequest = Request.Builder().url(request.uri.toString())
        request.headers.forEach { (key, value) -> httpRequest.header(key, value) }
        client.newCall(httpRequest.build()).execute().use { response ->
            val body = response.body
            if (!response.isSuccessful || body == null) throw HttpError(response.code, response.message)
            val file = File(request.destinationURI?.path ?: throw HttpError(0, "no destination"))
            val total = body.contentLength()
            var done = 0L
            var lastPercent = -1
            body.byteStream().use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        val percent = if (total > 0) (done * 100 / total).toInt() else 0
                        if (percent != lastPercent) {
                            lastPercent = percent
                            val soFar = done
                            report(request) { onProgress(request, total, soFar, percent) }
                        }
                    }
                }
            }
        }
    }

    private fun report(request: DownloadRequest, event: DownloadStatusListenerV1.() -> Unit) {
        val listener = request.listener ?: return
        mainThread.post { listener.event() }
    }
}
