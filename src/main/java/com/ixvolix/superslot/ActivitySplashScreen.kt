/*
 * Plays a full-screen splash video and, only once it ends, asks the server for version data. A
 * successful answer stores the download URL and shows the update dialog; a failure opens
 * MainActivity with the deep-link URL. Accepting the update runs a storage permission check, then
 * downloads the APK into the external cache, showing progress in a lazily built dialog, and opens
 * the system installer when done. The FCM token fetch and the click-sound loading start in
 * onCreate, alongside the video. The sound pool is created in onCreate, used by clickEffect, and
 * released in onDestroy.
 */
package com.ixvolix.superslot

import android.Manifest
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.ixvolix.superslot.Constants.EXTRA_DEEPLINK_URL
import com.ixvolix.superslot.dialogs.AlertDialogUpdate
import com.ixvolix.superslot.dialogs.ProgressDialog
import com.ixvolix.superslot.dialogs.QuitDialog
import com.ixvolix.superslot.remote.AppVersionResponse
import com.ixvolix.superslot.remote.ServiceHelper
import com.ixvolix.superslot.remote.UpdateVersionCallback
import com.google.firebase.messaging.FirebaseMessaging
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import com.thin.downloadmanager.DefaultRetryPolicy
import com.thin.downloadmanager.DownloadRequest
import com.thin.downloadmanager.DownloadStatusListenerV1
import com.thin.downloadmanager.ThinDownloadManager

import java.io.File

class ActivitySplashScreen : AppCompatActivity() {

    /**
     * Filled from the version response just before alertUpdate runs, and parsed by downLoadAPK, so
     * it stays empty until the server answers.
     */
    private var downloadUrl: String = ""

    /**
     * Built on the first progress callback by dialogProgressBar and reused after that; it is still
     * null if a download fails before any progress arrives, so the dismiss in onDownloadFailed
     * then does nothing.
     */
    var mProgressDialog: ProgressDialog? = null

    private lateinit var soundPool: SoundPool
    /**
     * Sample id returned by soundPool.load; it stays 0 until loadClickSound has run.
     */
    private var clickSoundId = 0

