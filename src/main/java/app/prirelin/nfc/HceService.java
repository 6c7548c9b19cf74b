/*
 * Host card emulation service that answers a reader's command APDUs by handing them to an
 * ApduHandler fed from the shared HceState. On creation it restores any persisted message, so a
 * process started by the system for a tap still has bytes to serve.
 */
package app.prirelin.nfc;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Unit;

import android.content.Context;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

/** Presents the mirrored message to an NFC reader tapping this phone. */
public final class HceService extends HostApduService {
    /**
     * Both lambdas read HceState each time they are invoked, so later changes to the message or
     * callback need no new handler.
     */
    private final ApduHandler handler = new ApduHandler(
        () -> HceState.INSTANCE.getMessage(),
        () -> {
            // onRead is null when no listener is registered; the lambda still returns Unit because
            // a Kotlin Function0 must return a value.
            kotlin.jvm.functions.Function0 onRead = HceState.INSTANCE.getOnRead();
            if (onRead != null) onRead.invoke();
            return Unit.INSTANCE;
        }
    );

    public void onCreate() {
        super.onCreate();
        HceState state = HceState.INSTANCE;
        Context applicationContext = this.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        state.restore(applicationContext);
    }

    public void onDeactivated(int reason) {
        this.handler.deactivate();
    }

    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
        Intrinsics.checkNotNullParameter(commandApdu, "commandApdu");
        return this.handler.process(commandApdu);
    }
}
