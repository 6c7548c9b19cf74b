/*
 * Turns a task failure for one named endpoint into one of four NearbyShare static handlers,
 * passing the stored share, the endpoint name and the exception. The int fixed at construction
 * picks the handler.
 */
package app.prirelin.nfc;

import com.google.android.gms.tasks.OnFailureListener;

/** Routes a failed task for a named endpoint to the NearbyShare handler selected by kind. */
public final class NearbyShareNamedFailureCallback implements OnFailureListener {
    public final int kind;
    public final NearbyShare share;
    public final String name;

    public NearbyShareNamedFailureCallback(NearbyShare share, String name, int kind) {
        this.kind = kind;
        this.share = share;
        this.name = name;
    }

    @Override
    public final void onFailure(Exception it) {
        // Kinds 0, 1 and 2 pick connection request, file send and accept; any other value is
        // handled as a send failure.
        switch (this.kind) {
            case 0: NearbyShare.onRequestConnectionFailed(this.share, this.name, it); break;
            case 1: NearbyShare.onSendFileFailed(this.share, this.name, it); break;
            case 2: NearbyShare.onAcceptFailed(this.share, this.name, it); break;
            default: NearbyShare.onSendFailed(this.share, this.name, it); break;
        }
    }
}
