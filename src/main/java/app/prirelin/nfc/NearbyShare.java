/*
 * Wraps a Nearby Connections client so two phones can find each other under one service id,
 * connect, and exchange byte arrays and files. Every client event and every task failure becomes a
 * call on a single Listener. Discovery and advertising share one strategy and one lifecycle
 * callback, so both sides see connection requests, results and disconnects the same way. Payloads
 * reach the listener only after accept registers the payload callback. File payloads are kept in
 * filePayloads by id until a final transfer update, which is how progress, completion and failure
 * are matched back to the listener.
 */
package app.prirelin.nfc;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import n2.h;
import n2.k_2;
import n2.l_2;
import n2.m_2;
import n2.n_2;
import n2.o_2;

public final class NearbyShare {
    public static final Companion Companion = new Companion(null);

    /**
     * Used as the service id for both advertising and discovery, and as the filter in
     * onEndpointFound, so only phones running with the same value see each other.
     */
    private static final String SERVICE_ID = "app.prirelin.nfc.SHARE";
    private final Listener listener;
    private final n2.g client;
    /**
     * Shared by discover and advertise, so both ends hand the client the same value.
     */
    private final o_2 strategy = o_2.Y;
    /**
     * Keyed by payload id. Holds incoming files and files queued by sendFile until a success,
     * failure or cancel update removes them. Both sendFile and the payload callback write to it,
     * hence the concurrent map.
     * A failed send removes its entry too, and closes its file.
     */
    private final ConcurrentHashMap<Long, l_2> filePayloads = new ConcurrentHashMap<>();

    /**
     * Passed to both requestConnection and startAdvertising, so the requesting and the advertising
     * phone get the same listener events for one connection.
     */
    private final n2.d lifecycleCallback = new n2.d() {
        @Override
        public void onConnectionInitiated(String endpointId, n2.c_2 info) {
            // The four-digit code from the connection token goes to the listener so the user can
            // compare it on both phones before calling accept or reject.
            NearbyShare.this.listener.onConnectionRequested(endpointId, info.a, digits(info.b));
        }

        @Override
        public void onConnectionResult(String endpointId, n2.f_2 result) {
            Status status = result.a;
            // Status code 0 is success. Any code other than 0 and 8004 goes to onFailed with the
            // status message, or with a fixed text when that message is null.
            switch (status.getStatusCode()) {
                case 0:
                    NearbyShare.this.listener.onConnected(endpointId);
                    break;
                case 8004: // STATUS_CONNECTION_REJECTED
                    NearbyShare.this.listener.onRejected(endpointId);
                    break;
                default:
                    String message = status.getStatusMessage();

                    NearbyShare.this.listener.onFailed(endpointId, (message == null) ? "Could not connect." : message);
                    break;
            }
        }

        @Override
        public void onDisconnected(String endpointId) {
            NearbyShare.this.listener.onDisconnected(endpointId);
        }
    };

    private final m_2 payloadCallback = new m_2() {
        @Override
        public void onPayloadReceived(String endpointId, l_2 payload) {
            // Payload types other than bytes and file are dropped. Byte payloads are delivered at
            // once and never enter filePayloads, so their transfer updates stop at the null check
            // below.
            switch (payload.b) {
                case 1: // Payload.Type.BYTES
                    byte[] bytes = payload.c;
                    if (bytes != null) NearbyShare.this.listener.onPayload(endpointId, bytes);
                    break;
                case 2: // Payload.Type.FILE
                    // The file's content arrives through later transfer updates; storing the
                    // payload lets those updates find it and its file part when the transfer ends.
                    filePayloads.put(payload.a, payload);
                    break;
            }
        }

        @Override
        public void onPayloadTransferUpdate(String endpointId, n_2 update) {
            // Ids not in the map, such as byte payloads or finished files, stop here with no
            // listener call.
            l_2 payload = filePayloads.get(update.U);
            if (payload == null) return;

            switch (update.V) {
                case 1: // PayloadTransferUpdate.Status.SUCCESS
                    // Removing the entry first means any later update for the same id returns
                    // early.
                    filePayloads.remove(update.U);

                    k_2 file = payload.d;
                    Uri uri = (file != null) ? file.d : null;
                    // A payload whose file part carries a URI is reported as received; otherwise
                    // it is reported as sent.
                    if (uri != null) NearbyShare.this.listener.onFileReceived(endpointId, update.U, uri);
                    else NearbyShare.this.listener.onFileSent(endpointId, update.U);
                    break;
                case 2: // PayloadTransferUpdate.Status.FAILURE
                case 4: // PayloadTransferUpdate.Status.CANCELED
                    filePayloads.remove(update.U);
                    NearbyShare.this.listener.onFileFailed(endpointId, update.U);
                    break;
                default: // PayloadTransferUpdate.Status.IN_PROGRESS
                    // Any other status goes out as progress, with update.X passed as
                    // bytesTransferred and update.W as totalBytes.
                    NearbyShare.this.listener.onFileProgress(endpointId, update.U, update.X, update.W);
                    break;
            }
        }
    };

