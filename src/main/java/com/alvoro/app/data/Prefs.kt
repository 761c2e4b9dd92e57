/*
 * Persists the onboarding flag, the report text size and two per-day counters, one for device
 * recognitions and one for AI API calls, in app-private preferences. Each counter stores its count
 * beside a yyyyMMdd date. Reads and writes treat the count as zero when that date is not today, so
 * each counter restarts at its first use on a new day.
 */
package com.alvoro.app.data

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 极简本地持久化：
 *  - 是否已完成引导
 *  - 今日识别计数与 AI API 调用计数
 */
class Prefs(context: Context) {
    private val sp = context.applicationContext
        .getSharedPreferences("alvoro_prefs", Context.MODE_PRIVATE)

    // 是否已完成引导
    var onboarded: Boolean
        get() = sp.getBoolean("onboarded", false)
        set(value) = sp.edit().putBoolean("onboarded", value).apply()

    private fun today(): String = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())

    // 今日已识别次数（跨天归零）
    fun usedToday(): Int =
        if (sp.getString("usage_date", "") != today()) 0 else sp.getInt("usage_count", 0)

    fun recordUsage(n: Int) {
        val day = today()
        // For example, a stored date of yesterday with count 4 makes recordUsage(2) today write
        // today's date and count 2. A same-day count of 4 becomes 6.
        val base = if (sp.getString("usage_date", "") != day) 0 else sp.getInt("usage_count", 0)
        sp.edit().putString("usage_date", day).putInt("usage_count", base + n).apply()
    }

    // 报告文字大小档
    var reportTextSize: String
        get() = sp.getString("report_text_size", "small") ?: "small"
        set(value) = sp.edit().putString("report_text_size", value).apply()

    // 今日 AI API 调用数（跨天归零）
    fun apiUsedToday(): Int =
        if (sp.getString("api_usage_date", "") != today()) 0 else sp.getInt("api_usage_count", 0)

    fun recordApiUsage(n: Int) {
        val day = today()
        val base = if (sp.getString("api_usage_date", "") != day) 0 else sp.getInt("api_usage_count", 0)
        sp.edit().putString("api_usage_date", day).putInt("api_usage_count", base + n).apply()
    }
}
