/*
 * Runs a full-screen signage player that either shows a web login page or, once a user id is
 * stored in shared preferences, repeatedly syncs a media playlist. Navigation from the login page
 * to a display URL that carries an id is intercepted, and that id is saved so syncing can start.
 * Each sync fetches playlist JSON on a worker thread, downloads missing media into filesDir,
 * deletes stale media and rebuilds an HTML slideshow in the WebView when content changes. The
 * WebView tag holds the key of the last rendered content, which later syncs compare against to
 * skip reloads. All UI changes are posted to the main thread.
 */
package com.telvono

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLHandshakeException
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private val LOGIN_URL = "https://signage.example/x.php"
    private val API_URL = "https://signage.example/get_playlist.php?id="
    /**
     * Sync period in milliseconds: one sync attempt every 60 seconds.
     */
    private val SYNC_INTERVAL = 60000L

    private lateinit var myWebView: WebView
    private lateinit var loadingOverlay: FrameLayout
    private lateinit var statusText: TextView
    private lateinit var debugText: TextView

    /**
     * Bound to the main looper, so scheduled sync ticks and debug-label hiding run on the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Null means the device is not registered yet. It is written on the UI thread by the login
     * interceptor and read by the worker thread in checkServerAndDownload.
     */
    private var currentUserId: String? = null
    /**
     * Set while a sync thread is alive, so at most one checkServerAndDownload runs at a time. A
     * tick that finds it set skips the sync but still schedules the next tick.
     */
    private val syncRunning = AtomicBoolean(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setupUI()

        // The same preference file holds both user_id and last_screen_type, which the offline
        // fallback reads.
        val prefs = getSharedPreferences("TelvoNoPrefs", Context.MODE_PRIVATE)
        currentUserId = prefs.getString("user_id", null)

        if (currentUserId == null) {
            startLoginMode()
        } else {
            updateStatus("ID: $currentUserId detected.\nChecking content...")
            startSyncLoop()
        }
    }

    /**
     * Child order sets the z-order: WebView at the bottom, then the debug label in the
     * bottom-right corner, then the opaque loading overlay on top. The overlay therefore hides
     * everything until startLoginMode or playPlaylist sets it GONE.
     */
    private fun setupUI() {
        val root = FrameLayout(this)
        root.setBackgroundColor(Color.BLACK)

        myWebView = WebView(this)
        myWebView.visibility = View.GONE
        myWebView.setBackgroundColor(Color.BLACK)

        val webSettings = myWebView.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.allowFileAccess = true
        webSettings.allowContentAccess = true
        webSettings.allowFileAccessFromFileURLs = true
        webSettings.allowUniversalAccessFromFileURLs = true
        webSettings.mediaPlaybackRequiresUserGesture = false

        myWebView.webChromeClient = object : WebChromeClient() {
            // A 1x1 bitmap replaces the default poster that WebView draws before a video has a
            // frame, so nothing shows over the black background.
            override fun getDefaultVideoPoster(): Bitmap {
                return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            }
        }
        // This client has an empty error handler and no other overrides; startLoginMode replaces
        // it.
        myWebView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {}
        }
        root.addView(myWebView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

        debugText = TextView(this)
        debugText.setTextColor(Color.YELLOW)
        debugText.setBackgroundColor(Color.parseColor("#80000000"))
        debugText.textSize = 14f
        debugText.setPadding(10, 10, 10, 10)
        debugText.visibility = View.GONE
        val debugParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        debugParams.gravity = Gravity.BOTTOM or Gravity.RIGHT
        root.addView(debugText, debugParams)

        loadingOverlay = FrameLayout(this)
        loadingOverlay.setBackgroundColor(Color.BLACK)
        val centerLayout = LinearLayout(this)
        centerLayout.orientation = LinearLayout.VERTICAL
        centerLayout.gravity = Gravity.CENTER
        val progressBar = ProgressBar(this)
        centerLayout.addView(progressBar)
        statusText = TextView(this)
        statusText.setTextColor(Color.WHITE)
        statusText.textSize = 20f
        statusText.gravity = Gravity.CENTER
        statusText.setPadding(0, 40, 0, 0)
        statusText.text = "Initializing..."
        centerLayout.addView(statusText)
        val p = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        p.gravity = Gravity.CENTER
        loadingOverlay.addView(centerLayout, p)
        root.addView(loadingOverlay)
        setContentView(root)
    }

    /**
     * Shows the login page directly, with no overlay. It installs a client that watches every
     * navigation for the registration redirect.
     */
    private fun startLoginMode() {
        loadingOverlay.visibility = View.GONE
        myWebView.visibility = View.VISIBLE
        myWebView.webViewClient = object : WebViewClient() {
            // Returning true cancels the navigation, and false lets the WebView load it normally.
            // For example, ".../display.php?id=42" stores "42". A URL that only contains "id="
            // inside another parameter, such as "valid=1", parses to a null id and loads as usual.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
                val url = request?.url.toString()
                if (url.contains("display.php") && url.contains("id=")) {
                    val id = getKeyFromUrl(url, "id")
                    if (id != null) {
                        getSharedPreferences("TelvoNoPrefs", Context.MODE_PRIVATE).edit().putString("user_id", id).apply()
                        currentUserId = id
                        updateStatus("Registered (ID: $id)\nLoading...")
                        // Clears the login page. The overlay shown by updateStatus covers the
                        // WebView until the first playlist renders.
                        myWebView.loadUrl("about:blank")
                        startSyncLoop()
                        return true
                    }
                }
                return false
            }
        }
        myWebView.loadUrl(LOGIN_URL)
    }

    /**
     * The handler reposts this every SYNC_INTERVAL no matter what the sync thread does. Each call
     * starts its own chain of ticks, and syncRunning still allows only one download thread.
     */
    private fun startSyncLoop() {
        // The finally block clears the flag even when the sync throws, so later ticks can run
        // again.
        if (syncRunning.compareAndSet(false, true)) Thread { try { checkServerAndDownload() } finally { syncRunning.set(false) } }.start()
        handler.postDelayed({ startSyncLoop() }, SYNC_INTERVAL)
    }

    /**
     * Runs on a worker thread. It fetches the playlist, works out local file names, downloads what
     * is missing, prunes old files, then renders only when the content key changed or files were
     * added or removed.
     */
    private fun checkServerAndDownload() {
        if (currentUserId == null) return
        showDebugMsg("Checking server...")
        try {
            // The timestamp makes every request URL unique, so no cache can serve an older
            // playlist.
            val uniqueUrl = API_URL + currentUserId + "&t=" + System.currentTimeMillis()
            val url = URL(uniqueUrl)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; TV Box) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.120 Safari/537.36")
            conn.setRequestProperty("Connection", "close")
            // For an error HTTP status, reading inputStream throws, so control goes to the catch
            // block below.
            val jsonStr = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() }
            conn.disconnect()
            showDebugMsg("Server connected.")
            val filesArray: JSONArray?
            var screenType = 1
            // The response can be a bare array, which keeps screenType at 1, or an object with a
            // "files" array and an optional "screen_type" that defaults to 1.
            if (jsonStr.trim().startsWith("[")) {
                filesArray = JSONArray(jsonStr)
            } else {
                val rootObj = JSONObject(jsonStr)
                filesArray = rootObj.optJSONArray("files")
                screenType = rootObj.optInt("screen_type", 1)
            }
            // The screen type is stored before the empty check, so the offline fallback always
            // uses the latest type the server sent.
            getSharedPreferences("TelvoNoPrefs", Context.MODE_PRIVATE).edit().putInt("last_screen_type", screenType).apply()
            // An empty or missing playlist returns early, leaving local files and the current
            // display untouched.
            if (filesArray == null || filesArray.length() == 0) {
                showDebugMsg("Playlist is empty.")
                return
            }
            val validFiles = ArrayList<String>()
            var needsReload = false
            for (i in 0 until filesArray.length()) {
                val obj = filesArray.getJSONObject(i)
                val downloadUrl = obj.optString("url")
                val fileId = obj.optString("id", "0")
                val lowerUrl = downloadUrl.lowercase()
                // The extension comes from the URL suffix, ignoring case. Anything else is stored
                // as mp4 and played as video. For example, "a.jpg?v=2" does not end in ".jpg", so
                // it is saved as mp4.
                val ext = when {
                    lowerUrl.endsWith(".jpg") || lowerUrl.endsWith(".jpeg") -> "jpg"
                    lowerUrl.endsWith(".png") -> "png"
                    lowerUrl.endsWith(".gif") -> "gif"
                    lowerUrl.endsWith(".webp") -> "webp"
                    else -> "mp4"
                }
                // The name is fileId, underscore, absolute URL hash, extension. For example, id
                // "7" with a URL ending ".PNG" gives "7_<hash>.png". A changed URL yields a new
                // name and a fresh download, while the same URL reuses the existing file.
                val urlHash = abs(downloadUrl.hashCode()).toString()
                val safeName = fileId + "_" + urlHash + "." + ext
                val localFile = File(filesDir, safeName)
                // Skips an entry whose id contains path segments such as "../" that would resolve
                // outside filesDir. Such an entry is neither downloaded nor kept.
                if (!isInsideDir(filesDir, localFile)) continue
                validFiles.add(safeName)
                // Files already present are never downloaded again. A reload is forced only when a
                // download succeeds.
                if (!localFile.exists()) {
                    showDebugMsg("Downloading file ${i + 1}...")
                    updateStatus("Downloading ${i + 1}/${filesArray.length()}...")
                    if (downloadFile(downloadUrl, localFile)) needsReload = true
                }
            }
            // Deletes any file not in the current playlist whose name ends in .mp4, .jpg or .png
            // or contains an underscore. That covers playlist-style names of every extension, and
            // each deletion forces a re-render.
            val localFiles = filesDir.listFiles()
            if (localFiles != null) {
                for (f in localFiles) {
                    if ((f.name.endsWith(".mp4") || f.name.endsWith(".jpg") || f.name.endsWith(".png") || f.name.contains("_")) && !validFiles.contains(f.name)) {
                        f.delete()
                        needsReload = true
                    }
                }
            }
            // Tag kontrolüne Ekran Tipini de dahil ettik
            val newContentHash = validFiles.joinToString(",") + "_TYPE_" + screenType
            val currentTag = myWebView.tag as? String
            if (!needsReload && currentTag == newContentHash) {
                showDebugMsg("Up to date.")
                return
            }
            // The WebView must be touched on the UI thread. The tag is set after rendering so the
            // next sync sees this content as current.
            runOnUiThread {
                // Yönü de parametre olarak yolluyoruz
                playPlaylist(validFiles, screenType)
                myWebView.tag = newContentHash
                debugText.visibility = View.GONE
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // A TLS handshake depends on certificate validity dates, so this error message points
            // at the device clock.
            val errorMsg = if (e is SSLHandshakeException) "SSL Error! Check TV Date/Time." else "Net Error: ${e.message}"
            showDebugMsg(errorMsg, 10000)
            runOnUiThread {
                // This fallback runs only if nothing has rendered yet, which is when the tag is
                // null. It plays cached files if any exist, otherwise it shows the error on the
                // overlay. Content already playing keeps running.
                val hasLocalFiles = filesDir.listFiles()?.any { it.name.contains("_") } ?: false
                if (hasLocalFiles && myWebView.tag == null) playExistingContent()
                else if (myWebView.tag == null) updateStatus(errorMsg)
            }
        }
    }

    /**
     * Shows the message on the UI thread and schedules it to hide after duration milliseconds, 2 s
     * by default.
     */
    private fun showDebugMsg(msg: String, duration: Long = 2000) {
        runOnUiThread {
            debugText.text = msg
            debugText.visibility = View.VISIBLE
            handler.postDelayed({ debugText.visibility = View.GONE }, duration)
        }
    }

    // --- AKILLI ROTASYON FONKSİYONU ---
    private fun playPlaylist(filenames: ArrayList<String>, screenType: Int) {
        // With an empty list this returns without touching the display. Otherwise it builds an
        // HTML slideshow from the local files and swaps it into the WebView.
        if (filenames.isEmpty()) return

        // File names come from server data, so they are escaped for the JS string literal
        val jsFilesArray = filenames.joinToString(",") {
            val path = "file://${filesDir.absolutePath}/$it"
            "'" + path.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\u003C") + "'"
        }

        // Type 2 rotates 90°, 3 rotates 270° and 4 rotates 180°. Any other value, including 1,
        // gets no class. The 90° and 270° classes swap vw and vh so the turned box still covers
        // the screen.
        val rotationClass = when (screenType) {
            2 -> "rotate-90"
            3 -> "rotate-270"
            4 -> "rotate-180"
            else -> ""
        }

        // The page shows one element at a time: each image for 10 s, each video until it ends. A
        // failed video advances after 2 s and a failed image at once, and nextIndex wraps to 0
        // after the last file. For type 3, after 500 ms the transform is set to 0°, offsetHeight
        // is read to force layout, and then 270° is set again.
        val html = """
            <!DOCTYPE html>
            <html lang="en">
            <head>
                <style>
                    body { margin: 0; background: #000; overflow: hidden; }
                    #slide-container { 
                        position: fixed; top: 50%; left: 50%; 
                        transform: translate(-50%, -50%); 
                        width: 100vw; height: 100vh;
                        background: #000;
                    }
                    .rotate-90 { width: 100vh !important; height: 100vw !important; transform: translate(-50%, -50%) rotate(90deg) !important; }
                    .rotate-270 { width: 100vh !important; height: 100vw !important; transform: translate(-50%, -50%) rotate(270deg) !important; }
                    .rotate-180 { width: 100vw !important; height: 100vh !important; transform: translate(-50%, -50%) rotate(180deg) !important; }

                    img, video { width: 100% !important; height: 100% !important; object-fit: fill; position: absolute; top: 0; left: 0; display: none; background: #000; border: none; }
                    .active { display: block !important; }
                </style>
            </head>
            <body>
                <div id="slide-container" class="$rotationClass"></div>
                <script>
                    var files = [$jsFilesArray];
                    var screenType = $screenType;
                    var index = 0;
                    var container = document.getElementById('slide-container');

                    if (screenType === 3) {
                        setTimeout(() => {
                            container.style.transform = 'translate(-50%, -50%) rotate(0deg)';
                            void container.offsetHeight; 
                            container.style.transform = 'translate(-50%, -50%) rotate(270deg)';
                        }, 500); 
                    }

                    function playNext() {
                        container.innerHTML = '';
                        var file = files[index];
                        var ext = file.split('.').pop().toLowerCase();
                        
                        var isVideo = ['mp4', 'webm', 'mkv'].includes(ext);

                        if(isVideo) {
                            var element = document.createElement('video');
                            element.src = file;
                            element.autoplay = true; element.muted = true; element.playsInline = true; element.className = 'active';
                            element.onended = function() { nextIndex(); playNext(); };
                            element.onerror = function() { setTimeout(function(){ nextIndex(); playNext(); }, 2000); };
                            container.appendChild(element);
                            var p = element.play();
                            if (p !== undefined) { p.catch(function(e) { element.muted = true; element.play(); }); }
                        } else {
                            var element = document.createElement('img');
                            element.src = file;
                            element.className = 'active';
                            element.onerror = function() { clearTimeout(timer); nextIndex(); playNext(); };
                            container.appendChild(element);
                            var timer = setTimeout(function() { nextIndex(); playNext(); }, 10000); 
                        }
                    }
                    function nextIndex() {
                        index++;
                        if(index >= files.length) index = 0;
                    }
                    setTimeout(playNext, 500);
                </script>
            </body>
            </html>
        """.trimIndent()
        myWebView.loadDataWithBaseURL("file:///", html, "text/html", "UTF-8", null)
        loadingOverlay.visibility = View.GONE
        myWebView.visibility = View.VISIBLE
    }

    /**
     * Plays every underscore-named file in filesDir, in whatever order listFiles returns, using
     * the last stored screen type (default 1). Nothing happens if none exist.
     */
    private fun playExistingContent() {
        val files = ArrayList<String>()
        filesDir.listFiles()?.forEach { if (it.name.contains("_")) {files.add(it.name) } }

        // Hafızaya aldığı ekran tipini kullan
        val fallbackType = getSharedPreferences("TelvoNoPrefs", Context.MODE_PRIVATE).getInt("last_screen_type", 1)
        if (files.isNotEmpty()) playPlaylist(files, fallbackType)
    }

    /**
     * Canonical paths resolve ".." and symlinks before comparing. Appending the separator means
     * neither filesDir itself nor a sibling such as "files2" counts as inside.
     */
    private fun isInsideDir(baseDir: File, file: File): Boolean {
        val basePath = baseDir.canonicalPath
        val filePath = file.canonicalPath
        return filePath.startsWith(basePath + File.separator)
    }

    /**
     * Returns null when the parameter is absent or the URL fails to parse.
     */
    private fun getKeyFromUrl(url: String, key: String): String? {
        return try { Uri.parse(url).getQueryParameter(key) } catch (e: Exception) { null }
    }

    /**
     * Writes to "<name>.tmp" first and renames it at the end. A partial download therefore never
     * has the final name that the exists() check in checkServerAndDownload looks for. It returns
     * renameTo's result, or false after deleting the temporary file if any step throws.
     */
    private fun downloadFile(urlString: String, destination: File): Boolean {
        val tmpDestination = File(destination.parent, destination.name + ".tmp")
        return try {
            val url = URL(urlString)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; TV Box) AppleWebKit/537.36")
            conn.setRequestProperty("Connection", "close")
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            conn.connect()
            try {
                BufferedInputStream(conn.inputStream).use { input ->
                    FileOutputStream(tmpDestination).use { output ->
                        val buffer = ByteArray(4096)
                        var byteCount: Int
                        // Copies in 4 KB chunks until read returns -1 at end of stream.
                        while (input.read(buffer).also { byteCount = it } != -1) { output.write(buffer, 0, byteCount) }
                        output.flush()
                    }
                }
            } finally { conn.disconnect() }
            // Any existing destination is removed before the rename.
            if (destination.exists()) destination.delete()
            tmpDestination.renameTo(destination)
        } catch (e: Exception) {
            e.printStackTrace()
            tmpDestination.delete()
            false
        }
    }

    /**
     * Callable from any thread. It makes the overlay visible, which covers the WebView until
     * playPlaylist hides it again.
     */
    private fun updateStatus(text: String) {
        runOnUiThread { loadingOverlay.visibility = View.VISIBLE; statusText.text = text }
    }

    /**
     * The empty override makes the back key do nothing while this activity is shown.
     */
    override fun onBackPressed() {}
}
