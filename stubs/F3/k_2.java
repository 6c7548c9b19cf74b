// Stand-in for a shrunk name: kotlin.collections.CollectionsKt (listOf).
package F3;

import java.util.List;
import kotlin.collections.CollectionsKt;

public final class k_2 {
    private k_2() {}

    public static <T> List<T> b(T item) { return CollectionsKt.listOf(item); }

    public static <T> List<T> c(T[] items) { return CollectionsKt.listOf(items); }
}
