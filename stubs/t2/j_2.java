// Stand-in for Google Play services' Task, under the shrunk name NearbyShare reads: already
// finished, failed when it holds an exception; b adds a failure listener.
package t2;

public final class j_2 {
    private final Exception failure;

    public j_2(Exception failure) {
        this.failure = failure;
    }

    public j_2 b(d listener) {
        if (failure != null) listener.w(failure);
        return this;
    }
}
