package com.telvono

import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.math.abs

/** Syncing and playing the playlist that the signage-server stand-in serves. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    companion object {
        private val content = kotlin.io.path.createTempDirectory("signage").toFile()
        private lateinit var server: SignageStub

        @BeforeClass @JvmStatic
        fun startServer() {
            server = SignageStub(content)
        }

        @AfterClass @JvmStatic
        fun stopServer() {
            server.stop()
            content.deleteRecursively()
        }
    }

    private val app = RuntimeEnvironment.getApplication()

    private fun display(id: String, screenType: Int?, vararg files: String): File {
        val folder = File(content, id).apply { mkdirs() }
        files.forEach { File(folder, it).writeText("media $it") }
        screenType?.let { File(folder, "screen_type").writeText("$it\n") }
        return folder
    }

    private fun stored(id: String, name: String) =
        File(app.filesDir, "${name.substringBeforeLast('.')}_${abs("https://signage.example/media/$id/$name".hashCode())}.${name.substringAfterLast('.')}")

    @Test
    fun job3_resumeSyncsTheSavedDisplayAtOnce() {
        val activity = launch("42")
        // With a saved id, this status shows right after launch.
        assertEquals("ID: 42 detected.\nChecking content...", activity.screen()["status"])
        waitUntil { activity.screen()["corner"] == "Playlist is empty." }

        display("42", null, "a.jpg") // no screen type: the bare-array form
        nextSync()
        waitUntil { stored("42", "a.jpg").exists() }
        // The bare-array form saves screen type 1.
        assertEquals(1, prefs.getInt("last_screen_type", 0))
    }

    @Test
    fun job4_syncStoresEachFileAndTheScreenType() {
        // The folder is written before launch, so the first sync already finds both files.
        val folder = display("7", 2, "a.png", "b.mp4")
        val activity = launch("7")
        waitUntil { activity.screen()["page"] != null }
        for (name in listOf("a.png", "b.mp4")) {
            assertArrayEquals(File(folder, name).readBytes(), stored("7", name).readBytes())
        }
        assertEquals(2, prefs.getInt("last_screen_type", 0))
    }

    @Test
    fun job5_playsTheStoredFilesTurnedByTheScreenType() {
        display("8", 2, "a.png", "b.mp4")
        val activity = launch("8")
        waitUntil { activity.screen()["page"] != null }
        val page = activity.screen()["page"]!!
        assertTrue(page.contains("'file://${stored("8", "a.png").path}','file://${stored("8", "b.mp4").path}'"))
        // Screen type 2 gives the rotate-90 class.
        assertTrue(page.contains("<div id=\"slide-container\" class=\"rotate-90\">"))
        assertEquals("gone", activity.screen()["overlay"])
        assertEquals("visible", activity.screen()["webview"])
    }

    @Test
    fun laterSyncsSayUpToDateThenDropWhatThePlaylistDrops() {
        val folder = display("9", 4, "a.jpg", "b.gif")
        val activity = launch("9")
        waitUntil { activity.screen()["page"] != null }
        val firstPage = activity.screen()["page"]

        nextSync()
        // A sync whose playlist has not changed reports that it is up to date.
        waitUntil { activity.screen()["corner"] == "Up to date." }

        File(folder, "b.gif").delete()
        nextSync()
        // Waits on both the file deletion and the page rebuild, since either may come first.
        waitUntil { !stored("9", "b.gif").exists() && activity.screen()["page"] != firstPage }
        assertTrue(stored("9", "a.jpg").exists())
        // b_ is the start of the stored name of b.gif.
        assertFalse(activity.screen()["page"]!!.contains("b_"))
    }
}
