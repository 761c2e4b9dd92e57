package com.alvoro.app.util

import android.media.ExifInterface
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.alvoro.app.data.AiProviderType
import com.alvoro.app.data.ai.AppraisalReport
import com.alvoro.app.data.ai.ReportCategory
import com.alvoro.app.data.ai.ReportSource
import com.alvoro.app.photo
import java.io.ByteArrayInputStream
import java.util.Base64
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UtilRulesTest {

    @Test
    fun reportParserOrdersKnownSectionsAndFallsBack() {
        val parsed = ReportParser.parse("【价值评估】约100元\n【自定义】甲\n【名称】瓷碗\n【名称】重复\n【稀有度】")
        assertEquals(11, parsed.size)
        assertEquals(ReportCategory("名称", "瓷碗"), parsed[0])
        assertEquals(ReportCategory("质地", "无法识别"), parsed[1])
        assertEquals(ReportCategory("稀有度", "无法识别"), parsed[8])
        assertEquals(ReportCategory("价值评估", "约100元"), parsed[9])
        assertEquals(ReportCategory("自定义", "甲"), parsed[10])

        val raw = ReportParser.parse("没有标题的回答")
        assertEquals(ReportCategory("AI 原始输出", "没有标题的回答"), raw[0])
        assertEquals(11, raw.size)
        assertEquals(10, ReportParser.parse("  ").size)
    }

    private fun report(value: String) = AppraisalReport(
        AiProviderType.GLM, "GLM", listOf(ReportCategory("价值评估", value)), value, ReportSource.REAL,
    )

    @Test
    fun valueEvaluatorTakesTheLargestNumberAndSkipsUnknown() {
        assertEquals(180.0, AppraisalValueEvaluator.maxValueYuan(listOf(report("120-180元"), report("约30元")))!!, 0.0)
        assertNull(AppraisalValueEvaluator.maxValueYuan(listOf(report("无法识别，约900元"))))
        assertTrue(AppraisalValueEvaluator.isValuable(listOf(report("价格不明"))))
        assertFalse(AppraisalValueEvaluator.isValuable(listOf(report("约50元"))))
        assertTrue(AppraisalValueEvaluator.isValuable(listOf(report("50.5元"))))
        assertFalse(AppraisalValueEvaluator.isValuable(listOf(report("1980年产，高12厘米，品相8成，约 20～40 元"))))
    }

    private fun size(dataUrl: String): Pair<Int, Int> {
        val img = ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(dataUrl.substringAfter(","))))
        return img.width to img.height
    }

    @Test
    fun imageCompressorScalesTheLongEdgeAndFollowsExifRotation() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val wide = photo("wide.jpg", 0x336699, 3000, 1000)
        assertEquals(1024 to 341, size(ImageCompressor.toBase64Jpeg(context, wide, 1024)!!))
        assertEquals(2048 to 682, size(ImageCompressor.toBase64Jpeg(context, wide)!!))

        val turned = photo("turned.jpg", 0x336699, 400, 200)
        ExifInterface(turned.path!!).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }
        assertEquals(200 to 400, size(ImageCompressor.toBase64Jpeg(context, turned, 1024)!!))
        assertNull(ImageCompressor.toBase64Jpeg(context, Uri.parse("file:///missing.jpg")))
    }
}
