package com.telvono

import android.os.Looper
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: the signage-server stand-in on the folder that -Dcontent names, then MainActivity opened as the
 * launcher opens it on the device (Robolectric), kept running in real time. Prints each change of the screen;
 * each line typed is an address that the login page navigates to. Runs until it is stopped.
 */
@RunWith(RobolectricTestRunner::class)
class Device {
    @Test
    fun run() {
        val server = SignageStub(File(System.getProperty("content")))
        Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
        val activity = launch()
        val typed = LinkedBlockingQueue<String>()
        // A daemon thread, so its blocking read of standard input cannot keep the JVM alive. The
        // queue hands each line to the test thread, which is the only one that touches the
        // activity.
        thread(isDaemon = true) { System.`in`.bufferedReader().forEachLine { typed.add(it.trim()) } }
        var shown = emptyMap<String, String?>()
        var clock = System.nanoTime()
        while (true) {
            typed.poll()?.let { activity.navigate(it) }
            Thread.sleep(100)
            val now = System.nanoTime()
            // Advancing by the measured gap keeps timed tasks, such as the minute between syncs,
            // on wall-clock pace.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock))
            clock = now
            val screen = activity.screen()
            // Hidden or never-loaded items have null values, so a change to or from null prints as
            // "null".
            screen.forEach { (item, value) -> if (shown[item] != value) println("$item: $value") }
            shown = screen
        }
    }
}
