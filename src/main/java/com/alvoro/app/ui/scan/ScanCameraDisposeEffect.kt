/*
 * Cleans up camera state when the effect leaves composition. It sets the shared disposed flag,
 * marks the camera as not ready, and unbinds every use case from the camera provider, but only if
 * that provider has already resolved.
 */
package com.alvoro.app.ui.scan

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.google.common.util.concurrent.ListenableFuture
import kotlin.jvm.internal.Ref

class ScanCameraDisposeEffect(
    private val disposed: Ref.BooleanRef,
    private val future: ListenableFuture<ProcessCameraProvider>,
    private val cameraReady: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        disposed.element = true
        cameraReady.value = false
        // Calling get() only after isDone keeps dispose from blocking. An exception from a failed
        // future or from unbindAll is swallowed.
        if (future.isDone) {
            try { future.get().unbindAll() } catch (e: Exception) {}
        }
    }
}
