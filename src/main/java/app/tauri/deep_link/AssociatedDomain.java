/*
 * One deep-link rule read from the plugin config and checked by DeepLinkPlugin.matchesConfig. The
 * setters reject null lists, but host may be null.
 */
package app.tauri.deep_link;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import app.tauri.annotation.InvokeArg;

import java.util.List;

@InvokeArg
public final class AssociatedDomain {
    /**
     * Null accepts any host; otherwise it is compared with the URL host ignoring case.
     */
    private String host;
    /**
     * Defaults to https and http and is compared with the URL scheme ignoring case; an empty list
     * lets no URL match this domain.
     */
    private List<String> scheme = CollectionsKt.listOf(new String[] { "https", "http" });
    /**
     * Exact paths. With all four path lists empty, any path is accepted once scheme and host
     * match; as soon as any list has entries, the path must meet at least one of them.
     */
    private List<String> path = CollectionsKt.emptyList();
    private List<String> pathPattern = CollectionsKt.emptyList();
    private List<String> pathPrefix = CollectionsKt.emptyList();
    private List<String> pathSuffix = CollectionsKt.emptyList();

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
        Intrinsics.checkNotNullParameter(list, "<set-?>");
        this.path = list;
    }

    public final void setPathPattern(List<String> list)
    {
        Intrinsics.checkNotNullParameter(list, "<set-?>");
        this.pathPattern = list;
    }

    public final void setPathPrefix(List<String> list)
    {
        Intrinsics.checkNotNullParameter(list, "<set-?>");
        this.pathPrefix = list;
    }

    public final void setPathSuffix(List<String> list)
    {
        Intrinsics.checkNotNullParameter(list, "<set-?>");
        this.pathSuffix = list;
    }

    public final void setScheme(List<String> list)
    {
        Intrinsics.checkNotNullParameter(list, "<set-?>");
        this.scheme = list;
    }
}
