package app.tauri.barcodescanner

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import androidx.camera.view.PreviewView
import app.prirelin.nfc.PhoneTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import standin.CameraPicture
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

class BarcodeTest : PhoneTest() {
    private val plugin get() = phone.plugins.getValue("barcode") as BarcodeScannerPlugin
    private val parent get() = phone.webView.parent as ViewGroup

    /**
     * A white 64×64 PNG is the camera's first picture, so the scan starts with no code in view.
     */
    private fun blank() = File.createTempFile("blank", ".png").also { file ->
        ImageIO.write(BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB).apply { graphics.apply { color = java.awt.Color.WHITE; fillRect(0, 0, 64, 64) } }, "png", file)
        phone.camera(file.path)
    }

    @Test
    fun scanShowsThePreviewAndAnswersTheCodeInThePicture() {
        blank()
        val old = GradientDrawable().also { phone.webView.background = it }
        assertEquals("< pending", phone.call("barcode", "scan", org.json.JSONObject("""{"windowed": true}"""), 100))
        assertEquals(3, parent.childCount)
        assertTrue(parent.getChildAt(0) is PreviewView && parent.getChildAt(1) is GraphicOverlay)
        // Child 0 is drawn first, so the preview sits under the overlay, and both sit under the
        // web view.
        assertEquals(phone.webView, parent.getChildAt(2))
        assertEquals(Color.TRANSPARENT, shadowOf(phone.webView).backgroundColor)
        // The plugin keeps the web view's old background so it can put it back after the scan.
        assertEquals(old, plugin.webViewBackground)
        assertTrue(plugin.webViewInFront && CameraPicture.inUse)
        phone.camera("example/files/qr.png")
        // org.json escapes each slash as \/ in the answer.
        assertEquals("< resolve {\"content\":\"https:\\/\\/example.com\\/menu\",\"format\":\"QR_CODE\"}", out.last())
        assertEquals(listOf(phone.webView), List(parent.childCount) { parent.getChildAt(it) })
        assertNull(plugin.previewView)
        assertEquals(Color.WHITE, shadowOf(phone.webView).backgroundColor)
        assertEquals(old, phone.webView.background)
        assertFalse(CameraPicture.inUse)
    }

    @Test
    fun cancelTakesTheViewsAwayAndTheScanRejects() {
        blank()
        assertEquals("< pending", phone.call("barcode", "scan", org.json.JSONObject(), 100))
        ok("cancel", plugin = "barcode")
        assertTrue(out.contains("< reject CANCELLED: The scan was cancelled."))
        assertEquals(1, parent.childCount)
        assertFalse(CameraPicture.inUse)
    }
}
