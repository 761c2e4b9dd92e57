/*
 * Splits AI text on 【title】 headers into title and content pairs. It then rebuilds the list in the
 * ten known titles' order, with a "无法识别" placeholder wherever a title is missing or empty, and
 * appends titles that are not known after them. Text with no header at all gets the placeholder
 * list plus the raw text.
 */
package com.alvoro.app.util

import com.alvoro.app.data.ai.ReportCategory

/**
 * 解析 AI 返回的结构化文本。
 *
 * 输入形态：
 *   【名称】xxx
 *   【质地】xxx
 *   【颜色】xxx
 *   【工艺】xxx
 *   【精度】xxx
 *   【年代】xxx
 *   【历史背景】xxx
 *   【真伪分析要点】xxx
 *   【稀有度】xxx
 *   【价值评估】xxx
 *
 * 切分规则：每段以【标题】开头，标题与下一段标题之间的文本作为 content。
 * 结果按 [KNOWN_ORDER] 重排；不识别的标题追加在末尾。
 */
object ReportParser {

    /** 已知分类标题的展示顺序 */
    private val KNOWN_ORDER = listOf(
        "名称", "质地", "颜色", "工艺", "精度",
        "年代", "历史背景", "真伪分析要点", "稀有度", "价值评估",
    )

    /**
     * 把流式/完整的 AI 文本拆成结构化分类。
     *
     * - 未识别到任何【...】标题 → 返回枚举 10 段且内容「无法识别」+ 一段「AI 原始输出」原文（兜底不丢信息）
     * - 已识别分类 → 按 [KNOWN_ORDER] 顺序展示，缺失项填充「无法识别」占位
     */
    fun parse(text: String): List<ReportCategory> {
        val normalized = text.trim()
        // The original text is passed on, so blank input yields only the ten placeholders, with no
        // raw entry.
        if (normalized.isBlank()) return fallback(text)

        val headerRegex = Regex("【([^】]+)】")
        val matches = headerRegex.findAll(normalized).toList()
        if (matches.isEmpty()) return fallback(text)

        val raw = ArrayList<ReportCategory>()
        for (i in matches.indices) {
            val title = matches[i].groupValues[1].trim()
            // Content runs from just after the closing bracket to the start of the next header,
            // and any text before the first header is dropped. For example, "【名称】玉佩【年代】" gives 名称
            // → 玉佩 and 年代 → 无法识别.
            val startContent = matches[i].range.last + 1
            val endContent = if (i + 1 < matches.size) {
                matches[i + 1].range.first
            } else {
                normalized.length
            }
            val content = normalized.substring(startContent, endContent).trim()
            raw += ReportCategory(title, if (content.isNotBlank()) content else "无法识别")
        }

        // 把已识别分类按 KNOWN_ORDER 重排（同名取第一个）；未识别的追加在末尾
        val ordered = KNOWN_ORDER.map { title ->
            raw.firstOrNull { it.title == title } ?: ReportCategory(title, "无法识别")
        }.toMutableList()
        // A repeated known title keeps only its first occurrence. Titles that are not known keep
        // every occurrence, in their original order.
        raw.filter { it.title !in KNOWN_ORDER }.forEach { ordered += it }
        return ordered
    }

    /** 完全无法识别时返回枚举 + 原文兜底 */
    private fun fallback(text: String): List<ReportCategory> {
        val list = KNOWN_ORDER.map { ReportCategory(it, "无法识别") }.toMutableList()
        if (text.isNotBlank()) {
            // The untrimmed raw text goes first, ahead of the placeholders, for 11 entries in
            // total.
            list.add(0, ReportCategory("AI 原始输出", text))
        }
        return list
    }
}
