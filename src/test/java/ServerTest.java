/*
 * Tests a game room server over local TCP by acting as plain socket clients. Each Player connects,
 * records the server's first line, then sends its answers: a host sends capacity plus "p" plus
 * version, a joiner sends the version, and each then sends a sequence number. startRoom runs
 * SocketServer.startUp on a daemon thread once the previous room thread has ended. Every Player
 * joins the shared players list so that endRoom can close them all and check the room ended.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class ServerTest {
    private final List<Player> players = new ArrayList<Player>();
    private Thread room;

    // One game client, played with a plain socket; its first line is the server's hello.
    private class Player {
        /**
         * The connection opens in the field initializer, so with no room listening on 2223 the
         * constructor throws before anything else runs.
         */
        final Socket socket = new Socket("127.0.0.1", 2223);
        final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        /**
         * Autoflush pushes each println to the server at once.
         */
        final PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
        final String hello;

        Player(String... answers) throws IOException {
            // Registered before any read, so endRoom still closes this socket if the hello read
            // below times out.
            players.add(this);
            // A missing reply fails the test with a SocketTimeoutException after five seconds
            // instead of hanging.
            socket.setSoTimeout(5000);
            hello = in.readLine();
            for (String answer : answers) {
                out.println(answer);
            }
        }

        String read() throws IOException {
            return in.readLine();
        }

        // Leaves as a dropped connection does: with a reset, not an end of stream.
        void drop() throws IOException {
            socket.setSoLinger(true, 0);
            socket.close();
        }
    }

    @BeforeClass
    public static void shortTimeout() {
        // Set once before all tests so that a room that never fills gives up quickly.
        wgr.timeout = 2;
    }

    // Opens a room as wgr.main does, once the previous one has ended.
    private void startRoom() throws InterruptedException {
        if (room != null) {
            // Waits up to ten seconds so two rooms are never started back to back while one is
            // still running.
            room.join(10000);
        }
        room = new Thread(new SocketServer()::startUp);
        // A room that never ends cannot keep the test JVM alive.
        room.setDaemon(true);
        room.start();
    }

    // A started room of capacity players, all with sequence number 0.
    private List<Player> newGame(int capacity) throws Exception {
        startRoom();
        // For capacity 3 the host sends "3p1.0" and then sequence "0".
        new Player(capacity + "p1.0", "0");
        for (int position = 1; position < capacity; position++) {
            new Player("1.0", "0");
        }
        for (Player player : players) {
            assertEquals("new game", player.read());
        }
        // A copy, so players added later in the same test leave the returned game unchanged.
        return new ArrayList<Player>(players);
    }

    @After
    public void endRoom() throws Exception {
        // Closing every client lets the room finish, which the assertion below requires within ten
        // seconds.
        for (Player player : players) {
            player.socket.close();
        }
        if (room != null) {
            room.join(10000);
            assertFalse("room still open", room.isAlive());
        }
    }

    @Test
    public void nonIntegerArgumentIsRefused() {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Captures what main prints; the finally block restores the real stream even if main
        // throws.
        System.setOut(new PrintStream(output, true));
        try {
            wgr.main(new String[] {"abc"});
        }
        finally {
            System.setOut(out);
        }
        assertTrue(output.toString().contains("Argument must be integer."));
    }

    @Test
    public void joiningPlayersGetHostCapacityPositionAndVersion() throws Exception {
        startRoom();
        assertEquals("server", new Player("3p1.0", "0").hello);
        assertEquals("3p1c1.0", new Player("1.0", "0").hello);
        assertEquals("3p2c1.0", new Player("1.0", "0").hello);
    }

    @Test
    public void fullRoomStartsNewGameOrTheHighestSaveFile() throws Exception {
        newGame(2);

        startRoom();
        // Sequence numbers 1, 3 and 2: only the player with 3 is told to use its own save file.
        Player first = new Player("3p1.0", "1");
        Player highest = new Player("1.0", "3");
        Player last = new Player("1.0", "2");
        assertEquals("use other save file", first.read());
        assertEquals("use own save file", highest.read());
        assertEquals("use other save file", last.read());
    }

    @Test
    public void lineReachesEveryOtherPlayer() throws Exception {
        List<Player> game = newGame(3);
        Player host = game.get(0);
        Player second = game.get(1);
        Player third = game.get(2);
        host.out.println("move a1");
        assertEquals("move a1", second.read());
        assertEquals("move a1", third.read());
        second.out.println("move b2");
        assertEquals("move b2", host.read());
        assertEquals("move b2", third.read());
    }

    @Test
    public void playerWhoLeavesOrDropsSendsNothing() throws Exception {
        List<Player> game = newGame(3);
        Player host = game.get(0);
        game.get(1).socket.close();
        game.get(2).drop();
        // Expecting silence, the host waits only 500 ms, and a timeout rather than a line or end
        // of stream passes.
        host.socket.setSoTimeout(500);
        assertThrows(SocketTimeoutException.class, host::read);
    }

    @Test
    public void roomThatDoesNotFillSendsErrorAndDisconnects() throws Exception {
        startRoom();
        Player host = new Player("2p1.0", "0");
        assertEquals("error", host.read());
        // After the error line, the server closes the connection, so readLine returns null.
        assertNull(host.read());
    }

    @Test
    public void joinerWithAnotherVersionIsNotAdmitted() throws Exception {
        startRoom();
        Player host = new Player("2p1.0", "0");
        // Version "2.0" differs from the host's "1.0", so the next "1.0" joiner still completes
        // the two-seat room.
        new Player("2.0", "0");
        Player joiner = new Player("1.0", "0");
        assertEquals("new game", host.read());
        assertEquals("new game", joiner.read());
    }

    @Test
    public void refusedHostHelloLeavesTheHostSeatOpen() throws Exception {
        startRoom();
        // Each of these hellos is refused, and each following client is still greeted as "server",
        // so the host seat stays open.
        for (String hello : new String[] {"21.0", "0p1.0", "xp1.0"}) {
            assertEquals("server", new Player(hello, "0").hello);
        }
        // A client that sends nothing and resets must not take the seat either.
        new Player().drop();
        assertEquals("server", new Player("2p1.0", "0").hello);
        assertEquals("2p1c1.0", new Player("1.0", "0").hello);
    }
}
