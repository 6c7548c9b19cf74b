package app.tauri.deep_link;

import F3.k_2;
import F3.r_2;

import P3.e_2;

import app.tauri.annotation.InvokeArg;

import java.util.List;

/**
 * One deep-link rule. A URL matches when its scheme is listed, its host equals host (if set), and
 * one path rule hits, or no path rules are set.
 */
@InvokeArg
public final class AssociatedDomain {
    /**
     * Null host accepts any host.
     */
    private String host;
    /**
     * Defaults to https and http, so a rule without schemes accepts both.
     */
    private List<String> scheme = k_2.c(new String[] { "https", "http" });
    /**
     * When all four path lists are empty, matchesConfig accepts every path for this rule.
     */
    private List<String> path = r_2.U;
    private List<String> pathPattern = r_2.U;
    private List<String> pathPrefix = r_2.U;
    private List<String> pathSuffix = r_2.U;

    public final String getHost()
    {
        return this.host;
    }

    public final List<String> getPath()
    {
        return this.path;
    }

    public final List<String> getPathPattern()
    {
        return this.pathPattern;
    }

    public final List<String> getPathPrefix()
    {
        return this.pathPrefix;
    }

    public final List<String> getPathSuffix()
    {
        return this.pathSuffix;
    }

    public final List<String> getScheme()
    {
        return this.scheme;
    }

    public final void setHost(String str)
    {
        this.host = str;
    }

    public final void setPath(List<String> list)
    {
        e_2.e("<set-?>", list);
        this.path = list;
    }

    public final void setPathPattern(List<String> list)
    {
        e_2.e("<set-?>", list);
        this.pathPattern = list;
    }

    public final void setPathPrefix(List<String> list)
    {
        e_2.e("<set-?>", list);
        this.pathPrefix = list;
    }

    public final void setPathSuffix(List<String> list)
    {
        e_2.e("<set-?>", list);
        this.pathSuffix = list;
    }

    public final void setScheme(List<String> list)
    {
        e_2.e("<set-?>", list);
        this.scheme = list;
    }
}
