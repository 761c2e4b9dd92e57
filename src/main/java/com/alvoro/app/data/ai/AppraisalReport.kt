package com.alvoro.app.data.ai

import com.alvoro.app.data.AiProviderType

/**
 * 鉴定报告
 */
data class AppraisalReport(
    val modelType: AiProviderType,
    val modelLabel: String,
    val categories: List<ReportCategory>,
    val rawText: String,
    val source: ReportSource,
    val fallbackReason: String? = null
)
