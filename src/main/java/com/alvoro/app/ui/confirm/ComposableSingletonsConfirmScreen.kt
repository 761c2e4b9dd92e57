/*
 * Holds one shared composable that draws a back-arrow icon tinted TextBlack, with a fixed content
 * description for screen readers.
 */
package com.alvoro.app.ui.confirm

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.alvoro.app.ui.theme.TextBlack

internal object ComposableSingletonsConfirmScreen {
    /**
     * As a val in an object, this lambda is created once and reused by every caller.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.ArrowBack, contentDescription = "返回", tint = TextBlack)
    }
}
