/*
 * Declares an empty abstract base with no members or behavior.
 */
package app.prirelin.nfc;

public abstract class NfcBase {
}
