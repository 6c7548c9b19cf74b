/*
 * Orders scan results from the strongest signal to the weakest by comparing level in reverse.
 */
package app.prirelin.nfc

import android.net.wifi.ScanResult

class WifiLevelDescending : Comparator<ScanResult> {
    override fun compare(a: ScanResult, b: ScanResult): Int = b.level.compareTo(a.level)
}
