package com.alvoro.app.data.ai

/** 报告中的一个分类：【title】与其内容。 */
data class ReportCategory(val title: String, val content: String)
