/*
 * Robolectric tests drive MainActivity against a real mosquitto broker on local port 18830, whose
 * URL reaches the app through the "broker" system property. Each test starts the broker, builds
 * the activity and waits for its subscription log. It then publishes JSON readings with
 * mosquitto_pub and checks the shown temperatures, the warning, sound calls and toasts. The Sound
 * shadow records play and pause calls into the shared sounds list. The until helper idles the main
 * looper, so callbacks posted there run before each check.
 */
package com.dravovel.thermometry4g

import android.media.SoundPool
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSoundPool
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainActivityTest.Sound::class])
class MainActivityTest {
    @Implements(SoundPool::class)
    class Sound : ShadowSoundPool() {
        @Implementation
        override fun _play(id: Int, left: Float, right: Float, priority: Int, loop: Int, rate: Float) = (sounds.size + 1).also { sounds += "play $loop" }

        @Implementation
        protected fun pause(stream: Int) { sounds += "pause $stream" }
    }

    /**
     * Kept in the companion because Robolectric creates the shadow instances itself; the list
     * outlives each test and is cleared in launch.
     */
    companion object { val sounds = mutableListOf<String>() }

    private lateinit var broker: Process
    private lateinit var screen: ActivityController<MainActivity>
    private val app get() = screen.get()

    private fun startBroker() {
        broker = ProcessBuilder("mosquitto", "-p", "18830").start()
        // Tries up to 100 times, 50 ms apart (about 5 s); the return inside the inline lambdas
        // leaves startBroker on the first successful connect, and if none succeeds it falls
        // through without error.
        repeat(100) { runCatching { return Socket("127.0.0.1", 18830).close() }; Thread.sleep(50) }
    }

    private fun until(check: () -> Boolean) {
        // Up to 200 rounds of 25 ms (about 5 s plus idle time), then fails the test with "timed
        // out".
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }

    /**
     * Counts accumulate over the whole test, which is why callers compare against exact totals.
     */
    private fun logged(prefix: String) = ShadowLog.getLogsForTag(MainActivity.TAG).count { it.msg.startsWith(prefix) }

    private fun text(id: Int) = app.findViewById<TextView>(id).text.toString()

    private fun temps() = text(R.id.temp1ValueTextView) + " " + text(R.id.temp2ValueTextView)

    /** Publishes a reading, waits until it is shown and tells whether the warning is. */
    private fun send(t1: Number, t2: Number): Boolean {
        val reading = """{"temp":[$t1,$t2]}"""
        ProcessBuilder("mosquitto_pub", "-p", "18830", "-t", "thermometry4g/temp", "-m", reading).start().waitFor()
        // Waiting for the raw JSON, e.g. {"temp":[101,20]}, ensures the reading was handled before
        // the warning's visibility is read.
        until { text(R.id.displayText) == reading }
        return app.findViewById<View>(R.id.TextViewWarning).isShown
    }

    private fun enter(n: Int, value: String) {
        // Any n other than 1 targets the second field.
        app.findViewById<TextView>(if (n == 1) R.id.temp1ThresholdValueEditTextNumber else R.id.temp2ThresholdValueEditTextNumber).text = value
        app.findViewById<View>(if (n == 1) R.id.temp1Button else R.id.temp2Button).performClick()
    }

    @Before
    fun launch() {
        System.setProperty("broker", "tcp://127.0.0.1:18830")
        startBroker()
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Messages published before the subscription would be missed, so tests act only after it
        // is logged.
        until { logged("Subscribed to thermometry4g/temp") == 1 }
        // Drops any sound calls made during startup.
        sounds.clear()
    }

    @After
    fun stopBroker() {
        broker.destroy()
        broker.waitFor()
        until { app.isDestroyed || logged("Connection failure") == 1 }
    }

    @Test
    fun startsSubscribesAndShowsEachReading() {
        send(21.456, 30)
        // Values show with two decimals, rounded: 21.456 gives 21.46 and 30 gives 30.00.
        assertEquals("21.46°C 30.00°C", temps())
        send(-5, 99.999)
        assertEquals("-5.00°C 100.00°C", temps())
    }

    @Test
    fun warningLoopsSoundOnlyWhileEitherIsOverItsThreshold() {
        // A value of 101 warns while 100 does not, so the threshold in force here is exceeded only
        // strictly above 100; a second over-threshold reading adds no further play.
        assertTrue(send(101, 20))
        assertTrue(send(20, 101))
        assertEquals(listOf("play -1"), sounds)
        assertFalse(send(100, 100))
        assertEquals(listOf("play -1", "pause 1"), sounds)
    }

    @Test
    fun thresholdsTakeWholeNumbersUnder1000() {
        enter(1, "50")
        enter(2, "30")
        // Three bad inputs for each of the two fields give the 6 toasts; the valid entries add
        // none.
        for (wrong in listOf("", "1000", "2.5")) {
            enter(1, wrong)
            enter(2, wrong)
        }
        assertEquals(6, ShadowToast.shownToastCount())
        assertEquals("输入有误\n请重新输入!", ShadowToast.getTextOfLatestToast())
        // With thresholds 50 and 30: 51 > 50 warns, 50 equals it and does not, 31 > 30 warns.
        assertTrue(send(51, 30))
        assertFalse(send(50, 30))
        assertTrue(send(50, 31))
    }

    @Test
    fun reconnectsAfterTheBrokerDrops() {
        assertTrue(send(101, 20))
        broker.destroy()
        broker.waitFor()
        startBroker()
        // A second subscription log shows the app reconnected and subscribed again.
        until { logged("Subscribed to") == 2 }
        assertFalse(send(22, 23))
        assertEquals("pause 1", sounds.last())
        screen.destroy()
        stopBroker()
        // The pause lets late callbacks arrive and idle runs them; exactly one "Connection lost"
        // means shutting down after destroy added no second one.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, logged("Connection lost"))
    }
}
