// Stand-in for Nearby Connections' PayloadCallback.
package n2;

public abstract class m_2 {
    public abstract void onPayloadReceived(String endpointId, l_2 payload);

    public abstract void onPayloadTransferUpdate(String endpointId, n_2 update);
}
