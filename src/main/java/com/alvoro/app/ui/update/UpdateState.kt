package com.alvoro.app.ui.update

import com.alvoro.app.data.VersionInfo

/**
 * 强更状态机快照。phase + requirement 决定是否允许使用。
 */
data class UpdateState(
    val phase: UpdatePhase = UpdatePhase.CHECKING,
    val info: VersionInfo? = null,
    val requirement: UpdateRequirement = UpdateRequirement.NONE,
    val error: String? = null,
    val revision: Long = 0L,
) {
    /** 是否允许正常使用 App：已就绪且非强制更新 */
    val allowsUse: Boolean
        get() = phase == UpdatePhase.READY && requirement != UpdateRequirement.FORCE
}
