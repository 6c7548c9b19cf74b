// Stand-in for Nearby Connections' EndpointDiscoveryCallback.
package n2;

public abstract class j_2 {
    public abstract void onEndpointFound(String endpointId, h info);

    public abstract void onEndpointLost(String endpointId);
}
