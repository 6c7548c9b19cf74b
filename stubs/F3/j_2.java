// Stand-in for a shrunk name: kotlin.collections.CollectionsKt (joinToString, sortedWith).
package F3;

import java.util.Comparator;
import java.util.List;
import kotlin.collections.CollectionsKt;

public final class j_2 {
    private j_2() {}

    public static String k(Iterable<?> items, CharSequence separator, Object unused, int mask) {
        return CollectionsKt.joinToString(items, separator, "", "", -1, "...", null);
    }

    public static <T> List<T> l(Iterable<? extends T> items, Comparator<? super T> comparator) {
        return CollectionsKt.sortedWith(items, comparator);
    }
}
