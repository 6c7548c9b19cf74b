package app.tauri.barcodescanner

import android.content.Context
import android.view.View

/** A transparent view laid over the camera preview. */
class GraphicOverlay(context: Context) : View(context)
