// Stand-in for Google Play services' OnFailureListener, under the shrunk name NearbyShare reads.
package t2;

public interface d {
    void w(Exception e);
}
