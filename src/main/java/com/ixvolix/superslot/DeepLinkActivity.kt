/*
 * Takes the data URI from the launching intent, passes it as a string to the splash screen under
 * EXTRA_DEEPLINK_URL, and finishes.
 */
package com.ixvolix.superslot

import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import com.ixvolix.superslot.Constants.EXTRA_DEEPLINK_URL

class DeepLinkActivity : AppCompatActivity() {

    private var mData = ""

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        intent?.also {
            val data = it.data
            // Without a data URI nothing is started, and this activity stays open.
            if (data != null) {
                Log.d("URL", data.toString())
                mData = data.toString()
                intent()
            }
        }

    }

    private fun intent() {
        val intent = Intent(this, ActivitySplashScreen::class.java)
        intent.putExtra(EXTRA_DEEPLINK_URL, mData)
        startActivity(intent)
        // Finishing removes this activity from the back stack, so Back from the splash does not
        // return to it.
        finish()
    }

}
