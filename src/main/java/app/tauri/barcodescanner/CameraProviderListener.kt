package app.tauri.barcodescanner

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

/**
 * Runs once the camera provider is ready: keeps it on the plugin and binds a preview into the
 * plugin's preview view and an analysis that looks for a barcode for the scan under callbackId.
 */
class CameraProviderListener(
    private val future: ListenableFuture<ProcessCameraProvider>,
    private val plugin: BarcodeScannerPlugin,
    private val callbackId: String,
) : Runnable {
    override fun run() {
        val provider = future.get()
        plugin.cameraProvider = provider
        val preview = Preview.Builder().build()
        preview.setSurfaceProvider(plugin.previewView?.surfaceProvider)
        val analysis = ImageAnalysis.Builder().build()
        analysis.setAnalyzer(ContextCompat.getMainExecutor(plugin.activity)) { image -> plugin.analyze(image, callbackId) }
        provider.unbindAll()
        provider.bindToLifecycle(plugin.activity as LifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
    }
}
