/*
 * Holds one recognition session's images, chosen models, reports and report id as a process-wide
 * singleton; the lists are Compose snapshot lists, so reading screens recompose when they change.
 */
package com.alvoro.app

import android.net.Uri
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.alvoro.app.data.AiModelOption
import com.alvoro.app.data.ai.AppraisalReport

/** 当前一次识别会话的状态 */
object AppState {
    val imageUris: SnapshotStateList<Uri> = mutableStateListOf<Uri>()
    val selectedModels: SnapshotStateList<AiModelOption> = mutableStateListOf<AiModelOption>()
    val reports: SnapshotStateList<AppraisalReport> = mutableStateListOf<AppraisalReport>()
    var reportId: String? = null

    fun reset() {
        imageUris.clear()
        selectedModels.clear()
        reports.clear()
        reportId = null
    }
}
