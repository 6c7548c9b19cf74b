/*
 * Filters and orders the device's IPv4 interface addresses, given as (interface name, dotted
 * address) pairs, into LocalAddress entries with a hint text. rank keeps private addresses via
 * isPrivateV4, drops lo, rmnet and USB tethering interfaces, assigns a priority and hint from the
 * interface name, then sorts.
 */
package app.prirelin.nfc;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.List;

/** Orders local IPv4 candidates (interface name, address) for sharing. */
public final class LocalAddresses {
    private LocalAddresses() {}

    public static final LocalAddresses INSTANCE = new LocalAddresses();

    public final List<LocalAddress> rank(List<kotlin.Pair<String, String>> candidates) {
        Intrinsics.checkNotNullParameter(candidates, "candidates");
        ArrayList filtered = new ArrayList();
        for (kotlin.Pair<String, String> candidate : candidates) {
            String name = candidate.getFirst();
            String ip = candidate.getSecond();
            // Any non-private address and names starting with lo or rmnet are dropped before
            // priorities are assigned.
            if (INSTANCE.isPrivateV4(ip) && !StringsKt.startsWith(name, "lo", false) && !StringsKt.startsWith(name, "rmnet", false)) {
                filtered.add(candidate);
            }
        }
        ArrayList entries = new ArrayList();
        for (Object element : filtered) {
            kotlin.Pair candidate = (kotlin.Pair)element;
            String name = (String)candidate.getFirst();
            String ip = (String)candidate.getSecond();
            int priority;
            String hint;
            // The exact name wlan0 is tested before the wlan prefix, so wlan0 gets priority 0
            // while wlan1, swlan0 or ap0 get 1.
            if (Intrinsics.areEqual(name, "wlan0")) {
                priority = 0;
                hint = "Same Wi-Fi";
            } else if (StringsKt.startsWith(name, "swlan", false) || StringsKt.startsWith(name, "ap", false) || StringsKt.startsWith(name, "wlan", false)) {
                priority = 1;
                hint = "This phone's hotspot";
            } else if (StringsKt.startsWith(name, "rndis", false) || StringsKt.startsWith(name, "usb", false) || StringsKt.startsWith(name, "ncm", false)) {
                // USB tethering interfaces are left out
                continue;
            } else {
                priority = 2;
                hint = "Local network (" + name + ")";
            }
            // The Triple carries priority and name only as sort keys; the LocalAddress is what
            // gets returned.
            entries.add(new kotlin.Triple(priority, name, new LocalAddress(name, hint, ip)));
        }

        // sort by priority, then by interface name
        Iterable ordered = CollectionsKt.sortedWith(entries, kotlin.comparisons.ComparisonsKt.compareBy(new kotlin.jvm.functions.Function1[]{
            entry -> (Comparable)((kotlin.Triple)entry).getFirst(),
            entry -> (Comparable)((kotlin.Triple)entry).getSecond()
        }));
        // Entries are ordered by integer priority, then by name, so ap0 (1) precedes wlan1 (1),
        // and both precede eth0 (2).
        ArrayList<LocalAddress> result = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(ordered, 10));
        for (Object element : ordered) {
            kotlin.Triple entry = (kotlin.Triple)element;
            result.add((LocalAddress)entry.getThird());
        }
        return result;
    }

    /** True for dotted IPv4 addresses in 10/8, 172.16/12 and 192.168/16. */
    public final boolean isPrivateV4(String ip) {
        Intrinsics.checkNotNullParameter(ip, "ip");
        // Splitting on dots without a limit means "10.0.0.1." yields a fifth, empty piece.
        Iterable<String> pieces = StringsKt.split(ip, new String[]{"."}, false, 0);
        ArrayList<Integer> parts = new ArrayList<>();

        for (String part : pieces) {
            // parse as a decimal int with optional sign; null when malformed or out of range
            Integer value = null;
            int length = part.length();
            if (length != 0) {
                int index = 0;
                boolean negative = false;
                boolean valid = true;
                // Digits accumulate as a negative number checked against limit, so
                // Integer.MIN_VALUE parses without overflow; limit is -MAX_VALUE for unsigned
                // input and MIN_VALUE after a minus sign.
                int limit = -Integer.MAX_VALUE;
                char first = part.charAt(0);
                // A leading char below '0' must be a sign followed by more chars; a lone "+" or
                // "-" is malformed.
                if (first < '0') {
                    if (length == 1 || (first != '+' && first != '-')) {
                        valid = false;
                    } else {
                        index = 1;
                        if (first == '-') {
                            negative = true;
                            limit = Integer.MIN_VALUE;
                        }
                    }
                }
                int result = 0;
                while (valid && index < length) {
                    int digit = Character.digit((int)part.charAt(index), 10);
                    // Rejects a non-digit, or stops before result * 10 could drop below limit.
                    if (digit < 0 || result < limit / 10) {
                        valid = false;
                        break;
                    }
                    int shifted = result * 10;
                    // shifted - digit must stay at or above limit; "99999999999" fails at one of
                    // these two checks and yields null.
                    if (shifted < limit + digit) {
                        valid = false;
                        break;
                    }
                    result = shifted - digit;
                    index++;
                }
                if (valid) {
                    // result is negative, so it is negated back for unsigned input; "-5" stays -5
                    // and fails the range check below.
                    value = negative ? result : -result;
                }
            }
            // Malformed or empty pieces are skipped, not counted, so the size test counts only
            // numeric pieces: "10.0.0." has three and fails.
            if (value != null) {
                parts.add(value);
            }
        }

        if (parts.size() != 4) {
            return false;
        }

        for (int part : parts) {
            if (part < 0 || part >= 256) {
                return false;
            }
        }

        if (parts.get(0) == 10) {
            return true;
        }
        if (parts.get(0) == 172 && 16 <= parts.get(1) && parts.get(1) < 32) {
            return true;
        }
        return parts.get(0) == 192 && parts.get(1) == 168;
    }
}
