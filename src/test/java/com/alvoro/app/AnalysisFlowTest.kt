/*
 * Drives MainActivity through Robolectric from the confirm screen onward, with StandInsRule
 * answering the app's calls. Each test can change those replies or stop and restart the server.
 * The tests check what the screen shows, the day's usage count and, after relaunch, what comes
 * back on a cold start.
 */
package com.alvoro.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import com.alvoro.app.data.AppSettings
import com.alvoro.app.data.Prefs
import com.alvoro.app.data.ai.AnalysisSession
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** From confirm's 开始分析: preparing with the backend, running the model, and a cold start after. */
@RunWith(RobolectricTestRunner::class)
class AnalysisFlowTest {
    private val standIns = StandInsRule(onboarded = true)
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * RuleChain runs standIns outside the compose rule, so it is set up before MainActivity
     * launches and torn down after it closes.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIns).around(compose)

    /**
     * Closes the current activity and launches a new MainActivity after forgetSessionInMemory, so
     * later checks see what the app rebuilds on a cold start.
     */
    private fun relaunch() {
        forgetSessionInMemory()
        compose.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java)
    }

    @Test
    fun photosAreAnalysedIntoTheReportWhichAColdStartReopens() {
        // Checked at the end of the test through AppSettings.reportFontSize.
        standIns.update { getJSONObject("config").put("report_font_size", "extra") }
        compose.scanFromGallery(photo("red.jpg", 0xC03020), photo("red2.jpg", 0xB02818))
        compose.onNodeWithText("开始分析").performClick()
        compose.waitForText("鉴宝报告", 30_000)
        val texts = compose.screenTexts()
        assertTrue(texts.toString(), texts.contains("赭红色器物"))
        // Two photos were scanned, so the report must state 2.
        assertTrue(texts.toString(), texts.any { it.contains("依据 2 张图片") })
        assertTrue(texts.contains("AI 接口"))
        // One successful analysis uses one of today's quota.
        assertEquals(1, Prefs(compose.activity).usedToday())
        assertEquals("extra", AppSettings.reportFontSize)
        Espresso.pressBack()
        compose.waitForText("智能AI鉴宝")
        assertFalse(compose.screenTexts().contains("鉴宝报告"))

        // After the cold start, the report and both photo URIs come back.
        relaunch()
        compose.waitForText("鉴宝报告")
        assertTrue(compose.screenTexts().contains("赭红色器物"))
        assertEquals(2, AppState.imageUris.size)
    }

    @Test
    fun failingModelShowsTheFailureWithDetailThenLeavesToConfirmAndAColdStartShowsIt() {
        // Every listed model fails, so the run ends on the failure screen with the HTTP 503
        // detail.
        standIns.update { put("failing_models", JSONArray(listOf("glm-4.6v-flash", "glm-4v-plus", "glm-4v-flash"))) }
        compose.scanFromGallery(photo("blue.jpg", 0x2040C0))
        compose.onNodeWithText("开始分析").performClick()
        compose.waitForText("鉴定失败", 30_000)
        compose.waitForText("HTTP 503")
        // A failed run does not count against today's use.
        assertEquals(0, Prefs(compose.activity).usedToday())
        compose.onNodeWithText("正在退出…").performClick()
        compose.waitForText("确认图片")
        compose.onNodeWithText("开始分析").performClick()
        compose.waitForText("鉴定失败", 30_000)

        // The failure survives the cold start, and AnalysisSession holds its error again.
        relaunch()
        compose.waitForText("鉴定失败")
        compose.waitForText("HTTP 503")
        assertTrue(AnalysisSession.error != null)
        compose.onNodeWithText("正在退出…").performClick()
        compose.waitForText("智能AI鉴宝")
    }

    @Test
    fun preparationStopsOnAMissingPromptAndOnARefusedQuota() {
        // Without the prompt, the run stops with a backend configuration message.
        standIns.update { getJSONObject("config").remove("appraisal_prompt") }
        compose.scanFromGallery(photo("grey.jpg", 0x808080))
        compose.onNodeWithText("开始分析").performClick()
        compose.waitForText("后台配置异常：后台未配置提示词")
        compose.onNodeWithText("正在退出…").performClick()
        compose.waitForText("确认图片")

        standIns.update {
            getJSONObject("config").put("appraisal_prompt", "请鉴定")
            // A quota of 1 lets the next run through and refuses the one after it, reporting 1/1.
            put("daily_quota", 1)
        }
        compose.onNodeWithText("开始分析").performClick()
        compose.waitForText("鉴宝报告", 30_000)
        compose.onNodeWithText("再来一次").performClick()
        compose.scanFromGallery(photo("grey2.jpg", 0x707070))
        compose.onNodeWithText("开始分析").performClick()
        compose.waitForText("今日免费鉴定次数已用完（1/1），请明天再来")
    }

    @Test
    fun lostNetworkWhilePreparingShowsTheDialogAndGoesOnOnceBack() {
        compose.scanFromGallery(photo("green.jpg", 0x20A020))
        // The server is stopped before starting, so the backend call fails as a network loss and
        // the waiting dialog appears. After the restart, the run goes on to the report without
        // another click.
        standIns.server.stop()
        compose.onNodeWithText("开始分析").performClick()
        compose.waitForText("网络已断开")
        standIns.restart()
        compose.waitForText("鉴宝报告", 30_000)
        assertTrue(compose.screenTexts().contains("翠绿色器物"))
    }
}
