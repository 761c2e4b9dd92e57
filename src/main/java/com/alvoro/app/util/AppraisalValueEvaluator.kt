package com.alvoro.app.util

import com.alvoro.app.data.ai.AppraisalReport

/**
 * 鉴定结果"值钱"判定：从 AI 返回的【价值评估】段落里统计最大估价（元），
 * 未超过 [THRESHOLD_YUAN] 元时视为不值钱。
 */
object AppraisalValueEvaluator {

    /** 值钱门槛（元）；估价 > 此值才算值钱 */
    const val THRESHOLD_YUAN = 50.0

    /** 各段落的"无法识别"占位文本 */
    private const val UNKNOWN_CONTENT = "无法识别"

    /**
     * 从所有报告的【价值评估】段落里
     * 提取形如 "120-180元"、"约300元"、"1000元以上" 的数字，返回最大值。
     *
     * - 段落缺失或含"无法识别"的报告被跳过
     * - 未识别到任何数字返回 null
     */
    fun maxValueYuan(reports: List<AppraisalReport>): Double? {
        // Only numbers that a 元 follows, directly or through a range such as "120-180元" or
        // "约 30～90 元", count; years, sizes and grades are skipped.
        val numberRegex = Regex("""(\d+(?:\.\d+)?)(?=(?:\s*[-~～至到]\s*\d+(?:\.\d+)?)?\s*元)""")
        var max: Double? = null
        for (report in reports) {
            // Only each report's first 价值评估 section is read.
            val category = report.categories.firstOrNull { it.title == "价值评估" } ?: continue
            // Any 无法识别 in the section skips the whole report, even if numbers follow.
            if (category.content.contains(UNKNOWN_CONTENT)) continue
            // Both ends of a range count, so "120-180元" yields 120 and 180, and the maximum is 180.
            numberRegex.findAll(category.content).forEach { match ->
                val value = match.groupValues[1].toDoubleOrNull() ?: return@forEach
                if (max == null || value > max!!) max = value
            }
        }
        return max
    }

    /**
     * 鉴定是否值钱。任一报告中的最高估值超过门槛即算值钱。
     * 无法判定（[maxValueYuan] 为 null）默认 true。
     */
    fun isValuable(reports: List<AppraisalReport>): Boolean {
        val max = maxValueYuan(reports)
        // No number found counts as valuable, while exactly 50 does not.
        return max == null || max > THRESHOLD_YUAN
    }
}
