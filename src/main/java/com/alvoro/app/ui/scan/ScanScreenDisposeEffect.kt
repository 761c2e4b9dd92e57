/*
 * Tears down the scan screen on dispose. It clears the active flag, detaches the lifecycle
 * observer, releases the shutter sound and sets the status bar back to dark icons.
 */
package com.alvoro.app.ui.scan

import android.media.MediaActionSound
import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.core.view.WindowCompat
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ScanScreenDisposeEffect(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val sound: MediaActionSound,
    private val window: Window?,
    private val active: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        active.value = false
        owner.lifecycle.removeObserver(observer)
        // Once released, this MediaActionSound cannot play again, so a new screen instance must
        // create its own.
        sound.release()
        // When no window was supplied, the status bar appearance is left as it was.
        if (window != null) {
            WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true
        }
    }
}
