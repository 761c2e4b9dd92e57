// Stand-in for CameraX's androidx.camera.core (not served by any registry here). It holds only the
// members that ScanScreen calls; the "camera" is ImageCapture.takePicture below.
package androidx.camera.core

import android.net.Uri
import android.util.Rational
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.Executor
import javax.imageio.ImageIO

abstract class UseCase

class CameraSelector private constructor(val lensFacing: Int) {
    companion object {
        val DEFAULT_BACK_CAMERA = CameraSelector(1)
    }
}

class Preview private constructor() : UseCase() {
    interface SurfaceProvider

    var surfaceProvider: SurfaceProvider? = null
        private set

    fun setSurfaceProvider(provider: SurfaceProvider?) { surfaceProvider = provider }

    class Builder {
        fun build() = Preview()
    }
}

class ViewPort private constructor(val aspectRatio: Rational, val rotation: Int) {
    class Builder(private val aspectRatio: Rational, private val rotation: Int) {
        fun build() = ViewPort(aspectRatio, rotation)
    }
}

class UseCaseGroup private constructor(val useCases: List<UseCase>, val viewPort: ViewPort?) {
    class Builder {
        private val useCases = mutableListOf<UseCase>()
        private var viewPort: ViewPort? = null
        fun addUseCase(useCase: UseCase) = apply { useCases += useCase }
        fun setViewPort(viewPort: ViewPort) = apply { this.viewPort = viewPort }
        fun build() = UseCaseGroup(useCases.toList(), viewPort)
    }
}

class ImageCaptureException(message: String, cause: Throwable? = null) : Exception(message, cause)

/**
 * takePicture saves a real JPEG: the picture file named by the system property
 * alvoro.camera.picture (what the lens sees), else a plain grey frame; then it calls the callback
 * on the given executor.
 */
class ImageCapture private constructor(val captureMode: Int) : UseCase() {
    var targetRotation: Int = 0
    var cropAspectRatio: Rational? = null
        private set

    fun setCropAspectRatio(ratio: Rational) { cropAspectRatio = ratio }

    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        val result = runCatching {
            val lens = System.getProperty("alvoro.camera.picture")?.let(::File)
            if (lens != null && lens.isFile) {
                lens.copyTo(options.file, overwrite = true)
            } else {
                val frame = BufferedImage(640, 640, BufferedImage.TYPE_INT_RGB)
                frame.createGraphics().apply { color = Color(0x80, 0x80, 0x80); fillRect(0, 0, 640, 640); dispose() }
                check(ImageIO.write(frame, "jpg", options.file)) { "no JPEG writer" }
            }
        }
        executor.execute {
            result.fold(
                onSuccess = { callback.onImageSaved(OutputFileResults(Uri.fromFile(options.file))) },
                onFailure = { callback.onError(ImageCaptureException("拍照失败", it)) },
            )
        }
    }

    class OutputFileOptions private constructor(val file: File) {
        class Builder(private val file: File) {
            fun build() = OutputFileOptions(file)
        }
    }

    class OutputFileResults(val savedUri: Uri?)

    interface OnImageSavedCallback {
        fun onImageSaved(output: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    class Builder {
        private var captureMode = CAPTURE_MODE_MINIMIZE_LATENCY
        fun setCaptureMode(mode: Int) = apply { captureMode = mode }
        fun build() = ImageCapture(captureMode)
    }

    companion object {
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
    }
}
