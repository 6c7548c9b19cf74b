/*
 * Receives view intents carrying a URL: the one that launched the activity in load, and later ones
 * in onNewIntent. Only URLs that matchesConfig accepts against the config's mobile list are kept.
 * An accepted URL becomes currentUrl and is sent as {url} over eventChannel if a channel has been
 * set through setEventHandler. getCurrent returns currentUrl on request. If load runs before
 * setEventHandler, the launch URL is not sent and can only be had through getCurrent.
 */
package app.tauri.deep_link;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.PatternMatcher;
import android.webkit.WebView;

import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Channel;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

@TauriPlugin
public final class DeepLinkPlugin extends Plugin {
    public final Activity activity;
    /**
     * Null until setEventHandler is called; a later call replaces the channel.
     */
    public Channel eventChannel;
    /**
     * Last accepted URL; null until one matches. A rejected URL leaves it unchanged.
     */
    public String currentUrl;
    /**
     * Set in load; while it is null, matchesConfig rejects every URL.
     */
    public PluginConfig config;

    public DeepLinkPlugin(Activity activity)
    {
        super(activity);
        Intrinsics.checkNotNullParameter(activity, "activity");
        this.activity = activity;
    }

    /**
     * True if any configured domain accepts the URL. A domain accepts when one of its schemes
     * equals the URL scheme ignoring case, its host is null or equals the URL host ignoring case,
     * and the path passes its rules. A null or empty config, an unparsable URL or a URL without a
     * scheme gives false.
     */
    public final boolean matchesConfig(String str)
    {
        PluginConfig pluginConfig = this.config;
        if (pluginConfig != null) {
            List<AssociatedDomain> mobile = pluginConfig.getMobile();
            if (!mobile.isEmpty()) {
                Uri uri = null;
                try {
                    Uri parse = Uri.parse(str);
                    Intrinsics.checkNotNullExpressionValue(parse, "parse(this)");
                    uri = parse;
                }
                catch (Exception e) {
                }
                if (uri == null) {
                    return false;
                }
                String scheme = uri.getScheme();
                if (scheme == null) {
                    return false;
                }
                String host = uri.getHost();
                String path = uri.getPath();
                // A URL without a path is matched as the empty path.
                if (path == null) {
                    path = "";
                }
                Iterator<AssociatedDomain> domains = mobile.iterator();
                while (domains.hasNext()) {
                    AssociatedDomain associatedDomain = domains.next();
                    Iterable<String> schemes = associatedDomain.getScheme();
                    if (!(schemes instanceof Collection) || !((Collection) schemes).isEmpty()) {
                        Iterator<String> schemeIterator = schemes.iterator();
                        do {
                            if (!schemeIterator.hasNext()) {
                                break;
                            }
                            String candidateScheme = schemeIterator.next();
                            if (StringsKt.equals(candidateScheme, scheme, true)) {
                                // A set host rejects URLs with a different host or with none; the
                                // break leaves the scheme loop, so the next domain is tried.
                                if (associatedDomain.getHost() != null && !StringsKt.equals(host, associatedDomain.getHost(), true)) {
                                    break;
                                }
                                Iterable<String> paths = associatedDomain.getPath();
                                boolean matched = true;
                                if (!(paths instanceof Collection) || !((Collection) paths).isEmpty()) {
                                    Iterator<String> pathIterator = paths.iterator();
                                    do {
                                        if (!pathIterator.hasNext()) {
                                            break;
                                        }
                                        // Exact, case-sensitive comparison with each listed path.
                                        if (Intrinsics.areEqual(pathIterator.next(), path)) {
                                            return matched;
                                        }
                                    } while (true);
                                }
                                Iterable<String> pathPattern = associatedDomain.getPathPattern();
                                if (!(pathPattern instanceof Collection) || !((Collection) pathPattern).isEmpty()) {
                                    for (String pattern : pathPattern) {
                                        boolean patternMatched = false;
                                        PatternMatcher patternMatcher;
                                        try {
                                            // Type 2 is PatternMatcher.PATTERN_SIMPLE_GLOB; a
                                            // pattern that throws counts as not matching.
                                            patternMatcher = new PatternMatcher(pattern, 2);
                                            patternMatched = patternMatcher.match(path);
                                        }
                                        catch (Exception e) {
                                        }
                                        if (patternMatched) {
                                            return matched;
                                        }
                                    }
                                }
                                Iterable<String> pathPrefix = associatedDomain.getPathPrefix();
                                if (!(pathPrefix instanceof Collection) || !((Collection) pathPrefix).isEmpty()) {
                                    for (String prefix : pathPrefix) {
                                        // Prefix and suffix tests are case-sensitive. Example:
                                        // with pathPrefix "/invite", a URL with scheme HTTPS, the
                                        // domain's host in other letter case and path "/invite/42"
                                        // matches, while path "/Invite/42" does not.
                                        if (StringsKt.startsWith(path, prefix, false)) {
                                            return matched;
                                        }
                                    }
                                }
                                Iterable<String> pathSuffix = associatedDomain.getPathSuffix();
                                if (!(pathSuffix instanceof Collection) || !((Collection) pathSuffix).isEmpty()) {
                                    for (String suffix : pathSuffix) {
                                        if (path.endsWith(suffix)) {
                                            return matched;
                                        }
                                    }
                                }
                                // A domain without any path rules matches every path
                                if (!associatedDomain.getPath().isEmpty() || !associatedDomain.getPathPattern().isEmpty() || !associatedDomain.getPathPrefix().isEmpty() || !associatedDomain.getPathSuffix().isEmpty()) {
                                    // A domain that has path rules but no hit rejects the URL, and
                                    // the break below moves on to the next domain.
                                    matched = false;
                                }
                                if (matched) {
                                    return true;
                                }
                                break;
                            }
                        } while (true);
                    }
                }
                return false;
            }
        }
        return false;
    }

