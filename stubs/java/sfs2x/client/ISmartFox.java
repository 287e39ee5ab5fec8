/*
 * Replacement for the SmartFox client's ISmartFox (not served by any registry), written from its
 * callers: what requests and SmartFoxHandler ask of the client.
 */
package sfs2x.client;

import sfs2x.client.core.IEventListener;
import sfs2x.client.entities.Room;
import sfs2x.client.entities.User;
import sfs2x.client.requests.BaseRequest;
import sfs2x.client.util.ConfigData;

public interface ISmartFox {
    void addEventListener(String eventType, IEventListener listener);

    void removeAllEventListeners();

    void connect(ConfigData config);

    void disconnect();

    void send(BaseRequest request);

    /** The zone of the last connect's configuration. */
    String getCurrentZone();

    Room getLastJoinedRoom();

    User getMySelf();
}
