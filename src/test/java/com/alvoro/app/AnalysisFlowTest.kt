package com.alvoro.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.alvoro.app.data.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnalysisFlowTest {
    private val standIns = StandInsRule(onboarded = true)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIns).around(compose)

    @Test
    fun photosAreAnalysedByTheModelIntoTheReport() {
        compose.scanFromGallery(photo("red.jpg", 0xC03020), photo("red2.jpg", 0xB02818))
        compose.onNodeWithText("开始分析").performClick()
        compose.waitForText("鉴宝报告", 30_000)
        val texts = compose.screenTexts()
        assertTrue(texts.toString(), texts.contains("赭红色器物"))
        assertTrue(texts.toString(), texts.any { it.contains("依据 2 张图片") })
        assertTrue(texts.contains("AI 接口"))
        assertEquals(1, Prefs(compose.activity).usedToday())
    }
}
