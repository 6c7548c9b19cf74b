// Stand-in for Nearby Connections' DiscoveryOptions: the fields NearbyShare sets (U the strategy).
package n2;

public final class i_2 {
    public o_2 U;
    public boolean V, W, X, Y, a0, b0, c0, d0, j0, k0, l0, m0;
    public int e0, f0;
    public long h0;
    public int[] i0;
}
