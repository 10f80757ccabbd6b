package com.telvono

import android.os.Looper
import android.view.KeyEvent
import android.view.WindowManager
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Start, registration, and the player with no server to reach. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The folder is deleted after each test; it only holds the generated keystore.
     */
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun job1_startKeepsTheScreenOnAndIgnoresBack() {
        val activity = launch()
        // Without a saved id this is the status the activity starts with.
        assertEquals("Initializing...", activity.screen()["status"])
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // Both halves of the key press are sent, and the activity must still not be finishing
        // after either.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun job2_loginPageRegistersTheScreen() {
        val activity = launch()
        // With no saved id, the WebView opens the login page.
        assertEquals("https://signage.example/x.php", activity.screen()["address"])
        assertEquals("visible", activity.screen()["webview"])

        activity.navigate("https://signage.example/display.php?id=42")

        // The id comes from the id parameter of the display address, and the navigation stops
        // there: the last loaded address is blank, not the display page.
        assertEquals("42", prefs.getString("user_id", null))
        assertEquals("Registered (ID: 42)\nLoading...", activity.screen()["status"])
        assertEquals("about:blank", activity.screen()["address"])
    }

    @Test
    fun displayAddressWithoutIdLoadsAsUsual() {
        val activity = launch()
        // Without an id parameter, the client lets the navigation through and saves nothing.
        activity.navigate("https://signage.example/display.php?screen=42")
        assertEquals("https://signage.example/display.php?screen=42", activity.screen()["address"])
        assertNull(prefs.getString("user_id", null))
    }

    @Test
    fun job6_offlinePlaysStoredMediaWithTheSavedScreenType() {
        // The screen type saved by an earlier sync is what offline playback must use.
        prefs.edit().putInt("last_screen_type", 3).commit()
        // The name follows the stored-media form name_number.ext, so the player treats it as
        // downloaded media.
        File(RuntimeEnvironment.getApplication().filesDir, "a_123.jpg").writeText("image")
        // A saved id makes the activity sync, which fails here, instead of showing the login page.
        val activity = launch("5")

        waitUntil { activity.screen()["page"] != null }

        val page = activity.screen()["page"]!!
        assertTrue(page.contains("/a_123.jpg'"))
        // Screen type 3 gives the rotate-270 class, whose rule swaps width and height before
        // turning the slides.
        assertTrue(page.contains("class=\"rotate-270\""))
        assertTrue(page.contains(".rotate-270 { width: 100vh !important; height: 100vw !important; transform: translate(-50%, -50%) rotate(270deg) !important; }"))
        assertEquals("gone", activity.screen()["overlay"])
        // The error goes to the corner text while the stored media keeps playing.
        assertTrue(activity.screen()["corner"]!!.startsWith("Net Error: "))
    }

    @Test
    fun offlineWithNothingStoredShowsTheErrorOnTheStatusScreen() {
        val activity = launch("5")
        // With nothing stored, the error goes to the status text and the overlay stays up.
        waitUntil { activity.screen()["status"]!!.startsWith("Net Error: ") }
        assertEquals("visible", activity.screen()["overlay"])
        assertNull(activity.screen()["page"])
    }

    @Test
    fun untrustedCertificateShowsTheSslError() {
        val keystore = File(folder.root, "other.p12")
        ProcessBuilder("keytool", "-genkeypair", "-keystore", keystore.path, "-storetype", "PKCS12", "-storepass", "signage",
            "-alias", "signage", "-keyalg", "RSA", "-dname", "CN=signage.example", "-ext", "san=dns:signage.example")
            .inheritIO().start().waitFor()
        val server = SignageStub(folder.root, keystore)
        try {
            val activity = launch("5")
            // Waits for the status to leave the checking message, whatever it becomes, so a wrong
            // outcome fails the assertion rather than timing out.
            waitUntil { activity.screen()["status"] != "ID: 5 detected.\nChecking content..." }
            assertEquals("SSL Error! Check TV Date/Time.", activity.screen()["status"])
        } finally {
            server.stop()
        }
    }

    @Test
    fun aStalledServerStacksNoSyncsAndHangsNoDownload() {
        // Connections complete into the backlog without being accepted, so the client connects and
        // then waits for a reply forever.
        ServerSocket(443, 50, InetAddress.getLoopbackAddress()).use { // takes connections and never answers
            val activity = launch("5")
            waitUntil { activity.screen()["corner"] == "Checking server..." }
            nextSync()
            // Gives a sync started by the elapsed minute time to post its corner text before the
            // looper runs.
            Thread.sleep(1000)
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(activity.screen()["corner"]) // no second sync beside the one still waiting

            // downloadFile is reached by reflection with access forced, as the helpers reach the
            // activity's fields.
            val download = MainActivity::class.java.getDeclaredMethod("downloadFile", String::class.java, File::class.java)
                .apply { isAccessible = true }
            val media = File(activity.filesDir, "a_1.mp4")
            // Run on another thread with a 30-second bound, so a download that never returns fails
            // the test through a timeout instead of hanging it. A plain HTTP request to the silent
            // port must give false.
            assertEquals(false, CompletableFuture.supplyAsync { download.invoke(activity, "http://signage.example:443/a.mp4", media) }
                .get(30, TimeUnit.SECONDS))
            // The first sync, still waiting on the same socket, must also give up and report a
            // network error.
            waitUntil { activity.screen()["status"]!!.startsWith("Net Error: ") }
        }
    }
}
