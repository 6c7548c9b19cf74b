// Stand-in for a shrunk name: kotlin.jvm.internal.Intrinsics, the null checks Kotlin emits.
package P3;

import kotlin.jvm.internal.Intrinsics;

public final class e_2 {
    private e_2() {}

    public static void e(String name, Object value) { Intrinsics.checkNotNullParameter(value, name); }

    public static void d(String expression, Object value) { Intrinsics.checkNotNullExpressionValue(value, expression); }

    public static boolean a(Object x, Object y) { return Intrinsics.areEqual(x, y); }

    public static void g(String name) { Intrinsics.throwUninitializedPropertyAccessException(name); }
}
