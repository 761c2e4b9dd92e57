/*
 * Tests the model call layer, the engine around it and the quota rules against the local server
 * from StandInsRule, which starts fresh for each test on a copy of its JSON file. Providers are
 * built directly, either as OpenAiCompatProvider with an explicit model list or from catalog
 * entries through glm(), and are pointed at the server's chat completions path. Each test checks
 * reports, thrown exceptions, the Prefs counters or AnalysisLive state. One test drives
 * AnalysisSession on the Robolectric main looper while the server is stopped and restarted. The
 * settings and quota tests write SharedPreferences directly to set up other days and out-of-range
 * values.
 */
package com.alvoro.app.data

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.alvoro.app.AppState
import com.alvoro.app.StandInsRule
import com.alvoro.app.photo
import com.alvoro.app.data.ai.AiCallException
import com.alvoro.app.data.ai.AiEngine
import com.alvoro.app.data.ai.AnalysisLive
import com.alvoro.app.data.ai.AnalysisSession
import com.alvoro.app.data.ai.MockProvider
import com.alvoro.app.data.ai.OpenAiCompatProvider
import com.alvoro.app.data.ai.ReportSource
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The model call, the engine around it, and the quota rules, against the model stand-in. */
@RunWith(RobolectricTestRunner::class)
class AiRulesTest {
    @get:Rule
    val standIns = StandInsRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * This is a getter rather than a stored value: server is only assigned in the rule's before(),
     * which runs after this class is constructed, and restart() replaces it.
     */
    private val endpoint get() = standIns.server.baseUrl() + "/v1/chat/completions"

    /**
     * Takes the first GLM entry of ModelCatalog and redirects it to the local server; passing
     * "wrong-key" gives a key the server refuses with 401, as the fallback test checks.
     */
    private fun glm(key: String = "stand-in-key") =
        ModelCatalog.all.first { it.type == AiProviderType.GLM }.copy(endpoint = endpoint, apiKey = key)

    @Test
    fun streamIsReadWithThinkingAndPartialText() = runBlocking {
        val texts = mutableListOf<String>()
        var thinking = 0
        val provider = OpenAiCompatProvider(AiProviderType.KIMI, endpoint, "stand-in-key", "kimi-k3", "Kimi K3")
        // Every onText call carries the whole text so far, so each element must start with the one
        // before it, and the last must equal the report's rawText.
        val report = provider.analyzeStreaming(emptyList(), "p", onText = { texts += it }, onThinking = { thinking++ })
        assertEquals(1, thinking)
        assertTrue(texts.size > 5 && texts.zipWithNext().all { (a, b) -> b.startsWith(a) })
        assertEquals(texts.last(), report.rawText)
        assertEquals(ReportSource.REAL, report.source)
        assertEquals("名称", report.categories.first().title)
        // The reply names the model that answered, which lets tests see which model in a fallback
        // chain produced the report.
        assertTrue(report.rawText.contains("kimi-k3"))
    }

    @Test
    fun fallbackModelsAreTriedInOrderThenTheStatusIsThrown() = runBlocking {
        // The server fails the primary model and the first fallback, so the report is expected to
        // come from glm-4v-flash, the model tried after those two.
        standIns.update { put("failing_models", JSONArray(listOf("glm-4.6v-flash", "glm-4v-plus"))) }
        val fb = AiConfig.GLM_FALLBACK_MODELS
        val report = OpenAiCompatProvider(AiProviderType.GLM, endpoint, "stand-in-key", "glm-4.6v-flash", "GLM", fb)
            .analyze(emptyList(), "p")
        assertTrue(report.rawText.contains("glm-4v-flash"))

        try {
            // With a refused key no model in the chain can answer, and the thrown AiCallException
            // must carry the HTTP status 401 in its message.
            OpenAiCompatProvider(AiProviderType.GLM, endpoint, "wrong-key", "glm-4.6v-flash", "GLM", fb).analyze(emptyList(), "p")
            fail("a refused key must fail")
        } catch (e: AiCallException) {
            assertTrue(e.message!!, e.message!!.contains("401"))
        }
    }

