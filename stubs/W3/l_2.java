// Stand-in for a shrunk name: Kotlin's string functions (equals ignoring case, replace, startsWith).
package W3;

import kotlin.text.StringsKt;

public final class l_2 {
    private l_2() {}

    public static boolean a(String x, String y) { return StringsKt.equals(x, y, true); }

    public static String c(String s, String oldValue, String newValue) { return StringsKt.replace(s, oldValue, newValue, false); }

    public static boolean d(String s, String prefix) { return StringsKt.startsWith(s, prefix, false); }
}
