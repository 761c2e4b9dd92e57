package com.alvoro.app.data

/**
 * 识别配额：按设备每日计数 + AI API 调用每日计数。
 */
object Limits {
    // 是否启用限额
    const val ENFORCE_LIMITS = false

    const val FREE_DEVICE_DAILY = 5      // 同设备免费每日识别次数
    const val MEMBER_DEVICE_DAILY = 50       // 同设备会员每日识别次数
    const val FREE_API_DAILY = 5000     // 免费档 AI API 每日总调用数
    const val ADS_DEVICE_DAILY = 10   // 看广告档同设备每日识别次数
    const val ADS_API_DAILY = 50000     // 看广告档 AI API 每日总调用数

    /** 当前用户的有效配额 */
    fun current(): Quota {
        // Always returns the free tier, whatever the user.
        return Quota(FREE_DEVICE_DAILY, FREE_API_DAILY)
    }

    /**
     * The "5 次/日" text repeats FREE_DEVICE_DAILY; change both together.
     */
    fun deviceLimitMessage() = "今日免费鉴定次数已用完（5 次/日），请明天再来"
    fun apiLimitMessage() = "今日服务器调用已达上限，请稍后再试"

    // ===== 超限弹窗 =====
    fun limitDialogTitle() = "今日免费次数已用完"
    fun limitDialogConfirm() = "继续分析"
    fun limitDialogDismiss() = "取消"
}
