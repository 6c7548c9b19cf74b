// Stand-in for CameraX's core (not served), under its public names with the members called:
// use cases bound to the phone's camera (standin.CameraPicture) get its frames, the preview as
// a picture to show, the analysis as images with a luminance (Y) plane.
package androidx.camera.core

import standin.CameraPicture
import java.nio.ByteBuffer
import java.util.concurrent.Executor

abstract class UseCase {
    internal abstract fun onFrame(frame: CameraPicture.Frame)
}

interface Camera

class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

class SurfaceRequest internal constructor(val frame: CameraPicture.Frame)

class Preview private constructor() : UseCase() {
    private var surfaceProvider: SurfaceProvider? = null

    fun interface SurfaceProvider {
        fun onSurfaceRequested(request: SurfaceRequest)
    }

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    override fun onFrame(frame: CameraPicture.Frame) {
        surfaceProvider?.onSurfaceRequested(SurfaceRequest(frame))
    }

    class Builder {
        fun build() = Preview()
    }
}

interface ImageProxy : AutoCloseable {
    val width: Int
    val height: Int
    val planes: Array<PlaneProxy>

    interface PlaneProxy {
        val buffer: ByteBuffer
        val rowStride: Int
    }
}

class ImageAnalysis private constructor() : UseCase() {
    private var executor: Executor? = null
    private var analyzer: Analyzer? = null

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    override fun onFrame(frame: CameraPicture.Frame) {
        val analyzer = analyzer ?: return
        val luminance = ByteArray(frame.argb.size) { i ->
            val c = frame.argb[i]
            ((c shr 16 and 0xFF) * 299 + (c shr 8 and 0xFF) * 587 + (c and 0xFF) * 114).div(1000).toByte()
        }
        val image = object : ImageProxy {
            override val width = frame.width
            override val height = frame.height
            // Only one luminance plane, where CameraX's default YUV_420_888 images carry three
            // planes.
            override val planes = arrayOf<ImageProxy.PlaneProxy>(object : ImageProxy.PlaneProxy {
                override val buffer: ByteBuffer = ByteBuffer.wrap(luminance)
                override val rowStride = frame.width
            })

            // close does nothing here, while in CameraX an analyzer that never closes its image
            // gets no further frames.
            override fun close() {}
        }
        executor?.execute { analyzer.analyze(image) }
    }

    class Builder {
        fun build() = ImageAnalysis()
    }
}