    public NearbyShare(Context context, Listener listener) {
        this.listener = listener;

        this.client = Nearby.getConnectionsClient(context);
    }

    /**
     * Each failure helper turns a task exception into onFailed, using the exception message when
     * there is one and a fixed text otherwise.
     */
    static void onRequestConnectionFailed(NearbyShare this$0, String endpointId, Exception e) {
        Listener listener = this$0.listener;
        String message = e.getMessage();

        listener.onFailed(endpointId, (message == null) ? "Could not reach that phone." : message);
    }

    static void onDiscoverFailed(NearbyShare this$0, Exception e) {
        Listener listener = this$0.listener;
        String message = e.getMessage();

        // Discovery and advertising are not tied to one endpoint, so their failures report an
        // empty endpoint id.
        listener.onFailed("", (message == null) ? "Could not start looking for nearby phones." : message);
    }

    static void onSendFailed(NearbyShare this$0, String endpointId, Exception e) {
        Listener listener = this$0.listener;
        String message = e.getMessage();

        listener.onFailed(endpointId, (message == null) ? "Could not send." : message);
    }

    static void onSendFileFailed(NearbyShare this$0, String endpointId, Exception e) {
        Listener listener = this$0.listener;
        String message = e.getMessage();

        listener.onFailed(endpointId, (message == null) ? "Could not send the file." : message);
    }

    static void onAcceptFailed(NearbyShare this$0, String endpointId, Exception e) {
        Listener listener = this$0.listener;
        String message = e.getMessage();

        listener.onFailed(endpointId, (message == null) ? "Could not accept." : message);
    }

    static void onAdvertiseFailed(NearbyShare this$0, Exception e) {
        Listener listener = this$0.listener;
        String message = e.getMessage();

        listener.onFailed("", (message == null) ? "Could not start advertising." : message);
    }

    // Four-digit code derived from the connection's token bytes, shown to both sides.
    private static String digits(byte[] token) {
        // Rolling hash mod 9973: each signed byte is multiplied by a weight that gains a factor of
        // 31 each step, and the product is added to the running value. For token {1, 2}, h is 1
        // and the weight 31 after the first byte; after the second, h is 2*31+1 = 63, which gives
        // "0063". An empty token gives "0000".
        int weight = 1;
        int h = 0;

        for (byte b : token) {
            int next = b * weight + h;
            weight = weight * 31 % 9973;
            // Java's % keeps the sign, so negative bytes can leave h between -9972 and 9972.
            // Math.abs below folds that into four digits; a single byte -1 gives "0001".
            h = next % 9973;
        }

        return String.format(Locale.US, "%04d", Math.abs(h));
    }

    /**
     * Stateless; the public constructor takes a Kotlin marker and only calls the private one.
     */
    public static final class Companion {
        private Companion() {}
        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }

    public void requestConnection(String endpointId, String name) {
        // name is the local display name offered to the other phone. Results come back through
        // lifecycleCallback; a failure to start the request goes to onFailed.
        Task<Void> task = client.requestConnection(name, endpointId, lifecycleCallback);
        task.addOnFailureListener(e -> onRequestConnectionFailed(this, endpointId, e));
    }

    public void accept(String endpointId) {
        // payloadCallback is registered only here, so no payload from an endpoint reaches the
        // listener until that endpoint is accepted.
        client.acceptConnection(endpointId, payloadCallback).addOnFailureListener(e -> onAcceptFailed(this, endpointId, e));
    }

