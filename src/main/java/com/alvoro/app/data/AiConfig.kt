/*
 * Gathers each provider's key, endpoint and model id, plus shared timeout and token limits, as
 * constants; ModelCatalog copies the provider values into AiModelOption entries.
 */
package com.alvoro.app.data

/**
 * AI 模型接入配置。
 */
object AiConfig {

    // ===== 各模型 =====
    const val QWEN_KEY = "YOUR_QWEN_API_KEY"
    const val QWEN_URL = "https://dashscope.aliyuncs.com/compatible-mode/v1/chat/completions"
    const val QWEN_MAX_MODEL = "qwen3.8-max"          // 阿里云百炼
    const val QWEN_PLUS_MODEL = "qwen3.8-flash"          // 阿里云百炼

    const val KIMI_KEY = "YOUR_KIMI_API_KEY"
    const val KIMI_URL = "https://api.moonshot.cn/v1/chat/completions"
    const val KIMI_MODEL = "kimi-k3"               // Kimi K3

    const val DEEPSEEK_KEY = "YOUR_DEEPSEEK_API_KEY"
    const val DEEPSEEK_URL = "https://api.deepseek.com/chat/completions"
    const val DEEPSEEK_MODEL = "deepseek-v4-flash-vision-exp"

    const val GLM_KEY = "YOUR_GLM_API_KEY"
    const val GLM_URL = "https://open.bigmodel.cn/api/paas/v4/chat/completions"
    const val GLM_MODEL = "glm-4.6v-flash"              // 智谱
    /**
     * Declared as a plain val because a const cannot hold a List.
     */
    val GLM_FALLBACK_MODELS = listOf("glm-4v-plus", "glm-4v-flash")

    const val DOUBAO_KEY = "YOUR_DOUBAO_API_KEY"
    const val DOUBAO_URL = "https://ark.cn-beijing.volces.com/api/v3/chat/completions"
    const val DOUBAO_MODEL = "ep-20260910003810-nlzjj"   // 豆包视觉

    // ===== 抠图（remove.bg）=====
    const val REMOVEBG_KEY = ""

    // ===== 多模型调度超时 =====
    const val INITIAL_ANALYSIS_SEC = 50                   // 首段分析超时（秒）
    const val DEEP_ANALYSIS_SEC = 80                 // 深度分析超时（秒）
    /**
     * Equals the initial and deep analysis timeouts combined: (50 + 80) × 1000 = 130_000 ms.
     */
    const val TASK_TIMEOUT_MS = 130_000L              // 单任务最长运行时间
    const val CONNECT_TIMEOUT_SEC = 15L
    const val READ_TIMEOUT_SEC = 120L
    const val MAX_TOKENS = 4096
    /**
     * A smaller output cap for GLM than the 4096 of MAX_TOKENS.
     */
    const val MAX_TOKENS_GLM = 1024
}
