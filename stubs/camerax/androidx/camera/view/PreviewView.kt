// Stand-in for CameraX's androidx.camera.view.PreviewView (not served by any registry here): a plain
// dark view where the camera preview would be.
package androidx.camera.view

import android.content.Context
import android.graphics.Color
import android.util.Rational
import android.view.View
import androidx.camera.core.Preview
import androidx.camera.core.ViewPort

class PreviewView(context: Context) : View(context) {
    enum class ScaleType { FILL_CENTER }
    enum class ImplementationMode { COMPATIBLE }

    var scaleType = ScaleType.FILL_CENTER
    var implementationMode = ImplementationMode.COMPATIBLE

    val surfaceProvider: Preview.SurfaceProvider = object : Preview.SurfaceProvider {}

    /** Null until the view has a size, as in CameraX. */
    val viewPort: ViewPort?
        get() = if (width > 0 && height > 0) ViewPort.Builder(Rational(width, height), display?.rotation ?: 0).build() else null

    init {
        setBackgroundColor(Color.rgb(0x30, 0x38, 0x40))
    }
}
