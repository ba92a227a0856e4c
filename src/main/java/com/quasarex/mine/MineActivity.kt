/*
 * Hosts an ActionWebView that shows the URL passed in the "url" extra, and subscribes the device
 * to a messaging topic named after the package. Activity results, state saving and restoring,
 * pause, resume and destroy are all forwarded to the web view. The activity registers itself as
 * the view's listener, so a finished or failed page hides the progress bar. Back presses move
 * through the web view's history while the view is visible.
 */
package com.quasarex.mine

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import com.google.firebase.messaging.FirebaseMessaging

class MineActivity : Activity(), ActionWebView.Listener {

    private var deviceWebView: ActionWebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mine)
        FirebaseMessaging.getInstance().subscribeToTopic(applicationContext.packageName)

        deviceWebView = findViewById(R.id.webView)
        deviceWebView!!.setListener(this, this)

        // Loads the extra only on a fresh start; after recreation the page comes from
        // restoreState, so the restored history is not replaced by a new load.
        if (savedInstanceState == null) {
            intent.getStringExtra("url")?.let {
                if (!it.isEmpty()) {
                    deviceWebView?.loadUrl(it)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        deviceWebView?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        deviceWebView?.saveState(outState)
    }


    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        deviceWebView?.restoreState(savedInstanceState)
    }

    override fun onBackPressed() {
        val webView = deviceWebView
        if (webView != null) {
            // While the web view is visible, back never closes the activity: it goes back in
            // history when possible and otherwise does nothing.
            if (webView.visibility == View.VISIBLE) {
                if (webView.canGoBack()) {
                    webView.goBack()
                }

                return
            }
        }

        super.onBackPressed()
    }

    override fun onPageStarted(url: String, favicon: Bitmap?) { }

    /**
     * The progress bar is looked up on each call. Finish and error both hide it, and onPageStarted
     * does not show it again.
     */
    override fun onPageFinished(url: String) {
        val progressBar: ProgressBar = findViewById(R.id.progressBar)
        progressBar.visibility = View.GONE
    }

    override fun onPageError(errorCode: Int, description: String, failingUrl: String) {
        val progressBar: ProgressBar = findViewById(R.id.progressBar)
        progressBar.visibility = View.GONE
    }
    override fun onDownloadRequested(
        url: String, suggestedFilename: String, mimeType: String,
        contentLength: Long, contentDisposition: String, userAgent: String
    ) { }

    override fun onExternalPageRequest(url: String) { }

    /**
     * The web view is paused before the activity's own onPause and destroyed before its onDestroy,
     * while it is resumed only after super.onResume.
     */
    override fun onPause() {
        deviceWebView?.onPause()

        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        deviceWebView?.onResume()
    }

    override fun onDestroy() {
        deviceWebView?.onDestroy()

        super.onDestroy()
    }
}
