package app.prirelin.nfc;

/** Resource ids. */
public final class R {
    private R() {}
    public static final class string { private string() {} public static final int vibeout_nfc_hce_description = 0x7f0f00bf; }
    public static final class xml { private xml() {} public static final int apduservice = 0x7f120000; }
}
