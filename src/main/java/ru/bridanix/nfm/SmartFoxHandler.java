/*
 * Wraps one SmartFoxServer client connection and forwards its events to native code. reInit must
 * come before connect or any send, because until then the client field is null. reInit discards
 * any earlier client and subscribes this object to fourteen event types. dispatch receives those
 * events on the client's thread, moves them to the engine's GL thread and turns each into a typed
 * native call tagged with _id. The static helpers convert SFS data wrappers and object keys into
 * forms native code can read.
 */
package ru.bridanix.nfm;

import com.smartfoxserver.v2.entities.data.SFSDataType;
import com.smartfoxserver.v2.entities.data.SFSDataWrapper;
import com.smartfoxserver.v2.entities.data.SFSObject;
import com.smartfoxserver.v2.exceptions.SFSException;

import dev.axmol.lib.AxmolEngine;

import java.util.Map;

import sfs2x.client.SmartFox;
import sfs2x.client.core.BaseEvent;
import sfs2x.client.core.IEventListener;
import sfs2x.client.entities.Room;
import sfs2x.client.entities.SFSRoom;
import sfs2x.client.entities.SFSUser;
import sfs2x.client.entities.User;
import sfs2x.client.requests.ExtensionRequest;
import sfs2x.client.requests.LoginRequest;
import sfs2x.client.util.ConfigData;

class SmartFoxHandler implements IEventListener {

    private SmartFox _smartFox;
    /**
     * Passed as the first argument to every native callback, so native code can tell which handler
     * produced an event when several exist.
     */
    private final int _id;

    SmartFoxHandler(int id) {
        _id = id;
    }

    /**
     * Can be called repeatedly; it does nothing once the client is null. Listeners are removed
     * before disconnect, so events raised by the disconnect are not dispatched to native code.
     */
    public void destroy() {
        if (_smartFox != null) {
            _smartFox.removeAllEventListeners();
            _smartFox.disconnect();
            _smartFox = null;
        }
    }

    /**
     * Each call replaces the client, so events from an earlier connection stop after this returns.
     * Each event name registered here has a matching case in dispatch.
     */
    public SmartFox reInit() {
        destroy();

        // Initialize SmartFoxServer handler
        _smartFox = new SmartFox(false);

        // Add event listeners
        _smartFox.addEventListener("connection", this);
        _smartFox.addEventListener("connectionLost", this);
        _smartFox.addEventListener("connectionRetry", this);
        _smartFox.addEventListener("connectionResume", this);
        _smartFox.addEventListener("udpInit", this);
        _smartFox.addEventListener("login", this);
        _smartFox.addEventListener("loginError", this);
        _smartFox.addEventListener("logout", this);
        _smartFox.addEventListener("roomJoin", this);
        _smartFox.addEventListener("roomJoinError", this);
        _smartFox.addEventListener("userEnterRoom", this);
        _smartFox.addEventListener("userExitRoom", this);
        _smartFox.addEventListener("extensionResponse", this);
        _smartFox.addEventListener("pingPong", this);

        return _smartFox;
    }

    /**
     * Sets the HTTP port to 80 and turns off the BlueBox fallback, so connection uses the given
     * host and port only. The outcome is reported later through the "connection" event.
     */
    public void connect(String host, int port, String zone, boolean debug) {
        final ConfigData cfg = new ConfigData();
        cfg.setHost(host);
        cfg.setPort(port);
        cfg.setZone(zone);
        cfg.setDebug(debug);
        cfg.setHttpPort(80);

        cfg.setUseBBox(false);
        cfg.setBboxPollingRate(750);

        _smartFox.connect(cfg);
    }

    /**
     * Returns null when no room has been joined; otherwise it returns whatever that room's user
     * lookup returns for the ID.
     */
    public User getUserByIDFromLastJoinedRoom(int user_id)
    {
        Room r = _smartFox.getLastJoinedRoom();
        if(r != null)
            return r.getUserById(user_id);
        else
            return null;
    }

    /**
     * Sends the request without waiting; the outcome comes back as a "login" or "loginError"
     * event.
     */
    public void sendLoginRequest(String username, String password, String zone_id, SFSObject logParams)
    {
        LoginRequest request = new LoginRequest(username, password, zone_id, logParams);
        _smartFox.send(request);
    }

