/*
 * Checks both game screens, portrait and landscape, under Robolectric: each loads the "url" extra
 * in its web view, lets ordinary links load, and on its own exit URL reports the leave to the
 * backend as game/leaveNative/{userId} and finishes. Its back button instead opens the quit
 * dialog, and confirming there sends the same report and finishes. The shared helpers take the
 * screen class and its web view id, so each test runs the same steps on both layouts.
 */
package com.ixvolix.superslot

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.ixvolix.superslot.dialogs.QuitDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GameScreensTest {

    @Before
    fun setUp() = TestBackend.reset()

    /**
     * Starts the screen with the extras it reads, "url" and "userId", and returns it with its web
     * view.
     */
    private fun start(screen: Class<out AppCompatActivity>, webViewId: Int): Pair<AppCompatActivity, WebView> {
        val intent = Intent(RuntimeEnvironment.getApplication(), screen)
            .putExtra("url", "https://games.example/play").putExtra("userId", "user1")
        val game = Robolectric.buildActivity(screen, intent).setup().get()
        return game to game.findViewById(webViewId)
    }

    /**
     * A bare main-frame GET with a gesture, so the client's request-taking
     * shouldOverrideUrlLoading overload is the one called.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * false means the web view loads the URL itself and the screen stays; true means the screen
     * took over, reported the leave and finished.
     */
    private fun leavesOnExitUrl(screen: Class<out AppCompatActivity>, webViewId: Int, otherUrl: String, exitUrl: String) {
        val (game, web) = start(screen, webViewId)
        assertEquals("https://games.example/play", shadowOf(web).lastLoadedUrl)
        val client = shadowOf(web).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(web, request(otherUrl)))
        assertFalse(game.isFinishing)
        assertTrue(client.shouldOverrideUrlLoading(web, request(exitUrl)))
        assertEquals("/slg/v1/game/leaveNative/user1", TestBackend.take("/slg/v1/game/leaveNative").path)
        assertTrue(game.isFinishing)
    }

    @Test
    fun portraitGameLeavesOnItsExitUrl() = leavesOnExitUrl(WebViewVertical::class.java, R.id.wv_vertical,
        "https://games.example/next", "https://app.gamehost.example/lobby")

    @Test
    fun landscapeGameLeavesOnItsExitUrl() = leavesOnExitUrl(WebViewLandScape::class.java, R.id.wv_landsacpe,
        "http://android.gamehub.example/exit", "https://Android.GameHub.example/exit")

    @Test
    fun backButtonAsksThenReportsTheQuit() {
        for ((screen, webViewId) in listOf(WebViewVertical::class.java to R.id.wv_vertical, WebViewLandScape::class.java to R.id.wv_landsacpe)) {
            val (game, web) = start(screen, webViewId)
            (web.parent as ViewGroup).getChildAt(1).performClick()
            // The dialog is added through a fragment transaction, so it appears only after the
            // looper has run.
            awaitMain { game.supportFragmentManager.findFragmentByTag(QuitDialog.TAG) != null }
            val dialog = (game.supportFragmentManager.findFragmentByTag(QuitDialog.TAG) as QuitDialog).dialog!!
            dialog.findViewById<View>(R.id.frm_confirm).performClick()
            assertEquals("/slg/v1/game/leaveNative/user1", TestBackend.take("/slg/v1/game/leaveNative").path)
            assertTrue(game.isFinishing)
        }
    }
}
