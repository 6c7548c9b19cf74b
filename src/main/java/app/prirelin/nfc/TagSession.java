/*
 * Wraps one discovered Tag under a string handle and keeps at most one connected technology in
 * open. tech builds a technology through a factory and reuses the open one when its class matches
 * and it is still connected. Otherwise it closes the old one with reset before connecting the new
 * one. present always drops the cached connection first, then probes by connecting and closing the
 * first technology the tag offers. techNames reports the advertised technology names in short
 * form.
 */
package app.prirelin.nfc;

import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One connected tag. Android exposes technologies as separate single-connect
 * objects rather than one multi-protocol handle, so the session connects lazily
 * on first use and caches the connected technology. Connecting one closes the
 * previously open one.
 */
public final class TagSession {
    private final String handle;
    private final Tag tag;
    /**
     * The technology last connected by tech, or null after reset; only one is held because every
     * new connect calls reset first.
     */
    private TagTechnology open;

    public TagSession(String handle, Tag tag) {
        this.handle = handle;
        this.tag = tag;
    }

    public String getHandle() { return handle; }

    public Tag getTag() { return tag; }

    public NfcA nfcA() { return tech("NfcA", TagSessionNfcAFactory.INSTANCE); }

    /** Does the tag still answer? Opens/closes the discovered technology. */
    public boolean present() {
        // After this reset, a present call leaves nothing open, so the next tech call must connect
        // again.
        reset();
        // Technologies are tried in a fixed order and the first one the tag offers is used; a tag
        // offering none counts as absent.
        TagTechnology t = NfcA.get(tag);
        if (t == null) t = NfcB.get(tag);
        if (t == null) t = NfcF.get(tag);
        if (t == null) t = NfcV.get(tag);
        if (t == null) t = IsoDep.get(tag);
        if (t == null) t = Ndef.get(tag);
        if (t == null) return false;
        try {
            t.connect();
            t.close();
            return true;
        } catch (Exception e) {
            // Any failure to connect or close is reported as absent rather than thrown.
            return false;
        }
    }

    /** Drop the current connection. */
    public void reset() {
        try {
            TagTechnology current = open;
            if (current != null) current.close();
        } catch (Exception ignored) {
        }
        // Close failures are swallowed above, and open is cleared either way, so a technology
        // whose close failed is never handed out again.
        open = null;
    }

    public <T extends TagTechnology> T tech(String name, Function1 factory) {
        try {
            // A null from the factory means the tag lacks the technology and becomes an
            // UNSUPPORTED error naming it.
            TagTechnology t = (TagTechnology) factory.invoke(tag);
            if (t == null) {
                throw new NfcError("UNSUPPORTED", "This tag does not speak " + name + ".");
            }
            TagTechnology current = open;
            // Reuse needs both the same class and a live connection; a dropped connection of the
            // same class falls through to a fresh connect.
            if (current != null && current.getClass().equals(t.getClass()) && current.isConnected()) {
                return (T) current;
            }
            reset();
            try {
                // IOException and SecurityException from connect both become TAG_LOST; open stays
                // null because reset already ran.
                t.connect();
            } catch (IOException e) {
                throw new NfcError("TAG_LOST", "The tag moved away.");
            } catch (SecurityException e) {
                throw new NfcError("TAG_LOST", "The tag moved away.");
            }
            open = t;
            return (T) t;
        } catch (Throwable thrown) {
            // NfcError and every other throwable reach the caller unchanged, without a wrapping
            // exception.
            throw sneakyThrow(thrown);
        }
    }

    /** Technology names this tag advertises. */
    public List<String> techNames() {
        String[] techList = tag.getTechList();
        List<String> names = new ArrayList<>(techList.length);
        for (String raw : techList) {
            // Keeps the text after the last dot, so "android.nfc.tech.NfcA" becomes "NfcA"; a name
            // with no dot is kept whole.
            names.add(StringsKt.substringAfterLast(raw, '.', raw));
        }
        return names;
    }

    // Rethrows any throwable without declaring its checked type.
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
