// Stand-in for Nearby Connections' ConnectionResolution: a its Status.
package n2;

import com.google.android.gms.common.api.Status;

public final class f_2 {
    public final Status a;

    public f_2(Status status) {
        a = status;
    }
}