    /**
     * The reply, if any, comes back as an "extensionResponse" event carrying the command name and
     * parameters.
     */
    public void sendExtensionRequest(String commandName, SFSObject params, Room room, boolean useUDP)
    {
        ExtensionRequest request = new ExtensionRequest(commandName, params, room, useUDP);
        _smartFox.send(request);
    }

    /**
     * Called by the client for each subscribed event. The work is moved to the GL thread so native
     * callbacks run there and not on the network thread. Event types outside the switch are
     * ignored.
     */
    public void dispatch(final BaseEvent event) throws SFSException {
        AxmolEngine.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                String type = event.getType();
                Map<String, Object> arguments = event.getArguments();
                switch (type) {
                    case "connection":
                        // Argument values are cast to the types each event puts in its map. A
                        // value of another type throws ClassCastException on the GL thread.
                        onConnection(_id, (boolean) arguments.get("success"));
                        break;
                    case "connectionLost":
                        onConnectionLost(_id, (String) arguments.get("reason"));
                        break;
                    case "connectionRetry":
                        onConnectionRetry(_id);
                        break;
                    case "connectionResume":
                        onConnectionResume(_id);
                        break;
                    case "udpInit":
                        onUDPInit(_id, (boolean) arguments.get("success"));
                        break;
                    case "logout":
                        onLogout(_id);
                        break;
                    case "login":
                        onLogin(_id, (User) arguments.get("user"), (String) arguments.get("zone"), (SFSObject) arguments.get("data"));
                        break;
                    case "loginError":
                        // The error code is unboxed as a short and widened to int for the native
                        // signature.
                        onLoginError(_id, (short) arguments.get("errorCode"), (String) arguments.get("errorMessage"));
                        break;
                    case "roomJoin":
                        onRoomJoin(_id, (SFSRoom) arguments.get("room"));
                        break;
                    case "roomJoinError":
                        onRoomJoinError(_id, (String) arguments.get("errorMessage"));
                        break;
                    case "userEnterRoom":
                        onUserEnterRoom(_id, (SFSUser) arguments.get("user"), (SFSRoom) arguments.get("room"));
                        break;
                    case "userExitRoom":
                        onUserExitRoom(_id, (SFSUser) arguments.get("user"), (SFSRoom) arguments.get("room"));
                        break;
                    case "extensionResponse":
                        onExtensionResponse(_id, (String) arguments.get("cmd"), (SFSObject) arguments.get("params"));
                        break;
                    case "pingPong":
                        onPingPong(_id, (int)arguments.get("lagValue"));
                        break;
                }
            }
        });
    }

    private native void onConnection(int id, boolean val);
    private native void onConnectionLost(int id, String reason);
    private native void onConnectionRetry(int id);
    private native void onConnectionResume(int id);
    private native void onUDPInit(int id, boolean success);
    private native void onLogout(int id);
    private native void onLogin(int id, User user, String zone, SFSObject data);
    private native void onLoginError(int id, int errorCode, String errorDesc);
    private native void onRoomJoin(int id, SFSRoom room);
    private native void onRoomJoinError(int id, String errorDesc);
    private native void onUserEnterRoom(int id, SFSUser user, SFSRoom room);
    private native void onUserExitRoom(int id, SFSUser user, SFSRoom room);
    private native void onExtensionResponse(int id, String cmd, SFSObject params);
    private native void onPingPong(int id, int lagValue);

    public static SFSDataWrapper createDataWrapper(int type, Object val)
    {
        // Maps a numeric type ID to its SFSDataType and wraps the value with it, so native code
        // can build typed SFS data.
        return new SFSDataWrapper(SFSDataType.fromTypeId(type),val);
    }

    public static int getDataWrapperTypeID(SFSDataWrapper dataWrapper)
    {
        // A null wrapper is reported as the NULL type's ID, not as an error.
        if(dataWrapper != null)
            return dataWrapper.getTypeId().getTypeID();
        else
            return SFSDataType.NULL.getTypeID();
    }

    public static Object[] getSFSObjectKeysArray(SFSObject so)
    {
        // Returns the keys as a plain array so native code can go through them without Java
        // collection calls.
        return so.getKeys().toArray();
    }
}
