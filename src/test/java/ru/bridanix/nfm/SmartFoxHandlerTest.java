/*
 * Runs SmartFoxHandler against a StandInServer started fresh for each test and checks the
 * callbacks it reports by waiting for lines in the shared test output, such as onConnection,
 * onLogin and onRoomJoin. Every handler a test makes goes into _handlers, so stopServer destroys
 * all of them before the server closes. connect calls reInit before connect, and logIn waits for
 * the connection and then the login line, so later steps always act on a logged-in handler. The
 * tests cover login and its failures, room events, extension replies, lost connections, the
 * data-wrapper helpers and cluster invitation checks.
 */
package ru.bridanix.nfm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.smartfoxserver.v2.StandInServer;
import com.smartfoxserver.v2.entities.data.SFSDataType;
import com.smartfoxserver.v2.entities.data.SFSObject;

import dev.axmol.lib.SharedLoader;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import sfs2x.client.SmartFox;
import sfs2x.client.entities.Buddy;
import sfs2x.client.entities.SFSUser;
import sfs2x.client.exceptions.SFSValidationException;
import sfs2x.client.requests.cluster.ClusterInviteUsersRequest;
import sfs2x.client.requests.cluster.ClusterTarget;

public class SmartFoxHandlerTest extends AppTestBase {
    private static final String ZONE = "NFM";
    private final List<SmartFoxHandler> _handlers = new ArrayList<>();
    private StandInServer _server;

    @Before
    public void startServer() throws Exception {
        SharedLoader.load();
        // Port 0 takes any free port; the tests read the chosen one back through getPort.
        _server = new StandInServer(0, ZONE);
        _server.start();
    }

    @After
    public void stopServer() throws Exception {
        _handlers.forEach(SmartFoxHandler::destroy);
        _server.close();
    }

    /**
     * The handler is recorded before reInit and connect run, so teardown destroys it even if
     * connecting fails or the test stops early.
     */
    private SmartFoxHandler connect(int id, int port) throws Exception {
        SmartFoxHandler handler = new SmartFoxHandler(id);
        _handlers.add(handler);
        handler.reInit();
        handler.connect("127.0.0.1", port, ZONE, false);
        return handler;
    }

    private SmartFoxHandler logIn(int id, String name) throws Exception {
        // The login request is sent only after the connection callback has been seen. The server
        // assigns the user id, so the wait matches only the start of the onLogin line.
        SmartFoxHandler handler = connect(id, _server.getPort());
        awaitOutput("onConnection(" + id + ", true)");
        handler.sendLoginRequest(name, "", ZONE, new SFSObject());
        awaitOutput("onLogin(" + id + ", SFSUser(id=");
        return handler;
    }

    @Test
    public void connectsAndLogsIn() throws Exception {
        logIn(1, "alice");
        // Ids are handed out in login order, so the first user here gets id=1; the {} is the empty
        // SFSObject sent at login.
        awaitOutput("onLogin(1, SFSUser(id=1, name=alice), NFM, {})");
    }

    @Test
    public void loginToAnotherZoneAndClosedPortFail() throws Exception {
        SmartFoxHandler handler = connect(2, _server.getPort());
        awaitOutput("onConnection(2, true)");
        // Passing null params is accepted here, unlike the SFSObject that logIn sends.
        handler.sendLoginRequest("bob", "", "Elsewhere", null);
        awaitOutput("onLoginError(2, 2, Zone Elsewhere does not exist)");
        int closedPort;
        // Binding port 0 and closing the socket when the try ends leaves a port number with
        // nothing listening on it, so connecting there reports onConnection(3, false).
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        connect(3, closedPort);
        awaitOutput("onConnection(3, false)");
    }

    @Test
    public void roomTellsOfUsersEnteringAndLeaving() throws Exception {
        SmartFoxHandler alice = logIn(1, "alice");
        awaitOutput("onRoomJoin(1, SFSRoom(id=1, name=Lobby, users=1))");
        SmartFoxHandler bob = logIn(2, "bob");
        awaitOutput("onUserEnterRoom(1, SFSUser(id=2, name=bob), SFSRoom(id=1, name=Lobby, users=2))");
        assertEquals("bob", alice.getUserByIDFromLastJoinedRoom(2).getName());
        assertNull(alice.getUserByIDFromLastJoinedRoom(99));
        bob.destroy();
        awaitOutput("onUserExitRoom(1, SFSUser(id=2, name=bob), SFSRoom(id=1, name=Lobby, users=1))");
        // Handler 3 is connected but never logged in, so it has joined no room and the lookup
        // gives null.
        assertNull(connect(3, _server.getPort()).getUserByIDFromLastJoinedRoom(1));
    }

