/*
 * Contract for a backend that turns base64 images and a prompt into an AppraisalReport.
 */
package com.alvoro.app.data.ai

import com.alvoro.app.data.AiProviderType

interface AiProvider {
    val type: AiProviderType
    suspend fun analyze(imagesBase64: List<String>, prompt: String): AppraisalReport
}
