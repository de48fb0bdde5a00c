/*
 * Starts MainActivity with a deep-link URL and tests its web view and the WebAppInterface bridge
 * it exposes to pages. Each bridge call is made directly on the instance registered under
 * "Android", the same one page scripts would reach, and its effect is read from Robolectric's
 * shadows: started intents, clipboard, backend requests, saved files, toasts, keyboard and
 * dialogs. setUp resets TestBackend so each test sees only its own requests.
 */
package com.ixvolix.superslot

import android.Manifest
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var main: MainActivity
    private lateinit var web: CustomWebView
    private lateinit var bridge: WebAppInterface

    @Before
    fun setUp() {
        TestBackend.reset()
        val intent = Intent(app, MainActivity::class.java).putExtra(Constants.EXTRA_DEEPLINK_URL, "https://app.example/lobby")
        main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        web = main.findViewById(R.id.wv_main)
        // The bridge is fetched from the web view's shadow by name, so these tests hold the very
        // object page scripts call.
        bridge = shadowOf(web).getJavascriptInterface("Android") as WebAppInterface
    }

    /**
     * Each call consumes one started intent, so every check reads only the activity its own bridge
     * call started.
     */
    private fun started() = shadowOf(main).nextStartedActivity

    @Test
    fun loadsItsUrlWithJavaScriptAndTheBridge() {
        assertEquals("https://app.example/lobby", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        assertTrue(web.settings.domStorageEnabled)
    }

    @Test
    fun sendDataOpensTheGameScreenOfItsLayout() {
        // The display argument picks the screen, VERTICAL for portrait and HORIZONTAL for
        // landscape, and all four arguments are passed on as extras of the same names.
        for ((display, screen) in listOf("VERTICAL" to WebViewVertical::class.java, "HORIZONTAL" to WebViewLandScape::class.java)) {
            bridge.sendData("https://games.example/1", display, "user1", "th")
            val intent = started()
            assertEquals(screen.name, intent.component!!.className)
            assertEquals(listOf("https://games.example/1", display, "user1", "th"),
                listOf("url", "display", "userId", "lang").map { intent.getStringExtra(it) })
        }
    }

    @Test
    fun outsideLinksOpenInTheirApp() {
        // Each of the three bridge methods hands its link to whatever app handles ACTION_VIEW for
        // it.
        val links = listOf<Pair<String, (String) -> Unit>>("https://line.example/add" to bridge::sendLine,
            "https://wallet.example/open" to bridge::openwiwallet, "https://wallet.example/get" to bridge::downloadwiwallet)
        for ((link, open) in links) {
            open(link)
            val intent = started()
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(link, intent.dataString)
        }
    }

    @Test
    fun sendCopyFillsTheClipboard() {
        bridge.sendCopy("ABC123")
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("ABC123", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun notiLoginTiesThePushTokenToTheUser() {
        bridge.notiLogin("user1")
        // The token is fetched through a Task whose result comes back on the main looper, so the
        // request is only sent once the looper has run.
        shadowOf(Looper.getMainLooper()).idle()
        val token = FirebaseMessaging.getInstance().token.result
        assertEquals("""{"token":"$token","username":"user1","platform":"android"}""",
            TestBackend.take("/slg/v1/broadcast/setDeviceWithUsername").body.readUtf8())
    }

    @Test
    fun loginDeviceIdReturnsTheAndroidId() {
        // loginDeviceID answers with Settings.Secure.ANDROID_ID, here set to a known value.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        assertEquals("a1b2c3", bridge.loginDeviceID(""))
    }

    @Test
    fun qrCodeIsSavedAsPngInPictures() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val png = app.resources.openRawResource(R.drawable.ic_trans).readBytes()
        // The picture comes in as a base64 PNG data URL, as a page would send it.
        bridge.QRCode("data:image/png;base64," + Base64.encodeToString(png, Base64.DEFAULT))
        shadowOf(Looper.getMainLooper()).idle()
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        // Exactly one folder with the snapshot_ prefix must have been made under the shared
        // Pictures directory.
        val folder = pictures.listFiles()!!.single { it.name.startsWith("snapshot_") }
        assertFalse(":" in folder.name) // shared storage refuses it
        val saved = folder.resolve("snapshot.png")
        // A PNG file starts with the bytes 0x89, 'P', 'N', 'G', so this shows decoded image data
        // was written, not the data URL text.
        assertTrue(saved.readBytes().copyOf(4).contentEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())))
        // The media scanner must be told of exactly this file, so it shows up in galleries.
        assertEquals(setOf(saved.absolutePath), ShadowMediaScannerConnection.getSavedPaths())
        assertEquals("download success", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun enterInAFieldTogglesTheKeyboardAndShowsOk() {
        val info = EditorInfo()
        // The web view sets the Done action on every input connection it makes.
        web.onCreateInputConnection(info)
        assertEquals(EditorInfo.IME_ACTION_DONE, info.imeOptions)
        // Releasing Enter in a field shows the soft keyboard and an alert dialog whose positive
        // button reads OK.
        web.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        assertTrue(shadowOf(app.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).isSoftInputVisible)
        assertEquals("OK", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).text)
    }
}
