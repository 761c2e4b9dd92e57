package com.alvoro.app.data.ai

import android.net.Uri
import com.alvoro.app.data.AiModelOption

/** 一次待分析的请求。 */
data class AnalysisRequest(
    val models: List<AiModelOption>,
    val images: List<Uri>,
    val prompt: String,
    val search: Boolean,
    val edge: Int,
)
