// Stand-in for a shrunk name: Kotlin's collectionSizeOrDefault(10).
package F3;

import java.util.Collection;

public final class l_2 {
    private l_2() {}

    public static int f(Iterable<?> items) { return items instanceof Collection ? ((Collection<?>) items).size() : 10; }
}
