package com.alvoro.app.data

/** 配额检查结果快照 */
data class QuotaInfo(val allowed: Boolean, val used: Int, val limit: Int)
