package app.prirelin.nfc;

import java.util.Locale;

/**
 * Map an Android capability string (e.g. "[WPA2-PSK-CCMP][ESS]") to a
 * security kind. Pure substring logic.
 */
public final class WifiSecurity {
    public static final WifiSecurity INSTANCE = new WifiSecurity();

    private WifiSecurity() {}

    public String fromCapabilities(String caps) {
        // First match wins, so EAP with PSK gives enterprise and PSK with SAE gives wpa2. Null
        // caps throws.
        String c = caps.toUpperCase(Locale.ROOT);
        if (W3.d.e(c, "EAP")) return "enterprise";
        if (W3.d.e(c, "PSK")) return "wpa2";
        if (W3.d.e(c, "SAE")) return "wpa3";
        if (W3.d.e(c, "WEP")) return "wep";
        return "open";
    }
}
