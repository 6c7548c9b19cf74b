// Stand-in for Nearby Connections' Strategy; Y the one NearbyShare uses.
package n2;

public final class o_2 {
    public static final o_2 Y = new o_2();
}
