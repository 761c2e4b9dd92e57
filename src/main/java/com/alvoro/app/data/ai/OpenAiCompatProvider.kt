/*
 * Sends one streaming chat-completions request per attempt, with the prompt as a text part and
 * each image as an image_url part, then reads the server-sent events line by line. Content deltas
 * are appended into one text, which is passed on after each delta and finally parsed by
 * ReportParser into a REAL report. Models are tried in order, modelId first. Only an error status
 * moves on to the next model; an IOException or a malformed event line ends the call at once.
 * analyze makes the same call with callbacks that do nothing.
 */
package com.alvoro.app.data.ai

import com.alvoro.app.data.AiConfig
import com.alvoro.app.data.AiProviderType
import com.alvoro.app.util.ReportParser
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * OpenAI 兼容的 chat completions 接口（流式）。
 * An error status for the model moves on to the next fallback model; when none is left, the last
 * status is thrown as [AiCallException].
 */
class OpenAiCompatProvider(
    override val type: AiProviderType,
    private val endpoint: String,
    private val apiKey: String,
    private val modelId: String,
    private val displayName: String,
    private val fallbackModels: List<String> = emptyList(),
    private val maxTokens: Int = AiConfig.MAX_TOKENS,
    private val search: Boolean = true,
) : AiProvider {

    override suspend fun analyze(imagesBase64: List<String>, prompt: String): AppraisalReport =
        analyzeStreaming(imagesBase64, prompt, onText = {}, onThinking = {})

    /** onThinking is called for each reasoning delta; onText gets the whole content so far. */
    suspend fun analyzeStreaming(
        imagesBase64: List<String>,
        prompt: String,
        onText: (String) -> Unit,
        onThinking: () -> Unit,
    ): AppraisalReport = withContext(Dispatchers.IO) {
        // Holds the most recent error status; each failing model replaces the previous model's
        // message.
        var failure: AiCallException? = null
        for (model in listOf(modelId) + fallbackModels) {
            // One connection per model; finally disconnects it on return, continue and throw
            // alike.
            val conn = URL(endpoint).openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = TimeUnit.SECONDS.toMillis(AiConfig.CONNECT_TIMEOUT_SEC).toInt()
                conn.readTimeout = TimeUnit.SECONDS.toMillis(AiConfig.READ_TIMEOUT_SEC).toInt()
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.setRequestProperty("Accept", "text/event-stream")
                conn.setRequestProperty("Authorization", "Bearer $apiKey")
                conn.outputStream.use { it.write(requestBody(model, imagesBase64, prompt).toString().toByteArray()) }
                val code = conn.responseCode
                if (code !in 200..299) {
                    val body = conn.errorStream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
                    // Keeps at most 200 characters of the error body in the message.
                    failure = AiCallException("$displayName 调用失败（HTTP $code，$model）${body.take(200)}")
                    continue
                }
                val text = StringBuilder()
                conn.inputStream.bufferedReader(Charsets.UTF_8).useLines { lines ->
                    for (line in lines) {
                        val trimmed = line.trim()
                        // Only data lines count; blank keep-alive lines and other event fields are
                        // skipped.
                        if (!trimmed.startsWith("data:")) continue
                        val data = trimmed.removePrefix("data:").trim()
                        if (data.isEmpty()) continue
                        // [DONE] ends the read early; otherwise reading ends when the stream
                        // closes.
                        if (data == "[DONE]") break
                        // A data line that is not JSON throws JSONException, which aborts the call
                        // without trying the fallback models.
                        val delta = JSONObject(data).optJSONArray("choices")?.optJSONObject(0)
                            ?.optJSONObject("delta") ?: continue
                        if (delta.optString("reasoning_content").isNotEmpty()) onThinking()
                        val piece = delta.optString("content")
                        if (piece.isNotEmpty()) {
                            text.append(piece)
                            // Deltas "A" then "B" produce onText("A") then onText("AB").
                            onText(text.toString())
                        }
                    }
                }
                val raw = text.toString()
                // Returns a report even when no content arrived, with rawText empty.
                return@withContext AppraisalReport(type, displayName, ReportParser.parse(raw), raw, ReportSource.REAL)
            } finally {
                conn.disconnect()
            }
        }
        // Reached only after every model returned an error status.
        throw failure ?: AiCallException("$displayName 无可用模型")
    }

    private fun requestBody(model: String, imagesBase64: List<String>, prompt: String): JSONObject {
        // The text part comes first, then one image_url part per image, in list order.
        val content = JSONArray().put(JSONObject().put("type", "text").put("text", prompt))
        imagesBase64.forEach { url ->
            content.put(JSONObject().put("type", "image_url").put("image_url", JSONObject().put("url", url)))
        }
        return JSONObject()
            .put("model", model)
            .put("max_tokens", maxTokens)
            .put("stream", true)
            .put("enable_search", search)
            .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", content)))
    }
}
