/*
 * Connects a Tauri WebView to Android NFC and to the drop screen's device features. Reader mode
 * hands each discovered tag to a single I/O thread, which wraps it in a TagSession under a handle
 * such as t1. Every tag command then runs on that same thread against the session looked up by its
 * handle. Results and failures go back through Invoke objects, while events such as tagDiscovered,
 * tagLost, linkSample, hceRead and uploadProgress go out through trigger. Shared state lives in
 * volatile fields and concurrent maps: the session map and current tag, the probe handle, the HCE
 * message in HceState, and picked file URIs kept by id. Giving out over HCE and reading exclude
 * each other, because enableReader does nothing while a message is being given out.
 */
package app.prirelin.nfc

import android.annotation.SuppressLint
import android.app.Activity
import android.app.role.RoleManager
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.nfc.FormatException
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.cardemulation.CardEmulation
import android.nfc.cardemulation.HostApduService
import android.nfc.tech.IsoDep
import android.nfc.tech.MifareClassic
import android.nfc.tech.MifareUltralight
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable
import android.nfc.tech.NfcA
import android.nfc.tech.NfcB
import android.nfc.tech.NfcF
import android.nfc.tech.NfcV
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.provider.Settings
import android.util.Base64
import android.view.WindowManager
import android.webkit.WebView
import androidx.activity.result.ActivityResult
import androidx.core.content.ContextCompat
import app.tauri.Logger
import app.tauri.PermissionState
import app.tauri.annotation.ActivityCallback
import app.tauri.annotation.Command
import app.tauri.annotation.Permission
import app.tauri.annotation.PermissionCallback
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSArray
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin
import app.prirelin.nfc.AuthTokenStore.INSTANCE as AuthTokenStore
import app.prirelin.nfc.HceState.INSTANCE as HceState
import app.prirelin.nfc.Ntag21x.INSTANCE as Ntag21x
import app.prirelin.nfc.WifiSecurity.INSTANCE as WifiSecurity
import compat.LocationCompat
import compat.RoleCompat
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

// The Vibeout NFC bridge as one Tauri plugin: reading and writing tags,
// password and mirror settings for NTAG21x chips, counter and signature
// reads, link probing, an antenna map, a Host Card Emulation tag, and the
// drop screen helpers (contacts, location, Wi-Fi, picked files, a local
// file server, uploads and Nearby).
//
// Every synchronous tag command runs on one background executor, and the
// reader callback only hands the discovered tag over to it, so a blocking
// receive never runs on the main thread.
@TauriPlugin(
    permissions = [
        Permission(strings = [android.Manifest.permission.READ_CONTACTS], alias = "contacts"),
        Permission(
            strings = [
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
            ],
            alias = "location",
        ),
        Permission(strings = [android.Manifest.permission.NEARBY_WIFI_DEVICES], alias = "nearbyWifi"),
        Permission(
            strings = [
                android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.BLUETOOTH_ADVERTISE,
                android.Manifest.permission.BLUETOOTH_CONNECT,
            ],
            alias = "bluetooth",
        ),
    ],
)
class VibeoutNfcPlugin(internal val activity: Activity) : Plugin(activity) {
    /**
     * Null on phones without NFC hardware; every NFC path checks it directly or goes through
     * cardEmulation, which is null in turn.
     */
    private val adapter: NfcAdapter? by lazy { NfcAdapter.getDefaultAdapter(activity.applicationContext) }

    /**
     * Names HceService to CardEmulation, both for registering hceAid and for the preferred-service
     * setting.
     */
    private val hceComponent = ComponentName(activity, HceService::class.java)

    // the NFC Forum NDEF tag application AID
    private val hceAid = "D2760000850101"

    /**
     * Becomes true only after enableReaderMode returns without throwing; status reports it, and
     * disableReader checks it so that a second disable call does nothing.
     */
    @Volatile
    private var readerOn = false
    /**
     * Null when adapter is null; the HCE helpers reach it with ?. and swallow every exception, so
     * AID and preference changes are best-effort.
     */
    private val cardEmulation: CardEmulation? by lazy {
        adapter?.let { CardEmulation.getInstance(it) }
    }

    // one worker for synchronous tag I/O so a blocking receive never runs
    // on the main thread, and a scheduler for the watchdog, link probes and
    // location timeouts
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Its tasks stay short: they queue work on io or answer an invoke, so one thread is enough for
     * all of them.
     */
    private val scheduler: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor()

    /**
     * Runs network, contact, Wi-Fi, app-list and file jobs; a cached pool lets several run at once
     * without queuing behind the single io thread.
     */
    private val bg: ExecutorService = Executors.newCachedThreadPool()
    /**
     * Created on first use; NearbyListener is handed this plugin instance.
     */
    private val nearby: NearbyShare by lazy {
        NearbyShare(activity.applicationContext, NearbyListener(this))
    }

    // the Wi-Fi local file server, started on demand by serveFile
    @Volatile private var fileServer: FileServer? = null

    // picked file URIs, handed to the WebView as an id so the bytes never
    // cross the IPC boundary: nearbySendFile, uploadFile and serveFile
    // stream them from here
    private val picked = ConcurrentHashMap<String, Uri>()

    /**
     * Live tag sessions by handle. onTag adds to it, lost removes from it, and session(handle)
     * turns a missing entry into TAG_LOST, so a handle from an earlier tag fails with that code.
     */
    private val sessions = ConcurrentHashMap<String, TagSession>()
    /**
     * Shared by tag handles and picked-file ids, so their numbers interleave: a first tag gets t1,
     * and a file picked next gets f2.
     */
    private val nextHandle = AtomicInteger(1)

    /**
     * Whether JavaScript asked for reading; onResume and hceStop turn reader mode back on from it,
     * and stopSession clears it.
     */
    @Volatile
    internal var sessionWanted = false

    /**
     * The most recent tag. It is reassigned only in onTag and lost, both of which run on io; the
     * watchdog and sample compare against it to drop stale work.
     */
    @Volatile
    private var current: TagSession? = null

    @Volatile
    private var pendingShare: String? = null

    // set when a quick-give intent arrives; the JS layer takes it with
    // takeQuickGive
    @Volatile
    private var pendingQuickGive = false

    /**
     * Wall-clock time of the last tag I/O; the watchdog skips its presence check while this is
     * under 350 ms old.
     */
    @Volatile
    private var lastIoAt = 0L

    /**
     * uploadFile adds the bearer token only when the upload URL's host equals this name, and
     * putPage always sends to it.
     */
    private val dropHost = "api.drop.example"
    private val dropToken: String
        get() = BuildConfig.DROP_TOKEN

    // Nearby needs the Bluetooth permissions from API 31 and the location
    // permission before that
    private val bluetoothAlias: String
        get() = if (Build.VERSION.SDK_INT >= 31) "bluetooth" else "location"

    // reader-mode presence check interval, set by startSession
    @Volatile
    private var presenceCheckMs = 250

    // link probe state
    private var probe: ScheduledFuture<*>? = null
    /**
     * Set while a sample is queued or running on io, so a fast probe rate drops ticks instead of
     * piling samples up behind commands.
     */
    private val probeInFlight = AtomicBoolean(false)
    /**
     * Handle of the tag being probed; sample and the watchdog both check it, and lost cancels the
     * probe when its tag goes away.
     */
    @Volatile
    private var probeHandle: String? = null
    /**
     * Consecutive failed samples; reset by probeLink and by any successful sample.
     */
    @Volatile
    private var probeFailures = 0

    // brings reader mode back when NFC is switched on while a session is wanted
    private val stateReceiver = StateReceiver(this)

