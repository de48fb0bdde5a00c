package com.ixvolix.superslot

import android.os.Looper
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * The game backend for the tests: one local server for the whole run, as ServiceHelper builds
 * its client once. Set up before ServiceHelper loads.
 */
object TestBackend {
    val apk = ByteArray(64 * 1024) { it.toByte() }
    private val requests = LinkedBlockingQueue<RecordedRequest>()

    /** The answer to the update check. */
    @Volatile var update = version("")

    fun version(url: String): MockResponse =
        MockResponse().setBody("""{"messageCode":0,"messageDescription":"latest","data":{"url":"$url"}}""")

    val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                val path = request.path!!
                return when {
                    path.startsWith("/slg/v1/updateVersion/") -> update
                    path == "/superslot.apk" -> MockResponse().setBody(Buffer().write(apk))
                    path == "/broken.apk" -> MockResponse().setBody(Buffer().write(apk)).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY)
                    path.startsWith("/slg/v1/") -> MockResponse().setBody("""{"messageCode":"0000"}""")
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        start()
        System.setProperty("api.base.url", url("/slg/v1/").toString())
        // As on a device, where Retrofit answers on the main thread
        System.setProperty("java.vm.name", "Dalvik")
    }

    fun reset() {
        update = version("")
        requests.clear()
    }

    /** The next request to a path that starts with this, within ten seconds. */
    fun take(path: String): RecordedRequest {
        while (true) {
            val request = requests.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no request to $path")
            if (request.path!!.startsWith(path)) return request
        }
    }
}

/** Runs the main looper until the condition holds, for at most ten seconds. */
fun awaitMain(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    fail("condition not met in time")
}
