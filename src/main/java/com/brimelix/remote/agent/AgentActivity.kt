/*
 * Provides a chat screen that sends typed commands to a laptop-hosted assistant through
 * JarvisApiClient and appends every exchange to a text log. onCreate binds the views, wires the
 * buttons, builds the client and, only if the client reports being configured, launches a health
 * check. Network calls run in lifecycleScope coroutines, and all output goes through appendLog.
 * The settings dialog writes the URL and key back into the client, which sendCommand checks again
 * before each request.
 */
package com.brimelix.remote.agent

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.brimelix.remote.R
import kotlinx.coroutines.launch

class AgentActivity : AppCompatActivity() {

    /**
     * Assigned near the end of onCreate, after the listeners are set, but before any click can be
     * handled.
     */
    private lateinit var api: JarvisApiClient
    private lateinit var chatLog: TextView
    private lateinit var inputField: EditText
    private lateinit var btnSend: Button
    private lateinit var btnVoice: Button
    private lateinit var btnSkills: Button
    private lateinit var btnSettings: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agent)

        chatLog = findViewById(R.id.chatLog)
        inputField = findViewById(R.id.inputField)
        btnSend = findViewById(R.id.btnSend)
        btnVoice = findViewById(R.id.btnVoice)
        btnSkills = findViewById(R.id.btnSkills)
        btnSettings = findViewById(R.id.btnSettings)

        btnSettings.setOnClickListener { showSetupDialog() }

        btnSend.setOnClickListener {
            // Trimming means blank or whitespace-only input is ignored and the field is left
            // untouched.
            val text = inputField.text.toString().trim()
            if (text.isNotEmpty()) {
                sendCommand(text)
                // Clearing happens right away, because sendCommand only launches the request and
                // returns.
                inputField.text.clear()
            }
        }

        btnVoice.setOnClickListener { startVoiceInput() }

        btnSkills.setOnClickListener { showSkills() }

        api = JarvisApiClient(this)
        appendLog("JARVIS Agent ready. Type a command or tap voice.")
        // When unconfigured, the health check is skipped, so no request is made at startup.
        if (!api.isConfigured()) {
            appendLog("Not configured: set laptop URL + chat key in Settings first.")
        } else {
            lifecycleScope.launch {
                try {
                    val h = api.health()
                    appendLog("Laptop: $h")
                } catch (e: Exception) {
                    // A null exception message is logged as the text "null".
                    appendLog("Laptop unreachable: ${e.message}")
                }
            }
        }
    }

    private fun sendCommand(text: String) {
        appendLog("You: $text")
        // Checked on every send, since the settings dialog can change the URL or key after
        // onCreate.
        if (!api.isConfigured()) {
            appendLog("JARVIS: Not configured — set the laptop URL and chat key in Settings.")
            return
        }
        // The placeholder stays in the log, and the reply is appended below it rather than
        // replacing it.
        appendLog("JARVIS: thinking...")
        // The coroutine is cancelled when the activity is destroyed, so a late reply is never
        // logged.
        lifecycleScope.launch {
            try {
                val reply = api.chat(text)
                appendLog("JARVIS: $reply")
            } catch (e: Exception) {
                appendLog("JARVIS error: ${e.message}")
            }
        }
    }

    private fun startVoiceInput() {
        // Only logs; no recognizer is started here.
        appendLog("Listening...")
    }

    // Dialog so a user can enter their own laptop URL + key after install.
    private fun showSetupDialog() {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 16, 24, 8)
        }
        val urlInput = EditText(this).apply {
            hint = "http://192.168.1.100:8766"
            // Prefilled with the client's current values so Save without edits keeps them.
            setText(api.baseUrl)
        }
        val keyInput = EditText(this).apply {
            hint = "chat API key (vj-...)"
            setText(api.apiKey)
        }
        box.addView(urlInput)
        box.addView(keyInput)

        AlertDialog.Builder(this)
            .setTitle("Connect to laptop JARVIS")
            .setMessage("Use the laptop's LAN IP and a chat-scoped key. Stored privately on this device.")
            .setView(box)
            .setPositiveButton("Save") { _, _ ->
                api.baseUrl = urlInput.text.toString()
                api.apiKey = keyInput.text.toString()
                appendLog("Setup saved. Use VOICE/STATUS to verify.")
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showSkills() {
        appendLog("Skills: record, replay, list")
    }

    private fun appendLog(msg: String) {
        // runOnUiThread runs immediately on the main thread and posts otherwise, so coroutine
        // callers can log.
        runOnUiThread { chatLog.append(msg + "\n") }
    }
}
