// The host app's activity. Tauri's activity is a lifecycle owner, which CameraX binds to; this
// one is always resumed while the example runs.
package example

import android.app.Activity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner

class HostActivity : Activity(), LifecycleOwner {
    override val lifecycle: Lifecycle = object : Lifecycle() {
        override val currentState = State.RESUMED

        override fun addObserver(observer: LifecycleObserver) {}

        override fun removeObserver(observer: LifecycleObserver) {}
    }
}
