package com.alvoro.app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.alvoro.app.data.Prefs
import com.alvoro.app.data.ai.AnalysisSession
import com.alvoro.stubs.StandIns
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Runs the backend and model stand-in of stubs/server on 127.0.0.1 with a copy of its JSON file,
 * points the app at it, and starts each test from a fresh session.
 */
class StandInsRule(
    private val onboarded: Boolean = false,
    private val edit: JSONObject.() -> Unit = {},
) : ExternalResource() {
    lateinit var server: StandIns
    private val file: File = File.createTempFile("standins", ".json")

    override fun before() {
        update(edit)
        server = StandIns.start(0, file.toPath())
        System.setProperty("alvoro.backend.url", server.baseUrl())
        AppState.reset()
        AnalysisSession.clear(ApplicationProvider.getApplicationContext())
        Prefs(ApplicationProvider.getApplicationContext()).onboarded = onboarded
    }

    /** Starts the stand-in again on the same port after stop(). */
    fun restart() {
        server = StandIns.start(server.port(), file.toPath())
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

/** A real JPEG of one colour, as a camera or the gallery would hand it. */
fun photo(name: String, rgb: Int, width: Int = 320, height: Int = 240): Uri {
    val dir = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "photos").apply { mkdirs() }
    val file = File(dir, name)
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    image.createGraphics().apply { color = java.awt.Color(rgb); fillRect(0, 0, width, height); dispose() }
    ImageIO.write(image, "jpg", file)
    return Uri.fromFile(file)
}

/** From the scan screen: 相册, then the system picker answers with these photos. */
fun AndroidComposeTestRule<*, MainActivity>.pickFromGallery(vararg uris: Uri) {
    onNodeWithText("相册").performClick()
    waitForIdle()
    val shadow = shadowOf(activity)
    val request = shadow.peekNextStartedActivityForResult() ?: error("no picker: " + shadow.peekNextStartedActivity() + " " + shadowOf(activity.application).peekNextStartedActivity() + screenTexts())
    val clip = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
    shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
    waitForIdle()
}

/** Home's scan button, then photos from the gallery, to the confirm screen. */
fun AndroidComposeTestRule<*, MainActivity>.scanFromGallery(vararg uris: Uri) {
    waitForText("智能AI鉴宝")
    onNode(androidx.compose.ui.test.hasContentDescription("开始扫描")).performClick()
    waitForText("扫描鉴宝")
    pickFromGallery(*uris)
    waitForText("确认图片")
}

/** Runs AnalysisSession as the analyzing screen starts it, on the main looper, until it ends. */
fun runSession(models: List<com.alvoro.app.data.AiModelOption>, vararg photos: Uri) {
    val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    AppState.imageUris.addAll(photos)
    AppState.selectedModels.addAll(models)
    AnalysisSession.start(context, "请鉴定", true, 1024)
    val end = System.currentTimeMillis() + 20_000
    while (AnalysisSession.running && System.currentTimeMillis() < end) {
        shadowOf(android.os.Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** What a process death leaves: the saved session, with nothing of it in memory. */
fun forgetSessionInMemory() {
    val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    val saved = context.getSharedPreferences("alvoro_session", android.content.Context.MODE_PRIVATE).all
    AnalysisSession.clear(context)
    AppState.reset()
    val editor = context.getSharedPreferences("alvoro_session", android.content.Context.MODE_PRIVATE).edit()
    saved.forEach { (k, v) -> editor.putString(k, v as String) }
    editor.commit()
}
