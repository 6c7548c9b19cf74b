// Stand-in for Nearby Connections' Payload.File: b its descriptor, c its size, d its Uri (set on a received copy).
package n2;

import android.net.Uri;
import android.os.ParcelFileDescriptor;
import java.io.File;

public final class k_2 {
    public final File a;
    public final ParcelFileDescriptor b;
    public final long c;
    public final Uri d;

    public k_2(File file, ParcelFileDescriptor pfd, long size, Uri uri) {
        a = file;
        b = pfd;
        c = size;
        d = uri;
    }
}
