package com.alvoro.app.data.ai

/**
 * AI 调用统一异常。
 */
class AiCallException(message: String, cause: Throwable? = null) : Exception(message, cause)
