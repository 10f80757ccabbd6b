package com.telvono

import android.content.Context
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import java.io.File
import java.net.Socket
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// What the player's screen shows, and what acts on it as the device and the login page do.

val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("TelvoNoPrefs", Context.MODE_PRIVATE)

/** The launcher opens MainActivity, with [userId] saved as the screen's id if given. */
fun launch(userId: String? = null): MainActivity {
    // commit writes at once, so onCreate already sees the id.
    userId?.let { prefs.edit().putString("user_id", it).commit() }
    // setup drives the activity through create, start and resume, as the launcher would.
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/**
 * The cast is unchecked, so asking for the wrong view type fails only where the value is used,
 * with a ClassCastException.
 */
@Suppress("UNCHECKED_CAST")
fun <T> MainActivity.view(name: String): T =
    MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

fun MainActivity.screen(): Map<String, String?> {
    // These field names must match MainActivity's private fields; if one is renamed, the lookup
    // throws NoSuchFieldException.
    val webView = view<WebView>("myWebView")
    val corner = view<TextView>("debugText")
    // An insertion-ordered map, so Device prints items in a fixed order. The corner is null while
    // hidden, and the page is null until HTML has been loaded.
    return linkedMapOf(
        "status" to view<TextView>("statusText").text.toString(),
        "corner" to if (corner.visibility == View.VISIBLE) corner.text.toString() else null,
        "overlay" to if (view<View>("loadingOverlay").visibility == View.VISIBLE) "visible" else "gone",
        "webview" to if (webView.visibility == View.VISIBLE) "visible" else "gone",
        "address" to shadowOf(webView).lastLoadedUrl,
        "page" to shadowOf(webView).lastLoadDataWithBaseURL?.data)
}

/** The login page navigates to [url]: the WebView's client is asked first, as a real WebView does. */
fun MainActivity.navigate(url: String) {
    val webView = view<WebView>("myWebView")
    val request = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
    // When the client returns true it has handled the address itself, as with display.php?id=42,
    // and nothing is loaded here. Only on false does the WebView load the address.
    if (!shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request)) webView.loadUrl(url)
}

/** A minute passes on the device: the sync loop's next round is due. */
fun nextSync() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))

/** Runs the main looper's due tasks until [done] holds, the player's own threads running meanwhile. */
fun waitUntil(seconds: Int = 30, done: () -> Boolean) {
    // The deadline is in milliseconds: the default of 30 seconds gives 30000.
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        // idle runs only the tasks already due and never moves the looper's clock forward;
        // nextSync does that.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        // done is checked before the deadline, so a condition that holds at the last pass still
        // passes. Past the deadline, check throws IllegalStateException.
        check(System.currentTimeMillis() < end) { "Timed out" }
        // The pause lets the player's own threads progress and post their results to the looper.
        Thread.sleep(50)
    }
}

/** The signage-server stand-in (stubs/SignageServer.java) in its own JVM, serving [content]. */
class SignageStub(content: File, keystore: File = File("target/signage.p12")) {
    private val process = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
        "stubs/SignageServer.java", content.path, keystore.path).inheritIO().start()

    init {
        while (process.isAlive && runCatching { Socket("signage.example", 443).close() }.isFailure) Thread.sleep(100)
        check(process.isAlive) { "The signage-server stand-in did not start" }
    }

    fun stop() {
        process.destroy()
        process.waitFor()
    }
}
