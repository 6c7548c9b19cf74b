package app.tauri.barcodescanner

import android.graphics.Color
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
            // A web view brought in front for the scan gets its look back: the page's colour, which
            // setBackgroundColor changed (white is WebView's own), and the background saved in setup.
            if (plugin.webViewInFront) {
                plugin.webView.setBackgroundColor(Color.WHITE)
                plugin.webView.background = plugin.webViewBackground
            }
        }
    }
}
