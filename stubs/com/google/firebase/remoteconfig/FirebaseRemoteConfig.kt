// Stand-in for Firebase Remote Config: fetches a JSON object from the URL in the property remoteconfig.url.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.gson.Gson
import java.net.URL

class FirebaseRemoteConfigSettings {
    class Builder {
        fun build() = FirebaseRemoteConfigSettings()
    }
}

class FirebaseRemoteConfig {
    private var fetched: Map<*, *> = emptyMap<String, String>()
    private var active = fetched

    companion object {
        /**
         * Each call makes a new, empty instance here, unlike Firebase, which returns one shared
         * instance.
         */
        fun getInstance() = FirebaseRemoteConfig()
    }

    fun setConfigSettings(settings: FirebaseRemoteConfigSettings) {}

    fun fetch(cacheSeconds: Long) = try {
        fetched = Gson().fromJson(URL(System.getProperty("remoteconfig.url")).readText(), Map::class.java)
        Task(true)
    } catch (e: Exception) {
        Task(false)
    }

    fun activateFetched() = true.also { active = fetched }

    fun getString(key: String) = active[key]?.toString() ?: ""
}
