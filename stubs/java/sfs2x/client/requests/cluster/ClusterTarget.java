/*
 * Replacement for the SmartFox client's requests.cluster.ClusterTarget (not served by any
 * registry), written from its callers: the server and room that a cluster request is for.
 */
package sfs2x.client.requests.cluster;

public class ClusterTarget {
    private final String _serverId;
    private final int _roomId;

    public ClusterTarget(String serverId, int roomId) {
        _serverId = serverId;
        _roomId = roomId;
    }

    public String getServerId() {
        return _serverId;
    }

    public int getRoomId() {
        return _roomId;
    }
}
