/*
 * Robolectric tests of the start-up flow and the web page screen. A local HttpServer serves bodies
 * from pages by path and records each request's raw query in queries. Its address goes into the
 * remoteconfig.url property, so the remote config fetches /config from it. Start-up tests fill
 * pages and call launch(). The other tests use a lazily built MineActivity opened on page and
 * inspect the shadow of its ActionWebView. The server is stopped after each test.
 */
package com.quasarex.mine

import android.app.Activity
import android.content.Intent
import android.net.*
import android.provider.Settings
import android.view.View
import android.webkit.WebChromeClient
import com.google.firebase.messaging.FirebaseMessaging
import com.sun.net.httpserver.HttpServer
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Exact toast text that every failed start-up is expected to show.
     */
    private val error = "Oops, error... Please contact developer"
    private val app = RuntimeEnvironment.getApplication()
    private val pages = mutableMapOf<String, String>()
    private val queries = mutableMapOf<String, String?>()
    /**
     * Port 0 lets the system pick a free port; unknown paths get 404 with an empty body, and the
     * query is recorded even then, as null when the request has none.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") {
            val body = pages[it.requestURI.path]
            queries[it.requestURI.path] = it.requestURI.rawQuery
            it.sendResponseHeaders(if (body == null) 404 else 200, 0)
            it.responseBody.use { out -> out.write(body.orEmpty().toByteArray()) }
        }
        start()
    }
    /**
     * Set when the test instance is made, before any activity runs, so every config fetch in this
     * test reaches this server.
     */
    private val base = "http://127.0.0.1:${server.address.port}".also {
        System.setProperty("remoteconfig.url", "$it/config")
    }
    private val page = "https://page.example/"
    /**
     * Lazy, so start-up tests that never touch it build no extra MineActivity.
     */
    private val mine by lazy { Robolectric.buildActivity(MineActivity::class.java, Intent().putExtra("url", page)).setup() }
    private val webView by lazy { mine.get().findViewById<ActionWebView>(R.id.webView) }
    private val shadow by lazy { shadowOf(webView) }

    /**
     * e.g. config("local") serves {"time":"local"} at /config.
     */
    private fun config(time: String) = pages.put("/config", """{"time":"$time"}""")

    @After
    fun tearDown() = server.stop(0)

    @Test
    fun noNetworkShowsTheErrorAndFinishes() {
        config("local")
        // A null active network simulates having no connection.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val (main, shown) = launch()
        assertEquals(error, shown)
        assertTrue(main.isFinishing)
    }

    @Test
    fun configThatCantBeFetchedOrAnEmptyTimeShowsTheError() {
        // With no /config page the fetch gets 404 and fails; the second launch fetches an empty
        // time; both must end in the error toast.
        assertEquals(error, launch().second)
        config("")
        assertEquals(error, launch().second)
    }

    @Test
    fun localOpensTheStaticPage() {
        config("local")
        assertEquals(app.getString(R.string.static_content), launch().second)
    }

    @Test
    fun aTimeUrlOpensTheLinkThatTheApiGivesElseTheFirstLink() {
        // Read by the AppLinkData stub; the expected query below sends the last path segment,
        // summer, to the time URL.
        System.setProperty("deferred.applink", "app://mine/campaign/summer")
        config("$base/time")
        pages["/time"] = """{"link":"${page}a?b=1","api_url":"$base/api"}"""
        pages["/api"] = """{"link":"${page}final"}"""
        assertEquals("${page}final", launch().second)
        System.clearProperty("deferred.applink")
        assertEquals("deeplink=summer", queries["/time"])
        val userId = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)
        assertEquals("app_id=com.quasarex.mine&user_id=$userId&link=https%3A%2F%2Fpage.example%2Fa%3Fb%3D1", queries["/api"])

        // Without /api the first link is expected, and with the property cleared /time is
        // requested with no query, which overwrites the earlier entry with null.
        pages.remove("/api")
        assertEquals("${page}a?b=1", launch().second)
        assertNull(queries["/time"])
        pages.remove("/time")
        assertEquals(error, launch().second)
    }

    @Test
    fun minePageLoadsItsUrlAndSubscribesToThePackageTopic() {
        assertEquals(page, shadow.lastLoadedUrl)
        assertTrue(app.packageName in FirebaseMessaging.getInstance().topics)
    }

    @Test
    fun progressBarGoesWhenThePageFinishesOrFails() {
        val progressBar = mine.get().findViewById<View>(R.id.progressBar)
        // The client's callbacks are called directly, as the WebView would call them.
        shadow.webViewClient.onPageFinished(webView, page)
        assertEquals(View.GONE, progressBar.visibility)
        progressBar.visibility = View.VISIBLE
        shadow.webViewClient.onReceivedError(webView, -2, "down", page)
        assertEquals(View.GONE, progressBar.visibility)
    }

    @Test
    fun backGoesBackInThePageAndDoesNotLeave() {
        // With two history entries, the two back presses may cause exactly one goBack, and the
        // activity must stay open.
        shadow.pushEntryToHistory(page)
        shadow.pushEntryToHistory("${page}next")
        mine.get().onBackPressed()
        mine.get().onBackPressed()
        assertEquals(1, shadow.goBackInvocations)
        assertFalse(mine.get().isFinishing)
    }

    @Test
    fun keepsTheWebViewStateAndHandsOnItsLifecycle() {
        shadow.pushEntryToHistory("${page}next")
        // The lazily captured shadow still belongs to the first WebView, which must have been
        // paused and destroyed; the new one must get its URL back and be resumed.
        mine.recreate()
        assertTrue(shadow.wasOnPauseCalled() && shadow.wasDestroyCalled())
        val restored = mine.get().findViewById<ActionWebView>(R.id.webView)
        assertEquals("${page}next", restored.url)
        assertTrue(shadowOf(restored).wasOnResumeCalled())
    }

    @Test
    fun tellsItsListenerOfDownloadsAndLinksLeavingTheWeb() {
        val heard = mutableListOf<String>()
        // A dynamic proxy records each listener call as the method name plus its argument list.
        val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ActionWebView.Listener::class.java)) {
            _, method, args -> heard += method.name + args.toList()
        }
        // Replaces the clients the activity set, so their calls reach the proxy.
        webView.setListener(mine.get(), listener as ActionWebView.Listener)
        assertTrue(shadow.webViewClient.shouldOverrideUrlLoading(webView, "tel:123"))
        assertFalse(shadow.webViewClient.shouldOverrideUrlLoading(webView, page))
        // The DownloadListener order is url, userAgent, contentDisposition, mimeType, length; the
        // user agent here is empty, which is why the expected text ends in ", ]".
        shadow.downloadListener.onDownloadStart("${page}get", "", "attachment; filename=a.txt", "text/plain", 9)
        val download = "onDownloadRequested[${page}get, a.txt, text/plain, 9, attachment; filename=a.txt, ]"
        // Loading the network URL page must not reach the listener, so only two calls are
        // expected.
        assertEquals(listOf("onExternalPageRequest[tel:123]", download), heard)
    }

    @Test
    fun aFileInputPicksThroughTheActivity() {
        val picked = mutableListOf<List<Uri>?>()
        val chooser = Intent()
        // createIntent gives a known intent, so the started activity can be matched to it.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun createIntent() = chooser
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
        }
        val file = Uri.parse("content://files/1")
        // The OK result must deliver the file, and the canceled one must deliver null even though
        // its intent carries the same data.
        for (result in listOf(Activity.RESULT_OK, Activity.RESULT_CANCELED)) {
            shadow.webChromeClient.onShowFileChooser(webView, { picked += it?.toList() }, params)
            val started = shadowOf(mine.get()).nextStartedActivityForResult
            assertEquals(chooser, started.intent)
            shadowOf(mine.get()).receiveResult(started.intent, result, Intent().setData(file))
        }
        assertEquals(listOf(listOf(file), null), picked)
    }
}
