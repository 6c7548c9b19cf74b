/*
 * Builds raw command frames for a tag organised in 4-byte pages and decodes some of its answers.
 * It holds no state, so the single INSTANCE can be shared. Each builder returns a new array with
 * the opcode first and its arguments after, each cut to one byte.
 */
package app.prirelin.nfc;

import kotlin.collections.ArraysKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Ntag21x {
    public static final Ntag21x INSTANCE = new Ntag21x();

    public static final int GET_VERSION = 96;
    public static final int READ_SIG = 60;
    public static final int FAST_READ = 58;
    public static final int READ_CNT = 57;
    public static final int READ = 48;
    public static final int WRITE = 162;
    public static final int ACK = 10;
    public static final int PWD_AUTH = 27;

    public static final int FIRST_USER_PAGE = 4;
    public static final int CC_PAGE = 3;
    public static final int CC_MAGIC = 225;
    public static final int AUTH0_DISABLED = 255;
    public static final int ACCESS_PROT = 128;
    public static final int ACCESS_NFC_CNT_EN = 16;
    public static final int ACCESS_AUTHLIM_MASK = 7;

    private Ntag21x() {}

    public final byte[] getVersion() {
        return bytes(GET_VERSION);
    }

    public final byte[] getEMPTY_NDEF_PAGE() {
        // Same layout that ndefTlv gives an empty message: tag 3, length 0, terminator 254, then
        // one pad byte to fill the page.
        return bytes(3, 0, 254, 0);
    }

    public final byte[] pwdAuth(byte[] pwd) {
        if (pwd.length != 4) throw new IllegalArgumentException("PWD_AUTH takes a 4-byte password, got " + pwd.length);

        return ArraysKt.plus(bytes(PWD_AUTH), pwd);
    }

    public final byte[] read(int page) {
        return bytes(READ, page);
    }

    public final byte[] write(int page, byte[] data) {
        if (data.length != 4) throw new IllegalArgumentException("WRITE takes exactly 4 bytes, got " + data.length);

        return ArraysKt.plus(bytes(WRITE, page), data);
    }

    public final byte[] readCounter() {
        return bytes(READ_CNT, 2);
    }

    public final byte[] fastRead(int firstPage, int lastPage) {
        return bytes(FAST_READ, firstPage, lastPage);
    }

    public final byte[] readSignature() {
        return bytes(READ_SIG, 0);
    }

    public final int parseCounter(byte[] response) {
        if (response.length < 3) throw new IllegalArgumentException("READ_CNT answered " + response.length + " bytes");

        // Little-endian 24-bit value from the first three bytes, so {1, 2, 0} gives 1 + 2*256 =
        // 513; extra bytes are ignored.
        return Ntag21xKt.u(response[0]) | Ntag21xKt.u(response[1]) << 8 | Ntag21xKt.u(response[2]) << 16;
    }

    // Tag and length bytes, the message, and the terminator byte.
    public final int tlvSize(int ndefLength) {
        // Unpadded, unlike ndefTlv: 10 bytes gives 2+10+1 = 13, and 300 gives 4+300+1 = 305.
        return ((ndefLength < 255) ? 2 : 4) + ndefLength + 1;
    }

    public final byte[] ndefTlv(byte[] message) {
        int length = message.length;

        if (length > 65534) throw new IllegalArgumentException("NDEF message too long: " + length + " bytes");

        // From 255 bytes up, the length byte is 255 followed by the length big-endian, so 300
        // gives 3, 255, 1, 44.
        byte[] header = (length < 255) ? bytes(3, length) : bytes(3, 255, length >> 8, length & 255);

        byte[] tlv = ArraysKt.plus(ArraysKt.plus(header, message), bytes(254));

        // Zero padding up to whole pages: a 10-byte message makes a 13-byte TLV, padded to 16.
        int totalLength = 4 * ((tlv.length + 3) / 4);

        byte[] result = Arrays.copyOf(tlv, totalLength);

        return result;
    }

    public final List<kotlin.ranges.IntRange> fastReadChunks(int firstPage, int lastPage, int maxResponseBytes) {
        if (lastPage < firstPage) throw new IllegalArgumentException("last page before first");

        // With 64-byte responses, (64-2)/4 = 15 pages per read, so pages 4..39 split into 4..18,
        // 19..33 and 34..39. Sizes below 6 still read one page at a time.
        int pages = (maxResponseBytes - 2) / 4;
        int perRead = Math.max(1, (pages));

        List<kotlin.ranges.IntRange> chunks = new ArrayList<>();

        int page = firstPage;
        while (page <= lastPage) {
            int end = Math.min(lastPage, page + perRead - 1);

            chunks.add(new kotlin.ranges.IntRange(page, end));

            page = end + 1;
        }

        return chunks;
    }

    public final int accessWithPassword(int access, boolean protectRead, int authLim) {
        if (authLim < 0 || authLim >= 8) throw new IllegalArgumentException("AUTHLIM is 0-7, got " + authLim);

        // Read protection keeps bits 3-7 and sets bit 7; without it, bit 7 and the low three bits
        // are cleared. AUTHLIM then fills bits 0-2, so access 0x17 with authLim 2 gives 0x92, or
        // 0x12 without read protection.
        int a = protectRead ? (access & 0xf8 | 128) : (access & 0x78);

        return (a | authLim) & 0xff;
    }

    public final int mirrorByte(int configBits, boolean uid, boolean counter, int position) {
        if (position < 0 || position >= 4) throw new IllegalArgumentException("mirror byte is 0-3, got " + position);

        int mask = (counter ? 2 : 0) | (uid ? 1 : 0);

        // Keeps the low four config bits, puts position in bits 4-5, uid in bit 6 and counter in
        // bit 7. So 0x0A with both flags set and position 2 gives 0xEA.
        return (configBits & 15 | position << 4 | mask << 6) & 0xff;
    }

    private final byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];

        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];

        return bytes;
    }
}
