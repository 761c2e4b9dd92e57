package com.alvoro.app.data.ai

/** 报告来源：REAL 为 AI 接口生成，MOCK 为本地模拟。 */
enum class ReportSource { REAL, MOCK }
