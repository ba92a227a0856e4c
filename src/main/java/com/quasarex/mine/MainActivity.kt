/*
 * Decides which page MineActivity opens at startup. onCreate checks the network, then waits for
 * the deferred app link callback, which stores the link's last path segment and calls
 * fetchRemoteConfig. If the fetch succeeds and the "time" value is non-empty, launchActivity runs.
 * A value of "local" opens the static_content string; any other value is requested as a URL with
 * the segment appended, and that response's link and api_url drive a second request whose result
 * picks the link handed to MineActivity. Earlier failures show the same toast instead of opening a
 * page.
 */
package com.quasarex.mine

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.provider.Settings
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.facebook.applinks.AppLinkData
import com.github.kittinunf.fuel.core.isSuccessful
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import java.net.URLEncoder

class MainActivity : AppCompatActivity() {

    companion object {
        const val TIME: String = "time"
        const val APP_ID: String = "com.quasarex.mine"
        const val DEFAULT_TIME: String = "local"
    }

    lateinit var progressBar: ProgressBar
    private lateinit var remoteConfig: FirebaseRemoteConfig
    /**
     * Set only in the deferred app link callback, which runs before fetchRemoteConfig starts, so
     * addDeepLink sees it by the time launchActivity builds its URL; stays null when no link or
     * target URI arrives.
     */
    private var deepLinkLastSegment: String? = null

    private fun addDeepLink(url: String) : String {
        deepLinkLastSegment?.let {
            if (it.isNotEmpty()) {
                return "${url}?deeplink=${URLEncoder.encode(it, "UTF-8")}"
            }
        }

        return url
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val connectivityManager = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo
        // A null active network counts as offline, and the activity closes before any config or
        // link work starts.
        val isConnected = activeNetwork?.isConnectedOrConnecting == true
        if (!isConnected) {
            val toast = Toast.makeText(applicationContext, "Oops, error... Please contact developer", Toast.LENGTH_SHORT)
            toast.show()
            finish()
            return
        }

        remoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings = FirebaseRemoteConfigSettings.Builder().build()
        remoteConfig.setConfigSettings(configSettings)

        // The config fetch starts only inside this callback, so it always follows the deferred
        // link lookup, whether or not a link was found.
        AppLinkData.fetchDeferredAppLinkData(this,
            object : AppLinkData.CompletionHandler {
                override fun onDeferredAppLinkDataFetched(appLinkData: AppLinkData?) {
                    if (appLinkData != null && appLinkData.targetUri != null) {
                        deepLinkLastSegment = appLinkData.targetUri.lastPathSegment
                    }
                    
                    fetchRemoteConfig()
                }
            })
    }

    private fun launchActivity() {
        val time = remoteConfig.getString(TIME)

        // Only an exact match with "local" picks the bundled static_content URL; any other value
        // is itself treated as the URL to request.
        if (time == DEFAULT_TIME) {
            val intent = Intent(this, MineActivity::class.java)
            intent.putExtra("url", getString(R.string.static_content))
            startActivity(intent)
        } else {
            addDeepLink(time).httpGet().responseObject(ResponseData.Deserializer()) { _, response, result ->
                if (!response.isSuccessful)  {
                    val toast = Toast.makeText(applicationContext, "Oops, error... Please contact developer", Toast.LENGTH_SHORT)
                    toast.show()
                }
                when (result) {
                    is Result.Failure -> {
                        val toast = Toast.makeText(applicationContext, "Oops, error... Please contact developer", Toast.LENGTH_SHORT)
                        toast.show()
                    }
                    is Result.Success -> {
                        val data = result.get()
                        // Builds the second request from the first response: api_url is the base,
                        // and app_id, the device's ANDROID_ID and the URL-encoded link are added
                        // as query parameters.
                        val link = URLEncoder.encode(data.link, "UTF-8")
                        val userId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
                        val url = "${data.api_url}?app_id=${APP_ID}&user_id=$userId&link=${link}"
                        url.httpGet()
                            .responseObject(ResponseData.Deserializer()) { _, responseInner, resultInner ->
                                if (!responseInner.isSuccessful) {
                                    val toast = Toast.makeText(
                                        applicationContext,
                                        "Oops, error... Please contact developer",
                                        Toast.LENGTH_SHORT
                                    )
                                    toast.show()
                                }
                                when (resultInner) {
                                    is Result.Failure -> {
                                        // If the second request fails, the link from the first
                                        // response is opened instead, so the user still reaches a
                                        // page.
                                        val intent = Intent(this@MainActivity, MineActivity::class.java)
                                        intent.putExtra("url", data.link)
                                        startActivity(intent)
                                    }
                                    is Result.Success -> {
                                        // On success the second response's link replaces the first
                                        // response's link.
                                        val dataInner = resultInner.get()
                                        val intent = Intent(this@MainActivity, MineActivity::class.java)
                                        intent.putExtra("url", dataInner.link)
                                        startActivity(intent)
                                    }
                                }
                            }
                    }
                }
            }
        }
    }

    private fun fetchRemoteConfig() {
        // A one-second cache duration means almost every launch fetches fresh values instead of
        // reusing cached ones.
        val cacheDuration: Long = 1
        remoteConfig.fetch(cacheDuration)
            .addOnCompleteListener(this) { task ->
                if (!task.isSuccessful) {
                    val toast = Toast.makeText(applicationContext, "Oops, error... Please contact developer", Toast.LENGTH_SHORT)
                    toast.show()
                } else {
                    // Activation makes the fetched values visible to getString; without it, the
                    // check below and launchActivity would read the previously active values.
                    remoteConfig.activateFetched()
                    val time = remoteConfig.getString(TIME)
                    // An empty value leaves nothing to open, so it is reported instead of calling
                    // launchActivity.
                    if (time.isNullOrEmpty()) {
                        val toast = Toast.makeText(applicationContext, "Oops, error... Please contact developer", Toast.LENGTH_SHORT)
                        toast.show()
                    } else {
                       launchActivity()
                    }
                }
            }
    }
}