    public void reject(String endpointId) {
        // The task result is not observed, here and in disconnect.
        client.rejectConnection(endpointId);
    }

    public void disconnect(String endpointId) {
        client.disconnectFromEndpoint(endpointId);
    }

    public void discover() {
        // Built on each call. Found endpoints are passed on only when info.a equals SERVICE_ID,
        // while lost endpoints are passed on unfiltered.
        n2.j_2 discoveryCallback = new n2.j_2() {
            @Override
            public void onEndpointFound(String endpointId, h info) {
                if (SERVICE_ID.equals(info.a)) NearbyShare.this.listener.onEndpointFound(endpointId, info.b);
            }

            @Override
            public void onEndpointLost(String endpointId) {
                NearbyShare.this.listener.onEndpointLost(endpointId);
            }
        };

        // Each flag gets a fixed value here, then is reconciled against the medium list below
        // before the options go to the client.
        n2.i_2 options = new n2.i_2();
        options.V = false;
        options.W = true;
        options.X = true;
        options.Y = false;
        options.a0 = true;
        options.b0 = true;
        options.c0 = true;
        options.d0 = false;
        options.e0 = 0;
        options.f0 = 0;
        options.h0 = 0L;
        options.j0 = true;
        options.k0 = false;
        options.l0 = true;
        options.m0 = true;
        options.U = strategy;

        // An explicit medium list replaces the default mediums.
        int[] discoveryMediums = options.i0;
        if (discoveryMediums != null && discoveryMediums.length > 0) {
            options.X = false;
            options.W = false;
            options.b0 = false;
            options.c0 = false;
            options.a0 = false;
            // Each listed value re-enables one flag: 2 sets W, 4 X, 5 a0, 6 c0 and 7 b0. 11 is
            // accepted but sets nothing, and any other value is only logged, so an unknown entry
            // does not stop discovery.
            for (int i = 0; i < discoveryMediums.length; i++) {
                int medium = discoveryMediums[i];
                switch (medium) {
                    case 2:
                        options.W = true;
                        break;
                    case 11:
                        break;
                    case 4:
                        options.X = true;
                        break;
                    case 5:
                        options.a0 = true;
                        break;
                    case 6:
                        options.c0 = true;
                        break;
                    case 7:
                        options.b0 = true;
                        break;
                    default:
                        Log.d("NearbyConnections", "Illegal discovery medium " + medium);
                        break;
                }
            }
        }

        Task<Void> task = client.startDiscovery(SERVICE_ID, discoveryCallback, options);
        task.addOnFailureListener(e -> onDiscoverFailed(this, e));
    }

    public void stopDiscovery() {
        client.stopDiscovery();
    }