    @Command
    public final void getCurrent(Invoke invoke)
    {
        Intrinsics.checkNotNullParameter(invoke, "invoke");
        JSObject jsObject = new JSObject();
        // url holds currentUrl, which is null if no URL has been accepted yet.
        jsObject.put("url", this.currentUrl);
        invoke.resolve(jsObject);
    }

    @Override              // app.tauri.plugin.Plugin
    public final void load(WebView view)
    {
        // The config is stored before the intent is examined, so both this matchesConfig call and
        // later onNewIntent calls can use it.
        PluginConfig pluginConfig = (PluginConfig) getConfig(PluginConfig.class);
        this.config = pluginConfig;
        Intent intent = this.activity.getIntent();
        String action = intent.getAction();
        // Only the two view actions are handled; other intents, and intents without data, leave
        // the state untouched.
        if (!Intrinsics.areEqual(action, "android.intent.action.VIEW") && !Intrinsics.areEqual(action, "org.chromium.arc.intent.action.VIEW")) {
            return;
        }
        if (intent.getData() != null) {
            // The string form of the intent's data Uri, which matchesConfig parses again.
            String uri = String.valueOf(intent.getData());
            if (matchesConfig(uri)) {
                this.currentUrl = uri;
                JSObject jsObject = new JSObject();
                jsObject.put("url", this.currentUrl);
                Channel channel = this.eventChannel;
                if (channel != null) {
                    channel.send(jsObject);
                }
            }
        }
    }

    @Override              // app.tauri.plugin.Plugin
    public final void onNewIntent(Intent intent)
    {
        // Handles intents that arrive while the activity is running, the same way load handles the
        // launch intent; it depends on the config that load stored.
        String action = intent.getAction();
        if (!Intrinsics.areEqual(action, "android.intent.action.VIEW") && !Intrinsics.areEqual(action, "org.chromium.arc.intent.action.VIEW")) {
            return;
        }
        if (intent.getData() != null) {
            String uri = String.valueOf(intent.getData());
            if (matchesConfig(uri)) {
                this.currentUrl = uri;
                JSObject jsObject = new JSObject();
                jsObject.put("url", this.currentUrl);
                Channel channel = this.eventChannel;
                if (channel != null) {
                    channel.send(jsObject);
                }
            }
        }
    }

    @Command
    public final void setEventHandler(Invoke invoke)
    {
        Intrinsics.checkNotNullParameter(invoke, "invoke");
        // getHandler throws if the arguments carry no handler, and resolve is then never reached.
        this.eventChannel = ((SetEventHandlerArgs)invoke.parseArgs(SetEventHandlerArgs.class)).getHandler();
        invoke.resolve();
    }

    public static final class Companion {
    }
}
