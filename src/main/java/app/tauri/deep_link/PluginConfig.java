/*
 * Plugin configuration holding the list of AssociatedDomain rules. The list is empty by default,
 * and while it is empty matchesConfig rejects every URL.
 */
package app.tauri.deep_link;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import app.tauri.annotation.InvokeArg;

import java.util.List;

@InvokeArg
public final class PluginConfig {
    private List<AssociatedDomain> mobile = CollectionsKt.emptyList();

    public final List<AssociatedDomain> getMobile()
    {
        return this.mobile;
    }

    public final void setMobile(List<AssociatedDomain> list)
    {
        Intrinsics.checkNotNullParameter(list, "<set-?>");
        this.mobile = list;
    }
}
