// Stand-in for a shrunk name: kotlin.collections.EmptyList, the empty list.
package F3;

import java.util.List;
import kotlin.collections.CollectionsKt;

public final class r_2 {
    private r_2() {}

    public static final List U = CollectionsKt.emptyList();
}
