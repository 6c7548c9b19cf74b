package app.tauri.barcodescanner

import B0.o_2
import B0.w_2
import F.f_2
import H.i_2
import S.g
import S.h
import T.j_2
import android.view.ViewGroup
import android.widget.FrameLayout
import i2.k4
import i2.q0_2
import y.s_2

class ScannerViewSetup(
    @JvmField val plugin: BarcodeScannerPlugin,
    @JvmField val bringWebViewToFront: Boolean,
    @JvmField val callbackId: String
) : Runnable {
    override fun run() {
        val previewView = j_2(plugin.activity)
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
        // Children added later draw on top, so the overlay stays above the camera preview.
        parentView.addView(previewView)
        parentView.addView(overlay)
        plugin.webViewInFront = bringWebViewToFront
        // A transparent web view on top lets the preview show through; the old background is saved
        // in webViewBackground.
        if (bringWebViewToFront) {
            plugin.webView.bringToFront()
            plugin.webViewBackground = plugin.webView.background
            plugin.webView.setBackgroundColor(0x00000000)
        }
        // Obtain the camera provider future, starting its initialisation only once
        val cameraRepository = h.b.a
        val providerFuture = synchronized(cameraRepository.a) {
            // The future is created and stored while the lock is held, so concurrent runs share
            // one initialisation instead of starting several.
            cameraRepository.b ?: run {
                val cameraX = s_2(plugin.activity, null)
                val initChain = H.d.b(cameraRepository.c)
                val initFunction = D.f_2(5, f_2(1, cameraX))
                val initFuture = i_2.g(initChain, initFunction, q0_2.a())
                cameraRepository.b = initFuture
                val initCallback = w_2(cameraRepository, cameraX, plugin.activity, 15)
                initFuture.a(H.h(0, initFuture, initCallback), q0_2.a())
                i_2.d(initFuture)
            }
        }
        val selector = g()
        val future = i_2.g(providerFuture, A2.h(14, F.g(selector)), q0_2.a())
        future.a(o_2(future, plugin, callbackId, 10), k4.c(plugin.activity))
    }
}
