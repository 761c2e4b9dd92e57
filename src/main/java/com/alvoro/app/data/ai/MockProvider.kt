/*
 * Implements AiProvider without calling any model: analyze ignores its images and prompt and
 * returns the same fixed sample appraisal every time. The sample is written as bracketed category
 * headings, each followed by its content, and ReportParser splits it into categories while the raw
 * text is kept alongside. Each report is tagged MOCK and carries the optional reason passed at
 * construction.
 */
package com.alvoro.app.data.ai

import com.alvoro.app.data.AiProviderType
import com.alvoro.app.util.ReportParser

/**
 * Mock 模型适配器，返回固定的示例报告
 */
class MockProvider(
    override val type: AiProviderType,
    private val displayName: String,
    private val reason: String? = null
) : AiProvider {

    override suspend fun analyze(
        imagesBase64: List<String>,
        prompt: String
    ): AppraisalReport {
        // The list is rebuilt on each call but never varies, so every report has identical
        // content.
        val text = buildMockText()
        return AppraisalReport(
            modelType = type,
            modelLabel = displayName,
            categories = ReportParser.parse(text),
            rawText = text,
            source = ReportSource.MOCK,
            fallbackReason = reason
        )
    }

    /**
     * 构建 Mock 报告文本（按分类标题组织）
     */
    private fun buildMockText(): String = listOf(
        "【名称】",
        "青花缠枝莲纹碗",
        "【质地】",
        "瓷质。胎体白中微泛青，釉面光润，符合景德镇高岭土烧制特征。",
        "【颜色】",
        "白地蓝花，青料发色沉稳，浓淡层次分明，局部有自然晕散。",
        "【工艺】",
        "拉坯成型，圈足修削规整；青花为釉下彩绘，缠枝莲纹笔法流畅。",
        "【精度】",
        "器形规整，纹饰繁而不乱，整体制作精度较高。",
        "【年代】",
        "清中晚期至民国时期；依据为青料发色与纹饰风格。",
        "【历史背景】",
        "缠枝莲纹为明清瓷器常见装饰题材，寓意连绵不断。此类碗多为民间日用或陈设器，流传数量较大。",
        "【真伪分析要点】",
        "支持真品特征：釉面有自然使用痕迹，青花发色沉稳。存疑点：底款缺失，无法与标准器比对；若圈足胎质过于洁白、釉面呈化学光泽，则需警惕现代仿品。综合判断：需实物上手结合底足与款识进一步确认。",
        "【稀有度】",
        "★★★☆☆ 三星：同类器物存世量较大，属常见品种。",
        "【价值评估】",
        "约 300～800 元；视完整度与品相浮动。"
    ).joinToString("\n")
}
