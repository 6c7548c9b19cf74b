package app.tauri.deep_link;

import F3.r_2;

import P3.e_2;

import app.tauri.annotation.InvokeArg;

import java.util.List;

/**
 * Plugin config. With an empty mobile list, matchesConfig accepts no URL.
 */
@InvokeArg
public final class PluginConfig {
    private List<AssociatedDomain> mobile = r_2.U;

    public final List<AssociatedDomain> getMobile()
    {
        return this.mobile;
    }

    public final void setMobile(List<AssociatedDomain> list)
    {
        e_2.e("<set-?>", list);
        this.mobile = list;
    }
}
