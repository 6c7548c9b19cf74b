// Stand-in for a shrunk name: Kotlin's string functions (contains, indexOf, split, substringAfterLast).
package W3;

import java.util.List;
import kotlin.text.StringsKt;

public final class d {
    private d() {}

    public static boolean e(CharSequence s, CharSequence part) { return StringsKt.contains(s, part, false); }

    public static int h(char ch, int mask, CharSequence s) { return StringsKt.indexOf(s, ch, 0, false); }

    public static List<String> m(CharSequence s, String[] delimiters) { return StringsKt.split(s, delimiters, false, 0); }

    public static String n(String s) { return StringsKt.substringAfterLast(s, '.', s); }
}
