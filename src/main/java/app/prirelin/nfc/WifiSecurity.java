package app.prirelin.nfc;

import kotlin.text.StringsKt;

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
        if (StringsKt.contains(c, "EAP", false)) return "enterprise";
        if (StringsKt.contains(c, "PSK", false)) return "wpa2";
        if (StringsKt.contains(c, "SAE", false)) return "wpa3";
        if (StringsKt.contains(c, "WEP", false)) return "wep";
        return "open";
    }
}