    /**
     * Holds the token only after a successful fetch; it stays empty on failure.
     */
    private var mFcmToken: String = ""
    private var vdo: VideoView? = null
    /**
     * Forwarded to MainActivity by intent() on each path that leaves the splash.
     */
    private var mUrl = ""

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_splash_screen)

        // DeepLinkActivity passes the incoming link here; a launch without the extra, such as from
        // the launcher, falls back to the default.
        mUrl = intent?.getStringExtra(EXTRA_DEEPLINK_URL)
            ?: "https://app.example"

        vdo = findViewById(R.id.video_view)

        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN

        // The sound is loaded first so that later clickEffect calls have a sample id; the video
        // then starts before its completion listener is attached.
        loadClickSound()
        videoSplashScreen()
        updateFcmToken()

        // The version check starts only after playback completes, so the splash video is seen
        // before any update prompt.
        vdo?.setOnCompletionListener {
            ServiceHelper.with(this).updateVersion(object : UpdateVersionCallback {
                override fun onSuccess(response: AppVersionResponse) {
                    downloadUrl = response.data.url
                    alertUpdate()
                }

                // This activity is not finished here, so it stays in the back stack behind
                // MainActivity.
                override fun onFailure(error: String) = intent()

            })
        }
    }

    private fun updateFcmToken() {
        // The token arrives asynchronously; this activity's fields are touched only inside the
        // completion callback.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w("AUN", "Fetching FCM registration token failed", task.exception)
                return@addOnCompleteListener
            }

            // The task result is turned into a string through a template before it is stored and
            // sent.
            mFcmToken = "${task.result}"
            Log.d("AUN", "token------>$mFcmToken")

            // The token is sent together with an empty second argument.
            ServiceHelper.with(this)
                .updateFCM(
                    mFcmToken,
                    ""
                )

        }
    }

    private fun videoSplashScreen() {
        // raw resource id of the splash video
        val video = Uri.parse("android.resource://$packageName/${R.raw.splash_video}")

        val displayMetric = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetric)

        // The cast requires the video view to sit inside a LinearLayout; any other parent, or a
        // missing view, makes it throw.
        val params = vdo?.layoutParams as LinearLayout.LayoutParams
        // Sized to the whole display in pixels, for example 1080 by 2340 on such a screen, so the
        // video fills it edge to edge.
        params.width = displayMetric.widthPixels
        params.height = displayMetric.heightPixels
        params.leftMargin = 0

        vdo?.layoutParams = params
        vdo?.setVideoURI(video)
        vdo?.start()
    }

    /**
     * Shared exit to MainActivity, used after a failed version check, a skipped update and a
     * failed download.
     */
    internal fun intent() {
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra(EXTRA_DEEPLINK_URL, mUrl)
        startActivity(intent)
    }

    /**
     * Not cancelable, so only its buttons close it: skip goes to MainActivity, close opens the
     * quit dialog, and confirm plays the click and starts the permission check, which then
     * downloads.
     */
    internal fun alertUpdate() {
        AlertDialogUpdate.Builder(this)
            .setTitleText(resources.getString(R.string.quit_dialog_update))
            .setConfirmText(resources.getString(R.string.confirm_update))
            .setCancelText(resources.getString(R.string.skip_update))
            .setCancelable(false)
            .setOnCancel { dialog ->
                dialog.dismiss()
                intent()
            }
            .setOnClose { dialog ->
                dialog.dismiss()
                onBackPressed()
            }
            .setOnConfirm { dialog ->
                clickEffect()
                // The permission check is asynchronous, so the dialog is dismissed while the
                // request is still pending.
                permission()
                dialog.dismiss()
            }
            .build()
            .show()
    }

    private fun downLoadAPK() {
        val downloadUri = Uri.parse(downloadUrl)
        Log.d("download", downloadUri.toString())

        // The same cache file name is used by deleteAPK and onDownloadComplete; all three must
        // agree, or the installer opens the wrong file.
        val destinationUri = Uri.parse("$externalCacheDir/superslot.apk")

        // Clears any earlier copy so that the download writes a fresh file.
        deleteAPK()

        val downloadRequest = DownloadRequest(downloadUri)
            .addCustomHeader("Auth-Token", "YourTokenApiKey")
            .setRetryPolicy(DefaultRetryPolicy())
            .setDestinationURI(destinationUri)
            .setPriority(DownloadRequest.Priority.HIGH)
            .setDownloadContext(this)
            .setStatusListener(object : DownloadStatusListenerV1 {
                override fun onDownloadComplete(downloadRequest: DownloadRequest) {
                    Log.d("AUN", "onDownloadComplete")

                    val file = File(externalCacheDir.toString(), "superslot.apk")

                    // On API 24 and later the file is shared as a content URI with a read grant;
                    // older versions get a plain file URI with a view intent.
                    val intent =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            val uri = FileProvider.getUriForFile(
                                this@ActivitySplashScreen,
                                "com.ixvolix.superslot.pord.fileprovider", file
                            )
                            Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
                                data = uri
                                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                            }

                        } else {
                            val uri = Uri.fromFile(file)
                            Intent(Intent.ACTION_VIEW).apply {
                                setDataAndType(uri, "application/vnd.android.package-archive")
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            }
                        }
                    startActivity(intent)
                }

                override fun onDownloadFailed(
                    downloadRequest: DownloadRequest, errorCode: Int,
                    errorMessage: String
                ) {
                    Log.d("AUN", "onDownloadFailed")
                    mProgressDialog?.dismiss()
                    intent()
                }

                override fun onProgress(
                    downloadRequest: DownloadRequest, totalBytes: Long,
                    downloadedBytes: Long, progress: Int
                ) {
                    Log.d("AUN", "onProgress :" + progress)

                    // For example, progress 42 shows "Downloading... 42"; dialogProgressBar closes
                    // the dialog when the value reaches 100.
                    dialogProgressBar(progress.toString())
                }

            })

        // A new manager is created for each download request.
        val downloadManager = ThinDownloadManager()
        downloadManager.add(downloadRequest)
    }

    private fun deleteAPK() {
        val file = File(externalCacheDir.toString(), "superslot.apk")
        if (file.exists()) file.delete()
    }

    /**
     * Every result ends in downLoadAPK; when a rationale is due, the request simply continues
     * without showing one.
     */
    private fun permission() {
        Dexter.withContext(this)
            .withPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            .withListener(object : PermissionListener {
                override fun onPermissionGranted(response: PermissionGrantedResponse) {
                    downLoadAPK()
                }

                override fun onPermissionRationaleShouldBeShown(
                    request: PermissionRequest,
                    token: PermissionToken?
                ) {
                    token?.continuePermissionRequest()
                }

                override fun onPermissionDenied(response: PermissionDeniedResponse) {
                    // The APK goes to the app's own external cache, which needs no storage permission
                    downLoadAPK()
                }
            }).check()
    }

    private fun dialogProgressBar(progress: String) {
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.Builder(this)
                .setCancelable(false)
                .setDownloadProcess("Downloading... $progress")
                .build()

            mProgressDialog?.show()
        } else {
            mProgressDialog?.setDownloadProcess("Downloading... $progress")
        }

        // The check compares strings, so only exactly "100" closes it; the dismissed dialog stays
        // in the field, and later calls update it instead of building a new one.
        if (progress == "100") mProgressDialog?.dismiss()
    }

    private fun loadClickSound() {
        // API 21 and later use the builder with sonification attributes; older versions use the
        // legacy constructor on the music stream.
        soundPool = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            val attributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()

            SoundPool.Builder()
                .setMaxStreams(1)
                .setAudioAttributes(attributes)
                .build()

        } else SoundPool(1, AudioManager.STREAM_MUSIC, 0)

        // Loading is asynchronous, so a play issued before it finishes produces no sound.
        clickSoundId = soundPool.load(this, R.raw.button_click, 1)
    }

    private fun clickEffect() {
        Log.d("AUN", "sound")

        // Full volume on both channels, priority 0, no loop, normal rate.
        soundPool.play(clickSoundId, 1f, 1f, 0, 0, 1f)
    }

    /**
     * Super is never called, so Back only opens the quit dialog; the activity closes only when the
     * dialog's confirm button is pressed.
     */
    override fun onBackPressed() {
        Log.d("AUN", "onBackPressed")
        clickEffect()

        QuitDialog.Builder(supportFragmentManager)
            .setTitleText(resources.getString(R.string.quit_dialog_title))
            .setConfirmText(resources.getString(R.string.quit_dialog_confirm))
            .setCancelText(resources.getString(R.string.quit_dialog_cancel))
            .setOnConfirm { dialog ->
                clickEffect()
                dialog.dismiss()
                finish()
            }
            .build()
            .show()
    }

    /**
     * The pool was created in onCreate, so it is initialized by the time this runs.
     */
    override fun onDestroy() {
        super.onDestroy()
        soundPool.release()
    }

    override fun onPause() {
        super.onPause()
        // Pausing and resuming with the lifecycle keeps the video in step with visibility.
        vdo?.pause()
    }

    override fun onResume() {
        super.onResume()
        vdo?.resume()
    }

}
