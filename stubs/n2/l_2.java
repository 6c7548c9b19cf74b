// Stand-in for Nearby Connections' Payload: a its id, b its type (1 bytes, 2 file), c the bytes, d the file.
package n2;

import java.io.InputStream;

public final class l_2 {
    public final long a;
    public final int b;
    public final byte[] c;
    public final k_2 d;

    public l_2(long id, int type, byte[] bytes, k_2 file, InputStream stream) {
        a = id;
        b = type;
        c = bytes;
        d = file;
    }
}
