/*
 * A WebView with JavaScript turned on that reports page events, downloads and non-web links to a
 * single Listener, and sends the page's file inputs through an activity. The clients are only
 * wired when setListener is called; before that the base WebView's default handling applies. File
 * picking takes two steps. onShowFileChooser stores the WebView's callback and starts the chooser
 * with REQUEST_FILE. onActivityResult then answers that callback with the picked URI or null and
 * clears it, so the activity's result has to be passed on to this view.
 */
package com.quasarex.mine

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.AttributeSet
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Request code that marks the file chooser's result apart from any other result the activity
 * receives.
 */
private const val REQUEST_FILE = 51426

class ActionWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {

    interface Listener {
        fun onPageStarted(url: String, favicon: Bitmap?)
        fun onPageFinished(url: String)
        fun onPageError(errorCode: Int, description: String, failingUrl: String)
        fun onDownloadRequested(
            url: String, suggestedFilename: String, mimeType: String,
            contentLength: Long, contentDisposition: String, userAgent: String
        )
        fun onExternalPageRequest(url: String)
    }

    /**
     * Pending chooser callback, held between onShowFileChooser and onActivityResult; it is null
     * while no chooser is open.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null

    init {
        settings.javaScriptEnabled = true
    }

    /**
     * Each call replaces the web view client, the chrome client and the download listener; the
     * given activity starts the chooser, so its results must reach onActivityResult.
     */
    fun setListener(activity: Activity, listener: Listener) {
        webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) =
                listener.onPageStarted(url, favicon)

            override fun onPageFinished(view: WebView, url: String) = listener.onPageFinished(url)

            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) =
                listener.onPageError(errorCode, description, failingUrl)

            // http and https URLs return false and load in this view; any other scheme, such as
            // tel:123, goes to the listener and its loading is cancelled.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (URLUtil.isNetworkUrl(url)) {
                    return false
                }
                listener.onExternalPageRequest(url)
                return true
            }
        }
        webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams
            ): Boolean {
                // If another chooser opens before a result arrives, this overwrites the earlier
                // callback.
                fileCallback = callback
                activity.startActivityForResult(params.createIntent(), REQUEST_FILE)
                return true
            }
        }
        // The name is guessed from URL, Content-Disposition and MIME type, e.g. "attachment;
        // filename=a.txt" gives a.txt; the listener gets the arguments in a different order from
        // DownloadListener's.
        setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            val filename = URLUtil.guessFileName(url, contentDisposition, mimeType)
            listener.onDownloadRequested(url, filename, mimeType, contentLength, contentDisposition, userAgent)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_FILE) {
            // A canceled result, or one without data, gives null; an OK result gives a one-element
            // array.
            val uri = if (resultCode == Activity.RESULT_OK) data?.data else null
            fileCallback?.onReceiveValue(uri?.let { arrayOf(it) })
            // Each callback is answered once, so it is dropped right after use.
            fileCallback = null
        }
    }

    fun onDestroy() = destroy()
}
