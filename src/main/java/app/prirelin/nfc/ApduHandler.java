/*
 * Emulates a file-based card that answers command APDUs. process reads the instruction byte:
 * SELECT goes to select, READ BINARY goes to readBinary, UPDATE BINARY is refused, and anything
 * else is rejected. A caller must first select the application by name, then select CC_FILE or
 * NDEF_FILE by id, then read in slices; appSelected and file carry that progress between calls.
 * The NDEF message is fetched from the ndef supplier on each use, and onNdefRead fires at most
 * once until the application is selected again.
 */
package app.prirelin.nfc;

import kotlin.collections.ArraysKt;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;

public final class ApduHandler {
    /**
     * Compared byte for byte with the SELECT-by-name data; only an exact match selects the
     * application.
     */
    private static final byte[] AID = { -46, 118, 0, 0, -123, 1, 1 };
    public static final int CC_FILE = 57603;
    public static final Companion Companion = new Companion(null);
    /**
     * Served as is when CC_FILE is selected; unlike the NDEF file it gets no length prefix.
     */
    private static final byte[] CC = { 0, 15, 32, 0, -1, 0, -1, 4, 6, -31, 4, 8, 0, 0, -1 };
    private static final byte[] CONDITIONS_NOT_SATISFIED = { 105, -123 };
    private static final byte[] FILE_NOT_FOUND = { 106, -126 };
    private static final byte[] INS_NOT_SUPPORTED = { 109, 0 };
    private static final int INS_READ_BINARY = 176;
    private static final int INS_SELECT = 164;
    private static final int INS_UPDATE_BINARY = 214;
    public static final int MAX_NDEF = 2048;
    public static final int NDEF_FILE = 57604;
    private static final byte[] OK = { -112, 0 };
    private static final byte[] SECURITY_NOT_SATISFIED = { 105, -126 };
    private static final byte[] WRONG_P1P2 = { 107, 0 };
    /**
     * Set only by a successful application select; selecting a file by id is refused while it is
     * false.
     */
    private boolean appSelected;
    /**
     * Either CC_FILE or NDEF_FILE; null means no file is selected, and READ BINARY then returns
     * CONDITIONS_NOT_SATISFIED.
     */
    private Integer file;
    /**
     * Keeps onNdefRead from firing more than once between application selects; deactivate leaves
     * it unchanged.
     */
    private boolean readReported;
    /**
     * Returns the current NDEF message or null; null makes both the application select and NDEF
     * reads fail.
     */
    private final Function0 ndef;
    private final Function0 onNdefRead;

    public ApduHandler(Function0 ndef, Function0 onNdefRead)
    {
        super();
        Intrinsics.checkNotNullParameter(ndef, "ndef");
        Intrinsics.checkNotNullParameter(onNdefRead, "onNdefRead");
        this.ndef = ndef;
        this.onNdefRead = onNdefRead;
    }

    // Default-argument constructor: bit 2 of the mask selects the no-op read callback
    public ApduHandler(Function0 ndef, Function0 onNdefRead, int defaultsMask, DefaultConstructorMarker marker)
    {
        this(ndef, (defaultsMask & 2) != 0 ? NoOpNdefRead.INSTANCE : onNdefRead);
    }

    /**
     * Builds the selected file's content, then returns the bytes from offset up to offset plus the
     * allowed length, cut short at the end of the content, with OK appended.
     */
    private final byte[] readBinary(byte[] apdu, int offset)
    {
        Integer currentFile = this.file;
        byte[] content;
        if (currentFile != null && currentFile.intValue() == 57603) {
            content = CC;
        } else if (currentFile != null && currentFile.intValue() == 57604) {
            byte[] message = (byte[]) this.ndef.invoke();
            if (message == null) {
                return CONDITIONS_NOT_SATISFIED;
            }
            // NDEF file content is the message prefixed by its two-byte length
            byte[] lengthPrefix = new byte[2];
            lengthPrefix[0] = (byte) (message.length >> 8);
            lengthPrefix[1] = (byte) (message.length & 255);
            content = ArraysKt.plus(lengthPrefix, message);
        } else {
            return CONDITIONS_NOT_SATISFIED;
        }

        // An offset equal to the content length is allowed and returns no data with OK; only
        // offsets past the end get WRONG_P1P2.
        if (offset > content.length) {
            return WRONG_P1P2;
        } else {
            int maxLength;
            // The last byte gives the expected length; for a five-byte APDU that is byte 4. A
            // value of 0, or an APDU without that byte, allows up to 256 bytes.
            if (apdu.length >= 5) {
                maxLength = Ntag21xKt.u(apdu[apdu.length - 1]);
                if (maxLength == 0) {
                    maxLength = 256;
                }
            } else {
                maxLength = 256;
            }

            int end = Math.min(content.length, offset + maxLength);
            Integer selectedFile = this.file;
            // Example: a 10-byte message gives 12 bytes of content. Reading from offset 0 with
            // length 2 returns only the prefix, end is 2, and nothing fires; the next read from
            // offset 2 with length 10 gives end 12 and fires onNdefRead.
            if (selectedFile != null && selectedFile.intValue() == 57604 && end > 2 && !this.readReported) {
                this.readReported = true;
                this.onNdefRead.invoke();
            }

            return ArraysKt.plus(ArraysKt.copyOfRange(content, offset, end), OK);
        }
    }

