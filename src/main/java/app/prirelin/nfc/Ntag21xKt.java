package app.prirelin.nfc;

public final class Ntag21xKt {
    // Unsigned value of a byte.
    public static final int u(byte b) {
        // (byte) 0xF0 yields 240 here, where plain widening gives -16.
        return b & 0xFF;
    }
}
