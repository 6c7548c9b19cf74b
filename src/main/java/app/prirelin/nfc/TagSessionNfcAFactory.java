/*
 * Supplies NfcA.get as a one-argument function, so TagSession.tech gets a null result when the tag
 * lacks NfcA.
 */
package app.prirelin.nfc;

import kotlin.jvm.functions.Function1;

import android.nfc.Tag;
import android.nfc.tech.NfcA;

final class TagSessionNfcAFactory extends kotlin.jvm.internal.Lambda implements Function1 {
    public static final TagSessionNfcAFactory INSTANCE = new TagSessionNfcAFactory();

    public TagSessionNfcAFactory() {
        super(1);
    }

    public NfcA invoke(Tag t) { return NfcA.get(t); }

    @Override
    public Object invoke(Object o) { return invoke((Tag) o); }
}
