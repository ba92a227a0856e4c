/*
 * Runs the whole start-up from the launcher intent and reports where it ended: either the URL that
 * the started activity's WebView loaded or the text of the latest toast. Launch.start prints that
 * outcome.
 */
package com.quasarex.mine

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() = println("The app shows: " + launch().second)
}

/** Starts MainActivity as the launcher does; gives the URL that MineActivity loads or the toast. */
fun launch(): Pair<MainActivity, String?> {
    // Clears toasts left from an earlier launch in the same test.
    ShadowToast.reset()
    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    val main = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
    // Polls up to 200 times, with 50 ms sleeps, giving start-up about 10 seconds.
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        // Whatever activity was started first is built as MineActivity.
        shadowOf(main).nextStartedActivity?.let {
            val mine = Robolectric.buildActivity(MineActivity::class.java, it).setup().get()
            return main to shadowOf(mine.findViewById<WebView>(R.id.webView)).lastLoadedUrl
        }
        ShadowToast.getTextOfLatestToast()?.let { return main to it }
        Thread.sleep(50)
    }
    // Null when neither an activity nor a toast appeared in time.
    return main to null
}
