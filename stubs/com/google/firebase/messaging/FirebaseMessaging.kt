// Stand-in for Google's push service (firebase-messaging), which needs Google's servers and
// Play services: only the members the app calls. The token is made once per process.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {

    val token: Task<String> = Tasks.forResult(UUID.randomUUID().toString())

    companion object {
        private val process by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = process
    }
}
