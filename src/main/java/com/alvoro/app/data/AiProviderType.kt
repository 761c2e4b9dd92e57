package com.alvoro.app.data

/**
 * 多模型选择。
 */
enum class AiProviderType { QWEN_MAX, QWEN_PLUS, KIMI, DEEPSEEK, GLM, DOUBAO }
