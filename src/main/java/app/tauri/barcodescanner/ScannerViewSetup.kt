/*
 * Adds a full-screen camera preview and a graphic overlay beside the web view and stores them on
 * the plugin. It can raise the web view above them with a transparent background. It then fetches
 * the camera provider asynchronously, passing it to CameraProviderListener on the main thread.
 * ScannerViewRemover undoes these steps through the same plugin fields.
 */
package app.tauri.barcodescanner

import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat

class ScannerViewSetup(
    @JvmField val plugin: BarcodeScannerPlugin,
    @JvmField val bringWebViewToFront: Boolean,
    @JvmField val callbackId: String
) : Runnable {
    override fun run() {
        val previewView = PreviewView(plugin.activity)
        previewView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        plugin.previewView = previewView
        val overlay = GraphicOverlay(plugin.activity)
        overlay.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        plugin.graphicOverlay = overlay
        val parentView = plugin.webView.parent as ViewGroup
        // Appended children draw after the web view, so they cover it unless it is brought to
        // front.
        parentView.addView(previewView)
        parentView.addView(overlay)
        plugin.webViewInFront = bringWebViewToFront
        if (bringWebViewToFront) {
            plugin.webView.bringToFront()
            // The background is saved before clearing so that ScannerViewRemover can restore it.
            plugin.webViewBackground = plugin.webView.background
            plugin.webView.setBackgroundColor(0x00000000)
        }
        val future = ProcessCameraProvider.getInstance(plugin.activity)
        future.addListener(CameraProviderListener(future, plugin, callbackId), ContextCompat.getMainExecutor(plugin.activity))
    }
}
