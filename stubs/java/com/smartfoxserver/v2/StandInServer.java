/*
 * Stand-in for SmartFoxServer, the game's server, which is not rebuilt here. It listens on this
 * machine for the SmartFox client replacement (sfs2x.client.SmartFox, whose comment gives the
 * framing), prints each request it gets, and has one zone with one room:
 * - a LoginRequest for its zone gives "login" with a user that it numbers, then puts the user in the
 *   room: "roomJoin" to that user, "userEnterRoom" to the others, and "userExitRoom" to them when
 *   the user leaves; one for another zone gives "loginError" with a code and a message;
 * - an ExtensionRequest gives "extensionResponse" with the same cmd and params.
 * Start: java -cp target/classes com.smartfoxserver.v2.StandInServer PORT ZONE
 */
package com.smartfoxserver.v2;

import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.smartfoxserver.v2.entities.data.SFSObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import sfs2x.client.entities.SFSRoom;
import sfs2x.client.entities.SFSUser;
import sfs2x.client.requests.ExtensionRequest;
import sfs2x.client.requests.LoginRequest;

public class StandInServer implements Closeable {
    /** SmartFox's error code for a login to a zone that does not exist. */
    static final short ERROR_ZONE_UNKNOWN = 2;

    private final ServerSocket _serverSocket;
    private final String _zone;
    private final SFSRoom _room = new SFSRoom(1, "Lobby");
    private final Map<Integer, DataOutputStream> _roomClients = new ConcurrentHashMap<>();
    private final AtomicInteger _lastUserId = new AtomicInteger();
    private final Set<Socket> _sockets = ConcurrentHashMap.newKeySet();

    /** Port 0 takes a free port; getPort tells which. */
    public StandInServer(int port, String zone) throws IOException {
        _serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        _zone = zone;
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("StandInServer: zone " + args[1] + " on port " + server.getPort());
        server.acceptClients();
    }

    public int getPort() {
        return _serverSocket.getLocalPort();
    }

    /** Accepts clients on a thread of its own until close. */
    public void start() {
        Thread thread = new Thread(this::acceptClients, "StandInServer");
        thread.setDaemon(true);
        thread.start();
    }

    /** Stops listening and closes every client's connection. */
    @Override
    public void close() throws IOException {
        _serverSocket.close();
        for (Socket socket : _sockets) {
            socket.close();
        }
    }

    private void acceptClients() {
        while (!_serverSocket.isClosed()) {
            try {
                Socket socket = _serverSocket.accept();
                _sockets.add(socket);
                Thread thread = new Thread(() -> serve(socket), "StandInServer client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // Closed.
            }
        }
    }

    private void serve(Socket socket) {
        SFSUser user = null;
        try (socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            while (true) {
                SFSObject request = SFSObject.readFrom(in);
                ISFSObject params = request.getSFSObject("p");
                int id = request.getInt("a");
                System.out.println("StandInServer: request " + id + " from " + (user != null ? user : socket.getRemoteSocketAddress()) + ": " + params);
                if (id == LoginRequest.ID && user == null) {
                    user = login(params, out);
                } else if (id == ExtensionRequest.ID) {
                    SFSObject response = event("extensionResponse");
                    response.putUtfString("cmd", params.getUtfString(ExtensionRequest.KEY_CMD));
                    response.putSFSObject("params", params.getSFSObject(ExtensionRequest.KEY_PARAMS));
                    send(out, response);
                }
            }
        } catch (IOException e) {
            // The client left.
        }
        _sockets.remove(socket);
        if (user != null) {
            leaveRoom(user);
        }
    }

    private SFSUser login(ISFSObject params, DataOutputStream out) throws IOException {
        String zone = params.getUtfString(LoginRequest.KEY_ZONE_NAME);
        if (!_zone.equals(zone)) {
            SFSObject error = event("loginError");
            error.putShort("errorCode", ERROR_ZONE_UNKNOWN);
            error.putUtfString("errorMessage", "Zone " + zone + " does not exist");
            send(out, error);
            return null;
        }
        int id = _lastUserId.incrementAndGet();
        String name = params.getUtfString(LoginRequest.KEY_USER_NAME);
        SFSUser user = new SFSUser(id, name.isEmpty() ? "Guest#" + id : name);
        SFSObject login = event("login");
        login.putSFSObject("user", user.toSFSObject());
        login.putUtfString("zone", zone);
        login.putSFSObject("data", new SFSObject());
        send(out, login);

        synchronized (_room) {
            _room.addUser(user);
            _roomClients.put(id, out);
            SFSObject join = event("roomJoin");
            join.putSFSObject("room", _room.toSFSObject());
            send(out, join);
            sendToOthers(user, "userEnterRoom");
        }
        return user;
    }

    private void leaveRoom(SFSUser user) {
        synchronized (_room) {
            _room.removeUser(user);
            _roomClients.remove(user.getId());
            sendToOthers(user, "userExitRoom");
        }
    }

    private void sendToOthers(SFSUser user, String type) {
        SFSObject message = event(type);
        message.putSFSObject("user", user.toSFSObject());
        message.putSFSObject("room", _room.toSFSObject());
        for (Map.Entry<Integer, DataOutputStream> client : _roomClients.entrySet()) {
            if (client.getKey() != user.getId()) {
                try {
                    send(client.getValue(), message);
                } catch (IOException e) {
                    // That client is leaving; its own thread takes it out of the room.
                }
            }
        }
    }

    private static SFSObject event(String type) {
        SFSObject event = new SFSObject();
        event.putUtfString("e", type);
        return event;
    }

    private static void send(DataOutputStream out, SFSObject message) throws IOException {
        synchronized (out) {
            message.writeTo(out);
            out.flush();
        }
    }
}
