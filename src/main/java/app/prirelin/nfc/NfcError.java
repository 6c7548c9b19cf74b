/*
 * Checked exception that pairs its message with a short string code, returned by getCode.
 */
package app.prirelin.nfc;

public final class NfcError extends Exception {
    private final String code;

    public NfcError(String code, String message) {
        super(message);
        this.code = code;
    }

    public final String getCode() {
        return code;
    }
}
