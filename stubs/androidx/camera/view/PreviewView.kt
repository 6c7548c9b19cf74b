// Stand-in for CameraX's PreviewView (not served): a view that shows the picture a bound
// Preview hands its surface provider.
package androidx.camera.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView(context: Context) : FrameLayout(context) {
    val surfaceProvider = Preview.SurfaceProvider { request ->
        val frame = request.frame
        post { background = BitmapDrawable(resources, Bitmap.createBitmap(frame.argb, frame.width, frame.height, Bitmap.Config.ARGB_8888)) }
    }
}
