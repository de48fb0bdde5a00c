// Stand-in for firebase-messaging's message: read from the extras that start the service.
// "from", "title" and "body" are its own; every other string extra is data.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(extras: Bundle) {

    class Notification(val title: String?, val body: String?)

    val from: String? = extras.getString("from")

    val notification: Notification? =
        if (extras.containsKey("title") || extras.containsKey("body"))
            Notification(extras.getString("title"), extras.getString("body"))
        else null

    val data: MutableMap<String, String> = extras.keySet()
        .filter { it !in setOf("from", "title", "body") && extras.get(it) is String }
        .associateWithTo(mutableMapOf()) { extras.getString(it)!! }
}
