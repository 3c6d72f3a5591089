// Stand-in for Firebase Cloud Messaging's message: the key/value data it carries.
package com.google.firebase.messaging

class RemoteMessage private constructor(val data: Map<String, String>) {

    class Builder(private val to: String) {
        private val data = LinkedHashMap<String, String>()

        fun setData(data: Map<String, String>): Builder = apply { this.data.clear(); this.data.putAll(data) }

        fun build(): RemoteMessage = RemoteMessage(LinkedHashMap(data))
    }
}
