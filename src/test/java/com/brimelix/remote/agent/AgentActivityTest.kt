package com.brimelix.remote.agent

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.brimelix.remote.R
import com.brimelix.remote.awaitMain
import com.brimelix.remote.views
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class AgentActivityTest {
    companion object {
        const val KEY = "vj-test-key"
        private lateinit var laptop: Process
        lateinit var url: String

        /** Starts the laptop stand-in on a free loopback port. */
        @BeforeClass @JvmStatic fun startLaptop() {
            laptop = ProcessBuilder("python3", "stubs/jarvis_laptop.py", "0", KEY).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            url = laptop.inputStream.bufferedReader().readLine().substringAfter(" on ")
        }

        @AfterClass @JvmStatic fun stopLaptop() { laptop.destroy() }

        /** Taps SETTINGS: the dialog, and its URL and key fields. */
        fun openSettings(a: AgentActivity): Pair<AlertDialog, List<EditText>> {
            a.findViewById<View>(R.id.btnSettings).performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            return dialog to views(dialog.window!!.decorView, EditText::class.java)
        }

        fun press(dialog: AlertDialog, button: Int) {
            dialog.getButton(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }

        /** Saves [base] and [key] through the console's Settings dialog, as a user would. */
        fun saveSettings(base: String, key: String) {
            val (dialog, fields) = openSettings(open())
            fields[0].setText(base)
            fields[1].setText(key)
            press(dialog, DialogInterface.BUTTON_POSITIVE)
        }

        fun open(): AgentActivity = Robolectric.buildActivity(AgentActivity::class.java).setup().get()

        fun log(a: AgentActivity) = a.findViewById<TextView>(R.id.chatLog).text.toString()

        /** Runs the main looper until [line] is in the log; the laptop answers on another thread. */
        fun awaitLine(a: AgentActivity, line: String) = awaitMain({ log(a) }) { line in log(a) }

        fun send(a: AgentActivity, text: String) {
            a.findViewById<EditText>(R.id.inputField).setText(text)
            a.findViewById<View>(R.id.btnSend).performClick()
        }
    }

    @Test fun openUnconfiguredAsksForSettings() {
        val a = open()
        assertTrue(log(a).startsWith("JARVIS Agent ready. Type a command or tap voice.\n"))
        assertTrue("Not configured: set laptop URL + chat key in Settings first." in log(a))
    }

    @Test fun settingsSaveStoresPrivatelyAndCancelKeeps() {
        saveSettings(url, KEY)
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("jarvis", 0)
        assertEquals(url, prefs.getString("base", null))
        assertEquals(KEY, prefs.getString("key", null))

        val a = open()
        val (dialog, fields) = openSettings(a)
        assertEquals(listOf(url, KEY), fields.map { it.text.toString() })
        fields[0].setText("http://127.0.0.1:1")
        press(dialog, DialogInterface.BUTTON_NEGATIVE)
        assertEquals(url, prefs.getString("base", null))
        assertFalse("Setup saved" in log(a))
    }

    @Test fun openConfiguredChecksTheLaptop() {
        saveSettings(url, KEY)
        awaitLine(open(), "Laptop: online, chat ready")

        val dead = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }
        saveSettings(dead, KEY)
        awaitLine(open(), "Laptop unreachable: ")
    }

    @Test fun sendShowsTheLaptopsReply() {
        saveSettings(url, KEY)
        val a = open()
        awaitLine(a, "Laptop: ")
        send(a, "  open the garage  ")
        assertEquals("", a.findViewById<EditText>(R.id.inputField).text.toString())
        awaitLine(a, "You: open the garage\nJARVIS: thinking...\nJARVIS: On it: open the garage (3 words)\n")
    }

    @Test fun sendErrorPaths() {
        val a = open()
        send(a, "   ")
        assertFalse("You:" in log(a))
        send(a, "status")
        assertTrue(log(a).endsWith("You: status\nJARVIS: Not configured — set the laptop URL and chat key in Settings.\n"))

        saveSettings(url, "vj-wrong")
        val b = open()
        send(b, "status")
        awaitLine(b, "JARVIS error: HTTP 401: invalid chat key")
    }

    @Test fun voiceAndSkillsOnlyLog() {
        val a = open()
        a.findViewById<View>(R.id.btnVoice).performClick()
        a.findViewById<View>(R.id.btnSkills).performClick()
        assertTrue(log(a).endsWith("Listening...\nSkills: record, replay, list\n"))
    }
}
