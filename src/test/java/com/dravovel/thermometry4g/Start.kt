package com.dravovel.thermometry4g

import android.os.Looper
import android.widget.TextView
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The host that starts the app under Robolectric (not a test): see the README. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val view = { id: Int -> app.findViewById<TextView>(id) }
        val lines = LinkedBlockingQueue<String>()
        val end = String()
        val command = Regex("([12]) ?(.*)")
        thread(isDaemon = true) { generateSequence(::readLine).forEach(lines::put); lines.put(end) }
        var shown = ""
        while (true) {
            val line = lines.poll(100, TimeUnit.MILLISECONDS)
            if (line === end) return
            command.matchEntire(line ?: "")?.destructured?.let { (n, text) ->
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
            JUnitCore.runClasses(Start::class.java)
            exitProcess(0)
        }
    }
}
