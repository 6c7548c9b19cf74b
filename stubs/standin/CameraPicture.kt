// Stand-in for the phone's camera (a device): what it sees is the picture file the example's
// camera step gives; CameraX's stand-in (androidx/camera) shows it and hands it to analyzers.
package standin

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO

object CameraPicture {
    /** One frame: its size and its pixels as ARGB. */
    class Frame(val width: Int, val height: Int, val argb: IntArray)

    @Volatile
    var frame: Frame? = null
        private set
    private val watchers = CopyOnWriteArrayList<(Frame) -> Unit>()

    fun show(file: File) {
        val image = ImageIO.read(file)
        val shown = Frame(image.width, image.height, image.getRGB(0, 0, image.width, image.height, null, 0, image.width))
        frame = shown
        watchers.forEach { it(shown) }
    }

    /** Whether some use case is bound to the camera. */
    val inUse: Boolean
        get() = watchers.isNotEmpty()

    fun watch(watcher: (Frame) -> Unit) {
        watchers += watcher
    }

    fun unwatch(watcher: (Frame) -> Unit) {
        watchers -= watcher
    }
}
