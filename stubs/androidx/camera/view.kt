// Stand-in for CameraX's PreviewView: a plain view, as the stand-in camera has no picture to show.
package androidx.camera.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.camera.core.Preview

class PreviewView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    val surfaceProvider = object : Preview.SurfaceProvider {}
}
