/*
 * Hosts the app's web front end: loads the URL from the deep-link extra in one web view with
 * JavaScript and DOM storage on, and exposes a WebAppInterface to the page's scripts as the global
 * object "Android".
 */
package com.ixvolix.superslot

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import com.ixvolix.superslot.Constants.EXTRA_DEEPLINK_URL

class MainActivity : AppCompatActivity() {

    private lateinit var wv: CustomWebView

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        wv = findViewById(R.id.wv_main)
        // A plain WebViewClient keeps followed links inside this view instead of handing them to a
        // browser.
        wv.webViewClient = WebViewClient()
        wv.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
        }
        wv.addJavascriptInterface(WebAppInterface(this), "Android")
        wv.loadUrl(intent.getStringExtra(EXTRA_DEEPLINK_URL).orEmpty())
    }
}
