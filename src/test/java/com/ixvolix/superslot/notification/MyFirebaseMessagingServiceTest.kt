/*
 * Delivers push messages to MyFirebaseMessagingService by starting it with extras, which the
 * messaging stub turns into a RemoteMessage, and reads the notifications posted. Notification ids
 * come from the counter kept under PREFERENCE_LAST_NOTIF_ID in the "notificationPreferences"
 * preferences: each message takes the stored id plus one, and the count wraps to 0 before
 * Int.MAX_VALUE. Robolectric gives every test fresh preferences, so the first message takes id 1.
 */
package com.ixvolix.superslot.notification

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.ixvolix.superslot.ActivitySplashScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val preferences get() = app.getSharedPreferences("notificationPreferences", Context.MODE_PRIVATE)

    private fun deliver(title: String, body: String) =
        deliver(Intent(app, MyFirebaseMessagingService::class.java).putExtra("title", title).putExtra("body", body))

    /**
     * create then startCommand runs onStartCommand, where the stub builds the message from the
     * intent's extras.
     */
    private fun deliver(intent: Intent) {
        Robolectric.buildService(MyFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    fun pushMessagesAreShownUnderTheNextIds() {
        deliver("Bonus", "Free spins today")
        deliver("Jackpot", "Tonight at nine")
        val first = notifications.getNotification(1)
        // Notifications go to the channel "0", and tapping one opens the splash screen.
        assertEquals("0", first.channelId)
        assertEquals("Bonus", first.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Free spins today", first.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("Jackpot", notifications.getNotification(2).extras.getString(Notification.EXTRA_TITLE))
        assertEquals(ActivitySplashScreen::class.java.name, shadowOf(first.contentIntent).savedIntent.component!!.className)
        // A data-only message, without title or body, is still posted, under the next id, 3.
        deliver(Intent(app, MyFirebaseMessagingService::class.java).putExtra("promo", "7")) // data only
        assertNotNull(notifications.getNotification(3))
    }

    @Test
    fun notificationIdsGoOnFromTheStoredOneAndWrapBeforeMaxValue() {
        preferences.edit().putInt("PREFERENCE_LAST_NOTIF_ID", 5).commit()
        deliver("a", "b")
        assertNotNull(notifications.getNotification(6))
        // Worked case: a stored 5 gives id 6, but a stored Int.MAX_VALUE - 1 gives 0, and 0 is
        // stored for the next message.
        preferences.edit().putInt("PREFERENCE_LAST_NOTIF_ID", Int.MAX_VALUE - 1).commit()
        deliver("c", "d")
        assertNotNull(notifications.getNotification(0))
        assertEquals(0, preferences.getInt("PREFERENCE_LAST_NOTIF_ID", -1))
    }
}
