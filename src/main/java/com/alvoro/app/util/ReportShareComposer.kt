/*
 * Renders an appraisal report as one tall white PNG and hands it to the system share sheet. share
 * calls render, writes the bitmap to a timestamped file under cache/share, wraps that file in a
 * content Uri with a read grant and opens a chooser; any exception along the way returns false.
 * render works in two passes. It first builds a StaticLayout for every text block and adds up the
 * heights, so the bitmap can be sized. It then draws the circular launcher-icon badge and replays
 * the stored items from top to bottom, drawing one placeholder item as a divider line.
 */
package com.alvoro.app.util

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import androidx.core.content.FileProvider
import com.alvoro.app.R
import com.alvoro.app.data.ai.AppraisalReport
import com.alvoro.app.data.ai.ReportSource
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 把一份鉴宝报告渲染成一张长图（Bitmap → PNG），
 * 通过 FileProvider 拿 content:// Uri 交给系统分享面板。
 */
object ReportShareComposer {

    private const val WIDTH = 1080f
    private const val PAD = 56f

    /**
     * 渲染长图并拉起系统分享。
     *
     * @return 渲染、写入文件或启动分享失败时返回 false。
     */
    fun share(context: Context, report: AppraisalReport): Boolean {
        // A null bitmap returns false before any file is created; an exception from file writing,
        // from getUriForFile (for example when the file lies outside the paths configured for the
        // authority) or from startActivity is caught and also becomes false.
        return try {
            val bitmap = render(context, report) ?: return false
            val dir = File(context.cacheDir, "share").apply { mkdirs() }
            val file = File(dir, "alvoro_report_${System.currentTimeMillis()}.png")
            file.outputStream().use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            }
            // Recycling after compress is safe because only the written file is shared from here
            // on.
            bitmap.recycle()

            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_TEXT, "喵宝 AI 鉴宝报告（AI 辅助分析，仅供参考）")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val chooser = Intent.createChooser(intent, "分享鉴宝报告")
            context.startActivity(chooser)
            true
        } catch (e: Exception) {
            false
        }
    }

    // ---- render ----

    private class DrawItem(val layout: StaticLayout, val gap: Float)

    private fun render(context: Context, report: AppraisalReport): Bitmap? {
        /**
         * Each text block wraps to 1080 - 2 × 56 = 968 px.
         */
        val availW = (WIDTH - PAD * 2).toInt()

        val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#0166FF"); textSize = 58f; typeface = Typeface.create("sans-serif", Typeface.BOLD)
        }
        val subtitlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#1A1A1A"); textSize = 40f; typeface = Typeface.create("sans-serif", Typeface.BOLD)
        }
        val catHeadPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#1A1A1A"); textSize = 30f; typeface = Typeface.create("sans-serif", Typeface.BOLD)
        }
        val bodyPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#1A1A1A"); textSize = 30f
        }
        val footPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#666666"); textSize = 26f
        }

        // ---- 预布局（累计总高度）----
        val items = ArrayList<DrawItem>()
        /**
         * This pre-layout cursor starts at 218, which is 56 lower than the 274 used when drawing.
         * The 112 added to the total height covers that offset plus the bottom margin.
         */
        var y = 218f

        /**
         * Lays out text at the full content width with a 1.18 line-spacing multiplier, stores it
         * with its trailing gap and advances y. This lets the total height be known before the
         * bitmap is created.
         */
        fun add(text: CharSequence, paint: TextPaint, gapAfter: Float, center: Boolean = false) {
            val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, availW)
                .setAlignment(if (center) Layout.Alignment.ALIGN_CENTER else Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(0f, 1.18f).build()
            items.add(DrawItem(layout, gapAfter))
            y += layout.height + gapAfter
        }

        add("喵宝", titlePaint, 6f, center = true)
        add("AI 鉴宝报告", subtitlePaint, 30f, center = true)
        /**
         * Locale.US keeps the timestamp digits ASCII whatever the device locale is; the time is
         * taken when the image is rendered.
         */
        val datePart = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date())
        /**
         * Any source other than REAL is labelled as a local simulated result.
         */
        val sourceLabel = if (report.source == ReportSource.REAL) "AI 接口生成" else "本地模拟结果"
        add("$datePart · $sourceLabel", footPaint, 40f, center = true)
        y += 6f  // 额外间距

        // 分隔线：一个空文本的占位 item，draw 时认出它并画线；它只占 gap 的高度，也计入总高度
        val dividerItem = DrawItem(StaticLayout.Builder.obtain("", 0, 0, footPaint, 1)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL).build(), 10f)
        items.add(dividerItem)
        y += dividerItem.gap

        for (category in report.categories) {
            add("【${category.title}】", catHeadPaint, 6f)
            // Content is cut before the blank check. A 200-character text becomes its first 130
            // characters plus "…", while blank content becomes the placeholder text.
            val content = category.content.let { if (it.length > 130) it.take(130) + "…" else it }.ifBlank { "无法识别" }
            add(content, bodyPaint, 20f)
        }

        add("本结果由 AI 生成，仅供辅助参考，不构成专业鉴定意见。重要藏品请以专业鉴定机构出具的鉴定报告为准。",
            footPaint, 60f)
        add("喵宝 · AI 一拍，即知古今", footPaint, 26f, center = true)

        /**
         * The extra 6 added after the header is counted here but is never applied while drawing,
         * so the last item ends 62 px above the bottom edge.
         */
        val totalHeight = (y + 112f).toInt()  // 56 顶 + 56 底

        // ---- 绘制 ----
        val bitmap = Bitmap.createBitmap(WIDTH.toInt(), totalHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)

        // 饰章：ic_launcher 裁成圆形后居中绘制在顶部
        val logo = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher)
        if (logo != null) {
            val dst = RectF(PAD + 389f, PAD, PAD + 579f, PAD + 190f)   // 水平中心 540，直径 190
            // 圆形裁剪：先画到临时 Bitmap 做 ARGB 镂空，再贴主画布
            val size = 190
            val circleBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val circleCanvas = Canvas(circleBitmap)
            val p = Paint(Paint.ANTI_ALIAS_FLAG)
            circleCanvas.drawCircle(size / 2f, size / 2f, size / 2f, p)
            // SRC_IN keeps logo pixels only where the circle just drawn is opaque, which gives the
            // round crop with transparent corners.
            p.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            circleCanvas.drawBitmap(logo, null, RectF(0f, 0f, size.toFloat(), size.toFloat()), p)
            // The destination rectangle is also 190 px square, so the cropped circle is copied
            // without scaling.
            canvas.drawBitmap(circleBitmap, null, dst, null)
            circleBitmap.recycle()
        }

        // 逐项绘制
        y = 274f
        for (item in items) {
            // The divider placeholder is drawn as a line instead of text; its empty layout still
            // has one line of height, so it is recognised by identity.
            if (item === dividerItem) {
                val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#E8E8E8"); strokeWidth = 2f }
                // The line sits at the top of its slot, and the following 10 px gap separates it
                // from the first category heading.
                canvas.drawLine(PAD, y, PAD + availW, y, linePaint)
                y += item.gap
                continue
            }
            // A StaticLayout draws from the canvas origin, so the canvas is translated to the
            // padding and cursor and then restored for the next item.
            canvas.save(); canvas.translate(PAD, y); item.layout.draw(canvas); canvas.restore()
            y += item.layout.height + item.gap
        }
        return bitmap
    }
}
