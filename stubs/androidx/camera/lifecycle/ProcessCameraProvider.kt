// Stand-in for CameraX's ProcessCameraProvider (not served): binds use cases to the phone's
// camera (standin.CameraPicture), which hands each of them the current picture and every new one
// until they are unbound.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import standin.CameraPicture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

class ProcessCameraProvider private constructor() {
    private val bound = CopyOnWriteArrayList<UseCase>()
    private val watcher: (CameraPicture.Frame) -> Unit = { frame -> bound.forEach { it.onFrame(frame) } }

    /**
     * The owner and selector are ignored, so use cases keep getting frames until unbindAll. In
     * CameraX they follow the owner's lifecycle.
     */
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        if (bound.isEmpty()) CameraPicture.watch(watcher)
        bound.addAll(useCases)
        CameraPicture.frame?.let { frame -> useCases.forEach { it.onFrame(frame) } }
        return object : Camera {}
    }

    fun unbindAll() {
        bound.clear()
        CameraPicture.unwatch(watcher)
    }

    companion object {
        private val provider = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = object : ListenableFuture<ProcessCameraProvider> {
            override fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
            override fun cancel(mayInterruptIfRunning: Boolean) = false
            override fun isCancelled() = false
            override fun isDone() = true
            override fun get() = provider
            override fun get(timeout: Long, unit: TimeUnit) = provider
        }
    }
}