    @Test
    public void extensionRequestIsAnswered() throws Exception {
        SFSObject params = new SFSObject();
        params.putUtfString("track", "harbor");
        params.putInt("laps", 3);
        logIn(1, "alice").sendExtensionRequest("race.start", params, null, false);
        // The reply repeats the params in the order they were put: track, then laps.
        awaitOutput("onExtensionResponse(1, race.start, {track=harbor, laps=3})");
    }

    @Test
    public void lostServerIsReportedButDestroyIsSilent() throws Exception {
        SmartFoxHandler quiet = logIn(2, "bob");
        // Destroying bob and reconnecting the same handler without logging in must not report a
        // lost connection for the first session.
        quiet.destroy();
        quiet.reInit();
        quiet.connect("127.0.0.1", _server.getPort(), ZONE, false);
        awaitOutput("onConnection(2, true)");
        logIn(1, "alice");
        _server.close();
        awaitOutput("onConnectionLost(1, unknown)");
        awaitOutput("onConnectionLost(2, unknown)");
        // Splitting with limit -1 keeps trailing empty pieces, so n occurrences of
        // "onConnectionLost(2" give n+1 pieces. The count must be exactly 1: the report for the
        // reconnected session only.
        assertEquals(1, output().split("onConnectionLost\\(2", -1).length - 1);
    }

    @Test
    public void dataHelpersWrapAndList() {
        assertEquals(4, SmartFoxHandler.getDataWrapperTypeID(SmartFoxHandler.createDataWrapper(4, 7)));
        assertEquals(SFSDataType.NULL.getTypeID(), SmartFoxHandler.getDataWrapperTypeID(null));
        assertThrows(IllegalArgumentException.class, () -> SmartFoxHandler.createDataWrapper(99, 1));
        SFSObject object = new SFSObject();
        object.putInt("b", 1);
        object.put("a", SmartFoxHandler.createDataWrapper(8, "x"));
        // Keys come back in insertion order, b then a, not sorted.
        assertArrayEquals(new Object[] { "b", "a" }, SmartFoxHandler.getSFSObjectKeysArray(object));
    }

    @Test
    public void clusterInvitationIsValidatedThenSent() throws Exception {
        // The handler is built here rather than through connect because the test needs the
        // SmartFox instance that reInit returns.
        SmartFoxHandler handler = new SmartFoxHandler(1);
        _handlers.add(handler);
        SmartFox smartFox = handler.reInit();
        handler.connect("127.0.0.1", _server.getPort(), ZONE, false);
        awaitOutput("onConnection(1, true)");
        handler.sendLoginRequest("alice", "", ZONE, null);
        awaitOutput("onRoomJoin(1, ");

        SFSValidationException invalid = assertThrows(SFSValidationException.class,
                () -> new ClusterInviteUsersRequest(null, new ArrayList<>(), 5, null).validate(smartFox));
        assertEquals(3, invalid.getErrors().size());
        List<Object> nine = new ArrayList<>(Collections.nCopies(9, new SFSUser(5, "eve")));
        assertEquals(2, assertThrows(SFSValidationException.class,
                () -> new ClusterInviteUsersRequest(new ClusterTarget("s1", 4), nine, 301, null).validate(smartFox)).getErrors().size());
        // This request already failed validate above. The check at the end confirms that no
        // request listing the repeated id 5 ever reaches the server.
        smartFox.send(new ClusterInviteUsersRequest(new ClusterTarget("s1", 4), nine, 301, null));

        // Buddy is implemented as a lambda, so its single method gives the id 9.
        Buddy buddy = () -> 9;
        List<Object> invited = Arrays.asList(smartFox.getMySelf(), new SFSUser(5, "eve"), buddy, "stranger");
        SFSObject params = new SFSObject();
        params.putUtfString("msg", "race?");
        smartFox.send(new ClusterInviteUsersRequest(new ClusterTarget("s1", 4), invited, 30, params));
        // Of the four invitees, only ids 5 and 9 are sent. Alice herself (id 1) and the plain
        // string are left out.
        awaitOutput("request 502 from SFSUser(id=1, name=alice): {ss=s1, rr=4, iu=[5, 9], t=30, p={msg=race?}}");
        smartFox.send(new ClusterInviteUsersRequest(new ClusterTarget("s2", 6), invited, 10, null));
        // When the params are null, the p key is left out of the request.
        awaitOutput("request 502 from SFSUser(id=1, name=alice): {ss=s2, rr=6, iu=[5, 9], t=10}");
        assertFalse(output().contains("iu=[5, 5"));
    }
}
