/*
 * Reports NFC adapter on/off broadcasts to the plugin as stateChanged events and restarts reading
 * when a session is still wanted.
 */
package app.prirelin.nfc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter

import app.tauri.plugin.JSObject

class StateReceiver(private val plugin: VibeoutNfcPlugin) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent yields null, so nothing fires; a missing extra defaults to STATE_OFF and
        // reports disabled.
        val adapterState = intent?.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF)
        // Transitional turning-on and turning-off states are ignored.
        if (adapterState == NfcAdapter.STATE_ON || adapterState == NfcAdapter.STATE_OFF) {
            val enabled = adapterState == NfcAdapter.STATE_ON
            plugin.trigger("stateChanged", JSObject().put("enabled", enabled))
            if (enabled && plugin.sessionWanted) {
                // enableReader runs on the activity's UI thread.
                plugin.activity.runOnUiThread { plugin.enableReader() }
            }
        }
    }
}
