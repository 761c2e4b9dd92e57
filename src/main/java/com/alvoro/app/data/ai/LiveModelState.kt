/*
 * Holds a model label with status and text as Compose state, so reassigning either recomposes
 * readers.
 */
package com.alvoro.app.data.ai

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class LiveModelState(val label: String) {
    var status by mutableStateOf("等待中")
    var text by mutableStateOf("")
}
