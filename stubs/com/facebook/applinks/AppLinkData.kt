// Stand-in for Facebook's deferred app links: the link is the system property deferred.applink.
package com.facebook.applinks

import android.content.Context
import android.net.Uri

class AppLinkData(val targetUri: Uri?) {
    interface CompletionHandler {
        fun onDeferredAppLinkDataFetched(appLinkData: AppLinkData?)
    }

    companion object {
        fun fetchDeferredAppLinkData(context: Context, handler: CompletionHandler) {
            val link = System.getProperty("deferred.applink")?.let { AppLinkData(Uri.parse(it)) }
            handler.onDeferredAppLinkDataFetched(link)
        }
    }
}
