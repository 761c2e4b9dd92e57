/*
 * Drives MainActivity through Compose test APIs from onboarding to sharing a report, with the
 * server from StandInsRule behind it and onboarding marked done. The per-test setup is chosen by
 * the prefix of the test method's name. "onboarding" clears the flag, "camera" grants the camera
 * permission, and "report" runs a full two-model analysis before the activity launches, so those
 * tests open on the finished report. Tests wait for visible text rather than only for idle. They
 * check what the screens did through AppState and Robolectric shadows, such as started intents and
 * requested permissions.
 */
package com.alvoro.app.ui

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.sp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.alvoro.app.AppState
import com.alvoro.app.MainActivity
import com.alvoro.app.StandInsRule
import com.alvoro.app.data.AiProviderType
import com.alvoro.app.data.AppSettings
import com.alvoro.app.data.ModelCatalog
import com.alvoro.app.data.Prefs
import com.alvoro.app.photo
import com.alvoro.app.pickFromGallery
import com.alvoro.app.runSession
import com.alvoro.app.scanFromGallery
import com.alvoro.app.screenTexts
import com.alvoro.app.waitForText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The screens from onboarding to the shared report, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * TestName is read in setUp's before(), so it has to be the outermost rule in the chain.
     */
    private val name = TestName()
    private val standIns = StandInsRule(onboarded = true)
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Per test: a first launch, camera permission, or a finished analysis of two models. */
    private val setUp = object : ExternalResource() {
        override fun before() {
            val test = name.methodName
            // StandInsRule has just set onboarded to true, so onboarding tests undo it here,
            // before the activity starts.
            if (test.startsWith("onboarding")) Prefs(app).onboarded = false
            if (test.startsWith("camera")) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
            if (test.startsWith("report")) {
                AppSettings.init(app)
                // With the large size, category titles are expected at 17 sp, which
                // reportShowsSizedCategoriesStarsModelsAndPhotos checks.
                AppSettings.reportFontSize = "large"
                val endpoint = standIns.server.baseUrl() + "/v1/chat/completions"
                val models = listOf(AiProviderType.GLM, AiProviderType.KIMI).map { type ->
                    ModelCatalog.all.first { it.type == type }.copy(endpoint = endpoint, apiKey = "stand-in-key")
                }
                // The two colours give two distinct photos. The session runs to its end here, so
                // the activity launches with the finished reports already in AppState.
                runSession(models, photo("gold.jpg", 0xC09030), photo("white.jpg", 0xF0F0F0))
            }
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The order matters: names are known first, then the server and a fresh session, then setup
     * that may need the server's URL, and the activity last so it launches on the prepared state.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(name).around(standIns).around(setUp).around(compose)

    @Test
    fun onboardingShowsThreePagesThenHomeAndNeverAgain() {
        compose.waitForText("拍一拍，识珍藏")
        compose.waitForText("1/3")
        compose.onNodeWithText("下一步").performClick()
        compose.waitForText("从质地、工艺、年代等方面逐项分析")
        compose.onNodeWithText("下一步").performClick()
        compose.waitForText("一键生成报告")
        compose.onNodeWithText("开始使用").performClick()
        compose.waitForText("智能AI鉴宝，一键识别珍藏")
        // Finishing onboarding is stored. Closing and relaunching then shows home directly and
        // never the first onboarding page.
        assertTrue(Prefs(app).onboarded)

        compose.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("智能AI鉴宝，一键识别珍藏")
        assertFalse(compose.screenTexts().contains("拍一拍，识珍藏"))
    }

    @Test
    fun galleryPickReplacesTheSetAndConfirmGoesBackOrStarts() {
        // A report left from an earlier run; picking a new set from the gallery must clear it.
        AppState.reports.add(com.alvoro.app.data.ai.MockProvider(AiProviderType.GLM, "GLM").let { kotlinx.coroutines.runBlocking { it.analyze(emptyList(), "") } })
        compose.scanFromGallery(photo("a.jpg", 0x101010), photo("b.jpg", 0x202020))
        assertTrue(AppState.reports.isEmpty())
        compose.waitForText("共 2 张")
        compose.onNode(hasContentDescription("返回")).performClick()
        compose.waitForText("已选 2 张")
        // Going back from confirm keeps the two photos. A new pick replaces the set rather than
        // adding to it, so the count falls from 2 to 1 and only c.jpg remains.
        compose.pickFromGallery(photo("c.jpg", 0x303030))
        compose.waitForText("共 1 张")
        assertEquals(listOf("c.jpg"), AppState.imageUris.map { it.lastPathSegment })
        compose.onNodeWithText("开始分析").performClick()
        compose.waitForText("AI 鉴宝中")
        // The analysis goes through the server, so the wait for the report is allowed up to 30 s.
        compose.waitForText("鉴宝报告", 30_000)
        compose.onNodeWithText("再来一次").performClick()
        compose.waitForText("智能AI鉴宝，一键识别珍藏")
    }

    /**
     * Presses the shutter and lets Compose settle; the camera screen must already show the 拍照
     * button.
     */
    private fun shoot() {
        compose.onNode(hasContentDescription("拍照")).performClick()
        compose.waitForIdle()
    }

    @Test
    fun cameraShotsFinishByThemselvesAtThreeAndStartAFreshSetAfter() {
        compose.waitForText("智能AI鉴宝")
        compose.onNode(hasContentDescription("开始扫描")).performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("拍照")).fetchSemanticsNodes().isNotEmpty() }
        // The first shot is repeated until it registers one photo; a click that throws counts as
        // not yet.
        compose.waitUntil(10_000) { runCatching { shoot(); AppState.imageUris.size == 1 }.getOrDefault(false) }
        compose.waitForText("已选 1 张")
        shoot()
        compose.waitForText("已选 2 张")
        shoot()
        // The third shot moves on to the confirm screen by itself, without pressing 完成, and each
        // shot must be a file with content.
        compose.waitForText("共 3 张")
        assertTrue(AppState.imageUris.all { File(it.path!!).length() > 0 })

        compose.onNode(hasContentDescription("返回")).performClick()
        compose.waitForText("已选 3 张")
        // Going back from confirm shows 3 selected, and the next shot starts a new set, so the
        // count becomes 1 instead of 4. With one photo, 完成 leads to confirm.
        shoot()
        compose.waitForText("已选 1 张")
        compose.onNodeWithText("完成").performClick()
        compose.waitForText("共 1 张")
    }

    @Test
    fun withoutCameraPermissionTheButtonExplainsAsksAndThenLeadsToSettings() {
        compose.waitForText("智能AI鉴宝")
        compose.onNode(hasContentDescription("开始扫描")).performClick()
        // Without the permission the scan screen shows 启用相机, which opens an explanation dialog
        // first; only 允许 there sends the system request for CAMERA.
        compose.onNodeWithText("启用相机").performClick()
        compose.waitForText("相机权限说明")
        compose.onNodeWithText("允许").performClick()
        compose.waitForIdle()
        val asked = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        // The test delivers a denial through onRequestPermissionsResult, after which the button
        // opens this app's details page in the system settings.
        compose.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        compose.onNodeWithText("前往设置授权相机").performClick()
        val opened = shadowOf(compose.activity).nextStartedActivity
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", opened.action)
        assertEquals(Uri.parse("package:com.alvoro.app"), opened.data)
    }

    @Test
    fun reportShowsSizedCategoriesStarsModelsAndPhotos() {
        compose.waitForText("鉴宝报告")
        compose.waitForText("1/2")
        val title = compose.onNodeWithText("【名称】").fetchSemanticsNode()
        val layouts = mutableListOf<TextLayoutResult>()
        // The semantics action fills the list with the title's text layout, which holds the font
        // size actually used.
        title.config.getOrNull(SemanticsActions.GetTextLayoutResult)?.action?.invoke(layouts)
        assertEquals(17.sp, layouts.single().layoutInput.style.fontSize)
        // Scrolls the report until the 稀有度 row is on screen, so its texts can be read from the
        // semantics tree.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("【稀有度】"))
        // 稀有度 shows its stars beside the title and only the label after them: "★★★★☆ 4 星" gives "4 星".
        assertTrue(compose.screenTexts().toString(), compose.screenTexts().any { it.matches(Regex("[1-5] 星")) })
        assertFalse(compose.screenTexts().any { it.contains("★") })

        // The next-page control is found by position: it is the first clickable node to the right
        // of the 1/2 counter that overlaps it vertically.
        val counter = compose.onNodeWithText("1/2").fetchSemanticsNode().boundsInRoot
        val next = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .indexOfFirst { it.boundsInRoot.left >= counter.right && it.boundsInRoot.top < counter.bottom && it.boundsInRoot.bottom > counter.top }
        compose.onAllNodes(hasClickAction())[next].performClick()
        compose.waitForText("2/2")
        // The second page is expected to name kimi-k3, the model of the second report.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("kimi-k3", substring = true))

        // The second 查看原图 opens the second photo full screen, and the viewer shows its own 2/2
        // counter.
        compose.onAllNodes(hasContentDescription("查看原图"))[1].performClick()
        compose.waitForText("点击任意处返回")
        compose.waitForText("2/2")
        compose.onNodeWithText("点击任意处返回").performClick()
        compose.onNodeWithText("再来一次").performClick()
        compose.waitForText("智能AI鉴宝，一键识别珍藏")
    }

    @Test
    fun reportIsSharedAsAPngThroughTheFileProvider() {
        compose.waitForText("鉴宝报告")
        compose.onNodeWithText("分享").performClick()
        // Sharing starts a chooser whose wrapped intent carries a PNG as its stream.
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("image/png", send.type)
        // The content URI uses the FileProvider's share path, and its last segment names the file
        // written under cacheDir/share, which must not be empty.
        assertEquals("content://com.alvoro.app.fileprovider/share/" + uri.lastPathSegment, uri.toString())
        val png = File(File(app.cacheDir, "share"), uri.lastPathSegment!!)
        assertTrue(png.length() > 0)
    }
}
