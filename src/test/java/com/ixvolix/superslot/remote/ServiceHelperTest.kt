/*
 * Checks how ServiceHelper.updateVersion turns the backend's answer into a callback: success only
 * when the reply carries a download URL, and failure otherwise, with the reply's description, or
 * an empty text on an HTTP error.
 */
package com.ixvolix.superslot.remote

import com.ixvolix.superslot.TestBackend
import com.ixvolix.superslot.awaitMain
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ServiceHelperTest {

    @Before
    fun setUp() = TestBackend.reset()

    /** What updateVersion reports for this answer of the backend. */
    private fun check(answer: MockResponse): String {
        TestBackend.update = answer
        var result: String? = null
        ServiceHelper.with(RuntimeEnvironment.getApplication()).updateVersion(object : UpdateVersionCallback {
            override fun onSuccess(response: AppVersionResponse) { result = "success ${response.data.url}" }
            override fun onFailure(error: String) { result = "failure $error" }
        })
        awaitMain { result != null }
        return result!!
    }

    @Test
    fun updateVersionSucceedsOnlyWithAUrl() {
        assertEquals("success https://dl.example/app.apk", check(TestBackend.version("https://dl.example/app.apk")))
        assertEquals("failure latest", check(TestBackend.version("")))
        // A 500 answer has no description to pass on, so the failure text is empty.
        assertEquals("failure ", check(MockResponse().setResponseCode(500)))
    }
}
