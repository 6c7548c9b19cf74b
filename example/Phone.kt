// The host's part: one phone under Robolectric with an Activity holding a WebView in a
// FrameLayout, NFC present and on, the HCE feature, the manifest's permissions granted, and the
// plugins created and loaded as Tauri does. Calls are awaited with the main looper idled.
package example

import android.app.Activity
import android.content.ContentProvider
import android.content.pm.ActivityInfo
import android.location.Location
import android.location.LocationManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.SystemClock
import android.provider.ContactsContract
import org.json.JSONArray
import standin.CameraPicture
import standin.ContactsProvider
import standin.DocumentsProvider
import standin.DownloadsProvider
import android.provider.MediaStore
import standin.DropServer
import standin.KeyStoreProvider
import java.io.File
import android.app.role.RoleManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.nfc.AvailableNfcAntenna
import android.nfc.INfcCardEmulation
import android.nfc.NfcAntennaInfo
import android.nfc.cardemulation.AidGroup
import android.nfc.cardemulation.CardEmulation
import java.lang.reflect.Proxy
import org.robolectric.util.ReflectionHelpers
import android.os.Bundle
import android.service.quickaccesswallet.GetWalletCardsCallback
import android.service.quickaccesswallet.GetWalletCardsError
import android.service.quickaccesswallet.GetWalletCardsRequest
import android.service.quickaccesswallet.GetWalletCardsResponse
import app.prirelin.nfc.WalletService
import org.robolectric.android.XmlResourceParserImpl
import org.robolectric.shadows.ShadowPackageManager
import org.xml.sax.InputSource
import java.io.StringReader
import java.nio.file.Paths
import javax.xml.parsers.DocumentBuilderFactory
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.nfc.NfcAdapter
import android.nfc.cardemulation.HostApduService
import android.os.Looper
import android.os.Vibrator
import android.os.vibrator.StepSegment
import org.robolectric.shadows.ShadowVibrator
import kotlin.math.roundToInt
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.activity.result.ActivityResult
import app.prirelin.nfc.HceService
import app.prirelin.nfc.VibeoutNfcPlugin
import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.barcodescanner.BarcodeScannerPlugin
import app.tauri.deep_link.DeepLinkPlugin
import app.tauri.haptics.HapticsPlugin
import java.lang.reflect.InvocationTargetException
import app.tauri.plugin.Channel
import app.tauri.plugin.Invoke
import app.tauri.plugin.Plugin
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter
import standin.TagChip

class Phone(launch: Intent?, configs: JSONObject, val print: (String) -> Unit) {
    val activity: Activity
    val webView: WebView
    val plugins = LinkedHashMap<String, Plugin>()
    private var nextCallback = 1L
    private var lateAnswers = 0
    var chip: TagChip? = null
    private var played: LongArray? = null

    init {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        cardEmulationService(app)
        KeyStoreProvider.install()
        DropServer.start()
        val requested = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        shadowOf(app).grantPermissions(*requested.orEmpty())
        activity = Robolectric.buildActivity(HostActivity::class.java, launch ?: Intent(Intent.ACTION_MAIN)).setup().get()
        webView = WebView(activity)
        activity.setContentView(FrameLayout(activity).apply { addView(webView) })
        Channel.sink = { id, data -> print("channel $id $data") }
        add("nfc", VibeoutNfcPlugin(activity), configs)
        add("deep-link", DeepLinkPlugin(activity), configs)
        add("haptics", HapticsPlugin(activity), configs)
        add("barcode", BarcodeScannerPlugin(activity), configs)
    }

    fun add(label: String, plugin: Plugin, configs: JSONObject) {
        plugin.configJson = configs.optJSONObject(label)?.toString() ?: "{}"
        plugin.eventSink = { event, data -> print("event $event $data") }
        plugins[label] = plugin
        provider<DownloadsProvider>(MediaStore.AUTHORITY)
        plugin.load(webView)
        plugin.onResume()
    }

