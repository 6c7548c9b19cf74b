package app.prirelin.nfc;

import E3.h;

import O3.a_2;

import P3.f_2;

// No-op default for the NDEF read callback
final class ApduHandler$1 extends f_2 implements a_2 {
    public static final ApduHandler$1 INSTANCE = new ApduHandler$1();

    public ApduHandler$1()
    {
        super(0);
    }

    /**
     * Does nothing, so NDEF reads go unreported when this default is used.
     */
    public final void invokeVoid()
    {
    }

    @Override
    public Object invoke()
    {
        invokeVoid();
        return h.c;
    }
}
