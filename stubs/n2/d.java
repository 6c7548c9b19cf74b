// Stand-in for Nearby Connections' ConnectionLifecycleCallback.
package n2;

public abstract class d {
    public abstract void onConnectionInitiated(String endpointId, c_2 info);

    public abstract void onConnectionResult(String endpointId, f_2 result);

    public abstract void onDisconnected(String endpointId);
}
