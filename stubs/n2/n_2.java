// Stand-in for Nearby Connections' PayloadTransferUpdate: U the payload id, V the status
// (1 success, 2 failure, 3 in progress, 4 cancelled), W the total bytes, X the bytes transferred.
package n2;

public final class n_2 {
    public final long U;
    public final int V;
    public final long W;
    public final long X;

    public n_2(long payloadId, int status, long totalBytes, long bytesTransferred) {
        U = payloadId;
        V = status;
        W = totalBytes;
        X = bytesTransferred;
    }
}
