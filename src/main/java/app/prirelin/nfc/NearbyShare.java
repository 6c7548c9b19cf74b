package app.prirelin.nfc;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.google.android.gms.common.api.Status;

import f.G_2;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import k2.p_2;
import k2.q_2;
import k2.r_2;
import k2.u_2;

import n2.h;
import n2.k_2;
import n2.l_2;
import n2.m_2;
import n2.n_2;
import n2.o_2;

/**
 * Wraps one Nearby Connections client for this app's service id and turns every outcome into a
 * Listener call.
 */
public final class NearbyShare {
    public static final Companion Companion = new Companion(null);

    private static final String SERVICE_ID = "app.prirelin.nfc.SHARE";
    private final Listener listener;
    private final n2.g client;
    private final o_2 strategy = o_2.Y;
    /**
     * Keyed by payload id. Holds incoming files and files queued by sendFile until a success,
     * failure or cancel update removes them. Both sendFile and the payload callback write to it,
     * hence the concurrent map.
     */
    private final ConcurrentHashMap<Long, l_2> filePayloads = new ConcurrentHashMap<>();

    private final n2.d lifecycleCallback = new n2.d() {
        @Override
        public void onConnectionInitiated(String endpointId, n2.c_2 info) {
            NearbyShare.this.listener.onConnectionRequested(endpointId, info.a, digits(info.b));
        }

        @Override
        public void onConnectionResult(String endpointId, n2.f_2 result) {
            Status status = result.a;
            // Only status 0 counts as connected. Any code other than 0 or 8004 becomes onFailed,
            // with a fixed message when the status carries none.
            switch (status.V) {
                case 0:
                    NearbyShare.this.listener.onConnected(endpointId);
                    break;
                case 8004: // STATUS_CONNECTION_REJECTED
                    NearbyShare.this.listener.onRejected(endpointId);
                    break;
                default:
                    String message = status.W;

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
            // Types other than bytes and file reach no listener call, and neither does a bytes
            // payload whose array is null.
            switch (payload.b) {
                case 1: // Payload.Type.BYTES
                    byte[] bytes = payload.c;
                    if (bytes != null) NearbyShare.this.listener.onPayload(endpointId, bytes);
                    break;
                case 2: // Payload.Type.FILE
                    // A file is not reported on arrival; the listener first hears of it through
                    // transfer updates for this id.
                    filePayloads.put(payload.a, payload);
                    break;
            }
        }

        @Override
        public void onPayloadTransferUpdate(String endpointId, n_2 update) {
            l_2 payload = filePayloads.get(update.U);
            // Updates for ids not in the map are dropped. So byte payloads never produce progress
            // calls, and nothing is reported once a terminal status has removed the entry.
            if (payload == null) return;

            switch (update.V) {
                case 1: // PayloadTransferUpdate.Status.SUCCESS
                    filePayloads.remove(update.U);

                    // A payload whose file has a Uri is reported as received. Any other, including
                    // one with no file, is reported as sent.
                    k_2 file = payload.d;
                    Uri uri = (file != null) ? file.d : null;
                    if (uri != null) NearbyShare.this.listener.onFileReceived(endpointId, update.U, uri);
                    else NearbyShare.this.listener.onFileSent(endpointId, update.U);
                    break;
                case 2: // PayloadTransferUpdate.Status.FAILURE
                case 4: // PayloadTransferUpdate.Status.CANCELED
                    filePayloads.remove(update.U);
                    NearbyShare.this.listener.onFileFailed(endpointId, update.U);
                    break;
                // Every other status lands here and keeps the entry. X goes out as bytes
                // transferred and W as total, in the Listener's order.
                default: // PayloadTransferUpdate.Status.IN_PROGRESS
                    NearbyShare.this.listener.onFileProgress(endpointId, update.U, update.X, update.W);
                    break;
            }
        }
    };

    public NearbyShare(Context context, Listener listener) {
        this.listener = listener;

        // Connections client whose listener registry is shared per client key.
        u_2 connections = new u_2(context, u_2.k, null, S1.e_2.c);
        k2.d registry;
        // Lookup and insert run under one class-wide lock, so clients built at once with equal
        // keys share a single registry.
        synchronized (k2.d.class) {
            k2.c_2 key = new k2.c_2(connections);
            X.l_2 registries = k2.d.d;
            if (!registries.containsKey(key)) {
                registries.put(key, new k2.d());
            }
            registry = (k2.d) registries.getOrDefault(key, null);
        }
        connections.j = registry;
        this.client = connections;
    }

    /**
     * Each failure helper forwards the exception message, or a fixed fallback when that is null.
     */
    private static void onRequestConnectionFailed(NearbyShare this$0, String endpointId, Exception e) {
        Listener listener = this$0.listener;
        String message = e.getMessage();

        listener.onFailed(endpointId, (message == null) ? "Could not reach that phone." : message);
    }

    private static void onDiscoverFailed(NearbyShare this$0, Exception e) {
        Listener listener = this$0.listener;
        String message = e.getMessage();

        // Discovery has no endpoint, so its failure carries an empty endpoint id; advertising does
        // the same.
        listener.onFailed("", (message == null) ? "Could not start looking for nearby phones." : message);
    }

    private static void onSendFailed(NearbyShare this$0, String endpointId, Exception e) {
        Listener listener = this$0.listener;
        String message = e.getMessage();

        listener.onFailed(endpointId, (message == null) ? "Could not send." : message);
    }

    private static void onSendFileFailed(NearbyShare this$0, String endpointId, Exception e) {
        Listener listener = this$0.listener;
        String message = e.getMessage();

        listener.onFailed(endpointId, (message == null) ? "Could not send the file." : message);
    }

    private static void onAcceptFailed(NearbyShare this$0, String endpointId, Exception e) {
        Listener listener = this$0.listener;
        String message = e.getMessage();

        listener.onFailed(endpointId, (message == null) ? "Could not accept." : message);
    }

    private static void onAdvertiseFailed(NearbyShare this$0, Exception e) {
        Listener listener = this$0.listener;
        String message = e.getMessage();

        listener.onFailed("", (message == null) ? "Could not start advertising." : message);
    }

    // Four-digit code derived from the connection's token bytes, shown to both sides.
    private static String digits(byte[] token) {
        // Bytes are signed and weighted by powers of 31 reduced mod 9973. So h stays within ±9972,
        // no step overflows an int, and %04d always gives four digits. For {1, 2}, h is 1 after
        // the first byte, then 2*31+1 = 63, giving "0063". An empty token gives "0000", and a null
        // one throws.
        int weight = 1;
        int h = 0;

        for (byte b : token) {
            int next = b * weight + h;
            weight = weight * 31 % 9973;
            h = next % 9973;
        }

        return String.format(Locale.US, "%04d", Math.abs(h));
    }

    public static final class Companion {
        private Companion() {}
        public Companion(P3.c_2 marker) {
            this();
        }
    }

    public void requestConnection(String endpointId, String name) {
        u_2 connections = (u_2) client;
        // The outcome arrives through the lifecycle callback registered here. A request that fails
        // outright goes to onFailed with this endpoint id.
        r_2 wrappedCallback = new r_2(connections, lifecycleCallback);
        B0.g callbackHolder = connections.d(n2.d.class.getName(), wrappedCallback);
        connections.f(endpointId);
        P2.f_2 call = P2.f_2.b();
        call.d = new G_2(connections, name, endpointId, callbackHolder, 8);
        call.c = 1226;
        t2.j_2 task = connections.e(1, call.a());
        U1.o_2 onRequestFailed = new U1.o_2(connections, endpointId, 15, false);
        task.a(t2.g.a, onRequestFailed);
        task.b(e -> onRequestConnectionFailed(this, endpointId, e));
    }

    public void accept(String endpointId) {
        u_2 connections = (u_2) client;
        // payloadCallback is handed to the client only here, on accept.
        B0.g callbackHolder = connections.d(m_2.class.getName(), payloadCallback);
        P2.f_2 call = P2.f_2.b();
        call.d = new U1.o_2(connections, endpointId, callbackHolder, 11);
        call.c = 1227;
        connections.e(1, call.a()).b(e -> onAcceptFailed(this, endpointId, e));
    }

    public void reject(String endpointId) {
        u_2 connections = (u_2) client;
        B0.u_2 endpoint = new B0.u_2(endpointId);
        P2.f_2 call = P2.f_2.b();
        call.c = 1229;
        call.d = new f0.a_2(connections, endpoint);
        connections.e(1, call.a());
    }

    public void disconnect(String endpointId) {
        u_2 connections = (u_2) client;
        B0.u_2 endpoint = new B0.u_2(endpointId);
        P2.f_2 call = P2.f_2.b();
        call.c = 1229;
        call.d = new f0.a_2(10, endpoint);
        connections.e(1, call.a());
        connections.g(endpointId);
    }

    public void discover() {
        n2.j_2 discoveryCallback = new n2.j_2() {
            @Override
            public void onEndpointFound(String endpointId, h info) {
                // Endpoints advertising any other service id are never reported.
                if (SERVICE_ID.equals(info.a)) NearbyShare.this.listener.onEndpointFound(endpointId, info.b);
            }

            @Override
            public void onEndpointLost(String endpointId) {
                NearbyShare.this.listener.onEndpointLost(endpointId);
            }
        };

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
            for (int i = 0; i < discoveryMediums.length; i++) {
                int medium = discoveryMediums[i];
                switch (medium) {
                    case 2:
                        options.W = true;
                        break;
                    // Medium 11 is accepted silently but turns none of the cleared flags back on.
                    // Unknown values are logged and skipped, never thrown.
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

        u_2 connections = (u_2) client;
        // Registered under "discovery", and stopDiscovery and stopAll release it by that same
        // string, so the keys must match.
        B0.g callbackHolder = connections.j.a(connections, discoveryCallback, "discovery");
        k2.d registry = connections.j;
        T1.i_2 registration = new T1.i_2();
        registration.d = true;
        registration.c = callbackHolder;
        registration.a = new U1.o_2(connections, callbackHolder, options, 12);
        registration.b = p_2.W;
        registration.e = 1267;
        t2.j_2 task = registry.b(connections, registration.a());
        U1.o_2 onStarted = new U1.o_2(13, connections, options);
        G.g executor = t2.g.a;
        task.c(executor, onStarted);
        task.a(executor, p_2.X);
        task.b(e -> onDiscoverFailed(this, e));
    }

    public void stopDiscovery() {
        u_2 connections = (u_2) client;
        t2.j_2 task = connections.j.c(connections, "discovery");
        q_2 onStopped = new q_2(connections);
        task.c(t2.g.a, onStopped);
    }

    public void advertise(String name) {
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
        // p0 ends true only when the list contains 9. An empty or absent list leaves the value set
        // above.
        if (otherMediums != null && otherMediums.length > 0) {
            options.p0 = false;
            for (int i = 0; i < options.s0.length; i++) {
                if (options.s0[i] == 9) {
                    options.p0 = true;
                    break;
                }
            }
        }

        // A nonzero u0 wins: a0 becomes true for every u0 but 3. A u0 of 0 is derived from a0,
        // with true giving 1 and false giving 3. With the values above, a0 is false, so u0 becomes
        // 3.
        if (options.u0 == 0) {
            options.u0 = options.a0 ? 1 : 3;
        } else {
            options.a0 = options.u0 != 3;
        }

        // Likewise, x0 of 0 with o0 false becomes 2, and a nonzero x0 sets o0 only when it is 1.
        // Here o0 is true, so x0 stays 0.
        if (options.x0 == 0) {
            if (!options.o0) {
                options.x0 = 2;
            }
        } else {
            options.o0 = options.x0 == 1;
        }

        u_2 connections = (u_2) client;
        r_2 wrappedCallback = new r_2(connections, lifecycleCallback);
        B0.g callbackHolder = connections.d(n2.d.class.getName(), wrappedCallback);
        // Held under "advertising", the key that stopAdvertising and stopAll release.
        B0.g advertisingHolder = connections.j.a(connections, new Object(), "advertising");
        k2.d registry = connections.j;
        T1.i_2 registration = new T1.i_2();
        registration.d = true;
        registration.c = advertisingHolder;
        registration.a = new G_2(connections, name, callbackHolder, options, 7);
        registration.b = p_2.V;
        registration.e = 1266;
        registry.b(connections, registration.a()).b(e -> onAdvertiseFailed(this, e));
    }

    public void stopAdvertising() {
        u_2 connections = (u_2) client;
        connections.j.c(connections, "advertising");
    }

    public void send(String endpointId, byte[] bytes) {
        // Ids are the low 64 bits of a random UUID, so a clash is unlikely but not excluded. Byte
        // payloads are not tracked, so they raise no progress calls.
        long payloadId = UUID.randomUUID().getLeastSignificantBits();
        l_2 payload = new l_2(payloadId, 1, bytes, null, null);

        u_2 connections = (u_2) client;
        P2.f_2 call = P2.f_2.b();
        call.d = new U1.o_2(connections, endpointId, payload, 14);
        call.c = 1228;
        connections.e(1, call.a()).b(e -> onSendFailed(this, endpointId, e));
    }

    public long sendFile(String endpointId, ParcelFileDescriptor pfd) {
        k_2 file = new k_2(null, pfd, pfd.getStatSize(), null);
        long payloadId = UUID.randomUUID().getLeastSignificantBits();
        l_2 payload = new l_2(payloadId, 2, null, file, null);
        // Tracked so that transfer updates for this outgoing file reach the listener.
        filePayloads.put(payloadId, payload);

        // The entry exists before the send is issued, so an update that arrives at once still
        // finds it.
        u_2 connections = (u_2) client;
        P2.f_2 call = P2.f_2.b();
        call.d = new U1.o_2(connections, endpointId, payload, 14);
        call.c = 1228;
        connections.e(1, call.a()).b(e -> onSendFileFailed(this, endpointId, e));

        return payloadId;
    }

    public void stopAll() {
        u_2 connections = (u_2) client;
        // Both registrations are released by the keys used to start them before the endpoint-wide
        // stop is issued.
        connections.j.c(connections, "advertising");
        t2.j_2 discoveryStopped = connections.j.c(connections, "discovery");
        q_2 onDiscoveryStopped = new q_2(connections);
        G.g executor = t2.g.a;
        discoveryStopped.c(executor, onDiscoveryStopped);
        p_2 stopAllCall = p_2.Y;
        P2.f_2 call = P2.f_2.b();
        call.c = 1229;
        call.d = new f0.a_2(10, stopAllCall);
        t2.j_2 endpointsStopped = connections.e(1, call.a());
        q_2 onEndpointsStopped = new q_2(connections);
        endpointsStopped.b.k(new t2.i_2((Executor) executor, (t2.c_2) onEndpointsStopped));
        endpointsStopped.m();
    }

    public interface Listener {
        void onEndpointFound(String endpointId, String name);

        void onEndpointLost(String endpointId);

        void onConnectionRequested(String endpointId, String peerName, String authDigits);

        void onConnected(String endpointId);

        void onRejected(String endpointId);

        void onDisconnected(String endpointId);

        void onPayload(String endpointId, byte[] bytes);

        /**
         * Raised only for tracked file payloads. For an outgoing file, payloadId is the value
         * sendFile returned.
         */
        void onFileProgress(String endpointId, long payloadId, long bytesTransferred, long totalBytes);

        void onFileReceived(String endpointId, long payloadId, Uri uri);

        void onFileSent(String endpointId, long payloadId);

        void onFileFailed(String endpointId, long payloadId);

        /**
         * endpointId is empty when discovery or advertising fails to start.
         */
        void onFailed(String endpointId, String message);
    }
}
