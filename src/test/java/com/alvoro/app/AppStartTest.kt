/*
 * Launches MainActivity with the server from StandInsRule behind it, and checks that a first
 * launch gets through the version gate into onboarding. It then checks that the server has counted
 * exactly one report for the channel passed to channelCount.
 */
package com.alvoro.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val standIns = StandInsRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * StandInsRule is the outer rule so the server is running and the backend URL property is set
     * before the activity launches.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIns).around(compose)

    @Test
    fun firstLaunchPassesTheVersionGateToOnboardingAndReportsChannelStats() {
        compose.waitForText("拍一拍，识珍藏")
        compose.onNodeWithText("下一步").performClick()
        compose.waitForText("AI 多维鉴定")
        compose.waitUntil(5_000) { standIns.server.channelCount("xiaomi") == 1 }
        assertEquals(1, standIns.server.channelCount("xiaomi"))
    }
}