    public void advertise(String name) {
        // Same pattern as discover: fixed values, then the medium lists, then two pairs of linked
        // settings are brought into agreement.
        n2.a_2 options = new n2.a_2();
        options.V = true;
        options.W = true;
        options.X = true;
        options.Y = true;
        options.a0 = false;
        options.c0 = true;
        options.d0 = true;
        options.e0 = true;
        options.f0 = false;
        options.g0 = false;
        options.h0 = false;
        options.i0 = 0;
        options.j0 = 0;
        options.l0 = 0L;
        options.n0 = false;
        options.o0 = true;
        options.p0 = false;
        options.q0 = true;
        options.t0 = true;
        options.u0 = 0;
        options.w0 = true;
        options.x0 = 0;
        options.U = strategy;

        // An explicit medium list replaces the default mediums.
        int[] advertisingMediums = options.r0;
        if (advertisingMediums != null && advertisingMediums.length > 0) {
            options.Y = false;
            options.X = false;
            options.d0 = false;
            options.e0 = false;
            options.c0 = false;
            options.g0 = false;
            // Listed values set flags: 2 sets X, 4 Y, 5 c0, 6 e0, 7 d0 and 9 g0. 11 sets nothing,
            // and other values are only logged.
            for (int i = 0; i < advertisingMediums.length; i++) {
                int medium = advertisingMediums[i];
                switch (medium) {
                    case 2:
                        options.X = true;
                        break;
                    case 9:
                        options.g0 = true;
                        break;
                    case 11:
                        break;
                    case 4:
                        options.Y = true;
                        break;
                    case 5:
                        options.c0 = true;
                        break;
                    case 6:
                        options.e0 = true;
                        break;
                    case 7:
                        options.d0 = true;
                        break;
                    default:
                        Log.d("NearbyConnections", "Illegal advertising medium " + medium);
                        break;
                }
            }
        }

        int[] otherMediums = options.s0;
        // The separate list s0 decides only p0, which becomes true just when the list contains 9.
        if (otherMediums != null && otherMediums.length > 0) {
            options.p0 = false;
            for (int i = 0; i < options.s0.length; i++) {
                if (options.s0[i] == 9) {
                    options.p0 = true;
                    break;
                }
            }
        }

        // u0 and a0 are kept consistent: a zero u0 is derived from a0 (true gives 1, false gives
        // 3), and otherwise a0 follows u0. With the values above, a0 is false, so u0 becomes 3.
        if (options.u0 == 0) {
            options.u0 = options.a0 ? 1 : 3;
        } else {
            options.a0 = options.u0 != 3;
        }

        // x0 and o0 are kept in step the same way: a zero x0 becomes 2 only when o0 is false, and
        // a nonzero x0 sets o0 to whether it equals 1. Here o0 is true, so x0 stays 0.
        if (options.x0 == 0) {
            if (!options.o0) {
                options.x0 = 2;
            }
        } else {
            options.o0 = options.x0 == 1;
        }

        client.startAdvertising(name, SERVICE_ID, lifecycleCallback, options).addOnFailureListener(e -> onAdvertiseFailed(this, e));
    }

    public void stopAdvertising() {
        client.stopAdvertising();
    }

    public void send(String endpointId, byte[] bytes) {
        // The id is the low 64 bits of a random UUID.
        long payloadId = UUID.randomUUID().getLeastSignificantBits();
        // Byte payloads are not put in filePayloads, so the listener gets no progress or
        // completion for them, only onFailed if the send task fails.
        l_2 payload = new l_2(payloadId, 1, bytes, null, null);

        client.sendPayload(endpointId, payload).addOnFailureListener(e -> onSendFailed(this, endpointId, e));
    }

    public long sendFile(String endpointId, ParcelFileDescriptor pfd) {
        // The descriptor's stat size is passed as the file size.
        k_2 file = new k_2(null, pfd, pfd.getStatSize(), null);
        long payloadId = UUID.randomUUID().getLeastSignificantBits();
        l_2 payload = new l_2(payloadId, 2, null, file, null);
        // Tracked so that transfer updates for this outgoing file reach the listener.
        filePayloads.put(payloadId, payload);

        // On a failed send the descriptor is closed here; otherwise this class does not close it.
        // A close error is ignored so the failure still reaches the listener.
        client.sendPayload(endpointId, payload).addOnFailureListener(e -> {
            filePayloads.remove(payloadId);
            try { pfd.close(); } catch (IOException ignored) { }
            onSendFileFailed(this, endpointId, e);
        });

        // The returned id is the payloadId later given to onFileProgress, onFileSent and
        // onFileFailed for this file.
        return payloadId;
    }

    public void stopAll() {
        // Stops all endpoints through the client; filePayloads is left as it is.
        client.stopAllEndpoints();
    }

    /**
     * Receives every client callback and task failure from this class; onFailed gets an empty
     * endpoint id when the failure is not tied to one endpoint.
     */
    public interface Listener {
        void onEndpointFound(String endpointId, String name);

        void onEndpointLost(String endpointId);

        /**
         * authDigits is the four-digit string from digits, computed from the same token on both
         * phones.
         */
        void onConnectionRequested(String endpointId, String peerName, String authDigits);

        void onConnected(String endpointId);

        void onRejected(String endpointId);

        void onDisconnected(String endpointId);

        void onPayload(String endpointId, byte[] bytes);

        void onFileProgress(String endpointId, long payloadId, long bytesTransferred, long totalBytes);

        void onFileReceived(String endpointId, long payloadId, Uri uri);

        void onFileSent(String endpointId, long payloadId);

        void onFileFailed(String endpointId, long payloadId);

        void onFailed(String endpointId, String message);
    }
}
