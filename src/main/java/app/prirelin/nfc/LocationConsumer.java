package app.prirelin.nfc;

import android.location.Location;
import android.location.LocationManager;

import app.tauri.plugin.Invoke;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/** Passes each received location to the plugin's location-fix handler. */
public final class LocationConsumer implements Consumer {
    public final AtomicBoolean done;
    public final ArrayList locations;
    public final Invoke invoke;
    public final LocationManager manager;

    public LocationConsumer(AtomicBoolean done, ArrayList locations, Invoke invoke, LocationManager manager) {
        this.done = done;
        this.locations = locations;
        this.invoke = invoke;
        this.manager = manager;
    }

    /**
     * Raw Consumer: a non-Location argument throws ClassCastException. The shared done flag, list
     * and manager are passed through as given.
     */
    @Override
    public final void accept(Object obj) {
        VibeoutNfcPlugin.doLocationFixTask(this.done, this.locations, this.invoke, this.manager, (Location) obj);
    }
}
