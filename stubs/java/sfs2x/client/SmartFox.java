/*
 * Replacement for the SmartFox client (not served by any registry), written from its callers. It
 * talks to the server over TCP: connect opens the socket on a thread of its own, which then reads
 * the server's messages and fires them as events to the listeners added for their type. Each
 * message either way is an SFSObject in SFSObject's binary form: a request is {a: its id, p: its
 * parameters}, an event {e: its type, and its arguments}; a user or a room in an event comes as an
 * SFSObject and is handed on as an SFSUser or the last joined SFSRoom.
 */
package sfs2x.client;

import android.util.Log;

import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;
import com.smartfoxserver.v2.exceptions.SFSException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import sfs2x.client.core.BaseEvent;
import sfs2x.client.core.IEventListener;
import sfs2x.client.entities.Room;
import sfs2x.client.entities.SFSRoom;
import sfs2x.client.entities.SFSUser;
import sfs2x.client.entities.User;
import sfs2x.client.exceptions.SFSValidationException;
import sfs2x.client.requests.BaseRequest;
import sfs2x.client.util.ConfigData;

public class SmartFox implements ISmartFox {
    private static final String TAG = "SmartFox";
    private static final int CONNECT_TIMEOUT_MS = 5000;

    private final boolean _debug;
    private final Map<String, List<IEventListener>> _listeners = new ConcurrentHashMap<>();
    private volatile ConfigData _config;
    private volatile Socket _socket;
    private volatile DataOutputStream _out;
    private volatile boolean _disconnecting;
    private volatile User _mySelf;
    private volatile SFSRoom _lastJoinedRoom;

    public SmartFox(boolean debug) {
        _debug = debug;
    }

    @Override
    public void addEventListener(String eventType, IEventListener listener) {
        _listeners.computeIfAbsent(eventType, type -> new CopyOnWriteArrayList<>()).add(listener);
    }

    @Override
    public void removeAllEventListeners() {
        _listeners.clear();
    }

    @Override
    public void connect(ConfigData config) {
        _config = config;
        _disconnecting = false;
        new Thread(this::run, "SmartFox").start();
    }

    @Override
    public void disconnect() {
        _disconnecting = true;
        Socket socket = _socket;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.w(TAG, "close failed", e);
            }
        }
    }

    @Override
    public void send(BaseRequest request) {
        try {
            request.validate(this);
        } catch (SFSValidationException e) {
            Log.w(TAG, e.getMessage() + ": " + e.getErrors());
            return;
        }
        request.execute(this);
        SFSObject message = new SFSObject();
        message.putInt("a", request.getId());
        message.putSFSObject("p", request.getMessage());
        DataOutputStream out = _out;
        if (out == null) {
            Log.w(TAG, "Not connected: request " + request.getId() + " not sent");
            return;
        }
        try {
            synchronized (out) {
                message.writeTo(out);
                out.flush();
            }
            if (_debug) {
                Log.d(TAG, "sent " + message);
            }
        } catch (IOException e) {
            Log.w(TAG, "send failed", e);
        }
    }

    @Override
    public String getCurrentZone() {
        ConfigData config = _config;
        return config != null ? config.getZone() : null;
    }

    @Override
    public Room getLastJoinedRoom() {
        return _lastJoinedRoom;
    }

    @Override
    public User getMySelf() {
        return _mySelf;
    }

    private void run() {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(_config.getHost(), _config.getPort()), CONNECT_TIMEOUT_MS);
            _out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            _socket = socket;
        } catch (IOException e) {
            Map<String, Object> arguments = new HashMap<>();
            arguments.put("success", false);
            arguments.put("errorMessage", e.getMessage());
            fire("connection", arguments);
            return;
        }
        // Here "connection" with success true fires as soon as the TCP socket is open. The real
        // client first exchanges a handshake with the server and reports success only after that.
        Map<String, Object> connected = new HashMap<>();
        connected.put("success", true);
        fire("connection", connected);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
            while (true) {
                onMessage(SFSObject.readFrom(in));
            }
        } catch (IOException e) {
            // The server closed the connection, or disconnect() closed the socket.
        } finally {
            _out = null;
            _socket = null;
            _lastJoinedRoom = null;
            _mySelf = null;
        }
        Map<String, Object> lost = new HashMap<>();
        lost.put("reason", _disconnecting ? "manual" : "unknown");
        fire("connectionLost", lost);
    }

    private void onMessage(SFSObject message) {
        Map<String, Object> arguments = new HashMap<>();
        for (String key : message.getKeys()) {
            arguments.put(key, message.get(key).getObject());
        }
        String type = (String) arguments.remove("e");
        ISFSObject user = message.getSFSObject("user");
        if (user != null) {
            arguments.put("user", SFSUser.fromSFSObject(user));
        }
        switch (type) {
            case "login":
                _mySelf = (User) arguments.get("user");
                break;
            case "roomJoin":
                _lastJoinedRoom = SFSRoom.fromSFSObject(message.getSFSObject("room"));
                break;
            case "userEnterRoom":
                _lastJoinedRoom.addUser((User) arguments.get("user"));
                break;
            case "userExitRoom":
                _lastJoinedRoom.removeUser((User) arguments.get("user"));
                break;
            default:
                break;
        }
        // Any room argument is replaced by the last joined room, whatever room the event named.
        // The real client keeps a list of rooms and hands on the room that the event names.
        if (arguments.containsKey("room")) {
            arguments.put("room", _lastJoinedRoom);
        }
        fire(type, arguments);
    }

    private void fire(String type, Map<String, Object> arguments) {
        if (_debug) {
            Log.d(TAG, "event " + type + " " + arguments);
        }
        BaseEvent event = new BaseEvent(type, arguments);
        for (IEventListener listener : _listeners.getOrDefault(type, List.of())) {
            try {
                listener.dispatch(event);
            } catch (SFSException e) {
                Log.w(TAG, "listener of " + type + " failed", e);
            }
        }
    }
}
