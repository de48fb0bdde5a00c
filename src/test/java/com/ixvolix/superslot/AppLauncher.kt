package com.ixvolix.superslot

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import android.widget.VideoView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The host's part for README's start command (not a test; run by name only): starts the launcher
 * activity, lets the splash video end, brings up each activity that the app starts and prints what
 * each screen shows, until the main screen or a dialog is up.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun show(activity: Activity) {
        val shown = views(activity.window.decorView).mapNotNull {
            when (it) {
                is VideoView -> "video ${shadowOf(it).videoURIString}"
                is WebView -> "web page ${shadowOf(it).lastLoadedUrl}"
                else -> null
            }
        }
        println("app: screen ${activity.javaClass.simpleName}: ${shown.joinToString()}")
    }

    private fun show(dialog: Dialog) = println("app: dialog: " +
        views(dialog.window!!.decorView).filterIsInstance<TextView>().map { it.text }.filter { it.isNotEmpty() }.joinToString(" | "))

    @Test
    fun start() {
        // As on a device, Retrofit answers on the main thread
        System.setProperty("java.vm.name", "Dalvik")
        var activity: Activity = Robolectric.buildActivity(ActivitySplashScreen::class.java).setup().get()
        show(activity)
        shadowOf(activity.findViewById<VideoView>(R.id.video_view)).onCompletionListener.onCompletion(null)
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val dialog = ShadowDialog.getLatestDialog()
            if (dialog?.isShowing == true) return show(dialog)
            val next = shadowOf(activity).nextStartedActivity
            if (next != null) {
                @Suppress("UNCHECKED_CAST")
                val screen = Class.forName(next.component!!.className) as Class<Activity>
                activity = Robolectric.buildActivity(screen, next).setup().get()
                show(activity)
                if (activity is MainActivity) return
            }
            Thread.sleep(50)
        }
        println("app: nothing more happened in 20 s")
    }
}
