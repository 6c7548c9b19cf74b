package app.tauri.deep_link;

import P3.e_2;

import app.tauri.annotation.InvokeArg;
import app.tauri.plugin.Channel;

@InvokeArg
public final class SetEventHandlerArgs {
    public Channel handler;

    /**
     * Never returns null. If the handler was never set, this ends in an exception instead.
     */
    public final Channel getHandler()
    {
        Channel channel = this.handler;
        if (channel != null) {
            return channel;
        }
        e_2.g("handler");
        throw null;
    }

    public final void setHandler(Channel channel)
    {
        e_2.e("<set-?>", channel);
        this.handler = channel;
    }
}
