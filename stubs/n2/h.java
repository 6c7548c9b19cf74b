// Stand-in for Nearby Connections' DiscoveredEndpointInfo: a the service id, b the endpoint name.
package n2;

public final class h {
    public final String a;
    public final String b;

    public h(String serviceId, String endpointName) {
        a = serviceId;
        b = endpointName;
    }
}
