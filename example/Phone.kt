// The host's part: one phone under Robolectric with an Activity holding a WebView in a
// FrameLayout, NFC present and on, the HCE feature, the manifest's permissions granted, and the
// plugins created and loaded as Tauri does. Calls are awaited with the main looper idled.
package example

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.Looper
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.activity.result.ActivityResult
import app.prirelin.nfc.VibeoutNfcPlugin
import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.deep_link.DeepLinkPlugin
import app.tauri.plugin.Channel
import app.tauri.plugin.Invoke
import app.tauri.plugin.Plugin
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter
import standin.TagChip

class Phone(val name: String, launch: Intent?, configs: JSONObject, val print: (String) -> Unit) {
    val activity: Activity
    val webView: WebView
    val plugins = LinkedHashMap<String, Plugin>()
    private var nextCallback = 1L
    var chip: TagChip? = null

    init {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        val requested = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        shadowOf(app).grantPermissions(*requested.orEmpty())
        activity = Robolectric.buildActivity(Activity::class.java, launch ?: Intent(Intent.ACTION_MAIN)).setup().get()
        webView = WebView(activity)
        activity.setContentView(FrameLayout(activity).apply { addView(webView) })
        Channel.sink = { id, data -> print("channel $id $data") }
        add("nfc", VibeoutNfcPlugin(activity), configs)
        add("deep-link", DeepLinkPlugin(activity), configs)
    }

    fun add(label: String, plugin: Plugin, configs: JSONObject) {
        plugin.configJson = configs.optJSONObject(label)?.toString() ?: "{}"
        plugin.eventSink = { event, data -> print("event $event $data") }
        plugins[label] = plugin
        plugin.load(webView)
        plugin.onResume()
    }

    /** Invokes a @Command and waits for its answer: "< resolve {json}" or "< reject CODE: message". */
    fun call(plugin: String, command: String, args: JSONObject, timeoutMs: Long = 30000): String {
        val target = plugins.getValue(plugin)
        val method = target.javaClass.methods.first { it.name == command && it.isAnnotationPresent(Command::class.java) }
        var answer: String? = null
        val invoke = Invoke(nextCallback++, command, args.toString()) { _, data, message, code ->
            val line = if (data != null) "< resolve $data" else "< reject $code: $message"
            synchronized(this) { if (answer == null) answer = line }
        }
        method.invoke(target, invoke)
        val end = System.currentTimeMillis() + timeoutMs
        while (synchronized(this) { answer } == null && System.currentTimeMillis() < end) idle(5)
        return synchronized(this) { answer } ?: "< timeout"
    }

    fun idle(ms: Long) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(ms)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun newIntent(intent: Intent) {
        activity.intent = intent
        plugins.values.forEach { it.onNewIntent(intent) }
    }

    /** Answers the activity the plugin started for a result (a picker, the role request). */
    fun result(code: Int, uri: String?) {
        val started = shadowOf(activity).nextStartedActivityForResult ?: return print("no activity waits for a result")
        val data = uri?.let { Intent().setData(Uri.parse(it)) }
        plugins.values.forEach { it.onActivityResult(started.requestCode, ActivityResult(code, data)) }
    }

    /** Grants or revokes the permissions behind an alias of the plugins' @TauriPlugin. */
    fun permission(alias: String, grant: Boolean) {
        val strings = plugins.values.flatMap { plugin ->
            plugin.javaClass.getAnnotation(TauriPlugin::class.java)?.permissions.orEmpty()
                .filter { it.alias == alias }.flatMap { it.strings.toList() }
        }.toTypedArray()
        val app = shadowOf(activity.application)
        if (grant) app.grantPermissions(*strings) else app.denyPermissions(*strings)
    }

    /** Switches NFC on or off and sends the adapter-state broadcast, as the phone does. */
    fun nfc(on: Boolean) {
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(on)
        val state = if (on) NfcAdapter.STATE_ON else NfcAdapter.STATE_OFF
        activity.sendBroadcast(Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED).putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, state))
    }

    /** Holds a stand-in tag to the phone ({"tag": "NTAG215", "uid", "version", "blank", "pwd", "pack", "protect"}). */
    fun tag(step: JSONObject): TagChip {
        val chip = TagChip.of(step.getString("tag"), step.optString("uid").ifEmpty { null }, step.optString("version").ifEmpty { null }, step.optBoolean("blank"))
        step.optString("pwd").takeIf { it.isNotEmpty() }?.let {
            chip.protect(TagChip.hexBytes(it), TagChip.hexBytes(step.optString("pack", "0000")), step.optBoolean("protect"))
        }
        this.chip = chip
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(chip.present())
        return chip
    }

    fun destroy() {
        plugins.values.forEach { it.onDestroy() }
    }

    fun clipboard(text: String) {
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text))
    }

    /** Prints each activity the plugins started (e.g. a settings screen). */
    fun started() {
        while (true) {
            val intent = shadowOf(activity).nextStartedActivity ?: return
            print("started ${intent.action}")
        }
    }

    companion object {
        fun intent(json: JSONObject): Intent = Intent(json.optString("action", Intent.ACTION_MAIN)).apply {
            json.optString("data").takeIf { it.isNotEmpty() }?.let { data = Uri.parse(it) }
            json.optString("type").takeIf { it.isNotEmpty() }?.let { setDataAndType(data, it) }
            json.optString("text").takeIf { it.isNotEmpty() }?.let { putExtra(Intent.EXTRA_TEXT, it) }
        }
    }
}
