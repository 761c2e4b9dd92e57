/*
 * Lists the six model options offered to users, one per AiProviderType in the enum's declaration
 * order, each built from AiConfig's model id, endpoint and key. The two Qwen entries share
 * endpoint, key and vendor, and differ only in display name and model id. Because AiModelOption is
 * a data class, two entries are equal only if all six fields match, so those differing values keep
 * the Qwen options distinct.
 */
package com.alvoro.app.data

object ModelCatalog {
    val all = listOf(
        AiModelOption(
            AiProviderType.QWEN_MAX,
            "Qwen3.8-Max", "\u963f\u91cc\u4e91\u767e\u70bc",
            AiConfig.QWEN_MAX_MODEL,                 // qwen3.8-max
            AiConfig.QWEN_URL,
            AiConfig.QWEN_KEY
        ),
        AiModelOption(
            AiProviderType.QWEN_PLUS,
            "Qwen3.8-Flash", "\u963f\u91cc\u4e91\u767e\u70bc",
            AiConfig.QWEN_PLUS_MODEL,                // qwen3.8-flash
            AiConfig.QWEN_URL,
            AiConfig.QWEN_KEY
        ),
        AiModelOption(
            AiProviderType.KIMI,
            "Kimi K3", "\u6708\u4e4b\u6697\u9762",
            AiConfig.KIMI_MODEL,                     // kimi-k3
            AiConfig.KIMI_URL,
            AiConfig.KIMI_KEY
        ),
        AiModelOption(
            AiProviderType.DEEPSEEK,
            "Deepseek v4 flash vision exp", "DeepSeek",
            AiConfig.DEEPSEEK_MODEL,                 // deepseek-v4-flash-vision-exp
            AiConfig.DEEPSEEK_URL,
            AiConfig.DEEPSEEK_KEY
        ),
        AiModelOption(
            AiProviderType.GLM,
            "GLM5.3 flash", "智谱AI",              // 实际模型 glm-4.6v-flash
            AiConfig.GLM_MODEL,                      // glm-4.6v-flash
            AiConfig.GLM_URL,
            AiConfig.GLM_KEY
        ),
        AiModelOption(
            AiProviderType.DOUBAO,
            "豆包视觉", "字节跳动",
            AiConfig.DOUBAO_MODEL,                   // ep-20260910003810-nlzjj
            AiConfig.DOUBAO_URL,
            AiConfig.DOUBAO_KEY
        ),
    )
}
