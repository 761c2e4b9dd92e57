/*
 * One selectable model with its labels, endpoint and key; keyAvailable is false when the key is
 * blank or only whitespace.
 */
package com.alvoro.app.data

data class AiModelOption(
    val type: AiProviderType,
    val displayName: String,   // 界面展示名
    val vendor: String,        // 厂商
    val apiModelId: String,    // 实际调用用的模型 ID
    val endpoint: String,      // 接口地址
    val apiKey: String
) {
    val keyAvailable: Boolean get() = apiKey.isNotBlank()
}
