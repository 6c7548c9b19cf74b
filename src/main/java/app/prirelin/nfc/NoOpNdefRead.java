/*
 * Callback that does nothing, used by ApduHandler's default-argument constructor when no NDEF read
 * callback is passed.
 */
package app.prirelin.nfc;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

// No-op default for the NDEF read callback
final class NoOpNdefRead extends Lambda implements Function0 {
    public static final NoOpNdefRead INSTANCE = new NoOpNdefRead();

    public NoOpNdefRead()
    {
        super(0);
    }

    public final void invokeVoid()
    {
    }

    /**
     * Returns Unit to meet the Function0 contract.
     */
    @Override
    public Object invoke()
    {
        invokeVoid();
        return Unit.INSTANCE;
    }
}
