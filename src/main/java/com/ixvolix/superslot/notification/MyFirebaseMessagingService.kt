/*
 * Receives Firebase Cloud Messaging pushes and turns each one into a system notification.
 * onMessageReceived logs the sender, the notification payload and the data map, then passes them
 * to showNotification. On Android O and above, showNotification registers a low-importance channel
 * and posts a notification that opens ActivitySplashScreen when tapped. Each posted notification
 * takes a fresh id from getNextNotificationId, a counter kept in shared preferences, so new pushes
 * add entries instead of replacing earlier ones. Helper separately checks whether a process with a
 * given name is running.
 */
package com.ixvolix.superslot.notification

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.ixvolix.superslot.ActivitySplashScreen
import com.ixvolix.superslot.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    val TAG: String = "FirebaseMessagingService"

    /**
     * Shared-preferences key under which getNextNotificationId stores the last id it handed out.
     */
    private val PREFERENCE_LAST_NOTIF_ID="PREFERENCE_LAST_NOTIF_ID"


    /**
     * Only the base implementation runs, and the token is not stored or sent anywhere here.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }

    object Helper {
        /**
         * Compares each running process name with packageName and returns true at the first exact
         * match. A null process list counts as not running, and a process whose name only starts
         * with the package name (for example, one with a ":remote" suffix) does not match.
         */
        fun isAppRunning(context: Context, packageName: String): Boolean {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val procInfos = activityManager.runningAppProcesses
            if (procInfos != null) {
                for (processInfo in procInfos) {
                    if (processInfo.processName == packageName) {
                        return true
                    }
                }
            }
            return false
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "onMessageReceived: " + remoteMessage.from)

        // This is null for data-only messages, and the builder then receives null for the title
        // and the text.
        val notification = remoteMessage.notification
        val data = remoteMessage.data

        Log.d("AUN","notification >>>>>>"+notification)
        Log.d("AUN","data >>>>>>"+data)

        showNotification(notification,data)

    }


    private fun showNotification(notification: RemoteMessage.Notification? , data: MutableMap<String, String>) {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The same channel id is used in secondChannelNotification, so both post to one channel.
        val NOTIFICATION_CHANNEL_ID = "0"

        // On versions below O nothing is built or posted, so messages received there are only
        // logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This runs on every message; the system keeps an existing channel with this id, so
            // later runs only refresh its name and description.
            val notificationChannel = NotificationChannel(NOTIFICATION_CHANNEL_ID, "My Notifications", NotificationManager.IMPORTANCE_LOW)

            // Configure the notification channel.
            notificationChannel.description = "Channel description"
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = Color.RED
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) notificationChannel.setAllowBubbles(true)
            notificationChannel.vibrationPattern = longArrayOf(0, 1000, 500, 1000)
            notificationChannel.enableVibration(true)
            notificationManager.createNotificationChannel(notificationChannel)

            // Create default notification
            var notificationBuilder: NotificationCompat.Builder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            val intent = Intent(this, ActivitySplashScreen::class.java)
            // Every notification uses request code 0 and the same Intent, so they all resolve to
            // one PendingIntent that opens the splash screen.
            val pendingIntent: PendingIntent =
                PendingIntent.getActivity(this, 0, intent, 0)

                // Because this branch runs only on O and above, the channel's settings, not
                // setPriority or setDefaults, decide importance and vibration.
                notificationBuilder = notificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                    .setPriority(NotificationCompat.PRIORITY_LOW).setWhen(System.currentTimeMillis())
                .setTicker("Tutorials point")
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_trans)
                .setColor(resources.getColor(R.color.yellowSuperSlot))
                .setContentTitle(notification?.title) // getting the title set up
                .setContentText(notification?.body) // getting the content set up
                .setContentInfo(notification?.title)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE)


            val id = getNextNotificationId(this)
            Log.d("AUN","id.....>>>"+id)
            notificationManager.notify(id, notificationBuilder.build())
        }

    }



    /**
     * Posts on the same channel id "0" as showNotification but uses a different small icon and
     * accent colour, and it registers the channel only after calling notify.
     */
    private fun secondChannelNotification(notification: RemoteMessage.Notification?) {
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        val channelId ="0"
        val channelName = "Channel description"
        val importance = NotificationManager.IMPORTANCE_LOW

        val notificationChannel = NotificationChannel(channelId,channelName,importance)

        val notificationBuilder = NotificationCompat.Builder(this, channelId)
         val intent = Intent(this, ActivitySplashScreen::class.java)
         val pendingIntent: PendingIntent =
             PendingIntent.getActivity(this, 0, intent, 0)


         // Below Lollipop nothing is posted; only the else branch's log line is written.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.d("AUN","if")
            // Create default notification
            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                .setPriority(NotificationCompat.PRIORITY_LOW).setWhen(System.currentTimeMillis())
                .setTicker("Tutorials point")
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_tranleveltwo)
                .setColor(resources.getColor(R.color.yellow))
                .setContentTitle(notification?.title) // getting the title set up
                .setContentText(notification?.body) // getting the content set up
                .setContentInfo(notification?.title) // setting the info for meta
                .setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE)
            val id = getNextNotificationId(this)
            Log.d("AUN","id.....>>>"+id)
            notificationManager.notify(id, notificationBuilder.build())

            notificationManager.createNotificationChannel(notificationChannel)
         }else{
             Log.d("AUN","else")
         }
    }



    /**
     * Reads the last stored id, adds one, stores the result and returns it; on the very first call
     * the default 0 gives id 1. apply() writes asynchronously, but the preferences object's
     * in-memory value is already updated for the next call.
     */
    private fun getNextNotificationId(context: Context): Int {

        val sharedPreferences = context.getSharedPreferences("notificationPreferences", Context.MODE_PRIVATE)

        // Loads the previous id and increment it.
        var id: Int = sharedPreferences.getInt(PREFERENCE_LAST_NOTIF_ID, 0) + 1

        // Wraps the counter before it reaches Integer.MAX_VALUE: a stored 2147483646 gives
        // 2147483647, which becomes 0, and the next call then returns 1.
        if (id == Integer.MAX_VALUE) { id=0 }

        // Stores the new id.
        sharedPreferences.edit().putInt(PREFERENCE_LAST_NOTIF_ID, id).apply();

        return id
    }

}