    @Test
    fun engineFailsTheWholeRunWhenOneModelFailsAndCountsUsageOnlyOnSuccess() = runBlocking {
        val prefs = Prefs(context)
        val engine = AiEngine(prefs)
        try {
            // One failing model out of two fails the whole run. Nothing is added to usedToday, and
            // the last model's live status ends as 失败.
            engine.run(listOf(glm(), glm(key = "wrong-key")), emptyList(), "p")
            fail("one failing model fails the run")
        } catch (e: AiCallException) {
        }
        assertEquals(0, prefs.usedToday())
        assertEquals("失败", AnalysisLive.models.last().status)

        // Two successful models give two reports and add two uses to both the device counter and
        // the API counter, and progress reaches 1.
        val reports = engine.run(listOf(glm(), glm()), emptyList(), "p")
        assertEquals(2, reports.size)
        assertEquals(2, prefs.usedToday())
        assertEquals(2, prefs.apiUsedToday())
        assertEquals(1f, AnalysisLive.progress)

        try {
            // A key of a single space counts as blank and is refused with IllegalStateException,
            // not AiCallException.
            engine.run(listOf(glm(key = " ")), emptyList(), "p")
            fail("a blank key is refused")
        } catch (e: IllegalStateException) {
            assertEquals("模型密钥未配置，请在后台补充", e.message)
        }
    }

    @Test
    fun sessionWaitsOfflineAndGoesOnOnceTheNetworkIsBack() {
        // The server is stopped before the session starts, so the session has nothing to reach and
        // is expected to go offline while still running.
        standIns.server.stop()
        AppState.imageUris.add(photo("net.jpg", 0x808080))
        AppState.selectedModels.add(glm())
        AnalysisSession.start(context, "p", true, 1024)
        // Each round advances the main looper's clock by 500 ms so work the session posted with a
        // delay comes due, for up to 15 s of wall time.
        fun idleUntil(done: () -> Boolean) {
            val end = System.currentTimeMillis() + 15_000
            while (!done() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
                Thread.sleep(20)
            }
        }
        idleUntil { AnalysisSession.offline }
        assertTrue(AnalysisSession.running && AnalysisSession.offline)
        // restart() binds the same port, so the endpoint already stored in the selected model
        // reaches the server again.
        standIns.restart()
        idleUntil { AnalysisSession.completed }
        assertFalse(AnalysisSession.offline)
        assertEquals(1, AppState.reports.size)
    }

    @Test
    fun quotaFollowsLimitsAndPrefsCountersRollOverDays() {
        val prefs = Prefs(context)
        val engine = AiEngine(prefs)
        // The device limit is inclusive: a request of exactly FREE_DEVICE_DAILY passes and one
        // more is refused. Once that many uses are recorded, even a request of 1 is refused.
        assertEquals(AiEngine.QuotaResult.Ok, engine.checkQuota(Limits.FREE_DEVICE_DAILY))
        assertEquals(AiEngine.QuotaResult.DeviceLimit, engine.checkQuota(Limits.FREE_DEVICE_DAILY + 1))
        prefs.recordUsage(Limits.FREE_DEVICE_DAILY)
        assertEquals(AiEngine.QuotaResult.DeviceLimit, engine.checkQuota(1))

        // Counts stored under another day start again from zero.
        context.getSharedPreferences("alvoro_prefs", Context.MODE_PRIVATE).edit()
            .putString("usage_date", "20000101").putString("api_usage_date", "20000101").commit()
        // The dates written above put both stored counters under another day, so both read as 0.
        // Counting then restarts: one recorded use gives usedToday 1, and the quota passes again.
        assertEquals(0, prefs.usedToday())
        assertEquals(0, prefs.apiUsedToday())
        prefs.recordUsage(1)
        assertEquals(1, prefs.usedToday())
        assertEquals(AiEngine.QuotaResult.Ok, engine.checkQuota(1))
    }

    @Test
    fun mockProviderAndAppSettingsKeepTheirRules() = runBlocking {
        // MockProvider keeps the given reason as fallbackReason, marks the report MOCK and yields
        // 10 categories for this input.
        val mock = MockProvider(AiProviderType.QWEN_MAX, "Qwen", reason = "离线").analyze(listOf("x"), "p")
        assertEquals(ReportSource.MOCK, mock.source)
        assertEquals("离线", mock.fallbackReason)
        assertEquals(10, mock.categories.size)

        AppSettings.init(context)
        // imageEdge is read from alvoro_settings on each access: 1024 with nothing stored, and a
        // stored 777 is expected to come back as 2048.
        assertEquals(1024, AppSettings.imageEdge)
        context.getSharedPreferences("alvoro_settings", Context.MODE_PRIVATE).edit().putInt("image_edge", 777).commit()
        assertEquals(2048, AppSettings.imageEdge)
        assertEquals("medium", AppSettings.reportFontSize)
        // An unknown font size throws IllegalArgumentException and leaves the stored size
        // unchanged.
        try {
            AppSettings.reportFontSize = "huge"
            fail("unknown size refused")
        } catch (e: IllegalArgumentException) {
        }
        assertFalse(AppSettings.reportFontSize == "huge")
    }
}
