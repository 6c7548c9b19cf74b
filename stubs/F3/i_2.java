// Stand-in for a shrunk name: kotlin.collections.ArraysKt (plus, copyOfRange) on byte arrays.
package F3;

import kotlin.collections.ArraysKt;

public final class i_2 {
    private i_2() {}

    public static byte[] g(byte[] a, byte[] b) { return ArraysKt.plus(a, b); }

    public static byte[] e(byte[] a, int from, int to) { return ArraysKt.copyOfRange(a, from, to); }
}
