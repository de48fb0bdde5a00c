/*
 * Hosts a full-screen WebView that loads a URL from the launching intent and ties a user id from
 * the same intent to quit reports. A WebViewClient watches navigation. Any URL containing a fixed
 * host string ends the session through ServiceHelper and a back press instead of loading. Leaving
 * through the on-screen back control plays a click from a one-stream SoundPool, then asks for
 * confirmation with QuitDialog before reporting the quit and finishing. The lifecycle callbacks
 * pause and resume WebView timers, release the WebView and sound pool on destroy, and re-enter
 * immersive mode whenever the window regains focus.
 */
package com.ixvolix.superslot

import android.graphics.Bitmap
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.ixvolix.superslot.Constants.EXTRA_URL
import com.ixvolix.superslot.Constants.EXTRA_USER_ID
import com.ixvolix.superslot.dialogs.QuitDialog
import com.ixvolix.superslot.remote.ServiceHelper

class WebViewVertical : AppCompatActivity() {

    /**
     * Assigned in onCreate and destroyed in onDestroy; reading it before onCreate assigns it
     * throws, as with any lateinit property.
     */
    private lateinit var wv: WebView
    /**
     * Read from the intent, with a missing extra turned into an empty string, so quit reports
     * always get a non-null id.
     */
    private lateinit var userId: String

    //sound
    private lateinit var soundPool: SoundPool
    /**
     * Holds the id returned by SoundPool.load and stays 0 until loadClickSound has run.
     */
    private var clickSoundId = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView, since window features cannot be requested once content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        //hide status bar
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        setContentView(R.layout.web_view_vertical_activity)

        wv = findViewById(R.id.wv_vertical)

        // userId is assigned further down, yet this callback can read it, because no navigation
        // happens before loadUrl at the end of onCreate.
        wv.webViewClient = object : WebViewClient() {

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            //BLOCK SPECIFIC URL
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // A requested URL containing the host string anywhere ends the session: a quit is
                // reported for userId, the activity backs out, and returning true stops the
                // WebView from loading it. Every other URL gets the default handling. A null
                // request becomes the text null, which never matches.
                return if (request?.url.toString().contains("https://app.gamehost.example")) {
                    ServiceHelper.with(this@WebViewVertical).quit(userId)
                    onBackPressed()
                    true
                } else
                    super.shouldOverrideUrlLoading(view, request)
            }

        }


        // JavaScript and DOM storage let the page run as a web app, while wide viewport plus
        // overview mode scale it to fit the screen width.
        wv.settings.apply {
            //ENABLE JAVA SCRIPT
            javaScriptEnabled = true
            //ENABLE OVERVIEW MODE
            loadWithOverviewMode = true
            //ENABLE DOM STORAGE
            domStorageEnabled = true
            //ENABLE CONTENT MATCHING WITH VIEW PORT
            useWideViewPort = true
        }

        val link = intent.getStringExtra(EXTRA_URL)
        userId = intent.getStringExtra(EXTRA_USER_ID).orEmpty()

        Log.d("AUN", userId)
        // A missing URL extra loads an empty string.
        wv.loadUrl(link.orEmpty())

        //init sound
        loadClickSound()
    }

    //sound
    private fun loadClickSound() {
        // From API 21 the builder form with sonification attributes is used; older devices fall
        // back to the legacy constructor on the music stream. Both allow only one stream, so a new
        // click replaces one still playing.
        soundPool = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            SoundPool.Builder()
                .setMaxStreams(1)
                .setAudioAttributes(audioAttributes)
                .build()
        } else {
            SoundPool(1, AudioManager.STREAM_MUSIC, 0)
        }

        // Loading is asynchronous, so a click played right after start-up may be silent.
        clickSoundId = soundPool.load(this, R.raw.button_click, 1)
    }

    private fun clickEffect() {
        Log.d("AUN", "sound")
        // Plays at full volume on both channels, with priority 0, no loop and normal rate.
        soundPool.play(clickSoundId, 1F, 1F, 0, 0, 1F)
    }

    /**
     * Takes a View so it fits a click-handler signature; the view itself is ignored.
     */
    fun onBack(view: View) {
        onBackDialog()
    }


    private fun onBackDialog() {
        clickEffect()
        // Only a confirm callback is set here. It reports the quit before finish, so the report is
        // made while this activity is still alive.
        QuitDialog.Builder(supportFragmentManager)
            .setTitleText(resources.getString(R.string.quit_dialog_title))
            .setConfirmText(resources.getString(R.string.quit_dialog_confirm))
            .setCancelText(resources.getString(R.string.quit_dialog_cancel))
            .setOnConfirm { dialog ->
                clickEffect()
                dialog.dismiss()
                ServiceHelper.with(this).quit(userId)
                finish()
            }
            .build().show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both resources are owned by this activity for its whole life and are released only here.
        wv.destroy()
        soundPool.release()
    }

    //when user press home button
    override fun onPause() {
        super.onPause()
        // pauseTimers acts on every WebView in the process, not only this one, and is undone by
        // the resumeTimers call in onResume.
        wv.pauseTimers()
    }

    //when user resume app
    override fun onResume() {
        super.onResume()
        wv.resumeTimers()
    }

    /**
     * Uses non-sticky immersive mode: a swipe brings the bars back, and they stay until this runs
     * again on the next focus gain.
     */
    private fun hideSystemUI() {
        // Enables regular immersive mode.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }

    // Shows the system bars by removing all the flags
// except for the ones that make the content appear under the system bars.
    private fun showSystemUI() {
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus returns after dialogs close or when the user comes back, which is when the bars
        // may have reappeared, so immersive mode is applied again.
        if (hasFocus) {
            hideSystemUI()
        }
    }
}