    /**
     * The data field is the number of bytes given by byte 4, starting at index 5; any bytes after
     * it are ignored. P1 of 4 selects by name, P1 of 0 selects a file by id, and any other P1 gets
     * WRONG_P1P2.
     */
    private final byte[] select(byte[] apdu, int p1)
    {
        if (apdu.length < 5) {
            return WRONG_P1P2;
        } else {
            int dataLength = Ntag21xKt.u(apdu[4]);
            int dataEnd = 5 + dataLength;
            // Rejects an APDU shorter than the length it declares, so copyOfRange never reads past
            // the end.
            if (apdu.length < dataEnd) {
                return WRONG_P1P2;
            } else {
                byte[] data = ArraysKt.copyOfRange(apdu, 5, dataEnd);
                byte[] response;
                if (p1 != 0) {
                    if (p1 != 4) {
                        return WRONG_P1P2;
                    }
                    // The application is offered only while ndef returns a message. A match clears
                    // the file and the read report, so each session starts without a selected
                    // file.
                    if (Arrays.equals(data, AID) && this.ndef.invoke() != null) {
                        this.appSelected = true;
                        this.file = null;
                        this.readReported = false;
                        response = OK;
                    } else {
                        response = FILE_NOT_FOUND;
                    }

                    return response;
                } else if (this.appSelected && dataLength == 2) {
                    // The two data bytes form the id, first byte high. Only 57603 and 57604 are
                    // accepted.
                    int fileId = Ntag21xKt.u(data[1]) | Ntag21xKt.u(data[0]) << 8;
                    switch (fileId) {
                        case 57603:
                        case 57604:
                            this.file = fileId;
                            return OK;
                        default:
                            return FILE_NOT_FOUND;
                    }
                } else {
                    return FILE_NOT_FOUND;
                }
            }
        }
    }

    /**
     * Clears the selection, so the application and a file must be selected again before any read.
     */
    public final void deactivate()
    {
        this.appSelected = false;
        this.file = null;
    }

    public final byte[] process(byte[] apdu)
    {
        Intrinsics.checkNotNullParameter(apdu, "apdu");
        // Fewer than four bytes cannot hold the instruction and both parameters. The class byte at
        // index 0 is never examined.
        if (apdu.length < 4) {
            return INS_NOT_SUPPORTED;
        } else {
            int instruction = Ntag21xKt.u(apdu[1]);
            int p1 = Ntag21xKt.u(apdu[2]);
            int p2 = Ntag21xKt.u(apdu[3]);
            if (instruction != 164) {
                if (instruction != 176) {
                    if (instruction != 214) {
                        return INS_NOT_SUPPORTED;
                    } else {
                        return SECURITY_NOT_SATISFIED;
                    }
                } else {
                    // P1 and P2 form the read offset, P1 high: P1 1 and P2 2 give offset 258.
                    return this.readBinary(apdu, p1 << 8 | p2);
                }
            } else {
                return this.select(apdu, p1);
            }
        }
    }

    /**
     * Each getter returns the shared array itself, not a copy, so callers must not write into it.
     */
    public static final class Companion {
        private Companion()
        {
            super();
        }

        public Companion(DefaultConstructorMarker marker)
        {
            this();
        }

        public final byte[] getAID()
        {
            return ApduHandler.AID;
        }

        public final byte[] getCC()
        {
            return ApduHandler.CC;
        }

        public final byte[] getCONDITIONS_NOT_SATISFIED()
        {
            return ApduHandler.CONDITIONS_NOT_SATISFIED;
        }

        public final byte[] getFILE_NOT_FOUND()
        {
            return ApduHandler.FILE_NOT_FOUND;
        }

        public final byte[] getINS_NOT_SUPPORTED()
        {
            return ApduHandler.INS_NOT_SUPPORTED;
        }

        public final byte[] getOK()
        {
            return ApduHandler.OK;
        }

        public final byte[] getSECURITY_NOT_SATISFIED()
        {
            return ApduHandler.SECURITY_NOT_SATISFIED;
        }

        public final byte[] getWRONG_P1P2()
        {
            return ApduHandler.WRONG_P1P2;
        }
    }
}
