// Stand-in for Firebase Messaging: keeps the topics subscribed to.
package com.google.firebase.messaging

object FirebaseMessaging {
    val topics = mutableSetOf<String>()

    fun getInstance() = this

    fun subscribeToTopic(topic: String) {
        topics.add(topic)
    }
}
