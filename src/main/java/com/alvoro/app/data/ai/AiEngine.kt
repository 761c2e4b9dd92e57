/*
 * Runs one appraisal across several selected models and enforces daily limits on two separate
 * usage counters. checkQuota adds the requested model count to today's device and API usage and
 * compares each sum with the limits; run does not check the quota itself, so callers check first.
 * run builds one provider per model, runs them concurrently, and writes each model's status and
 * text into the shared AnalysisLive object. Usage is recorded only after every model returns, so a
 * failed run records nothing.
 */
package com.alvoro.app.data.ai

import com.alvoro.app.data.AiConfig
import com.alvoro.app.data.AiModelOption
import com.alvoro.app.data.AiProviderType
import com.alvoro.app.data.Limits
import com.alvoro.app.data.Prefs
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * AI 编排：并行调用所选模型，并按 [Limits] 的每日上限校验、记录两类用量：
 *  - 设备用量 [Prefs.recordUsage]
 *  - API 调用次数 [Prefs.recordApiUsage]
 *
 * 两者计数独立，每次分析都按所选模型数累加。
 */
class AiEngine(private val prefs: Prefs) {

    /** 开始分析前的额度校验。 */
    fun checkQuota(count: Int): QuotaResult {
        val quota = Limits.current()
        // The device limit is checked first, so it wins when both limits would be exceeded. For
        // example, 9 used plus 2 requested against a limit of 10 gives DeviceLimit, while 8 plus 2
        // still passes.
        if (prefs.usedToday() + count > quota.dailyDeviceLimit) return QuotaResult.DeviceLimit
        if (prefs.apiUsedToday() + count > quota.dailyApiLimit) return QuotaResult.ApiLimit
        return QuotaResult.Ok
    }

    sealed class QuotaResult {
        object Ok : QuotaResult()
        object DeviceLimit : QuotaResult()
        object ApiLimit : QuotaResult()
    }

    /**
     * 实时观察版分析：对每个模型并行调用，过程中把各自的阶段（分析中/思考中/完成/失败）
     * 与累积输出写入 [AnalysisLive]。
     * 任一模型失败都会使整个分析失败。
     */
    suspend fun run(
        models: List<AiModelOption>,
        imagesBase64: List<String>,
        prompt: String,
        search: Boolean = true,
        onStage: ((String) -> Unit)? = null,   // 阶段提示回调，如「正在提交模型分析」
    ): List<AppraisalReport> = coroutineScope {
        // The previous run's entries are cleared before the new total is set, so progress starts
        // from zero for this set of models.
        AnalysisLive.reset()
        AnalysisLive.total = models.size
        onStage?.invoke("正在提交模型分析")
        val deferred = models.map { opt ->
            async {
                val live = LiveModelState(opt.displayName)
                AnalysisLive.models.add(live)
                val provider = providerFor(opt, search)
                try {
                    live.status = "分析中"
                    val res = analyzeWithRetry(provider, imagesBase64, prompt, live)
                    live.status = "完成"; live.text = res.rawText
                    res
                } catch (e: Exception) {
                    // Rethrowing makes coroutineScope cancel the other models and fail the whole
                    // run.
                    live.status = "失败"; throw e
                } finally {
                    AnalysisLive.doneCount += 1     // 无论成功失败都推进，保证进度走满
                }
            }
        }
        // Results come back in the same order as models, whatever order they finish in. The first
        // failure surfaces here, and the usage recording below is then skipped.
        val reports = deferred.map { it.await() }
        // 设备用量与 API 用量均按模型数累加
        prefs.recordUsage(models.size)
        prefs.recordApiUsage(models.size)
        reports
    }

    // 单个模型：失败时自动重试 1 次；OpenAiCompatProvider 走流式以便回显输出与思考状态
    private suspend fun analyzeWithRetry(
        provider: AiProvider, images: List<String>, prompt: String, live: LiveModelState,
    ): AppraisalReport {
        return try {
            if (provider is OpenAiCompatProvider) {
                provider.analyzeStreaming(
                    images, prompt,
                    onText = { t -> live.status = "分析中"; live.text = t },
                    onThinking = { live.status = "思考中" },
                )
            } else {
                provider.analyze(images, prompt)
            }
        } catch (e: Exception) {
            if (provider is OpenAiCompatProvider) {
                provider.analyzeStreaming(
                    images, prompt,
                    onText = { t -> live.status = "分析中"; live.text = t },
                    onThinking = { live.status = "思考中" },
                )
            } else {
                provider.analyze(images, prompt)
            }
        }
    }

    /**
     * Every option becomes an OpenAiCompatProvider, so within run the non-streaming branches are
     * taken only for other AiProvider implementations.
     */
    private fun providerFor(opt: AiModelOption, search: Boolean): AiProvider {
        // The exception is thrown inside the model's async block, so one option without a key
        // fails the whole run.
        if (!opt.keyAvailable) {
            error("模型密钥未配置，请在后台补充")
        }
        val fallbackModels = if (opt.type == AiProviderType.GLM) AiConfig.GLM_FALLBACK_MODELS else emptyList()
        // GLM 附带备用模型列表，并使用较小的 maxTokens
        val maxTokens = if (opt.type == AiProviderType.GLM) AiConfig.MAX_TOKENS_GLM else AiConfig.MAX_TOKENS
        return OpenAiCompatProvider(opt.type, opt.endpoint, opt.apiKey, opt.apiModelId, opt.displayName, fallbackModels, maxTokens, search)
    }
}
