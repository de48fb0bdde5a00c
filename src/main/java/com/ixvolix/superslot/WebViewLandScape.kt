/*
 * Shows a full-screen landscape game page in a WebView, loaded from the URL and user id carried by
 * the launching intent. Navigating to one specific https host counts as the exit signal: the
 * activity reports the quit through ServiceHelper and goes back. The layout's back control opens a
 * QuitDialog; confirming it plays a click, reports the quit and finishes. Lifecycle callbacks
 * pause and resume WebView timers, release the WebView and SoundPool on destroy, and re-apply
 * immersive mode whenever the window regains focus.
 */
package com.ixvolix.superslot

import android.annotation.SuppressLint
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

class WebViewLandScape : AppCompatActivity() {

    private lateinit var wv: WebView
    private lateinit var soundPool: SoundPool
    private lateinit var userId: String
    /**
     * Stays 0 until soundPool.load returns the id of the loaded click sound.
     */
    private var clickSoundId = 0

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This has to run before setContentView; requesting a window feature after content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.web_view_land_scape_activity)

        wv = findViewById(R.id.wv_landsacpe)

        wv.settings.apply {
            javaScriptEnabled = true
            loadWithOverviewMode = true
            // The game page needs JavaScript, and DOM storage gives it localStorage.
            domStorageEnabled = true
        }

        wv.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {

                // Reaching the exit URL ends the game session and leaves the screen
                val requestUrl = request?.url
                // Scheme and host are compared case-insensitively, and path and query are ignored,
                // so any URL on this host ends the session. Returning true stops the WebView from
                // loading it.
                if (requestUrl != null &&
                    "https".equals(requestUrl.scheme, ignoreCase = true) &&
                    "android.gamehub.example".equals(requestUrl.host, ignoreCase = true)
                ) {

                    ServiceHelper.with(this@WebViewLandScape).quit(userId)
                    onBackPressed()

                    return true
                }
                // Every other URL falls through to the default handling, which lets the WebView
                // load it itself.
                return super.shouldOverrideUrlLoading(view, request)

            }
        }

        val link = intent.getStringExtra(EXTRA_URL)
        // userId is assigned before loadUrl, so the lateinit is set before the exit check above
        // can run for this page.
        userId = intent.getStringExtra(EXTRA_USER_ID) ?: ""
        Log.d("AUN", userId)
        // A missing URL extra becomes an empty string instead of null.
        wv.loadUrl(link.orEmpty())

        loadClickSound()
    }


    private fun loadClickSound() {
        // SoundPool.Builder exists from API 21; older devices use the constructor. Both allow one
        // stream, so a new click cuts off the previous one.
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

        // Loading is asynchronous, so playing before it completes produces no sound.
        clickSoundId = soundPool.load(this, R.raw.button_click, 1)
    }

    private fun clickEffect() {
        Log.d("AUN", "sound")
        // Plays at full volume on both channels, once (loop 0), at normal speed (rate 1.0).
        soundPool.play(clickSoundId, 1.0f, 1.0f, 0, 0, 1.0f)
    }


    /**
     * Only confirm is wired here: it dismisses the dialog, reports the quit and finishes the
     * activity. Cancel keeps the builder's own behavior.
     */
    private fun onBackDialog() {

        clickEffect()

        QuitDialog.Builder(supportFragmentManager)
            .setTitleText(resources.getString(R.string.quit_dialog_title))
            .setConfirmText(resources.getString(R.string.quit_dialog_confirm))
            .setCancelText(resources.getString(R.string.quit_dialog_cancel))
            .setOnConfirm { dialog ->

                clickEffect()

                dialog.dismiss()

                ServiceHelper.with(this@WebViewLandScape).quit(userId)

                finish()
            }
            .build()
            .show()

    }


    /**
     * The View parameter matches the signature that android:onClick handlers in a layout need.
     */
    fun onBack(view: View) {
        onBackDialog()
    }

    override fun onDestroy() {
        super.onDestroy()
        wv.destroy()
        soundPool.release()
    }

    override fun onPause() {
        super.onPause()
        // pauseTimers applies to every WebView in the process, not only wv, so resumeTimers must
        // follow in onResume.
        wv.pauseTimers()
    }

    override fun onResume() {
        super.onResume()
        wv.resumeTimers()
    }

    @Suppress("DEPRECATION")
    private fun hideSystemUI() {
        // Immersive mode hides the status and navigation bars until the user swipes from an edge.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    @Suppress("DEPRECATION")
    private fun showSystemUI() {
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // When focus comes back, for example after a dialog closes or the bars were swiped in, the
        // bars are hidden again.
        if (hasFocus) hideSystemUI()
    }

}
