/*
 * Drives the splash screen under Robolectric against the local TestBackend: its video and click
 * sound, push-token registration at start, the update check that follows the end of the video, and
 * each way out of that check (no update, no server, download and install, failed download, skip,
 * quit), plus the back-button quit dialog and deep-link forwarding. Every test starts from
 * TestBackend.reset, so neither the update answer nor recorded requests leak between tests.
 * Backend answers and started activities arrive asynchronously, so the helpers pump the main
 * looper through awaitMain until the expected intent or dialog is there.
 */
package com.ixvolix.superslot

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.media.SoundPool
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.messaging.FirebaseMessaging
import com.ixvolix.superslot.dialogs.QuitDialog
import com.karumi.dexter.DexterActivity
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ActivitySplashScreenTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestBackend.reset()

    /**
     * setup runs the activity through create, start and resume; a null intent gives the activity
     * Robolectric's default launch intent.
     */
    private fun startSplash(intent: Intent? = null) =
        Robolectric.buildActivity(ActivitySplashScreen::class.java, intent).setup().get()

    /**
     * Calls the completion listener the activity set on its VideoView directly, since playback
     * never finishes on its own here; this is what sets off the update check.
     */
    private fun endVideo(splash: ActivitySplashScreen) =
        shadowOf(splash.findViewById<VideoView>(R.id.video_view)).onCompletionListener.onCompletion(null)

    /**
     * nextStartedActivity removes each intent it returns, so while waiting for a given action, any
     * earlier started intent with another action is consumed and lost.
     */
    private fun awaitStarted(action: String? = null): Intent {
        var started: Intent? = null
        awaitMain {
            started = shadowOf(app).nextStartedActivity
            started != null && (action == null || started!!.action == action)
        }
        return started!!
    }

    /**
     * Idling first lets the pending fragment transaction commit; the cast fails if the last
     * fragment added is not the quit dialog.
     */
    private fun quitDialog(activity: AppCompatActivity): QuitDialog {
        shadowOf(Looper.getMainLooper()).idle()
        return activity.supportFragmentManager.fragments.last() as QuitDialog
    }

    private fun click(dialog: Dialog?, id: Int) = dialog!!.findViewById<View>(id).performClick()

    @Test
    fun showsSplashVideoAndLoadsClickSound() {
        val splash = startSplash()
        val video = shadowOf(splash.findViewById<VideoView>(R.id.video_view))
        assertEquals("android.resource://com.ixvolix.superslot/${R.raw.splash_video}", video.videoURIString)
        // The back press plays the click sound; the private soundPool field is read by reflection
        // to ask its shadow whether that resource was played.
        splash.onBackPressed()
        val soundPool = splash.javaClass.getDeclaredField("soundPool").apply { isAccessible = true }.get(splash)
        assertTrue(shadowOf(soundPool as SoundPool).wasResourcePlayed(R.raw.button_click))
    }

    @Test
    fun registersPushTokenAtStart() {
        startSplash()
        shadowOf(Looper.getMainLooper()).idle()
        // Registration at start sends an empty username; the token must be the same one
        // FirebaseMessaging hands out in this process.
        val body = TestBackend.take("/slg/v1/broadcast/setDevice").body.readUtf8()
        val token = FirebaseMessaging.getInstance().token.result
        assertEquals("""{"token":"$token","username":"","platform":"android"}""", body)
    }

    @Test
    fun noNewerVersionOrNoServerOpensMainActivityWithUrl() {
        // Two answers that must both lead straight on: a version reply with an empty URL, and a
        // server that drops the connection before answering.
        for (answer in listOf(TestBackend.version(""), MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START))) {
            TestBackend.update = answer
            val splash = startSplash()
            endVideo(splash)
            assertEquals("/slg/v1/updateVersion/android?version=1.4", TestBackend.take("/slg/v1/updateVersion").path)
            val started = awaitStarted()
            assertEquals(MainActivity::class.java.name, started.component!!.className)
            // Without a deep link, MainActivity still gets a URL: this is the one the splash hands
            // on when no link came in.
            assertEquals("https://app.example", started.getStringExtra(Constants.EXTRA_DEEPLINK_URL))
        }
    }

    /**
     * Makes the update check answer with a download URL on the local server, so the splash offers
     * an update; then confirms it, either with the storage permission granted or by denying it
     * through Dexter.
     */
    private fun offerUpdate(path: String, granted: Boolean = true): ActivitySplashScreen {
        TestBackend.update = TestBackend.version(TestBackend.server.url(path).toString())
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val splash = startSplash()
        endVideo(splash)
        // The update dialog comes only after the backend's answer is back, so the test waits for
        // it instead of reading it at once.
        awaitMain { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(splash.getString(R.string.quit_dialog_update),
            dialog.findViewById<TextView>(R.id.tv_title_alert_dialog)!!.text)
        click(dialog, R.id.frm_confirm_alert_dialog)
        if (!granted) {
            // Dexter asks through its own activity, and the user denies
            val dexter = Robolectric.buildActivity(DexterActivity::class.java, awaitStarted()).setup().get()
            // Feeding Dexter's activity a denied result under the request code it used completes
            // the permission request as a refused one.
            dexter.onRequestPermissionsResult(shadowOf(dexter).lastRequestedPermission.requestCode,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        return splash
    }

    @Test
    fun newerVersionIsDownloadedAndInstalled() {
        // Without the storage permission too: the APK goes to the app's own cache
        for (granted in listOf(false, true)) {
            // Both runs write the same file name, so the granted run overwrites the APK left by
            // the denied one.
            val splash = offerUpdate("/superslot.apk", granted)
            val install = awaitStarted(Intent.ACTION_INSTALL_PACKAGE)
            val apk = File(splash.externalCacheDir, "superslot.apk")
            assertTrue(apk.readBytes().contentEquals(TestBackend.apk))
            // The install intent carries a FileProvider content URI under the app's authority and
            // its external-cache path name, not a file URI.
            assertEquals(Uri.parse("content://com.ixvolix.superslot.pord.fileprovider/external_cache/superslot.apk"), install.data)
            val progress = splash.mProgressDialog!!.dialog!!
            // Progress reaches 100 % before completion closes the dialog.
            assertEquals("Downloading... 100 %", progress.findViewById<TextView>(R.id.tv_downloading)!!.text.toString())
            assertFalse(progress.isShowing)
        }
    }

    @Test
    fun failedDownloadClosesTheProgressAndGoesOn() {
        // The server cuts this download off mid-body; the stub download manager retries once and
        // then reports onDownloadFailed, which the splash logs under the tag AUN.
        val splash = offerUpdate("/broken.apk")
        awaitMain { ShadowLog.getLogsForTag("AUN").any { it.msg == "onDownloadFailed" } }
        assertFalse(splash.mProgressDialog!!.dialog!!.isShowing)
        assertEquals(MainActivity::class.java.name, awaitStarted().component!!.className)
    }

    @Test
    fun skippingTheUpdateGoesOnAndClosingAsksToQuit() {
        val splash = startSplash()
        // Calls alertUpdate directly, without the backend, three times: skip goes on to
        // MainActivity, close then cancel keeps the splash open, close then confirm finishes it.
        splash.alertUpdate()
        click(ShadowDialog.getLatestDialog(), R.id.tv_skip_alert_dialog)
        assertEquals(MainActivity::class.java.name, awaitStarted().component!!.className)
        splash.alertUpdate()
        click(ShadowDialog.getLatestDialog(), R.id.iv_close_alert_dialog)
        click(quitDialog(splash).dialog, R.id.tv_cancel)
        assertFalse(splash.isFinishing)
        splash.alertUpdate()
        click(ShadowDialog.getLatestDialog(), R.id.iv_close_alert_dialog)
        click(quitDialog(splash).dialog, R.id.frm_confirm)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun backAsksBeforeLeaving() {
        // The controller is kept so the same activity can be recreated below.
        val controller = Robolectric.buildActivity(ActivitySplashScreen::class.java).setup()
        controller.get().onBackPressed()
        quitDialog(controller.get())
        // Recreated with the dialog open, as on rotation: the copy without texts and callbacks closes
        val splash = controller.recreate().get()
        assertTrue(splash.supportFragmentManager.fragments.none { it is QuitDialog })
        splash.onBackPressed()
        val dialog = quitDialog(splash)
        assertEquals(splash.getString(R.string.quit_dialog_title), dialog.dialog!!.findViewById<TextView>(R.id.tv_title).text)
        click(dialog.dialog, R.id.tv_cancel)
        assertFalse(splash.isFinishing)
        splash.onBackPressed()
        click(quitDialog(splash).dialog, R.id.frm_confirm)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun deepLinkOpensItsUrl() {
        val link = "https://app.example/promo?id=7"
        // The deep-link activity forwards the link to the splash, the splash hands it to
        // MainActivity once the video ends, and the web view loads it unchanged.
        Robolectric.buildActivity(DeepLinkActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup()
        val splash = startSplash(awaitStarted())
        endVideo(splash)
        val main = Robolectric.buildActivity(MainActivity::class.java, awaitStarted()).setup().get()
        assertEquals(link, shadowOf(main.findViewById<CustomWebView>(R.id.wv_main)).lastLoadedUrl)
    }
}
