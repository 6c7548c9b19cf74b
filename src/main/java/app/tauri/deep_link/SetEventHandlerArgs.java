/*
 * Arguments of setEventHandler carrying the Channel for deep-link events. getHandler throws
 * Kotlin's UninitializedPropertyAccessException when no handler was set, rather than returning
 * null.
 */
package app.tauri.deep_link;

import kotlin.jvm.internal.Intrinsics;

import app.tauri.annotation.InvokeArg;
import app.tauri.plugin.Channel;

@InvokeArg
public final class SetEventHandlerArgs {
    public Channel handler;

    public final Channel getHandler()
    {
        Channel channel = this.handler;
        if (channel != null) {
            return channel;
        }
        Intrinsics.throwUninitializedPropertyAccessException("handler");
        throw null;
    }

    public final void setHandler(Channel channel)
    {
        Intrinsics.checkNotNullParameter(channel, "<set-?>");
        this.handler = channel;
    }
}
