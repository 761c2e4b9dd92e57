/*
 * Holds the current analysis's progress in Compose state, so UI reading these values updates as
 * models finish.
 */
package com.alvoro.app.data.ai

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** 实时分析的进度状态。AiEngine.run 并行跑各模型时实时写入。 */
object AnalysisLive {
    var doneCount by mutableStateOf(0)
    var total by mutableStateOf(0)
    val models = mutableStateListOf<LiveModelState>()

    val progress: Float
        get() = if (total > 0) (doneCount.toFloat() / total).coerceIn(0f, 1f) else 0f

    fun reset() { doneCount = 0; total = 0; models.clear() }
}
