// Stand-in for Nearby Connections' ConnectionsClient (not served), under
// the shrunk name NearbyShare reads: an in-process medium in which every client is a phone.
// Advertisers are found by discoverers of the same service id and strategy; a connection request
// reaches both sides with the same raw token; both must accept; bytes and files pass to the other
// side's payload callback with transfer updates; disconnecting or stopping tells the other side.
// Callbacks arrive on the main thread, as the real client delivers them.
package n2;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class g {
    private static final List<g> PHONES = new ArrayList<>();
    private static int nextId = 1;

    private final Context context;
    private final String id;
    private String advertisedName;
    private String advertisedService;
    private o_2 advertisedStrategy;
    private d advertisingCallback;
    private String discoveryService;
    private o_2 discoveryStrategy;
    private j_2 discoveryCallback;
    private final Map<String, Link> links = new HashMap<>();

    private static final class Link {
        final g peer;
        final d callback;
        m_2 payloads;
        boolean accepted;
        boolean connected;

        Link(g peer, d callback) {
            this.peer = peer;
            this.callback = callback;
        }
    }

    public g(Context context) {
        this.context = context;
        synchronized (PHONES) {
            id = String.format("E%03d", nextId++);
            PHONES.add(this);
        }
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /**
     * Failures here are a plain Exception whose message carries the code, whereas Play services
     * fails the task with an ApiException, so a caller reading getStatusCode from it gets nothing
     * here.
     */
    private static Task<Void> failed(String message) {
        return Tasks.forException(new Exception(message));
    }

    private static List<g> phones() {
        synchronized (PHONES) {
            return new ArrayList<>(PHONES);
        }
    }

    private static boolean meet(g advertiser, g discoverer) {
        return advertiser != discoverer && advertiser.advertisedService != null
            && advertiser.advertisedService.equals(discoverer.discoveryService)
            && advertiser.advertisedStrategy == discoverer.discoveryStrategy;
    }

    /**
     * A second call quietly replaces the advertisement and succeeds, whereas the real client fails
     * it with STATUS_ALREADY_ADVERTISING (8001).
     */
    public synchronized Task<Void> startAdvertising(String name, String serviceId, d callback, a_2 options) {
        advertisedName = name;
        advertisedService = serviceId;
        advertisedStrategy = options.U;
        advertisingCallback = callback;
        for (g other : phones()) {
            if (meet(this, other)) {
                j_2 found = other.discoveryCallback;
                post(() -> found.onEndpointFound(id, new h(serviceId, name)));
            }
        }
        return Tasks.forResult(null);
    }

    public synchronized void stopAdvertising() {
        for (g other : phones()) {
            if (meet(this, other)) {
                j_2 lost = other.discoveryCallback;
                post(() -> lost.onEndpointLost(id));
            }
        }
        advertisedService = null;
    }

    /**
     * A second call quietly replaces the discovery and succeeds, whereas the real client fails it
     * with STATUS_ALREADY_DISCOVERING (8002).
     */
    public synchronized Task<Void> startDiscovery(String serviceId, j_2 callback, i_2 options) {
        discoveryService = serviceId;
        discoveryStrategy = options.U;
        discoveryCallback = callback;
        for (g other : phones()) {
            if (meet(other, this)) {
                h info = new h(other.advertisedService, other.advertisedName);
                post(() -> callback.onEndpointFound(other.id, info));
            }
        }
        return Tasks.forResult(null);
    }

    public synchronized void stopDiscovery() {
        discoveryService = null;
    }

    /**
     * A request to an endpoint already connected replaces both links and starts over, whereas the
     * real client fails it with STATUS_ALREADY_CONNECTED_TO_ENDPOINT (8003).
     */
    public Task<Void> requestConnection(String name, String endpointId, d callback) {
        g target = null;
        for (g other : phones()) {
            if (other.id.equals(endpointId) && other.advertisedService != null && other != this) target = other;
        }
        if (target == null) return failed("8011: STATUS_ENDPOINT_UNKNOWN");
        byte[] token = new byte[8];
        new SecureRandom().nextBytes(token);
        Link mine = new Link(target, callback);
        Link theirs = new Link(this, target.advertisingCallback);
        synchronized (this) { links.put(target.id, mine); }
        synchronized (target) { target.links.put(id, theirs); }
        String targetName = target.advertisedName;
        post(() -> {
            mine.callback.onConnectionInitiated(endpointId, new c_2(targetName, token));
            theirs.callback.onConnectionInitiated(id, new c_2(name, token));
        });
        return Tasks.forResult(null);
    }

    private synchronized Link link(String endpointId) {
        return links.get(endpointId);
    }

    private synchronized Link unlink(String endpointId) {
        return links.remove(endpointId);
    }

    public Task<Void> acceptConnection(String endpointId, m_2 payloads) {
        Link mine = link(endpointId);
        if (mine == null) return failed("8012: STATUS_ENDPOINT_IO_ERROR");
        Link theirs = mine.peer.link(id);
        mine.payloads = payloads;
        mine.accepted = true;
        if (theirs != null && theirs.accepted) {
            mine.connected = true;
            theirs.connected = true;
            post(() -> {
                mine.callback.onConnectionResult(endpointId, new f_2(new Status(0, null)));
                theirs.callback.onConnectionResult(id, new f_2(new Status(0, null)));
            });
        }
        return Tasks.forResult(null);
    }

    public Task<Void> rejectConnection(String endpointId) {
        Link mine = unlink(endpointId);
        if (mine == null) return failed("8012: STATUS_ENDPOINT_IO_ERROR");
        Link theirs = mine.peer.unlink(id);
        post(() -> {
            mine.callback.onConnectionResult(endpointId, new f_2(new Status(8004, "STATUS_CONNECTION_REJECTED")));
            if (theirs != null) theirs.callback.onConnectionResult(id, new f_2(new Status(8004, "STATUS_CONNECTION_REJECTED")));
        });
        return Tasks.forResult(null);
    }

    public void disconnectFromEndpoint(String endpointId) {
        Link mine = unlink(endpointId);
        if (mine == null) return;
        Link theirs = mine.peer.unlink(id);
        post(() -> {
            mine.callback.onDisconnected(endpointId);
            if (theirs != null) theirs.callback.onDisconnected(id);
        });
    }

    public void stopAllEndpoints() {
        stopAdvertising();
        stopDiscovery();
        List<String> peers;
        synchronized (this) { peers = new ArrayList<>(links.keySet()); }
        for (String peer : peers) disconnectFromEndpoint(peer);
    }

    public Task<Void> sendPayload(String endpointId, l_2 payload) {
        Link mine = link(endpointId);
        Link theirs = mine == null ? null : mine.peer.link(id);
        if (mine == null || !mine.connected || theirs == null) return failed("8012: STATUS_ENDPOINT_IO_ERROR");
        if (payload.b == 1) {
            post(() -> {
                theirs.payloads.onPayloadReceived(id, payload);
                mine.payloads.onPayloadTransferUpdate(endpointId, new n_2(payload.a, 1, payload.c.length, payload.c.length));
                theirs.payloads.onPayloadTransferUpdate(id, new n_2(payload.a, 1, payload.c.length, payload.c.length));
            });
            return Tasks.forResult(null);
        }
        // The whole file is copied on the calling thread before the task is returned, whereas the
        // real client returns at once and transfers in the background.
        File copy = new File(context.getCacheDir(), "nearby-" + Long.toHexString(payload.a));
        long total = payload.d.c;
        try (InputStream in = new FileInputStream(payload.d.b.getFileDescriptor());
             FileOutputStream out = new FileOutputStream(copy)) {
            l_2 received = new l_2(payload.a, 2, null, new k_2(copy, null, total, Uri.fromFile(copy)), null);
            post(() -> theirs.payloads.onPayloadReceived(id, received));
            byte[] buffer = new byte[65536];
            long sent = 0;
            for (int n; (n = in.read(buffer)) >= 0; ) {
                out.write(buffer, 0, n);
                sent += n;
                n_2 progress = new n_2(payload.a, 3, total, sent);
                post(() -> {
                    mine.payloads.onPayloadTransferUpdate(endpointId, progress);
                    theirs.payloads.onPayloadTransferUpdate(id, progress);
                });
            }
            n_2 done = new n_2(payload.a, 1, total, sent);
            post(() -> {
                mine.payloads.onPayloadTransferUpdate(endpointId, done);
                theirs.payloads.onPayloadTransferUpdate(id, done);
            });
            payload.d.b.close();
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(null);
    }
}
