package app.tauri.barcodescanner

import android.view.ViewGroup

class ScannerViewRemover(@JvmField val plugin: BarcodeScannerPlugin) : Runnable {
    override fun run() {
        plugin.cameraProvider?.let { boundCamera ->
            boundCamera.unbindAll()
            // The views were added to the web view's parent in setup, so they are removed from it.
            val parentView = plugin.webView.parent as ViewGroup
            parentView.removeView(plugin.previewView)
            parentView.removeView(plugin.graphicOverlay)
            plugin.previewView = null
            plugin.graphicOverlay = null
        }
    }
}