    /**
     * Invokes a @Command and waits for its answer: "< resolve {json}" or "< reject CODE: message".
     * A call that started an activity for a result, or is not answered in time, answers
     * "< pending"; its answer is printed when it comes (e.g. with the result step).
     */
    fun call(plugin: String, command: String, args: JSONObject, timeoutMs: Long = 30000): String {
        val target = plugins.getValue(plugin)
        val method = target.javaClass.methods.first { it.name == command && it.isAnnotationPresent(Command::class.java) }
        var answer: String? = null
        var waiting = true
        val invoke = Invoke(nextCallback++, args.toString()) { data, message, code ->
            val line = if (data != null) "< resolve $data" else "< reject $code: $message"
            synchronized(this) { if (waiting) answer = line else { print(line); lateAnswers++ } }
        }
        // as Tauri does, a command that throws (e.g. on arguments it cannot parse) rejects
        try {
            method.invoke(target, invoke)
        } catch (error: InvocationTargetException) {
            invoke.reject(error.targetException.message)
        }
        val end = System.currentTimeMillis() + timeoutMs
        while (synchronized(this) { answer } == null && System.currentTimeMillis() < end) {
            idle(5)
            if (shadowOf(activity).peekNextStartedActivityForResult() != null) break
        }
        return synchronized(this) { waiting = false; answer } ?: "< pending"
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
        val answered = synchronized(this) { lateAnswers }
        plugins.values.forEach { it.onActivityResult(started.requestCode, ActivityResult(code, data)) }
        val end = System.currentTimeMillis() + 30000
        while (synchronized(this) { lateAnswers } == answered && System.currentTimeMillis() < end) idle(5)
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
            chip.protect(TagChip.hex(it), TagChip.hex(step.optString("pack", "0000")), step.optBoolean("protect"))
        }
        this.chip = chip
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(chip.present())
        return chip
    }

    private var hce: HceService? = null

    /** A reader taps the phone: HceService answers the command APDU (hex) as Android hands it over. */
    fun apdu(hex: String): String {
        val service = hce ?: Robolectric.buildService(HceService::class.java).create().get().also { hce = it }
        val answer = service.processCommandApdu(TagChip.hex(hex), null)
        return "apdu " + answer.joinToString("") { "%02X".format(it) }
    }

    /** The reader moves away (or a new HceService, when asked, as after a process restart). */
    fun deactivate(anew: Boolean) {
        hce?.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS)
        if (anew) hce = null
    }

    /** Installs another app whose HCE service's host-apdu-service XML lists these AIDs. */
    fun hceApp(packageName: String, label: String, aids: List<String>) {
        val filters = aids.joinToString("") { "<aid-filter android:name=\"$it\"/>" }
        val xml = "<host-apdu-service xmlns:android=\"http://schemas.android.com/apk/res/android\"><aid-group android:category=\"other\">$filters</aid-group></host-apdu-service>"
        val document = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder().parse(InputSource(StringReader(xml)))
        val own = activity.resources
        ShadowPackageManager.resources[packageName] = object : Resources(own.assets, own.displayMetrics, own.configuration) {
            override fun getXml(id: Int): XmlResourceParser = XmlResourceParserImpl(document, Paths.get("apduservice.xml"), packageName, packageName, null)
        }
        val app = ApplicationInfo().apply { this.packageName = packageName; nonLocalizedLabel = label }
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { this.packageName = packageName; applicationInfo = app })
        val service = ServiceInfo().apply {
            this.packageName = packageName
            name = "$packageName.CardService"
            applicationInfo = app
            nonLocalizedLabel = label
            metaData = Bundle().apply { putInt(HostApduService.SERVICE_META_DATA, 1) }
        }
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(HostApduService.SERVICE_INTERFACE), ResolveInfo().apply { serviceInfo = service })
    }

    /** The adapter's antenna map: device size in mm, foldable, antennas as [x, y]. */
    fun antenna(json: JSONObject) {
        val spots = json.getJSONArray("antennas").let { a -> List(a.length()) { a.getJSONArray(it).let { p -> AvailableNfcAntenna(p.getInt(0), p.getInt(1)) } } }
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setNfcAntennaInfo(NfcAntennaInfo(json.getInt("width"), json.getInt("height"), json.optBoolean("foldable"), spots))
    }

    /** The wallet role: "available", "held" or "none". */
    fun walletRole(state: String) {
        val roles = shadowOf(activity.getSystemService(RoleManager::class.java))
        if (state == "none") roles.removeAvailableRole(WALLET) else roles.addAvailableRole(WALLET)
        if (state == "held") roles.addHeldRole(WALLET) else runCatching { roles.removeHeldRole(WALLET) }
    }

    /** Android asks WalletService for cards at this size; a tap on the card delivers its intent. */
    fun wallet(width: Int, height: Int, tap: Boolean) {
        val service = Robolectric.buildService(WalletService::class.java).create().get()
        service.onWalletCardsRequested(GetWalletCardsRequest(width, height, 64, 5), object : GetWalletCardsCallback {
            override fun onSuccess(response: GetWalletCardsResponse) {
                val card = response.walletCards.single()
                val image = card.cardImage.bitmap
                print("wallet card ${card.cardId} ${image.width}x${image.height} ${card.contentDescription}")
                if (tap) newIntent(shadowOf(card.pendingIntent).savedIntent)
            }

            override fun onFailure(error: GetWalletCardsError) = print("wallet error ${error.message}")
        })
    }

    private inline fun <reified T : ContentProvider> provider(authority: String): T =
        activity.contentResolver.acquireContentProviderClient(authority)?.use { it.localContentProvider as? T }
            ?: Robolectric.setupContentProvider(T::class.java, authority)

    /** Adds a contact to the phone's contacts; prints its URI and each phone's and email's row URI. */
    fun contact(json: JSONObject) {
        val strings = { key: String -> json.optJSONArray(key)?.let { a -> List(a.length()) { a.getString(it) } }.orEmpty() }
        val rows = strings("phones").map { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE to it } +
            strings("emails").map { ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE to it } +
            listOfNotNull(
                json.optString("org").ifEmpty { null }?.let { ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE to it },
                json.optString("url").ifEmpty { null }?.let { ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE to it },
            )
        val uris = provider<ContactsProvider>(ContactsContract.AUTHORITY).add(json.getString("name"), rows)
        print("contact ${uris[0]}")
        rows.zip(uris.drop(1)).forEach { (row, uri) -> print("${row.first.substringAfterLast('/')} $uri") }
    }

    /** Puts a file where the document picker offers it; prints the document's URI. */
    fun file(path: String): Uri = provider<DocumentsProvider>(DocumentsProvider.AUTHORITY).add(File(path)).also { print("file $it") }

    /** Installs a launcher app ({"package", "label"}). */
    fun app(json: JSONObject) {
        val packageName = json.getString("package")
        val info = ActivityInfo().apply {
            this.packageName = packageName
            name = "$packageName.Main"
            nonLocalizedLabel = json.getString("label")
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName }
        }
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        shadowOf(activity.packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply { activityInfo = info })
    }

    /** Wi-Fi scan results ([{"ssid", "level", "capabilities"}]), the connected SSID, Wi-Fi on or off. */
    fun wifi(results: JSONArray, connected: String?, enabled: Boolean) {
        val manager = activity.applicationContext.getSystemService(WifiManager::class.java)!!
        @Suppress("DEPRECATION") manager.setWifiEnabled(enabled)
        val wifi = shadowOf(manager)
        wifi.setScanResults(List(results.length()) { i ->
            val r = results.getJSONObject(i)
            ScanResult().apply { SSID = r.getString("ssid"); level = r.getInt("level"); capabilities = r.optString("capabilities", "[ESS]") }
        })
        connected?.let { wifi.setConnectionInfo(WifiInfo.Builder().setSsid(it.toByteArray()).build()) }
    }

    /** A location provider on or off, and a fix from it ({"provider", "enabled", "lat", "lng", "accuracy", "ageS"}). */
    fun location(json: JSONObject) {
        val locations = shadowOf(activity.getSystemService(LocationManager::class.java))
        val provider = json.optString("provider", LocationManager.GPS_PROVIDER)
        locations.setProviderEnabled(provider, json.optBoolean("enabled", true))
        if (json.has("lat")) locations.simulateLocation(Location(provider).apply {
            latitude = json.getDouble("lat")
            longitude = json.getDouble("lng")
            accuracy = json.optDouble("accuracy", 10.0).toFloat()
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() - json.optLong("ageS") * 1_000_000_000
        })
    }

    /** What the phone's camera sees: a picture file. */
    fun camera(path: String) {
        CameraPicture.show(File(path))
        idle(0)
    }

    /** Reads what a content or file URI holds, as another app would. */
    fun read(uri: String): String = activity.contentResolver.openInputStream(Uri.parse(uri))!!.use { it.readBytes().toString(Charsets.UTF_8) }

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

    /** Prints what the vibrator played since the last step: its timings, then its amplitudes. */
    fun vibrated() {
        val pattern = shadowOf(activity.getSystemService(Vibrator::class.java)).pattern
        if (pattern == null || pattern === played) return
        played = pattern
        val steps = ReflectionHelpers.getStaticField<List<StepSegment>>(ShadowVibrator::class.java, "vibrationEffectSegments")
        print("vibrate ${pattern.toList()} ${steps.map { (it.amplitude * 255).roundToInt() }}")
    }

    companion object {
        /**
         * The phone's card emulation service, which Robolectric leaves empty: it keeps the AID
         * groups registered for each service, so that CardEmulation shows them.
         */
        private fun cardEmulationService(app: Context) {
            CardEmulation.getInstance(NfcAdapter.getDefaultAdapter(app))
            val groups = HashMap<String, AidGroup>()
            val service = Proxy.newProxyInstance(INfcCardEmulation::class.java.classLoader, arrayOf(INfcCardEmulation::class.java)) { _, method, args ->
                when (method.name) {
                    "registerAidGroupForService" -> (args[2] as AidGroup).let { groups["${args[1]}/${it.category}"] = it; true }
                    "getAidGroupForService" -> groups["${args[1]}/${args[2]}"]
                    "removeAidGroupForService" -> groups.remove("${args[1]}/${args[2]}") != null
                    else -> if (method.returnType == Boolean::class.javaPrimitiveType) false else null
                }
            }
            ReflectionHelpers.setStaticField(CardEmulation::class.java, "sService", service)
        }

        const val WALLET = "android.app.role.WALLET"

        fun intent(json: JSONObject): Intent = Intent(json.optString("action", Intent.ACTION_MAIN)).apply {
            json.optString("data").takeIf { it.isNotEmpty() }?.let { data = Uri.parse(it) }
            json.optString("type").takeIf { it.isNotEmpty() }?.let { setDataAndType(data, it) }
            json.optString("text").takeIf { it.isNotEmpty() }?.let { putExtra(Intent.EXTRA_TEXT, it) }
        }
    }
}
