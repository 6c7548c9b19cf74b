// Stand-in for the Tauri host's Plugin base class: the members the plugins call. The host (the
// example) sets the config and the event sink, routes activity results back through
// onActivityResult, and a permission prompt answers with the permissions as they stand.
package app.tauri.plugin

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.activity.result.ActivityResult
import app.tauri.PermissionState
import app.tauri.annotation.TauriPlugin

abstract class Plugin(private val activity: Activity) {
    var configJson: String = "{}"
    var eventSink: (String, JSObject) -> Unit = { _, _ -> }
    private val pendingResults = HashMap<Int, Pair<Invoke, String>>()
    private var nextRequestCode = 1

    open fun load(webView: WebView) {}

    open fun onNewIntent(intent: Intent) {}

    open fun onPause() {}

    open fun onResume() {}

    open fun onDestroy() {}

    fun trigger(event: String, payload: JSObject) {
        eventSink(event, payload)
    }

    fun <T> getConfig(type: Class<T>): T = Invoke.jsonMapper.readValue(configJson, type)

    fun startActivityForResult(invoke: Invoke, intent: Intent, callbackName: String) {
        val requestCode = nextRequestCode++
        pendingResults[requestCode] = invoke to callbackName
        activity.startActivityForResult(intent, requestCode)
    }

    fun onActivityResult(requestCode: Int, result: ActivityResult) {
        val (invoke, callbackName) = pendingResults.remove(requestCode) ?: return
        javaClass.getMethod(callbackName, Invoke::class.java, ActivityResult::class.java).invoke(this, invoke, result)
    }

    fun getPermissionState(alias: String): PermissionState {
        val strings = javaClass.getAnnotation(TauriPlugin::class.java)?.permissions
            ?.firstOrNull { it.alias == alias }?.strings ?: return PermissionState.GRANTED
        val granted = strings.all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        return if (granted) PermissionState.GRANTED else PermissionState.DENIED
    }

    /**
     * Tauri shows the system permission dialog before this callback. Here the callback is only
     * posted to the main looper.
     */
    fun requestPermissionForAlias(alias: String, invoke: Invoke, callbackName: String) {
        Handler(Looper.getMainLooper()).post {
            javaClass.getMethod(callbackName, Invoke::class.java).invoke(this, invoke)
        }
    }
}
