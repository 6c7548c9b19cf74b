/*
 * scan stores each call's Invoke under its callback id and posts ScannerViewSetup to the UI
 * thread. Frames then reach analyze, which decodes the luminance plane with ZXing. On the first
 * hit it removes and resolves that Invoke and posts ScannerViewRemover. cancel posts the same
 * remover and rejects every scan still waiting, so each Invoke is answered only by whichever path
 * removes it from the map first.
 */
package app.tauri.barcodescanner

import android.app.Activity
import android.graphics.drawable.Drawable
import android.webkit.WebView
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import app.tauri.annotation.Command
import app.tauri.annotation.InvokeArg
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.util.concurrent.ConcurrentHashMap

@InvokeArg
class ScanArgs {
    var windowed = false
}

/** Scans a barcode with the back camera, its preview shown behind (or in place of) the WebView. */
@TauriPlugin
class BarcodeScannerPlugin(val activity: Activity) : Plugin(activity) {
    lateinit var webView: WebView
    var previewView: PreviewView? = null
    var graphicOverlay: GraphicOverlay? = null
    var webViewInFront = false
    var webViewBackground: Drawable? = null
    var cameraProvider: ProcessCameraProvider? = null
    /**
     * Keyed by callback id. An entry is removed before it is answered, and remove is atomic here,
     * so a decode and a cancel cannot both answer one scan.
     */
    private val waiting = ConcurrentHashMap<String, Invoke>()

    override fun load(webView: WebView) {
        this.webView = webView
    }

    @Command
    fun scan(invoke: Invoke) {
        val args = invoke.parseArgs(ScanArgs::class.java)
        val callbackId = invoke.callbackId.toString()
        waiting[callbackId] = invoke
        activity.runOnUiThread(ScannerViewSetup(this, args.windowed, callbackId))
    }

    @Command
    fun cancel(invoke: Invoke) {
        activity.runOnUiThread(ScannerViewRemover(this))
        waiting.keys.forEach { waiting.remove(it)?.reject("The scan was cancelled.", "CANCELLED") }
        invoke.resolve()
    }

    /** Looks for a barcode in one camera frame; the first one found answers the scan under callbackId. */
    fun analyze(image: ImageProxy, callbackId: String) {
        val plane = image.planes[0]
        // Plane 0 holds the luminance bytes. rowStride is passed as the data width so padded rows
        // line up, and the crop keeps image.width columns.
        val luminance = ByteArray(plane.buffer.remaining()).also { plane.buffer.get(it) }
        val source = PlanarYUVLuminanceSource(luminance, plane.rowStride, image.height, 0, 0, image.width, image.height, false)
        val result = try {
            MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)))
        } catch (error: NotFoundException) {
            null
        } finally {
            // Closing the frame in finally lets the camera deliver the next one, whether or not a
            // code was found.
            image.close()
        }
        // With no code the scan keeps waiting for later frames. remove gives null when cancel or
        // an earlier frame already took the Invoke, and then nothing more happens.
        val invoke = result?.let { waiting.remove(callbackId) } ?: return
        invoke.resolve(JSObject().put("content", result.text).put("format", result.barcodeFormat.name))
        activity.runOnUiThread(ScannerViewRemover(this))
    }
}
