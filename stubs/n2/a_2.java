// Stand-in for Nearby Connections' AdvertisingOptions: the fields NearbyShare sets (U the strategy).
package n2;

public final class a_2 {
    public o_2 U;
    public boolean V, W, X, Y, a0, c0, d0, e0, f0, g0, h0, n0, o0, p0, q0, t0, w0;
    public int i0, j0, u0, x0;
    public long l0;
    public int[] r0, s0;
}
