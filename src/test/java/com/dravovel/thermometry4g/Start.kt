/*
 * Runs MainActivity under Robolectric as an interactive console through a single JUnit test that
 * never ends. Every 100 ms the loop reads any pending stdin line, such as "1 50" or "230", to set
 * a threshold, then idles the main looper. It prints a one-line summary of the texts, the warning
 * and the latest toast only when that summary changes.
 */
package com.dravovel.thermometry4g

import android.os.Looper
import android.widget.TextView
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Starts the app (not a test): see the README. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val view = { id: Int -> app.findViewById<TextView>(id) }
        val command = Regex("([12]) ?(.*)")
        var shown = ""
        while (true) {
            Thread.sleep(100)
            // Checking available() first keeps readln from blocking the looper; "230" gives n 2
            // and text "30", and lines not starting with 1 or 2 are ignored.
            if (System.`in`.available() > 0) command.matchEntire(readln())?.destructured?.let { (n, text) ->
                view(if (n == "1") R.id.temp1ThresholdValueEditTextNumber else R.id.temp2ThresholdValueEditTextNumber).text = text
                view(if (n == "1") R.id.temp1Button else R.id.temp2Button).performClick()
            }
            shadowOf(Looper.getMainLooper()).idle()
            val screen = listOf(R.id.displayText, R.id.temp1ValueTextView, R.id.temp2ValueTextView).joinToString(" | ", "screen: ") {
                view(it).text
            } + " | warning " + (if (view(R.id.TextViewWarning).isShown) "shown" else "hidden") + " | toast: " + ShadowToast.getTextOfLatestToast()
            if (screen != shown) println(screen)
            shown = screen
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // runClasses comes back only if run throws, since its loop has no exit, and
            // exitProcess then ends the JVM with status 0 either way.
            JUnitCore.runClasses(Start::class.java)
            exitProcess(0)
        }
    }
}
