/*
 * Launches MainActivity against a server whose version entry is rewritten for each test to offer
 * 0.8.5 with code 44. The update mode is chosen by the prefix of the method name: names starting
 * with "forced" get FORCE and a manufacturer set through ShadowBuild, and names starting with
 * "failed" get a stopped server. Tests check the gate's texts and buttons, the store intent it
 * starts, and that the app gets in only after the gate clears.
 */
package com.alvoro.app.ui.update

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.alvoro.app.MainActivity
import com.alvoro.app.StandInsRule
import com.alvoro.app.screenTexts
import com.alvoro.app.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/** The version gate at launch, with the backend stand-in's version set per test. */
@RunWith(RobolectricTestRunner::class)
class UpdateGateTest {
    private val name = TestName()
    /**
     * The edit runs in the rule's before(), after TestName has the method name because of the
     * chain order. The download address is plain http on purpose.
     */
    private val standIns = StandInsRule {
        getJSONObject("version").put("versionCode", "44").put("versionName", "0.8.5")
            .put("updateMode", if (name.methodName.startsWith("forced")) "FORCE" else "RECOMMEND")
            .put("downloadUrl", "http://insecure.example/a.apk")
    }
    private val compose = createAndroidComposeRule<MainActivity>()
    private val device = object : ExternalResource() {
        override fun before() {
            // These are set before the activity launches, so the gate resolves its store for that
            // manufacturer and the launch check fails when the server is stopped.
            if (name.methodName.startsWith("forced")) ShadowBuild.setManufacturer("Xiaomi")
            if (name.methodName.startsWith("failed")) standIns.server.stop()
        }
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(name).around(standIns).around(device).around(compose)

    @Test
    fun forcedUpdateCannotBeDismissedOpensTheBrandStoreAndSurvivesARestartOffline() {
        compose.waitForText("需要更新至 v0.8.5")
        // A forced update offers no 稍后更新 button.
        assertFalse(compose.screenTexts().contains("稍后更新"))
        compose.waitForText("更新渠道：小米应用商店")
        compose.onNodeWithText("立即更新").performClick()
        val opened = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("mimarket://details?id=com.alvoro.app", opened.dataString)

        // With the server stopped, the recreated activity is expected to show the forced dialog
        // again, from what the app kept, and to offer 退出应用 instead of letting the user into
        // onboarding.
        standIns.server.stop()
        compose.activityRule.scenario.recreate()
        compose.waitForText("需要更新至 v0.8.5")
        compose.waitForText("退出应用")
        assertFalse(compose.screenTexts().contains("拍一拍，识珍藏"))
    }

    @Test
    fun recommendedUpdateShowsABadDownloadAddressAndIsDismissedWithLater() {
        compose.waitForText("发现新版本 v0.8.5")
        compose.onNodeWithText("立即更新").performClick()
        // The http download address is refused, so 立即更新 shows an error instead of opening it.
        compose.waitForText("暂时无法打开更新地址")
        compose.onNodeWithText("稍后更新").performClick()
        compose.waitForText("拍一拍，识珍藏")
        assertFalse(compose.screenTexts().contains("发现新版本 v0.8.5"))
    }

    @Test
    fun failedCheckOffersRetryThatLetsTheAppIn() {
        compose.waitForText("暂时无法检查版本")
        compose.waitForText("退出应用")
        // restart() binds the same port. With versionCode set to 43, the retried check is expected
        // to let the app through to onboarding.
        standIns.restart()
        standIns.update { getJSONObject("version").put("versionCode", "43") }
        compose.onNodeWithText("重试").performClick()
        compose.waitForText("拍一拍，识珍藏")
    }
}
