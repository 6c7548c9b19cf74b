// Stand-in for Nearby Connections' ConnectionInfo: a the endpoint name, b the raw authentication token.
package n2;

public final class c_2 {
    public final String a;
    public final byte[] b;

    public c_2(String endpointName, byte[] rawToken) {
        a = endpointName;
        b = rawToken;
    }
}
