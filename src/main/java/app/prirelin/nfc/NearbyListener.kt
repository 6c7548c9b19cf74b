/*
 * Relays every NearbyShare.Listener callback to the plugin through trigger, naming each event by
 * replacing the callback's leading "on" with "nearby", so onFileSent becomes nearbyFileSent. Each
 * event's JSObject carries the endpointId plus that callback's other arguments. No state is kept
 * here, so events go out in whatever order the callbacks arrive.
 */
package app.prirelin.nfc

import android.net.Uri

import app.tauri.plugin.JSObject

class NearbyListener(private val plugin: VibeoutNfcPlugin) : NearbyShare.Listener {
    override fun onConnected(endpointId: String) {
        plugin.trigger("nearbyConnected", JSObject().put("endpointId", endpointId))
    }

    override fun onConnectionRequested(endpointId: String, name: String, authDigits: String) {
        plugin.trigger(
            "nearbyConnectionRequested",
            JSObject().put("endpointId", endpointId).put("name", name).put("authDigits", authDigits),
        )
    }

    override fun onDisconnected(endpointId: String) {
        plugin.trigger("nearbyDisconnected", JSObject().put("endpointId", endpointId))
    }

    override fun onEndpointFound(endpointId: String, name: String) {
        plugin.trigger(
            "nearbyEndpointFound",
            JSObject().put("endpointId", endpointId).put("name", name),
        )
    }

    override fun onEndpointLost(endpointId: String) {
        plugin.trigger("nearbyEndpointLost", JSObject().put("endpointId", endpointId))
    }

    override fun onFailed(endpointId: String, reason: String) {
        plugin.trigger(
            "nearbyFailed",
            JSObject().put("endpointId", endpointId).put("reason", reason),
        )
    }

    /**
     * The Long payloadId is sent as a string, which keeps every digit exact in JavaScript, whose
     * numbers lose precision above 2^53; the other file events do the same.
     */
    override fun onFileFailed(endpointId: String, payloadId: Long) {
        plugin.trigger(
            "nearbyFileFailed",
            JSObject().put("endpointId", endpointId).put("payloadId", "$payloadId"),
        )
    }

    /**
     * sent and total go as plain numbers, unlike payloadId; for example, sent 512 with total 2048
     * means a quarter has been transferred.
     */
    override fun onFileProgress(endpointId: String, payloadId: Long, sent: Long, total: Long) {
        plugin.trigger(
            "nearbyFileProgress",
            JSObject()
                .put("endpointId", endpointId)
                .put("payloadId", "$payloadId")
                .put("sent", sent)
                .put("total", total),
        )
    }

    /**
     * The Uri is turned into its string form so that the JSObject holds plain text.
     */
    override fun onFileReceived(endpointId: String, payloadId: Long, uri: Uri) {
        plugin.trigger(
            "nearbyFileReceived",
            JSObject()
                .put("endpointId", endpointId)
                .put("payloadId", "$payloadId")
                .put("uri", uri.toString()),
        )
    }

    override fun onFileSent(endpointId: String, payloadId: Long) {
        plugin.trigger(
            "nearbyFileSent",
            JSObject().put("endpointId", endpointId).put("payloadId", "$payloadId"),
        )
    }

    /**
     * The bytes are decoded with the platform default charset, which is UTF-8 on Android, and are
     * not parsed, so text that is not valid JSON passes through unchanged.
     */
    override fun onPayload(endpointId: String, bytes: ByteArray) {
        plugin.trigger(
            "nearbyPayload",
            JSObject().put("endpointId", endpointId).put("json", String(bytes)),
        )
    }

    override fun onRejected(endpointId: String) {
        plugin.trigger("nearbyRejected", JSObject().put("endpointId", endpointId))
    }
}
