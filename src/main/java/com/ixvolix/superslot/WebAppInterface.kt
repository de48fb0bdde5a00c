/*
 * Acts as the JavaScript bridge for a WebView. Page scripts can open the game screen as a portrait
 * or landscape activity, hand URLs to other apps, copy text, register this device's FCM token for
 * a user, read the Android ID, and save a base64 image to the gallery. Every method works through
 * the Context given at construction, which starts activities and reaches system services. Saving
 * an image first decodes the data URL and then asks for storage permission through Dexter; the
 * file is written only from the granted callback.
 */
package com.ixvolix.superslot

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.widget.Toast

import com.ixvolix.superslot.Constants.EXTRA_DISPLAY
import com.ixvolix.superslot.Constants.EXTRA_LANG
import com.ixvolix.superslot.Constants.EXTRA_URL
import com.ixvolix.superslot.Constants.EXTRA_USER_ID
import com.ixvolix.superslot.remote.ServiceHelper
import com.google.firebase.messaging.FirebaseMessaging
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener

class WebAppInterface constructor(private val mContext: Context) {

    /**
     * Only the exact, case-sensitive string "VERTICAL" picks the portrait activity; any other
     * value, including "vertical", opens the landscape one. Both branches put the same four extras
     * under the Constants keys.
     */
    @JavascriptInterface
    fun sendData(
        launchGameURL: String,
        displayLayout: String,
        userId: String,
        lang: String
    ) {
        if (displayLayout == "VERTICAL") {
            val gameIntent = Intent(mContext, WebViewVertical::class.java).apply {
                // If the target activity is already in the task, CLEAR_TOP removes the activities
                // above it instead of stacking a second copy.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                putExtra(EXTRA_URL, launchGameURL)
                putExtra(EXTRA_DISPLAY, displayLayout)
                putExtra(EXTRA_USER_ID, userId)
                putExtra(EXTRA_LANG, lang)
                Log.d("lang", "lang")
            }
            mContext.startActivity(gameIntent)
        } else {
            val gameIntent = Intent(mContext, WebViewLandScape::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                putExtra(EXTRA_URL, launchGameURL)
                putExtra(EXTRA_DISPLAY, displayLayout)
                putExtra(EXTRA_USER_ID, userId)
                putExtra(EXTRA_LANG, lang)
                Log.d("lang", "lang")
            }
            mContext.startActivity(gameIntent)
        }
    }

    @JavascriptInterface
    fun sendLine(urlLine: String) {
        // ACTION_VIEW with a parsed URI lets the system choose which app handles the link.
        // startActivity throws ActivityNotFoundException if no app matches.
        val webIntent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(urlLine)
        }
        mContext.startActivity(webIntent)

    }

    @JavascriptInterface
    fun openwiwallet(urlWiwallet: String) {
        val webIntent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(urlWiwallet)
        }
        mContext.startActivity(webIntent)
    }


    @JavascriptInterface
    fun downloadwiwallet(urlDownloadwiwallet: String) {
        val webIntent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(urlDownloadwiwallet)
        }
        mContext.startActivity(webIntent)
    }


    @JavascriptInterface
    fun sendCopy(copyText: String) {
        val myClipboard = mContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // "note_copy" is only the clip's label; copyText is the content that gets pasted.
        val myClip = ClipData.newPlainText("note_copy", copyText)
        myClipboard.setPrimaryClip(myClip)
    }


    @JavascriptInterface
    fun notiLogin(userId: String) {
        // The token is fetched asynchronously, so notiLogin returns before the listener runs and
        // before the token is sent.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val mFcmToken = "${task.result}"
                Log.d("AUN", "token------>$mFcmToken")
                // The token and the page's userId go to the server together through ServiceHelper.
                ServiceHelper.with(mContext).fcmUserId(mFcmToken, userId)
            } else {
                Log.w("AUN", "Fetching FCM registration token failed", task.exception)
                return@addOnCompleteListener
            }
        }
    }


    @JavascriptInterface
    fun loginDeviceID(deviceId: String): String? {
        // Gives the page Settings.Secure.ANDROID_ID. Since Android 8 this value is scoped to the
        // app signing key and the device user.
        return Settings.Secure.getString(mContext.contentResolver, Settings.Secure.ANDROID_ID)
    }


    @JavascriptInterface
    fun QRCode(base64: String) {
        // The jpeg, jpg and png data-URL prefixes are stripped in turn, leaving raw base64. For
        // example, "data:image/png;base64,AAAA" becomes "AAAA", while a string with no prefix
        // passes through unchanged.
        val imageJpeg = base64.replace("data:image/jpeg;base64,", "")
        val imageJpgReplace = imageJpeg.replace("data:image/jpg;base64,", "")
        val imageString = imageJpgReplace.replace("data:image/png;base64,", "")
        val imageBytes = Base64.decode(imageString, Base64.DEFAULT)
        val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
        permission(bitmap)
    }

    private fun permission(bitmap: Bitmap) {
        // check() shows the system prompt only when WRITE_EXTERNAL_STORAGE is not already granted;
        // otherwise it goes straight to the granted callback.
        Dexter.withContext(mContext)
            .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .withListener(object : PermissionListener {
                override fun onPermissionGranted(permissionGrantedResponse: PermissionGrantedResponse?) {
                    SaveImageGallery.saveImageToGallery(bitmap, mContext)
                    Toast.makeText(mContext, "download success", Toast.LENGTH_SHORT).show()
                }

                // On denial nothing is saved and no toast is shown.
                override fun onPermissionDenied(permissionDeniedResponse: PermissionDeniedResponse?) {}
                override fun onPermissionRationaleShouldBeShown(
                    permissionRequest: PermissionRequest?,
                    permissionToken: PermissionToken?
                ) {
                    // Continuing the request, rather than cancelling it, lets the system prompt
                    // appear in the case where a rationale would normally be shown.
                    permissionToken?.continuePermissionRequest()
                }
            }).check()
    }


}
