/*
 * Turns a Play services task failure into one of two NearbyShare static handlers, so one listener
 * class serves both discovery and advertising failures.
 */
package app.prirelin.nfc;

import com.google.android.gms.tasks.OnFailureListener;

/** Routes a failed task to the NearbyShare handler selected by kind. */
public final class NearbyShareFailureCallback implements OnFailureListener {
    public final int kind;
    public final NearbyShare share;

    public NearbyShareFailureCallback(NearbyShare share, int kind) {
        this.kind = kind;
        this.share = share;
    }

    @Override
    public final void onFailure(Exception it) {
        // Kind 0 goes to the discovery handler; every other value, negatives included, goes to the
        // advertising handler.
        switch (this.kind) {
            case 0: NearbyShare.onDiscoverFailed(this.share, it); break;
            default: NearbyShare.onAdvertiseFailed(this.share, it); break;
        }
    }
}
