/*
 * Replacement for the SmartFox client's ISmartFox (not served by any registry), written from its
 * callers: what requests and SmartFoxHandler ask of the client.
 */
package welvedor.client;

import welvedor.client.core.IEventListener;
import welvedor.client.entities.Room;
import welvedor.client.entities.User;
import welvedor.client.requests.BaseRequest;
import welvedor.client.util.ConfigData;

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