    /**
     * Turns on reader mode for NFC-A, B, F and V, with platform sounds off and the stored
     * presence-check delay. It returns unchanged when there is no adapter, when NFC is off, or
     * when HceState holds a message. It is called on the UI thread from startSession, onResume and
     * hceStop. If enableReaderMode throws, readerOn stays false, so status shows the failure.
     */
    internal fun enableReader() {
        val nfc = adapter ?: return
        if (!nfc.isEnabled || HceState.message != null) return
        val opts = Bundle().apply { putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, presenceCheckMs) }
        val flags = NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
            NfcAdapter.FLAG_READER_NFC_F or NfcAdapter.FLAG_READER_NFC_V or
            NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS
        try {
            nfc.enableReaderMode(activity, { tag -> onTag(tag) }, flags, opts)
            readerOn = true
        } catch (error: Exception) {
            Logger.a("VibeoutNfc", "enableReaderMode failed")
        }
    }

    /**
     * Skips the platform call when reader mode was never turned on; errors from disableReaderMode
     * are ignored, and readerOn is cleared either way.
     */
    private fun disableReader() {
        if (!readerOn) return
        try {
            adapter?.disableReaderMode(activity)
        } catch (error: Exception) {
        }
        readerOn = false
    }

    /**
     * Registers hceAid in the other category so that the system routes a matching SELECT to
     * HceService; removeHceAid drops the dynamic AIDs of that category again.
     */
    private fun registerHceAid() {
        try { cardEmulation?.registerAidsForService(hceComponent, CardEmulation.CATEGORY_OTHER, listOf(hceAid)) } catch (error: Exception) {}
    }

    private fun removeHceAid() {
        try { cardEmulation?.removeAidsForService(hceComponent, CardEmulation.CATEGORY_OTHER) } catch (error: Exception) {}
    }

    /**
     * The preference holds while this activity is in the foreground, which is why onPause clears
     * it and onResume sets it again.
     */
    private fun setPreferredHce() {
        try { cardEmulation?.setPreferredService(activity, hceComponent) } catch (error: Exception) {}
    }

    private fun clearPreferredHce() {
        try { cardEmulation?.unsetPreferredService(activity) } catch (error: Exception) {}
    }

    // -- Wallet role (Android 13+) --

    private val roleManager: RoleManager?
        get() = if (Build.VERSION.SDK_INT >= 33) activity.getSystemService(RoleManager::class.java) else null

    /**
     * Below API 33 roleManager is null, so both available and held come back false; held can only
     * be true when available is.
     */
    @Command
    fun walletRoleStatus(invoke: Invoke) {
        val rm = roleManager
        val available = rm != null && RoleCompat.isAvailable(rm)
        val held = available && rm != null && RoleCompat.isHeld(rm)
        invoke.resolve(JSObject().put("available", available).put("held", held))
    }

    /**
     * Resolves at once with held true when the role is already held; otherwise it opens the system
     * role request, and the answer arrives in onWalletRoleResult.
     */
    @Command
    fun requestWalletRole(invoke: Invoke) {
        val rm = roleManager
        if (rm == null || !RoleCompat.isAvailable(rm)) {
            invoke.reject("This phone does not offer a Wallet role to assign.", "UNSUPPORTED")
            return
        }
        if (RoleCompat.isHeld(rm)) {
            invoke.resolve(JSObject().put("held", true))
            return
        }
        startActivityForResult(invoke, RoleCompat.requestIntent(rm), "onWalletRoleResult")
    }

    /**
     * Any result code other than RESULT_OK, a back press included, is reported as held false.
     */
    @ActivityCallback
    fun onWalletRoleResult(invoke: Invoke, result: ActivityResult) {
        invoke.resolve(JSObject().put("held", result.resultCode == Activity.RESULT_OK))
    }

    // -- the reader loop --

    private fun bytesJson(bytes: ByteArray?): JSArray {
        val array = JSArray()
        bytes?.forEach { array.put(it.u()) }
        return array
    }

    /**
     * Produces one object per record, with tnf as a number and the type (under the key kind), id
     * and payload as byte arrays; a null message gives an empty array.
     */
    private fun recordsJson(message: NdefMessage?): JSArray {
        val array = JSArray()
        message?.records?.forEach { record ->
            array.put(
                JSObject()
                    .put("tnf", record.tnf.toInt())
                    .put("kind", bytesJson(record.type))
                    .put("id", bytesJson(record.id))
                    .put("payload", bytesJson(record.payload)),
            )
        }
        return array
    }

    /**
     * Builds the tagDiscovered payload from the Tag object alone. The ndef part comes from
     * cachedNdefMessage, the message held since discovery, so nothing is sent to the tag here.
     * used is the size of the serialized message in bytes, or 0 when there is none.
     */
    private fun basicInfo(session: TagSession): JSObject {
        val tag = session.tag
        val tagInfo = JSObject()
            .put("handle", session.handle)
            .put("uid", bytesJson(tag.id))
            .put("techs", JSArray(session.techNames()))
        NfcA.get(tag)?.let { a ->
            tagInfo.put("atqa", bytesJson(a.atqa)).put("sak", a.sak.toInt())
        }
        Ndef.get(tag)?.let { ndef ->
            val message = ndef.cachedNdefMessage
            tagInfo.put(
                "ndef",
                JSObject()
                    .put("type", ndef.type)
                    .put("maxSize", ndef.maxSize)
                    .put("isWritable", ndef.isWritable)
                    .put("used", message?.toByteArray()?.size ?: 0)
                    .put("records", recordsJson(message)),
            )
        }
        return tagInfo
    }

    // a new tag replaces the current one, which is reported lost first
    private fun onTag(tag: Tag) {
        // Running on io orders the swap with queued commands. A command already running finishes
        // on the old tag, and tagLost for the old handle is triggered before tagDiscovered for the
        // new one.
        io.execute {
            current?.let { lost(it) }
            val session = TagSession("t" + nextHandle.getAndIncrement(), tag)
            sessions[session.handle] = session
            current = session
            // Counts discovery as I/O, so the watchdog waits at least 350 ms before its first
            // presence check on a new tag.
            lastIoAt = System.currentTimeMillis()
            trigger("tagDiscovered", basicInfo(session))
        }
    }

    /**
     * Removing the handle first makes later commands for it fail with TAG_LOST. The session is
     * then reset, current is cleared only if it still points here, and a probe on this tag is
     * cancelled before tagLost goes out.
     */
    private fun lost(session: TagSession) {
        sessions.remove(session.handle)
        session.reset()
        if (current == session) current = null
        if (probeHandle == session.handle) cancelProbe()
        trigger("tagLost", JSObject().put("handle", session.handle))
    }

    // commands run off the main thread so a blocking receive on a tag
    // never freezes the WebView
    private fun onIo(invoke: Invoke, block: () -> JSObject?) {
        // Every tag command passes through here, so commands run one at a time on io in arrival
        // order. A null result resolves with no data. TagLostException is a subclass of
        // IOException, so its catch must come first to report TAG_LOST rather than IO. lastIoAt is
        // stamped in finally, after failures too.
        io.execute {
            try {
                val result = block()
                if (result == null) invoke.resolve() else invoke.resolve(result)
            } catch (error: NfcError) {
                invoke.reject(error.message, error.code)
            } catch (error: TagLostException) {
                current?.reset()
                invoke.reject("The tag moved away.", "TAG_LOST")
            } catch (error: IOException) {
                current?.reset()
                invoke.reject(error.message ?: "The tag did not answer.", "IO")
            } catch (error: SecurityException) {
                invoke.reject("The tag moved away.", "TAG_LOST")
            } catch (error: Exception) {
                Logger.a("VibeoutNfc", "command failed")
                invoke.reject(error.toString(), "IO")
            } finally {
                lastIoAt = System.currentTimeMillis()
            }
        }
    }

    // -- link quality sampling --

    private fun cancelProbe() {
        // cancel(false) lets a sample that is already running finish; a sample that starts after
        // this returns at once, because probeHandle is now null.
        probe?.cancel(false)
        probe = null
        probeHandle = null
    }

    // a single sample: a one-page read on NFC-A tags, a presence check
    // elsewhere
    private fun sample(session: TagSession) {
        // Drops the sample if the probe has moved to another tag or the tag was replaced while the
        // task waited.
        if (probeHandle != session.handle || current != session) return
        val started = System.nanoTime()
        val ok = try {
            // A false present() is turned into a failure by throwing, so both kinds of check share
            // the catch that resets the session and counts the failure.
            if (NfcA.get(session.tag) != null) {
                session.nfcA().transceive(Ntag21x.read(0))
            } else if (!session.present()) {
                throw IOException()
            }
            probeFailures = 0
            true
        } catch (error: Exception) {
            session.reset()
            probeFailures += 1
            false
        }
        lastIoAt = System.currentTimeMillis()
        // Round trip in milliseconds with a fraction: 4,200,000 ns elapsed gives 4.2. The timing
        // also covers the failure path, so a timed-out sample shows a long rttMs with ok false.
        val rttMs = (System.nanoTime() - started) / 1_000_000.0
        trigger(
            "linkSample",
            JSObject()
                .put("handle", session.handle)
                .put("ok", ok)
                .put("rttMs", rttMs)
                .put("t", System.currentTimeMillis()),
        )
        // ten straight failures with a dead presence check is a real loss
        if (probeFailures >= 10 && !session.present()) lost(session)
    }

    // runs every 400ms from load: checks an idle, unprobed session for
    // presence and reports it lost when it is gone
    private fun watchdog() {
        // Runs on the scheduler thread and only queues work. It returns early when there is no
        // tag, when the probe already watches this tag (sample counts losses itself), or when I/O
        // happened less than 350 ms ago. For example, with lastIoAt at 1000, a tick at 1200 skips
        // and a tick at 1600 queues a check.
        val session = current ?: return
        if (probeHandle == session.handle) return
        if (System.currentTimeMillis() - lastIoAt < 350) return
        // The check compares current again on io, because a newer tag may have arrived while the
        // task waited in the queue.
        io.execute {
            if (current == session && !session.present()) lost(session)
            lastIoAt = System.currentTimeMillis()
        }
    }

    // -- plugin lifecycle --

    override fun load(webView: WebView) {
        // Registers the adapter-state receiver as not exported and wires HceState.onRead to an
        // hceRead event. It then restores a persisted HCE message, handles the launch intent for
        // share and quick-give, and starts the 400 ms watchdog.
        val filter = IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
        ContextCompat.registerReceiver(activity, stateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        HceState.onRead = { trigger("hceRead", JSObject().put("at", System.currentTimeMillis())) }
        HceState.restore(activity.applicationContext)
        // A restored message gets its AID registered here; the preferred-service setting waits for
        // onResume.
        if (HceState.message != null) registerHceAid()
        handleShareIntent(activity.intent)
        handleQuickGiveIntent(activity.intent)
        scheduler.scheduleAtFixedRate({ watchdog() }, 400, 400, TimeUnit.MILLISECONDS)
    }

    /**
     * When the activity is already running, later share or quick-give intents arrive here and are
     * handled the same way as at load.
     */
    override fun onNewIntent(intent: Intent) {
        handleShareIntent(intent)
        handleQuickGiveIntent(intent)
    }

    /**
     * Reader mode and the preferred HCE service both belong to the foreground activity, so both
     * are dropped on pause; sessionWanted and the HCE message stay as they are for onResume.
     */
    override fun onPause() {
        disableReader()
        clearPreferredHce()
    }

    /**
     * Reader mode comes back only if a session is wanted, and enableReader itself refuses while a
     * message is set, so giving out wins when both are set.
     */
    override fun onResume() {
        if (sessionWanted) enableReader()
        if (HceState.message != null) {
            registerHceAid()
            setPreferredHce()
        }
    }

    /**
     * Clears the in-memory HCE message without calling persist, then stops the file server and
     * Nearby. All three executors are stopped with shutdownNow, which interrupts running work.
     */
    override fun onDestroy() {
        try {
            activity.unregisterReceiver(stateReceiver)
        } catch (error: Exception) {
        }
        HceState.message = null
        fileServer?.stop()
        nearby.stopAll()
        bg.shutdownNow()
        io.shutdownNow()
        scheduler.shutdownNow()
    }

    private fun handleShareIntent(intent: Intent?) {
        if (intent == null || intent.action != Intent.ACTION_SEND) return
        val type = intent.type
        if (type == null || !type.startsWith("text/")) return
        val text = intent.getStringExtra(Intent.EXTRA_TEXT) ?: return
        pendingShare = text
        // Clearing the action marks the intent as handled, so the same intent seen again by load
        // or onNewIntent is ignored.
        intent.action = null
        trigger("shared", JSObject().put("text", text))
    }

    /**
     * Follows the same pattern for the quick-give action: a flag for takeQuickGive plus an
     * immediate quickGive event.
     */
    private fun handleQuickGiveIntent(intent: Intent?) {
        if (intent == null || intent.action != "app.prirelin.nfc.action.QUICK_GIVE") return
        pendingQuickGive = true
        intent.action = null
        trigger("quickGive", JSObject())
    }

    /**
     * Returns the pending text and clears it, so a second call gives null; a page that missed the
     * shared event can still fetch the text this way.
     */
    @Command
    fun takeShared(invoke: Invoke) {
        val pending = pendingShare
        pendingShare = null
        invoke.resolve(JSObject().put("text", pending ?: JSONObject.NULL))
    }

    /**
     * Reads and clears the flag in one step, so each quick-give intent is reported as pending
     * once.
     */
    @Command
    fun takeQuickGive(invoke: Invoke) {
        val pending = pendingQuickGive
        pendingQuickGive = false
        invoke.resolve(JSObject().put("pending", pending))
    }

    // -- commands --

    @Command
    fun status(invoke: Invoke) {
        // Answers synchronously from system state, without touching a tag. mifareClassic reflects
        // the com.nxp.mifare system feature, session reflects readerOn rather than sessionWanted,
        // and givingOut is true while HceState holds a message.
        val pm = activity.packageManager
        val data = JSObject()
            .put("present", adapter != null)
            .put("enabled", adapter?.isEnabled == true)
            .put("hce", pm.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION))
            .put("mifareClassic", pm.hasSystemFeature("com.nxp.mifare"))
            .put("apiLevel", Build.VERSION.SDK_INT)
            .put("model", Build.MODEL)
            .put("manufacturer", Build.MANUFACTURER)
            .put("session", readerOn)
            .put("givingOut", HceState.message != null)
        invoke.resolve(data)
    }

    /**
     * Tries the NFC settings screen and falls back to the wireless settings when starting it
     * throws; the invoke resolves right away, without waiting for the user.
     */
    @Command
    fun openNfcSettings(invoke: Invoke) {
        activity.runOnUiThread {
            try {
                activity.startActivity(Intent(Settings.ACTION_NFC_SETTINGS))
            } catch (error: Exception) {
                activity.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
            }
        }
        invoke.resolve()
    }

    /**
     * Stores the presence-check delay clamped to 50..5000 ms (10 becomes 50, 10000 becomes 5000)
     * and marks the session as wanted. Reader mode is then turned off and on again on the UI
     * thread, so a new delay takes effect. active is false when NFC is off, when HCE is giving
     * out, or when enableReaderMode failed.
     */
    @Command
    fun startSession(invoke: Invoke) {
        val args = invoke.parseArgs(StartSessionArgs::class.java)
        if (adapter == null) {
            invoke.reject("This phone has no NFC.", "NO_NFC")
            return
        }
        presenceCheckMs = args.presenceCheckMs.coerceIn(50, 5000)
        sessionWanted = true
        activity.runOnUiThread {
            disableReader()
            enableReader()
            invoke.resolve(JSObject().put("active", readerOn))
        }
    }

    /**
     * Clears sessionWanted before the UI-thread call, so a later onResume or hceStop does not turn
     * reading back on.
     */
    @Command
    fun stopSession(invoke: Invoke) {
        sessionWanted = false
        activity.runOnUiThread {
            disableReader()
            invoke.resolve()
        }
    }

    /**
     * Extends basicInfo with live reads: a fresh NDEF read with the lock ability, GET_VERSION for
     * NFC-A tags, and the password and mirror configuration for chips that ChipTable knows. Most
     * read failures narrow the answer rather than fail the command; an IOException from the NDEF
     * read itself still reaches onIo.
     */
    @Command
    fun getInfo(invoke: Invoke) {
        val args = invoke.parseArgs(HandleArgs::class.java)
        onIo(invoke) {
            val session = session(args.handle)
            val tag = session.tag
            val info = basicInfo(session)
            if (Ndef.get(tag) != null) {
                val ndef = session.tech("Ndef", Ndef::get) as Ndef
                var lockable = false
                try {
                    lockable = ndef.canMakeReadOnly()
                } catch (error: Exception) {
                }
                // A FormatException is reported as no message, with used 0 and no records; this
                // ndef object replaces the one that basicInfo added.
                val message = try {
                    ndef.ndefMessage
                } catch (error: FormatException) {
                    null
                }
                info.put(
                    "ndef",
                    JSObject()
                        .put("type", ndef.type)
                        .put("maxSize", ndef.maxSize)
                        .put("isWritable", ndef.isWritable)
                        .put("canMakeReadOnly", lockable)
                        .put("used", message?.toByteArray()?.size ?: 0)
                        .put("records", recordsJson(message)),
                )
            }
            var chip: Chip? = null
            if (NfcA.get(tag) != null) {
                try {
                    val nfcA = session.nfcA()
                    info.put("maxTransceiveLength", nfcA.maxTransceiveLength)
                    // The GET_VERSION reply is matched against ChipTable. When no entry matches,
                    // the chip name comes from ChipTable.unknownName, and the chip-specific fields
                    // below are left out.
                    val version = nfcA.transceive(Ntag21x.version)
                    info.put("version", bytesJson(version))
                    chip = ChipTable.fromVersion(version)
                    if (chip == null) info.put("chip", ChipTable.unknownName(version))
                } catch (error: IOException) {
                    // A tag that refuses GET_VERSION is reset and ends up in chipFromTechs.
                    session.reset()
                }
            }
            val knownChip = chip
            if (knownChip != null) {
                info
                    .put("chip", knownChip.name)
                    .put("vendor", knownChip.vendor)
                    .put("storageBytes", knownChip.userBytes)
                    .put("totalPages", knownChip.totalPages)
                    .put("hasSignature", knownChip.hasSignature)
                    .put("hasCounter", knownChip.hasCounter)
                    .put("passwordCapable", knownChip.cfg0Page != null)
                knownChip.cfg0Page?.let { cfg0Page ->
                    try {
                        // a READ of CFG0 returns four pages: byte 3 is AUTH0,
                        // byte 4 is the ACCESS byte of CFG1
                        val cfg0 = session.nfcA().transceive(Ntag21x.read(cfg0Page))
                        // passwordOn compares AUTH0 with the chip's last page: with lastPage 0x2C,
                        // AUTH0 0x04 counts as a password from page 4 on, while 0xFF lies past the
                        // end and counts as off. mirror is the top two bits of byte 0, so 0xC0
                        // gives 3.
                        val auth0 = cfg0[3].u()
                        val access = cfg0[4].u()
                        info
                            .put("auth0", auth0)
                            .put("passwordOn", auth0 <= knownChip.lastPage)
                            .put("protectReads", access and 0x80 != 0)
                            .put("counterEnabled", access and 0x10 != 0)
                            .put("mirror", cfg0[0].u() shr 6 and 0x3)
                    } catch (error: IOException) {
                        session.reset()
                        // A failed configuration read on a password-capable chip is taken to mean
                        // protected reads, so both flags are reported true.
                        info.put("passwordOn", true).put("protectReads", true)
                    }
                }
            } else if (!info.has("chip")) {
                // The technology classes are consulted only when neither ChipTable nor unknownName
                // has named the chip.
                info.put("chip", chipFromTechs(session, info))
            }
            info
        }
    }

    /**
     * Names a chip from the Android technology classes in a fixed order: Ultralight, Classic,
     * NfcV, IsoDep, then NfcF. Any geometry it finds is added to extra. Only the NfcV branch sends
     * a command, and its failures are absorbed after a reset.
     */
    private fun chipFromTechs(session: TagSession, extra: JSObject): String {
        val tag = session.tag
        MifareUltralight.get(tag)?.let {
            return if (it.type == MifareUltralight.TYPE_ULTRALIGHT_C) "MIFARE Ultralight C" else "MIFARE Ultralight"
        }
        MifareClassic.get(tag)?.let {
            extra.put("storageBytes", it.size).put("sectors", it.sectorCount)
            // The size is in bytes, so 1024 gives MIFARE Classic 1K and 4096 gives 4K.
            return "MIFARE Classic ${it.size / 1024}K"
        }
        if (NfcV.get(tag) != null) {
            try {
                val nfcV = session.tech("NfcV", NfcV::get) as NfcV
                // ISO 15693 system information reads the block geometry
                val system = nfcV.transceive(byteArrayOf(0x02, 0x2B))
                // The low bit of the first response byte is the ISO 15693 error flag, so geometry
                // is parsed only when that bit is clear. The fixed 10 bytes are the flags, the
                // info flags and the 8-byte UID, and DSFID and AFI each move the memory fields one
                // byte on. For example, info flags 0x0F with memory bytes 0x3F and 0x03 give 64
                // blocks of 4 bytes, 256 storageBytes.
                if (system.isNotEmpty() && (system[0].u() and 0x01) == 0) {
                    var offset = 10
                    val flags = system[1].u()
                    if (flags and 0x01 != 0) offset += 1                          // DSFID
                    if (flags and 0x02 != 0) offset += 1                          // AFI
                    if (flags and 0x04 != 0 && system.size > offset + 1) {         // memory size
                        val numberOfBlocks = system[offset].u() + 1
                        val blockSize = (system[offset + 1].u() and 0x1F) + 1
                        extra
                            .put("storageBytes", numberOfBlocks * blockSize)
                            .put("blocks", numberOfBlocks)
                            .put("blockSize", blockSize)
                    }
                }
            } catch (error: Exception) {
                session.reset()
            }
            return "ISO 15693 (NfcV)"
        }
        // historicalBytes is null for ISO 14443-4 tags on NFC-B, and then only the name is
        // returned.
        if (IsoDep.get(tag) != null) {
            IsoDep.get(tag)?.historicalBytes?.let { extra.put("historicalBytes", bytesJson(it)) }
            return "ISO 14443-4 (IsoDep)"
        }
        if (NfcF.get(tag) != null) return "FeliCa (NfcF)"
        return "NFC tag"
    }

    /**
     * Sends raw bytes through the named technology and returns the request beside the response.
     * Each value from JavaScript is cut to its low 8 bits, so 255 and -1 both send 0xFF. timeoutMs
     * is applied to IsoDep, NfcA, NfcF and MifareUltralight; NfcB and NfcV keep their current
     * timeout.
     */
    @Command
    fun transceive(invoke: Invoke) {
        val args = invoke.parseArgs(TransceiveArgs::class.java)
        onIo(invoke) {
            val session = session(args.handle)
            val request = ByteArray(args.bytes.size) { args.bytes[it].toByte() }
            val result = when (args.tech) {
                "IsoDep" -> (session.tech("IsoDep", IsoDep::get) as IsoDep).apply { timeout = args.timeoutMs }.transceive(request)
                "NfcA" -> session.nfcA().apply { timeout = args.timeoutMs }.transceive(request)
                "NfcB" -> (session.tech("NfcB", NfcB::get) as NfcB).transceive(request)
                "NfcF" -> (session.tech("NfcF", NfcF::get) as NfcF).apply { timeout = args.timeoutMs }.transceive(request)
                "NfcV" -> (session.tech("NfcV", NfcV::get) as NfcV).transceive(request)
                "MifareUltralight" -> (session.tech("MifareUltralight", MifareUltralight::get) as MifareUltralight).apply { timeout = args.timeoutMs }.transceive(request)
                else -> throw NfcError("UNSUPPORTED", "Unknown technology ${args.tech}.")
            }
            JSObject().put("req", bytesJson(request)).put("res", bytesJson(result))
        }
    }

    /**
     * With a password the write takes the page-by-page path after PWD_AUTH; without one, Android's
     * Ndef or NdefFormatable does the writing. toMessage runs first, so an empty record list is
     * rejected before any tag I/O.
     */
    @Command
    fun writeNdef(invoke: Invoke) {
        val args = invoke.parseArgs(WriteArgs::class.java)
        onIo(invoke) {
            val session = session(args.handle)
            val message = toMessage(args.records)
            val pwd = args.pwd
            if (pwd != null) {
                writeProtected(session, message, pwd, args.verify)
            } else {
                writeMessage(session, message, args.verify)
            }
        }
    }

    /**
     * Checks locking and size before writing: a 200-byte message on a tag with maxSize 137 fails
     * with TOO_LARGE before anything is sent. When verify is set, the message is read back and
     * compared byte for byte. verified in the answer repeats the verify flag.
     */
    private fun writeMessage(session: TagSession, message: NdefMessage, verify: Boolean): JSObject {
        val bytes = message.toByteArray()
        return if (Ndef.get(session.tag) != null) {
            val ndef = session.tech("Ndef", Ndef::get) as Ndef
            if (!ndef.isWritable) throw NfcError("READ_ONLY", "This tag is locked (read-only).")
            if (bytes.size > ndef.maxSize) {
                throw NfcError(
                    "TOO_LARGE",
                    "The message is ${bytes.size} bytes and this tag holds ${ndef.maxSize}.",
                )
            }
            try {
                ndef.writeNdefMessage(message)
                if (verify) {
                    val readBack = ndef.ndefMessage?.toByteArray()
                    if (readBack == null || !readBack.contentEquals(bytes)) {
                        throw NfcError(
                            "WRITE_UNVERIFIED",
                            "Write interrupted: the tag may now be empty. Hold it again to retry.",
                        )
                    }
                }
            } catch (error: NfcError) {
                // An NfcError from the verify step passes through unchanged and without a reset;
                // any other failure during the write or the read-back resets the session and
                // becomes WRITE_UNVERIFIED.
                throw error
            } catch (error: Exception) {
                session.reset()
                throw NfcError(
                    "WRITE_UNVERIFIED",
                    "Write interrupted: the tag may now be empty. Hold it again to retry.",
                )
            }
            JSObject().put("verified", verify).put("bytes", bytes.size)
        } else if (NdefFormatable.get(session.tag) != null) {
            val formatable = session.tech("NdefFormatable", NdefFormatable::get) as NdefFormatable
            try {
                formatable.format(message)
            } catch (error: Exception) {
                session.reset()
                throw NfcError("WRITE_UNVERIFIED", "Could not prepare this blank tag. Hold it again to retry.")
            }
            JSObject().put("verified", false).put("formatted", true).put("bytes", bytes.size)
        } else {
            throw NfcError("NOT_NDEF", "This tag cannot store NDEF data.")
        }
    }

    /**
     * Erases by writing a single TNF_EMPTY record with verify on, so a locked tag fails with
     * READ_ONLY and a tag without NDEF support fails with NOT_NDEF.
     */
    @Command
    fun erase(invoke: Invoke) {
        val args = invoke.parseArgs(HandleArgs::class.java)
        onIo(invoke) {
            val session = session(args.handle)
            writeMessage(session, NdefMessage(NdefRecord(NdefRecord.TNF_EMPTY, null, null, null)), true)
        }
    }

    // -- vendor pages, password, counter --

    private fun session(handle: String): TagSession =
        sessions[handle] ?: throw NfcError("TAG_LOST", "The tag moved away.")

    /**
     * A READ returns 16 bytes, four pages, and only the requested page is kept. Any IOException is
     * reset and reported as AUTH_REQUIRED.
     */
    private fun readPage(session: TagSession, page: Int): ByteArray =
        try {
            session.nfcA().transceive(Ntag21x.read(page)).copyOfRange(0, 4)
        } catch (error: IOException) {
            session.reset()
            throw NfcError("AUTH_REQUIRED", "This tag is password-protected. Authenticate first.")
        }

    /**
     * A write that throws is reported as refused. A reply counts as accepted only when it is
     * non-empty and the low four bits of its first byte equal 0x0A, so a reply of 0x0A passes and
     * 0x00 fails.
     */
    private fun writePage(session: TagSession, page: Int, data: ByteArray) {
        val response = try {
            session.nfcA().transceive(Ntag21x.write(page, data))
        } catch (error: IOException) {
            session.reset()
            throw NfcError("WRITE_FAILED", "The tag refused the write to page $page (password or lock).")
        }
        if (response.isEmpty() || (response[0].u() and 0x0F) != 0x0A) {
            throw NfcError("WRITE_FAILED", "The tag refused the write to page $page.")
        }
    }

    /**
     * Identifies the chip with GET_VERSION and requires a ChipTable entry that has a configuration
     * page; a failed GET_VERSION and an unknown chip both end in UNSUPPORTED.
     */
    private fun passwordChip(session: TagSession): Chip {
        val version = try {
            session.nfcA().transceive(Ntag21x.version)
        } catch (error: IOException) {
            session.reset()
            null
        }
        val chip = version?.let { ChipTable.fromVersion(it) }
        if (chip == null || chip.cfg0Page == null) {
            throw NfcError("UNSUPPORTED", "Passwords and mirrors need an NTAG21x or Ultralight EV1 chip.")
        }
        return chip
    }

    /**
     * Checks the length before any I/O, so a three-byte password fails without touching the tag.
     * The PWD_AUTH reply is returned as it is, and any IOException counts as a wrong password.
     */
    private fun auth(session: TagSession, pwd: IntArray): ByteArray {
        if (pwd.size != 4) throw NfcError("AUTH_FAILED", "The password must be 4 bytes.")
        return try {
            session.nfcA().transceive(Ntag21x.pwdAuth(ByteArray(4) { pwd[it].toByte() }))
        } catch (error: IOException) {
            session.reset()
            throw NfcError("AUTH_FAILED", "Wrong password for this tag.")
        }
    }

    /**
     * Runs PWD_AUTH alone and returns the tag's reply as pack, for a caller that then sends its
     * own commands on the same handle.
     */
    @Command
    fun authenticate(invoke: Invoke) {
        val args = invoke.parseArgs(AuthArgs::class.java)
        onIo(invoke) {
            val session = session(args.handle)
            JSObject().put("pack", bytesJson(auth(session, args.pwd)))
        }
    }

    /**
     * Returns the raw signature next to the UID without checking it; a chip that rejects the
     * command is reported as having no signature.
     */
    @Command
    fun readSignature(invoke: Invoke) {
        val args = invoke.parseArgs(HandleArgs::class.java)
        onIo(invoke) {
            val session = session(args.handle)
            val signature = try {
                session.nfcA().transceive(Ntag21x.readSignature())
            } catch (error: IOException) {
                session.reset()
                throw NfcError("UNSUPPORTED", "This chip has no originality signature.")
            }
            JSObject().put("uid", bytesJson(session.tag.id)).put("signature", bytesJson(signature))
        }
    }

    // a full page dump: FAST_READ bursts sized to the reader's transceive
    // limit, single READs as the fallback
    @Command
    fun readMemory(invoke: Invoke) {
        val args = invoke.parseArgs(HandleArgs::class.java)
        onIo(invoke) {
            val session = session(args.handle)
            val nfcA = session.nfcA()
            val version = try {
                nfcA.transceive(Ntag21x.version)
            } catch (error: IOException) {
                session.reset()
                null
            }
            val chipNamed = version?.let { ChipTable.fromVersion(it) }
            // The last page comes from ChipTable when GET_VERSION matches; otherwise it comes from
            // the Ultralight type, 0x2B for Ultralight C and 0x0F for plain Ultralight, which is
            // 44 and 16 pages. Any other tag fails with UNSUPPORTED before the dump starts.
            val lastPage = chipNamed?.lastPage
                ?: (MifareUltralight.get(session.tag)?.type ?: -1).let { type ->
                    if (type == MifareUltralight.TYPE_ULTRALIGHT_C) 0x2B
                    else if (type == MifareUltralight.TYPE_ULTRALIGHT) 0x0F
                    else throw NfcError("UNSUPPORTED", "Memory dumps need an NTAG or MIFARE Ultralight chip.")
                }
            val pages = arrayOfNulls<ByteArray>(lastPage + 1)
            val maxTransceiveLength = session.nfcA().maxTransceiveLength
            // Chunks come from Ntag21x.fastReadChunks for the reader's maxTransceiveLength. A
            // reply is used only if it covers every page of its chunk: pages 0..15 need at least
            // 64 bytes.
            for (chunk in Ntag21x.fastReadChunks(0, lastPage, maxTransceiveLength)) {
                val data = try {
                    session.nfcA().transceive(Ntag21x.fastRead(chunk.first, chunk.last))
                } catch (error: IOException) {
                    session.reset()
                    null
                }
                if (data != null && data.size >= (chunk.last - chunk.first + 1) * 4) {
                    for (page in chunk) {
                        val i = (page - chunk.first) * 4
                        pages[page] = data.copyOfRange(i, i + 4)
                    }
                } else {
                    // chip declined the burst: read the rest page by page
                    for (page in chunk) {
                        // Pages that still fail stay null here.
                        pages[page] = try {
                            session.nfcA().transceive(Ntag21x.read(page)).copyOfRange(0, 4)
                        } catch (error: IOException) {
                            session.reset()
                            null
                        }
                    }
                }
            }
            val array = JSArray()
            // The array has one entry per page from 0 to lastPage, in order, with JSON null for
            // unread pages; a chip that ChipTable did not match is named MIFARE Ultralight.
            for (page in 0..lastPage) array.put(pages[page]?.let { bytesJson(it) } ?: JSONObject.NULL)
            JSObject().put("pageSize", 4).put("pages", array).put("chip", chipNamed?.name ?: "MIFARE Ultralight")
        }
    }

    /**
     * Any IOException on the counter read resolves with disabled true instead of rejecting; a
     * successful reply goes through Ntag21x.parseCounter.
     */
    @Command
    fun readCounter(invoke: Invoke) {
        val args = invoke.parseArgs(HandleArgs::class.java)
        onIo(invoke) {
            val session = session(args.handle)
            try {
                val response = session.nfcA().transceive(Ntag21x.readCounter())
                JSObject().put("count", Ntag21x.parseCounter(response))
            } catch (error: IOException) {
                session.reset()
                JSObject().put("disabled", true)
            }
        }
    }

    /**
     * Authenticates before reading the configuration page, then sets AUTH0 to 0xFF and writes the
     * page back with its other three bytes kept. getInfo reports passwordOn false once AUTH0 is
     * above the chip's lastPage. The PWD and PACK pages are left as they are. The null result
     * resolves with no data.
     */
    @Command
    fun removePassword(invoke: Invoke) {
        val args = invoke.parseArgs(AuthArgs::class.java)
        onIo(invoke) {
            val session = session(args.handle)
            val chip = passwordChip(session)
            auth(session, args.pwd)
            val cfg0 = readPage(session, chip.cfg0Page!!)
            cfg0[3] = 0xFF.toByte()
            writePage(session, chip.cfg0Page, cfg0)
            null
        }
    }

    /**
     * Writes PWD, then PACK, then the ACCESS byte, and AUTH0 last, so protection changes only
     * after the new password and PACK are on the tag. If the command stops midway, AUTH0 keeps its
     * old value. currentPwd, when given, is authenticated first. auth0 is clamped to 0..255, so
     * 300 is stored as 255.
     */
    @Command
    fun setPassword(invoke: Invoke) {
        val args = invoke.parseArgs(PasswordArgs::class.java)
        onIo(invoke) {
            val session = session(args.handle)
            // The length checks run before any tag I/O, so a malformed password never reaches
            // passwordChip.
            if (args.pwd.size != 4 || args.pack.size != 2) {
                throw NfcError("IO", "A password is 4 bytes and PACK 2 bytes.")
            }
            val chip = passwordChip(session)
            args.currentPwd?.let { auth(session, it) }
            writePage(session, chip.pwdPage!!, ByteArray(4) { args.pwd[it].toByte() })
            writePage(session, chip.packPage!!, byteArrayOf(args.pack[0].toByte(), args.pack[1].toByte(), 0, 0))
            val access = readPage(session, chip.cfg1Page!!)
            // accessWithPassword rebuilds byte 0 of the CFG1 page from protectReads and authLimit;
            // the other three bytes are written back unchanged.
            access[0] = Ntag21x.accessWithPassword(access[0].u(), args.protectReads, args.authLimit).toByte()
            writePage(session, chip.cfg1Page!!, access)
            val cfg0 = readPage(session, chip.cfg0Page!!)
            cfg0[3] = args.auth0.coerceIn(0, 255).toByte()
            writePage(session, chip.cfg0Page, cfg0)
            JSObject().put("chip", chip.name).put("auth0", args.auth0.coerceIn(0, 255))
        }
    }

    /**
     * Turning on the counter sets bit 0x10 of ACCESS, the bit that getInfo reports as
     * counterEnabled, before the mirror settings are written. Byte 0 of CFG0 is rebuilt by
     * Ntag21x.mirrorByte from the uid, counter and byte arguments, and byte 2 receives args.page;
     * bytes 1 and 3 keep their values.
     */
    @Command
    fun setMirror(invoke: Invoke) {
        val args = invoke.parseArgs(MirrorArgs::class.java)
        onIo(invoke) {
            val session = session(args.handle)
            val chip = passwordChip(session)
            args.pwd?.let { auth(session, it) }
            if (args.counter) {
                val access = readPage(session, chip.cfg1Page!!)
                access[0] = (access[0].u() or 0x10).toByte()
                writePage(session, chip.cfg1Page!!, access)
            }
            val cfg0 = readPage(session, chip.cfg0Page!!)
            cfg0[0] = Ntag21x.mirrorByte(
                cfg0[0].u(), args.uid, args.counter, args.byte,
            ).toByte()
            cfg0[2] = args.page.toByte()
            writePage(session, chip.cfg0Page, cfg0)
            JSObject().put("chip", chip.name)
        }
    }

    // -- link quality, antennas --

    @Command
    fun probeLink(invoke: Invoke) {
        // Runs on the calling thread: it checks the handle, replaces any running probe and
        // schedules sampling. The period is 1000 divided by hz clamped to 1..50, with a 20 ms
        // floor, so 50 gives 20 ms, 3 gives 333 ms and 0 gives 1000 ms.
        val args = invoke.parseArgs(ProbeArgs::class.java)
        val session = sessions[args.handle]
        if (session == null) {
            invoke.reject("The tag moved away.", "TAG_LOST")
            return
        }
        cancelProbe()
        probeHandle = session.handle
        probeFailures = 0
        val periodMs = (1000L / args.hz.coerceIn(1, 50)).coerceAtLeast(20L)
        // A tick hands a sample to io only when none is in flight, so samples take turns with
        // commands on io, and ticks that find one pending are skipped.
        probe = scheduler.scheduleAtFixedRate(
            { if (probeInFlight.compareAndSet(false, true)) io.execute { try { sample(session) } finally { probeInFlight.set(false) } } },
            0,
            periodMs,
            TimeUnit.MILLISECONDS,
        )
        invoke.resolve()
    }

    /**
     * Cancelling also clears probeHandle, which hands loss detection for the tag back to the
     * watchdog.
     */
    @Command
    fun stopProbe(invoke: Invoke) {
        cancelProbe()
        invoke.resolve()
    }

    // where the NFC antennas sit in the chassis; null below API 34
    @Command
    fun antennaInfo(invoke: Invoke) {
        // A failure, a missing adapter or an empty antenna list also resolve with info null.
        // Positions and device size are passed through as the platform reports them, in
        // millimetres.
        if (Build.VERSION.SDK_INT < 34) {
            invoke.resolve(JSObject().put("info", JSONObject.NULL))
            return
        }
        val info = try { adapter?.getNfcAntennaInfo() } catch (error: Exception) { null }
        if (info == null || info.availableNfcAntennas.isEmpty()) {
            invoke.resolve(JSObject().put("info", JSONObject.NULL))
            return
        }
        val antennas = JSArray()
        info.availableNfcAntennas.forEach { spot ->
            antennas.put(JSObject().put("xMm", spot.locationX).put("yMm", spot.locationY))
        }
        invoke.resolve(
            JSObject().put(
                "info",
                JSObject()
                    .put("deviceWidthMm", info.deviceWidth)
                    .put("deviceHeightMm", info.deviceHeight)
                    .put("foldable", info.isDeviceFoldable)
                    .put("antennas", antennas),
            ),
        )
    }

    // -- hands-free giving (Host Card Emulation) --

    @Command
    fun hceStart(invoke: Invoke) {
        // The encoded message is stored in HceState and persisted before the UI work, so a later
        // load can restore it. The UI-thread part also keeps the screen on, and bytes is the size
        // of the encoded message.
        val args = invoke.parseArgs(HceArgs::class.java)
        if (!activity.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)) {
            invoke.reject("This phone cannot act as a tag (no HCE).", "UNSUPPORTED")
            return
        }
        HceState.message = toMessage(args.records).toByteArray()
        HceState.persist(activity.applicationContext, HceState.message)
        activity.runOnUiThread {
            // reader mode is switched off while giving out
            disableReader()
            registerHceAid()
            // prefer our service while this activity is in the foreground
            setPreferredHce()
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            invoke.resolve(JSObject().put("bytes", HceState.message?.size ?: 0))
        }
    }

    @Command
    fun hceSet(invoke: Invoke) {
        val args = invoke.parseArgs(HceArgs::class.java)
        // Replaces and persists the message while giving out; reader mode, the AID and the screen
        // flag stay as hceStart set them.
        if (HceState.message == null) {
            invoke.reject("Not giving out anything. Start first.", "IO")
            return
        }
        HceState.message = toMessage(args.records).toByteArray()
        HceState.persist(activity.applicationContext, HceState.message)
        invoke.resolve(JSObject().put("bytes", HceState.message?.size ?: 0))
    }

    @Command
    fun hceStop(invoke: Invoke) {
        // Clearing the message first lets enableReader pass its HCE check on the UI thread below.
        HceState.message = null
        HceState.persist(activity.applicationContext, null)
        activity.runOnUiThread {
            clearPreferredHce()
            removeHceAid()
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // resume reading if a session was running
            if (sessionWanted) enableReader()
            invoke.resolve()
        }
    }

    // lists other installed apps whose HCE services claim the same AID
    @Command
    fun hceConflicts(invoke: Invoke) {
        // Queries every service bound to the HostApduService action, with meta-data. It skips this
        // app and services without AIDs, and lists apps that claim hceAid regardless of case. A
        // failure during the scan is logged, and the apps found so far are returned.
        val pm = activity.packageManager
        val found = JSArray()
        try {
            val query = pm.queryIntentServices(Intent(HostApduService.SERVICE_INTERFACE), PackageManager.GET_META_DATA)
            for (info in query) {
                val packageName = info.serviceInfo?.packageName ?: continue
                if (packageName == activity.packageName) continue
                val aids = aidsOf(info)
                if (aids.isEmpty()) continue
                if (aids.any { it.equals(hceAid, ignoreCase = true) }) {
                    found.put(JSObject().put("packageName", packageName).put("label", info.loadLabel(pm).toString()))
                }
            }
        } catch (error: Exception) {
            Logger.a("VibeoutNfc", "hceConflicts scan failed")
        }
        invoke.resolve(JSObject().put("apps", found))
    }

    // the AIDs from a service's host-apdu-service XML (its aid-filter names)
    private fun aidsOf(info: ResolveInfo): Set<String> {
        val serviceInfo = info.serviceInfo ?: return emptySet()
        // The meta-data value is the resource id of the service's XML; 0 means the key is missing.
        val resource = serviceInfo.metaData?.getInt("android.nfc.cardemulation.host_apdu_service") ?: 0
        if (resource == 0) return emptySet()
        val xml = activity.packageManager.getResourcesForApplication(serviceInfo.applicationInfo).getXml(resource)
        val aids = LinkedHashSet<String>()
        var eventType = xml.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG && xml.name == "aid-filter") {
                // Takes the attribute whose name is name, so an aid-filter with android:name set
                // to D2760000850101 adds that AID; the set keeps the first occurrence, in file
                // order.
                val index = (0 until xml.attributeCount).firstOrNull { xml.getAttributeName(it) == "name" }
                if (index != null) aids.add(xml.getAttributeValue(index))
            }
            eventType = xml.next()
        }
        xml.close()
        return aids
    }

    /**
     * Each int in type, id and payload is cut to its low byte, and format becomes the TNF; an
     * empty list fails with IO before any record is built.
     */
    private fun toMessage(records: Array<RecordArg>): NdefMessage {
        if (records.isEmpty()) throw NfcError("IO", "Nothing to write.")
        return NdefMessage(
            records.map { r ->
                NdefRecord(
                    r.format.toShort(),
                    ByteArray(r.kind.size) { r.kind[it].toByte() },
                    ByteArray(r.id.size) { r.id[it].toByte() },
                    ByteArray(r.payload.size) { r.payload[it].toByte() },
                )
            }.toTypedArray(),
        )
    }

    // an NDEF write page by page after PWD_AUTH: page 4 is blanked first
    // and written last, so an interrupted write leaves an empty message
    private fun writeProtected(session: TagSession, message: NdefMessage, pwd: IntArray, verify: Boolean): JSObject {
        // passwordChip runs first, so chips without password support fail before PWD_AUTH is sent.
        passwordChip(session)
        auth(session, pwd)
        // Page 3 must start with 0xE1, and byte 2 times 8 is the data area in bytes, so 0x3E
        // allows 496. The size check uses Ntag21x.tlvSize, and the error reports the capacity
        // minus three, 493 in that case.
        val cc = readPage(session, 3)
        if (cc[0].u() != 0xE1) {
            throw NfcError("NOT_NDEF", "This tag is not NDEF-formatted.")
        }
        val maxTlv = cc[2].u() * 8
        val bytes = message.toByteArray()
        if (Ntag21x.tlvSize(bytes.size) > maxTlv) {
            throw NfcError("TOO_LARGE", "The message is ${bytes.size} bytes and this tag holds ${maxTlv - 3}.")
        }
        val tlv = Ntag21x.ndefTlv(bytes)
        writePage(session, 4, Ntag21x.getEMPTY_NDEF_PAGE())
        // Pages are written in order starting at page 5: a 20-byte TLV writes pages 5 to 8, and
        // then page 4.
        for (page in 1 until tlv.size / 4) {
            writePage(session, 4 + page, tlv.copyOfRange(page * 4, page * 4 + 4))
        }
        writePage(session, 4, tlv.copyOfRange(0, 4))
        if (verify) {
            val back = ByteArray(tlv.size)
            var offset = 0
            // Each READ returns four pages, so verification moves 16 bytes per read from page 4
            // and copies only what is left of the TLV: a 20-byte TLV reads pages 4 and 8, copying
            // 16 and then 4 bytes.
            while (offset < tlv.size) {
                val chunk = try {
                    session.nfcA().transceive(Ntag21x.read(4 + offset / 4))
                } catch (error: IOException) {
                    session.reset()
                    throw NfcError("WRITE_UNVERIFIED", "Write interrupted: the tag may now be empty. Hold it again to retry.")
                }
                System.arraycopy(chunk, 0, back, offset, minOf(16, tlv.size - offset))
                offset += 16
            }
            if (!back.contentEquals(tlv)) {
                throw NfcError("WRITE_UNVERIFIED", "Write interrupted: the tag may now be empty. Hold it again to retry.")
            }
        }
        return JSObject().put("verified", verify).put("bytes", bytes.size)
    }

    // -- sign-in token --

    @Command
    fun authSaveToken(invoke: Invoke) {
        // The three token commands run on the calling thread and turn any exception from
        // AuthTokenStore into IO, with its message.
        val args = invoke.parseArgs(AuthTokenArgs::class.java)
        try {
            AuthTokenStore.save(activity.applicationContext, args.token)
            invoke.resolve()
        } catch (error: Exception) {
            invoke.reject("Could not save the session: ${error.message}", "IO")
        }
    }

    @Command
    fun authLoadToken(invoke: Invoke) {
        try {
            invoke.resolve(JSObject().put("token", AuthTokenStore.load(activity.applicationContext)))
        } catch (error: Exception) {
            invoke.reject("Could not read the session: ${error.message}", "IO")
        }
    }

    @Command
    fun authClearToken(invoke: Invoke) {
        try {
            AuthTokenStore.clear(activity.applicationContext)
            invoke.resolve()
        } catch (error: Exception) {
            invoke.reject("Could not clear the session: ${error.message}", "IO")
        }
    }

    // -- drop screen plumbing --

    private fun withPermission(invoke: Invoke, alias: String, callback: String, block: (Invoke) -> Unit) {
        // Runs block at once when the alias is granted. Otherwise Tauri asks the user and calls
        // the named @PermissionCallback method with the same invoke, and each callback checks the
        // state again before doing the work.
        if (getPermissionState(alias) == PermissionState.GRANTED) {
            block(invoke)
            return
        }
        requestPermissionForAlias(alias, invoke, callback)
    }

    /**
     * Reads on the UI thread and returns the first clip item coerced to text, or null when the
     * clipboard is empty.
     */
    @Command
    fun clipboardText(invoke: Invoke) {
        activity.runOnUiThread {
            val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val text = clipboard.primaryClip?.takeIf { it.itemCount > 0 }
                ?.getItemAt(0)?.coerceToText(activity)?.toString()
            invoke.resolve(JSObject().put("text", text ?: JSONObject.NULL))
        }
    }

    /**
     * Lists launchable apps once per package, without this app, ordered by label with plain string
     * comparison, so labels starting with uppercase letters come before lowercase ones. Icons are
     * turned into data URLs in the same pass, on bg.
     */
    @Command
    fun listApps(invoke: Invoke) {
        bg.execute {
            try {
                val pm = activity.packageManager
                val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                val apps = pm.queryIntentActivities(intent, 0)
                    .map { it.activityInfo }
                    .distinctBy { it.packageName }
                    .filter { it.packageName != activity.packageName }
                    .map { Triple(it.loadLabel(pm).toString(), it.packageName, it) }
                    .sortedBy { it.first }
                val array = JSArray()
                for ((label, packageName, info) in apps) {
                    array.put(
                        JSObject()
                            .put("label", label)
                            .put("package", packageName)
                            .put("icon", iconDataUrl(info.loadIcon(pm))),
                    )
                }
                invoke.resolve(JSObject().put("apps", array))
            } catch (error: Exception) {
                invoke.reject("Could not list apps: ${error.message}", "IO")
            }
        }
    }

    // a 48x48 PNG of the icon as a data URL
    private fun iconDataUrl(drawable: Drawable): String {
        // The bounds are forced to 48x48, so any drawable fills the bitmap whatever its own size;
        // NO_WRAP keeps the Base64 on one line, as a data URL needs.
        val bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, 48, 48)
        drawable.draw(canvas)
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        return "data:image/png;base64," + Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * The work continues in doLocation, either right here or from onLocationPermission after the
     * user answers.
     */
    @Command
    fun currentLocation(invoke: Invoke) {
        withPermission(invoke, "location", "onLocationPermission") { doLocation(it) }
    }

    @PermissionCallback
    fun onLocationPermission(invoke: Invoke) {
        if (getPermissionState("location") == PermissionState.GRANTED) {
            doLocation(invoke)
            return
        }
        invoke.reject("Location permission was not given.", "PERMISSION_DENIED")
    }

    // a single fix from the first enabled provider, falling back to the
    // newest last known location on failure or after 20 seconds
    @SuppressLint("MissingPermission")
    private fun doLocation(invoke: Invoke) {
        // Candidates run fused (API 31 and up), then GPS, then network, keeping only providers
        // that exist and are enabled; the first one is asked for a fix, and all of them serve the
        // fallback.
        val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val candidates = buildList {
            if (Build.VERSION.SDK_INT >= 31) add(LocationManager.FUSED_PROVIDER)
            add(LocationManager.GPS_PROVIDER)
            add(LocationManager.NETWORK_PROVIDER)
        }.filter { manager.allProviders.contains(it) && manager.isProviderEnabled(it) }
        if (candidates.isEmpty()) {
            invoke.reject("Location is turned off on this phone.", "LOCATION_OFF")
            return
        }
        // done lets only the first of the fix callback and the timeout answer; the later one
        // returns without touching the invoke.
        val done = AtomicBoolean(false)
        fun answer(delivered: Location?) {
            if (!done.compareAndSet(false, true)) return
            // A null delivery falls back to the last known locations of all candidates, keeping
            // the one with the latest time.
            val fix = delivered
                ?: candidates.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
            if (fix == null) {
                invoke.reject("Could not get a location fix. Try near a window.", "NO_FIX")
            } else {
                invoke.resolve(JSObject().put("lat", fix.latitude).put("lng", fix.longitude).put("accuracy", fix.accuracy.toDouble()))
            }
        }
        // Named so that the timeout can stop a single update that never came.
        val listener = LocationListener { location -> answer(location) }
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                LocationCompat.getCurrentLocation(manager, candidates.first(), activity.mainExecutor) { answer(it) }
            } else {
                @Suppress("DEPRECATION")
                manager.requestSingleUpdate(candidates.first(), listener, activity.mainLooper)
            }
            // After 20 seconds the single-update listener is removed and answer(null) runs; if a
            // fix already answered, only the removal has any effect.
            scheduler.schedule(Runnable { manager.removeUpdates(listener); answer(null) }, 20, TimeUnit.SECONDS)
        } catch (error: SecurityException) {
            invoke.reject("Location permission was not given.", "PERMISSION_DENIED")
        }
    }

    /**
     * From API 33 the nearbyWifi alias guards scanning, and the location alias before that;
     * onWifiPermission checks the same alias.
     */
    @Command
    fun wifiScan(invoke: Invoke) {
        withPermission(invoke, if (Build.VERSION.SDK_INT >= 33) "nearbyWifi" else "location", "onWifiPermission") {
            doWifiScan(it)
        }
    }

    @PermissionCallback
    fun onWifiPermission(invoke: Invoke) {
        if (getPermissionState(if (Build.VERSION.SDK_INT >= 33) "nearbyWifi" else "location") == PermissionState.GRANTED) {
            doWifiScan(invoke)
            return
        }
        invoke.reject("Nearby Wi-Fi permission was not given.", "PERMISSION_DENIED")
    }

    // the strongest result per SSID, strongest first, plus the connected SSID
    private fun doWifiScan(invoke: Invoke) {
        // startScan is a request that is not awaited, so scanResults returns the list the system
        // holds at that moment.
        bg.execute {
            try {
                val wifi = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                if (!wifi.isWifiEnabled) {
                    invoke.reject("Wi-Fi is off.", "WIFI_OFF")
                    return@execute
                }
                try { @Suppress("DEPRECATION") wifi.startScan() } catch (error: Exception) {}
                val best = HashMap<String, ScanResult>()
                wifi.scanResults.forEach { r ->
                    val ssid = r.SSID ?: return@forEach
                    if (ssid.isBlank()) return@forEach
                    // For example, Home at -70 and at -55 dBm keeps -55; the answer's level is
                    // calculateSignalLevel on a 0 to 4 scale.
                    if ((best[ssid]?.level ?: Int.MIN_VALUE) < r.level) best[ssid] = r
                }
                val arr = JSArray()
                best.values.sortedByDescending { it.level }.forEach { r ->
                    arr.put(
                        JSObject()
                            .put("ssid", r.SSID)
                            .put("security", WifiSecurity.fromCapabilities(r.capabilities ?: ""))
                            .put("level", WifiManager.calculateSignalLevel(r.level, 5)),
                    )
                }
                var current: String? = null
                try {
                    @Suppress("DEPRECATION")
                    wifi.connectionInfo?.ssid?.let {
                        // connectionInfo gives the SSID in quotes, or the <unknown ssid>
                        // placeholder when the system withholds it; quotes are trimmed, and the
                        // placeholder becomes null.
                        val s = it.trim('"')
                        if (s.isNotBlank() && s != "<unknown ssid>") current = s
                    }
                } catch (error: Exception) {}
                invoke.resolve(JSObject().put("networks", arr).put("current", current ?: JSONObject.NULL))
            } catch (error: SecurityException) {
                invoke.reject("Nearby Wi-Fi permission was not given.", "PERMISSION_DENIED")
            } catch (error: Exception) {
                invoke.reject("Could not scan Wi-Fi: ${error.message}", "IO")
            }
        }
    }

    /**
     * phone and email open the system picker on the matching data table without asking for the
     * contacts permission, and finish in onPickData. Any other kind needs the contacts permission,
     * because onPickContact then queries every data row of the chosen contact.
     */
    @Command
    fun pickContact(invoke: Invoke) {
        val args = invoke.parseArgs(PickContactArgs::class.java)
        when (args.kind) {
            "phone" -> startActivityForResult(
                invoke,
                Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI),
                "onPickData",
            )
            "email" -> startActivityForResult(
                invoke,
                Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI),
                "onPickData",
            )
            else -> withPermission(invoke, "contacts", "onContactsPermission") { launchContactPicker(it) }
        }
    }

    @PermissionCallback
    fun onContactsPermission(invoke: Invoke) {
        if (getPermissionState("contacts") != PermissionState.GRANTED) {
            invoke.reject("Contacts permission was not given.", "PERMISSION_DENIED")
            return
        }
        launchContactPicker(invoke)
    }

    private fun launchContactPicker(invoke: Invoke) {
        startActivityForResult(
            invoke,
            Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI),
            "onPickContact",
        )
    }

    /**
     * Reads the contact id and display name from the picked URI, then all of the contact's data
     * rows: every phone and email is kept, but only the first website and the first organization
     * value.
     */
    @ActivityCallback
    fun onPickContact(invoke: Invoke, result: ActivityResult) {
        val uri = result.data?.data
        if (result.resultCode != Activity.RESULT_OK || uri == null) {
            invoke.reject("Nothing picked.", "CANCELLED")
            return
        }
        bg.execute {
            try {
                val resolver = activity.contentResolver
                var contactId: String? = null
                var name = ""
                resolver.query(
                    uri,
                    arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME),
                    null, null, null,
                )?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        contactId = cursor.getString(0)
                        name = cursor.getString(1) ?: ""
                    }
                }
                val id = contactId
                if (id == null) {
                    invoke.reject("Could not read the contact.", "IO")
                    return@execute
                }
                val phones = JSArray()
                val emails = JSArray()
                var org: String? = null
                var site: String? = null
                resolver.query(
                    ContactsContract.Data.CONTENT_URI,
                    arrayOf(ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1),
                    "${ContactsContract.Data.CONTACT_ID} = ?",
                    arrayOf(id),
                    null,
                )?.use { cursor ->
                    while (cursor.moveToNext()) {
                        val value = cursor.getString(1) ?: continue
                        when (cursor.getString(0)) {
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> phones.put(value)
                            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE -> emails.put(value)
                            ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE -> if (site == null) site = value
                            ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE -> if (org == null) org = value
                        }
                    }
                }
                invoke.resolve(
                    JSObject()
                        .put("name", name)
                        .put("phones", phones)
                        .put("emails", emails)
                        .put("org", org ?: JSONObject.NULL)
                        .put("url", site ?: JSONObject.NULL),
                )
            } catch (error: Exception) {
                invoke.reject("Could not read the contact: ${error.message}", "IO")
            }
        }
    }

    /**
     * Phone.NUMBER is the shared DATA1 column, so for an email row it holds the address. MIMETYPE
     * decides whether the value goes into emails or phones, and the other list is sent empty.
     */
    @ActivityCallback
    fun onPickData(invoke: Invoke, result: ActivityResult) {
        val uri = result.data?.data
        if (result.resultCode != Activity.RESULT_OK || uri == null) {
            invoke.reject("Nothing picked.", "CANCELLED")
            return
        }
        bg.execute {
            try {
                val handled = activity.contentResolver.query(
                    uri,
                    arrayOf(
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.MIMETYPE,
                    ),
                    null, null, null,
                )?.use { cursor ->
                    if (!cursor.moveToFirst()) {
                        invoke.reject("Nothing picked.", "CANCELLED")
                    } else {
                        val isEmail = cursor.getString(2) == ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
                        invoke.resolve(
                            JSObject()
                                .put("name", cursor.getString(0) ?: "")
                                .put(if (isEmail) "emails" else "phones", JSArray().put(cursor.getString(1) ?: ""))
                                .put(if (isEmail) "phones" else "emails", JSArray()),
                        )
                    }
                }
                // A null cursor leaves handled null, which is reported as an IO failure.
                if (handled == null) invoke.reject("Could not read the contact.", "IO")
            } catch (error: Exception) {
                invoke.reject("Could not read the contact: ${error.message}", "IO")
            }
        }
    }

    /**
     * Any MIME type may be picked; the result is handled in onPickFile.
     */
    @Command
    fun pickFile(invoke: Invoke) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
        startActivityForResult(invoke, intent, "onPickFile")
    }

    /**
     * Name and size come from OpenableColumns when the provider has them, and default to file and
     * -1 otherwise. The URI stays in picked under an id such as f4 from the shared counter; only
     * the id, name, size and MIME type reach JavaScript.
     */
    @ActivityCallback
    fun onPickFile(invoke: Invoke, result: ActivityResult) {
        val uri = result.data?.data
        if (result.resultCode != Activity.RESULT_OK || uri == null) {
            invoke.reject("No file picked.", "CANCELLED")
            return
        }
        bg.execute {
            try {
                var name = "file"
                var size = -1L
                activity.contentResolver.query(
                    uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null,
                )?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        cursor.getString(0)?.let { name = it }
                        if (!cursor.isNull(1)) size = cursor.getLong(1)
                    }
                }
                val mime = activity.contentResolver.getType(uri) ?: "application/octet-stream"
                val id = "f" + nextHandle.getAndIncrement()
                picked[id] = uri
                invoke.resolve(JSObject().put("id", id).put("name", name).put("size", size).put("mime", mime))
            } catch (error: Exception) {
                invoke.reject("Could not open the file: ${error.message}", "IO")
            }
        }
    }

    /**
     * Stops any previous server before starting a new one, so one file is served at a time. The
     * answer lists page and file links for each address that FileServer.localAddresses reports,
     * plus a loopback link to the file.
     */
    @Command
    fun serveFile(invoke: Invoke) {
        val args = invoke.parseArgs(ServeArgs::class.java)
        val uri = picked[args.id]
        if (uri == null) {
            invoke.reject("Pick the file again.", "IO")
            return
        }
        bg.execute {
            try {
                fileServer?.stop()
                var name = "file"
                var size = -1L
                activity.contentResolver.query(
                    uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null,
                )?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        cursor.getString(0)?.let { name = it }
                        if (!cursor.isNull(1)) size = cursor.getLong(1)
                    }
                }
                val mime = activity.contentResolver.getType(uri) ?: "application/octet-stream"
                val server = FileServer(activity.applicationContext, uri, name, size, mime, FileDownloadListener(this))
                fileServer = server
                val links = JSArray()
                for (address in FileServer.localAddresses()) {
                    links.put(
                        JSObject()
                            .put("label", address.label)
                            .put("iface", address.iface)
                            .put("page", "http://${address.ip}:${server.port}${server.pagePath}")
                            .put("file", "http://${address.ip}:${server.port}${server.filePath}"),
                    )
                }
                val loopback = "http://127.0.0.1:${server.port}${server.filePath}"
                invoke.resolve(JSObject().put("port", server.port).put("links", links).put("loopback", loopback))
            } catch (error: Exception) {
                invoke.reject("Could not start sharing: ${error.message}", "IO")
            }
        }
    }

    /**
     * Can be called when nothing is being served; it then just resolves.
     */
    @Command
    fun stopServing(invoke: Invoke) {
        fileServer?.stop()
        fileServer = null
        invoke.resolve()
    }

    // streams a picked file with PUT, reporting progress every 256 KiB
    @Command
    fun uploadFile(invoke: Invoke) {
        // A known size uses fixed-length streaming, so Content-Length is sent; an unknown size
        // (-1) switches to chunked transfer in 64 KiB chunks. The name travels URL-encoded in
        // X-File-Name.
        val args = invoke.parseArgs(UploadArgs::class.java)
        val uri = picked[args.id]
        if (uri == null) {
            invoke.reject("Pick the file again.", "IO")
            return
        }
        bg.execute {
            var connection: HttpURLConnection? = null
            var input: InputStream? = null
            try {
                var name = "file"
                var size = -1L
                activity.contentResolver.query(
                    uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null,
                )?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        cursor.getString(0)?.let { name = it }
                        if (!cursor.isNull(1)) size = cursor.getLong(1)
                    }
                }
                val mime = activity.contentResolver.getType(uri) ?: "application/octet-stream"
                input = activity.contentResolver.openInputStream(uri)
                if (input == null) {
                    invoke.reject("Could not open the file.", "IO")
                    return@execute
                }
                connection = (URL(args.url).openConnection() as HttpURLConnection).apply {
                    requestMethod = "PUT"
                    doOutput = true
                    connectTimeout = 15000
                    readTimeout = 30000
                    setRequestProperty("Content-Type", mime)
                    setRequestProperty("X-File-Name", Uri.encode(name))
                    // The bearer token is attached only when the URL's host is exactly dropHost.
                    if (url.host == dropHost) {
                        setRequestProperty("Authorization", "Bearer $dropToken")
                    }
                    if (size >= 0) setFixedLengthStreamingMode(size) else setChunkedStreamingMode(65536)
                }
                var sent = 0L
                var lastProgress = 0L
                input.use { source ->
                    connection.outputStream.use { sink ->
                        val buffer = ByteArray(65536)
                        while (true) {
                            val count = source.read(buffer)
                            if (count < 0) break
                            sink.write(buffer, 0, count)
                            sent += count
                            // Progress fires each time another 256 KiB has gone out since the last
                            // event. A 1 MiB file read in 64 KiB pieces reports at 256, 512, 768
                            // and 1024 KiB, and the final event below repeats 1024 KiB.
                            if (sent - lastProgress >= 262144) {
                                trigger(
                                    "uploadProgress",
                                    JSObject().put("sent", sent).put("total", size),
                                )
                                lastProgress = sent
                            }
                        }
                    }
                }
                // When the size was unknown, the final event uses the counted bytes as the total,
                // so sent equals total.
                trigger("uploadProgress", JSObject().put("sent", sent).put("total", if (size < 0) sent else size))
                val status = connection.responseCode
                // A status outside 200..299 rejects with the trimmed error body; a success
                // resolves with the response body as text.
                if (status !in 200..299) {
                    val errorBody = connection.errorStream?.bufferedReader()?.use { it.readText() }
                        ?.trim().orEmpty()
                    invoke.reject("The server said no ($status): $errorBody", "IO")
                    return@execute
                }
                val body = connection.inputStream.bufferedReader().use { it.readText() }
                invoke.resolve(JSObject().put("bytes", sent).put("body", body))
            } catch (error: Exception) {
                invoke.reject("Could not upload: ${error.message}", "IO")
            } finally {
                input?.close()
                connection?.disconnect()
            }
        }
    }

    /**
     * PUTs the page JSON to dropHost, under /page/<code> when a code is given and /page otherwise.
     * rowsJson is parsed into a JSONArray, so text that is not a JSON array rejects before any
     * bytes are sent.
     */
    @Command
    fun putPage(invoke: Invoke) {
        val args = invoke.parseArgs(PutPageArgs::class.java)
        bg.execute {
            var connection: HttpURLConnection? = null
            try {
                val path = if (args.code != null) "/page/${args.code}" else "/page"
                connection = (URL("https://$dropHost$path").openConnection() as HttpURLConnection).apply {
                    requestMethod = "PUT"
                    doOutput = true
                    connectTimeout = 10000
                    readTimeout = 15000
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Authorization", "Bearer $dropToken")
                }
                val body = JSONObject()
                    .put("name", args.name)
                    .put("rows", JSONArray(args.rowsJson))
                if (args.editToken != null) body.put("editToken", args.editToken)
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                val status = connection.responseCode
                if (status !in 200..299) {
                    val errorBody = connection.errorStream?.bufferedReader()?.use { it.readText() }?.trim().orEmpty()
                    invoke.reject("The server said no ($status): $errorBody", "IO")
                    return@execute
                }
                val responseBody = connection.inputStream.bufferedReader().use { it.readText() }
                invoke.resolve(JSObject().put("body", responseBody))
            } catch (error: Exception) {
                invoke.reject("Could not save the page: ${error.message}", "IO")
            } finally {
                connection?.disconnect()
            }
        }
    }

    @Command
    fun resolveUrl(invoke: Invoke) {
        val args = invoke.parseArgs(UrlArgs::class.java)
        bg.execute {
            try {
                // follow up to six redirects by hand
                var current = args.url
                repeat(6) {
                    val conn = (URL(current).openConnection() as HttpURLConnection).apply {
                        instanceFollowRedirects = false
                        requestMethod = "GET"
                        connectTimeout = 6000
                        readTimeout = 6000
                        setRequestProperty("User-Agent", "Mozilla/5.0 (Android) Vibeout-NFC")
                    }
                    val code = conn.responseCode
                    val location = conn.getHeaderField("Location")
                    conn.disconnect()
                    if (code !in 300..399 || location == null) {
                        invoke.resolve(JSObject().put("url", current))
                        return@execute
                    }
                    current = URL(URL(current), location).toString()
                }
                invoke.resolve(JSObject().put("url", current))
            } catch (error: Exception) {
                invoke.reject("Could not open the link: ${error.message}", "IO")
            }
        }
    }

    // -- Nearby --

    @Command
    fun nearbyAdvertise(invoke: Invoke) {
        // The arguments are parsed inside the block, so the same code runs when
        // onNearbyAdvertisePermission calls back into this command.
        withPermission(invoke, bluetoothAlias, "onNearbyAdvertisePermission") {
            val args = it.parseArgs(NearbyAdvertiseArgs::class.java)
            nearby.advertise(args.name)
            it.resolve()
        }
    }

    /**
     * Calls nearbyAdvertise again once the permission is granted; withPermission then runs the
     * block directly.
     */
    @PermissionCallback
    fun onNearbyAdvertisePermission(invoke: Invoke) {
        if (getPermissionState(bluetoothAlias) == PermissionState.GRANTED) {
            nearbyAdvertise(invoke)
            return
        }
        invoke.reject("Bluetooth permission was not given.", "PERMISSION_DENIED")
    }

    @Command
    fun nearbyDiscover(invoke: Invoke) {
        withPermission(invoke, bluetoothAlias, "onNearbyDiscoverPermission") {
            nearby.discover()
            it.resolve()
        }
    }

    @PermissionCallback
    fun onNearbyDiscoverPermission(invoke: Invoke) {
        if (getPermissionState(bluetoothAlias) == PermissionState.GRANTED) {
            nearbyDiscover(invoke)
            return
        }
        invoke.reject("Bluetooth permission was not given.", "PERMISSION_DENIED")
    }

    /**
     * The stop, connection, accept, reject, disconnect and send commands skip the permission check
     * and resolve as soon as NearbyShare has been called.
     */
    @Command
    fun nearbyStopAdvertise(invoke: Invoke) {
        nearby.stopAdvertising()
        invoke.resolve()
    }

    @Command
    fun nearbyStopDiscover(invoke: Invoke) {
        nearby.stopDiscovery()
        invoke.resolve()
    }

    @Command
    fun nearbyRequestConnection(invoke: Invoke) {
        val args = invoke.parseArgs(NearbyRequestArgs::class.java)
        nearby.requestConnection(args.endpointId, args.name)
        invoke.resolve()
    }

    @Command
    fun nearbyAccept(invoke: Invoke) {
        val args = invoke.parseArgs(NearbyEndpointArgs::class.java)
        nearby.accept(args.endpointId)
        invoke.resolve()
    }

    @Command
    fun nearbyReject(invoke: Invoke) {
        val args = invoke.parseArgs(NearbyEndpointArgs::class.java)
        nearby.reject(args.endpointId)
        invoke.resolve()
    }

    @Command
    fun nearbyDisconnect(invoke: Invoke) {
        val args = invoke.parseArgs(NearbyEndpointArgs::class.java)
        nearby.disconnect(args.endpointId)
        invoke.resolve()
    }

    @Command
    fun nearbySend(invoke: Invoke) {
        val args = invoke.parseArgs(NearbySendArgs::class.java)
        // The JSON text is sent as UTF-8 bytes.
        nearby.send(args.endpointId, args.json.toByteArray(Charsets.UTF_8))
        invoke.resolve()
    }

    /**
     * Opens the picked URI read-only on bg and hands the descriptor to NearbyShare; the payload id
     * goes back as a string, which keeps every digit of a 64-bit id in JavaScript.
     */
    @Command
    fun nearbySendFile(invoke: Invoke) {
        val args = invoke.parseArgs(NearbySendFileArgs::class.java)
        val uri = picked[args.id]
        if (uri == null) {
            invoke.reject("Pick the file again.", "IO")
            return
        }
        bg.execute {
            try {
                val fd = activity.contentResolver.openFileDescriptor(uri, "r")
                if (fd == null) {
                    invoke.reject("Could not open the file.", "IO")
                    return@execute
                }
                invoke.resolve(JSObject().put("payloadId", nearby.sendFile(args.endpointId, fd).toString()))
            } catch (error: Exception) {
                invoke.reject("Could not send the file: ${error.message}", "IO")
            }
        }
    }

    // copies a received file into Downloads (MediaStore from API 29, the
    // app's external downloads folder before that)
    @Command
    fun nearbySaveFile(invoke: Invoke) {
        // The source URI arrives from JavaScript as text, and an unreadable one rejects before any
        // download entry is created. A blank MIME type becomes application/octet-stream.
        val args = invoke.parseArgs(NearbySaveFileArgs::class.java)
        bg.execute {
            var source: InputStream? = null
            try {
                val resolver = activity.contentResolver
                source = resolver.openInputStream(Uri.parse(args.uri))
                if (source == null) {
                    invoke.reject("Could not read the received file.", "IO")
                    return@execute
                }
                val mime = args.mime.ifBlank { "application/octet-stream" }
                val out: Uri
                // The MediaStore entry uses the given name as its display name and returns a
                // content URI; the older path returns a file URI instead.
                if (Build.VERSION.SDK_INT >= 29) {
                    val values = ContentValues().apply {
                        put(MediaStore.Downloads.DISPLAY_NAME, args.name)
                        put(MediaStore.Downloads.MIME_TYPE, mime)
                    }
                    out = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: run {
                        invoke.reject("Could not create the download.", "IO")
                        return@execute
                    }
                    resolver.openOutputStream(out)?.use { sink -> source.use { it.copyTo(sink) } }
                } else {
                    val dir = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "")
                    dir.mkdirs()
                    // keep only the last path segment so the name cannot leave the folder
                    val file = File(dir, File(args.name).name)
                    file.outputStream().use { sink -> source.use { it.copyTo(sink) } }
                    out = Uri.fromFile(file)
                }
                invoke.resolve(JSObject().put("uri", out.toString()))
            } catch (error: Exception) {
                invoke.reject("Could not save the file: ${error.message}", "IO")
            } finally {
                source?.close()
            }
        }
    }
}
