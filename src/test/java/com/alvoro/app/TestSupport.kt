package com.alvoro.app

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import com.alvoro.app.data.ai.AnalysisSession
import com.alvoro.stubs.StandIns
import java.io.File
import org.json.JSONObject
import org.junit.rules.ExternalResource

/**
 * Runs the backend and model stand-in of stubs/server on 127.0.0.1 with a copy of its JSON file,
 * points the app at it, and starts each test from a fresh session.
 */
class StandInsRule(private val edit: JSONObject.() -> Unit = {}) : ExternalResource() {
    lateinit var server: StandIns
    private val file: File = File.createTempFile("standins", ".json")

    override fun before() {
        update(edit)
        server = StandIns.start(0, file.toPath())
        System.setProperty("alvoro.backend.url", server.baseUrl())
        AppState.reset()
        AnalysisSession.clear(ApplicationProvider.getApplicationContext())
    }

    override fun after() {
        server.stop()
        file.delete()
    }

    /** Rewrites the stand-in's file; the stand-in reads it on every request. */
    fun update(change: JSONObject.() -> Unit) {
        val json = JSONObject(if (file.length() > 0) file.readText() else File("stubs/server/standins.json").readText())
        json.put("stream_delay_ms", 0)
        json.change()
        file.writeText(json.toString())
    }
}

/** The texts of every window that Compose shows (dialogs included), in order. */
fun ComposeTestRule.screenTexts(): List<String> {
    fun walk(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap(::walk)
    return onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::walk)
}

fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs) { screenTexts().any { it.contains(text) } }
