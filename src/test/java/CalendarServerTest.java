/*
 * Tests a line-based calendar server over real sockets, along with the RemoteCalendar client and
 * the Example program that talk to it. One server on PORT is started once, after save.obj is
 * deleted, and every test shares it. Each test therefore works in its own time band (2000000100,
 * 3000000100, and so on) and reads ids from replies instead of assuming them. Client sends a
 * command and gathers reply lines up to a terminator. startServer runs CalendarServer.main on a
 * daemon thread and polls until the port accepts connections.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

// Runs in target/ (surefire's working folder), where the servers keep save.obj.
public class CalendarServerTest {
    /**
     * Every test except the restart one connects to this shared server.
     */
    static final int PORT = 4343; // the port Example uses

    @Rule
    public Timeout timeout = Timeout.seconds(10); // a reply that never comes fails the test

    /**
     * One TCP connection with a line reader and a writer; try-with-resources closes the socket
     * when each test ends.
     */
    static class Client implements AutoCloseable {
        final Socket socket;
        final BufferedReader in;
        final PrintWriter out;

        Client(int port) throws IOException {
            socket = new Socket("localhost", port);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // Autoflush makes println send the command at once; without it call would block,
            // waiting for a reply to a line never sent.
            out = new PrintWriter(socket.getOutputStream(), true);
        }

        // Sends one line and returns the reply lines up to OK, ERROR or Good bye.
        String call(String cmd) throws IOException {
            out.println(cmd);
            StringBuilder reply = new StringBuilder();
            // The update step adds '\n' only after a line that did not end the reply, so "1
            // ...\nOK" comes back with no trailing newline; a closed stream ends the loop with
            // whatever arrived.
            for (String line; (line = in.readLine()) != null; reply.append('\n')) {
                reply.append(line);
                // startsWith lets "OK 5" end an ADD reply, while event lines begin with their id
                // and so do not match.
                if (line.startsWith("OK") || line.startsWith("ERROR") || line.equals("Good bye.")) break;
            }
            return reply.toString();
        }

        public void close() throws IOException {
            socket.close();
        }
    }

    static int freePort() throws IOException {
        // Binding port 0 lets the OS pick an unused port; the socket is closed before returning,
        // so the port is only probably still free when used.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static void startServer(int port) throws Exception {
        // A daemon thread keeps a server main that never returns from holding the JVM open after
        // the tests.
        Thread server = new Thread(() -> CalendarServer.main(new String[] {"" + port}));
        server.setDaemon(true);
        server.start();
        // The probe connects every 50 ms; once tries passes 100 (about 5 s), the last connection
        // error is rethrown and the test fails.
        for (int tries = 0; ; tries++) {
            try {
                new Socket("localhost", port).close();
                return;
            } catch (IOException e) {
                if (tries > 100) throw e;
                Thread.sleep(50);
            }
        }
    }

    @BeforeClass
    public static void startFreshServer() throws Exception {
        // Removing the save file means the shared server loads no events left over from an earlier
        // run; a missing file is fine because the return value is ignored.
        new File("save.obj").delete();
        startServer(PORT);
    }

    @Test
    public void startPrintsUsageOrWaitsAndServesClientsOnTheirOwnThreads() throws Exception {
        String java = System.getProperty("java.home") + "/bin/java";
        String cp = System.getProperty("java.class.path");
        // A separate JVM on the test classpath; without a port argument it must print usage,
        // stderr is merged into stdout, and readAllBytes waits for the process to exit.
        Process noPort = new ProcessBuilder(java, "-cp", cp, "CalendarServer").redirectErrorStream(true).start();
        assertTrue(new String(noPort.getInputStream().readAllBytes()).contains("java CalendarServer <port_number>"));
        // Port 0 lets this second server bind any free port; only its first stdout line is checked
        // before destroy stops it.
        Process server = new ProcessBuilder(java, "-cp", cp, "CalendarServer", "0").start();
        try {
            assertEquals("Waiting for connections...",
                    new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
        } finally {
            server.destroy();
        }
        // One connection stays idle while a second issues LIST, so a reply shows connections are
        // not served one at a time; the range 1..2 holds no events, giving a bare OK.
        try (Client idle = new Client(PORT); Client other = new Client(PORT)) {
            assertEquals("OK", other.call("LIST 1 2"));
        }
    }

    @Test
    public void addNumbersEventsAndRejectsBadInput() throws Exception {
        try (Client c = new Client(PORT)) {
            // The reply is "OK <id>"; substring(3) drops "OK ", and the next ADD must get exactly
            // id + 1.
            int id = Integer.parseInt(c.call("ADD 1000 2000 first").substring(3));
            assertEquals("OK " + (id + 1), c.call("ADD 1000 2000 second"));
            // A description is required, so three values are too few; bad numbers and reversed
            // times each have their own error text.
            assertEquals("ERROR not enough parameters", c.call("ADD 1000 2000"));
            assertEquals("ERROR invalid starttime or endtime", c.call("ADD 1000 x third"));
            assertEquals("ERROR starttime greater than endtime", c.call("ADD 2000 1000 third"));
        }
        Set<String> replies = ConcurrentHashMap.newKeySet();
        // Four clients each add 50 identical events over their own connection; a duplicated id
        // would collapse two replies in the set and leave fewer than 200.
        Callable<Object> adder = () -> {
            try (Client c = new Client(PORT)) {
                for (int i = 0; i < 50; i++) replies.add(c.call("ADD 7000000100 7000000200 at once"));
            }
            return null;
        };
        // invokeAll runs the four adders on pool threads and waits for all of them; get rethrows
        // any IOException from a worker.
        for (Future<Object> added : Executors.newFixedThreadPool(4).invokeAll(Collections.nCopies(4, adder))) added.get();
        assertEquals(200, replies.size()); // clients adding at once get ids of their own
        try (Client c = new Client(PORT)) {
            // 7000000150 lies inside all 200 events, so the reply is 200 event lines plus OK, 201
            // after splitting.
            assertEquals(201, c.call("LIST 7000000150").split("\n").length);
        }
    }

    @Test
    public void listGivesEventsAtAMomentOrInARange() throws Exception {
        try (Client c = new Client(PORT)) {
            // The description keeps its spaces; each listed line is id, start, end, then the rest
            // of the text.
            String a = c.call("ADD 2000000100 2000000200 talk with spaces").substring(3);
            String b = c.call("ADD 2000000300 2000000400 lunch").substring(3);
            // One time lists the events spanning it; two times list those overlapping the range,
            // here a and then b.
            assertEquals(a + " 2000000100 2000000200 talk with spaces\nOK", c.call("LIST 2000000150"));
            assertEquals(a + " 2000000100 2000000200 talk with spaces\n" + b + " 2000000300 2000000400 lunch\nOK",
                    c.call("LIST 2000000150 2000000350"));
            // LIST takes one or two times; no parameters, a non-number and a reversed range each
            // get their own error text.
            assertEquals("ERROR wrong paramater count", c.call("LIST"));
            assertEquals("ERROR invalid starttime", c.call("LIST x"));
            assertEquals("ERROR invalid starttime or endtime", c.call("LIST 1 x"));
            assertEquals("ERROR starttime greater than endtime", c.call("LIST 2 1"));
        }
    }

    @Test
    public void updateReplacesAnEvent() throws Exception {
        try (Client c = new Client(PORT)) {
            String id = c.call("ADD 3000000100 3000000200 draft").substring(3);
            // UPDATE replaces times and description under the same id, so the old moment
            // 3000000150 lists nothing and 3000000550 lists the new event.
            assertEquals("OK", c.call("UPDATE " + id + " 3000000500 3000000600 final text"));
            assertEquals("OK", c.call("LIST 3000000150"));
            assertEquals(id + " 3000000500 3000000600 final text\nOK", c.call("LIST 3000000550"));
            assertEquals("ERROR not enough parameters", c.call("UPDATE " + id + " 1 2"));
            // A non-numeric id gets the combined invalid-value error rather than a count error.
            assertEquals("ERROR invalid eventid, starttime or endtime", c.call("UPDATE x 1 2 text"));
        }
    }

    @Test
    public void deleteRemovesAnEvent() throws Exception {
        try (Client c = new Client(PORT)) {
            String id = c.call("ADD 4000000100 4000000200 gone soon").substring(3);
            // After DELETE the event's moment lists nothing; a missing id and a non-numeric id get
            // different errors.
            assertEquals("OK", c.call("DELETE " + id));
            assertEquals("OK", c.call("LIST 4000000150"));
            assertEquals("ERROR wrong paramater count", c.call("DELETE"));
            assertEquals("ERROR invalid eventID", c.call("DELETE x"));
        }
    }

    @Test
    public void blankLinesAreSkippedUnknownCommandsRefusedAndQuitCloses() throws Exception {
        try (Client c = new Client(PORT)) {
            // A blank line is sent without call because the server replies to it with nothing; a
            // stray reply here would be read by the next call instead.
            c.out.println();
            assertEquals("ERROR invalid command", c.call("HELLO"));
            // After "Good bye." the server closes the connection, so readLine returns null.
            assertEquals("Good bye.", c.call("quit"));
            assertNull(c.in.readLine());
        }
    }

    @Test
    public void aServerStartedAgainListsTheSavedEventsAndNumbersOn() throws Exception {
        String kept;
        try (Client c = new Client(PORT)) {
            kept = c.call("ADD 5000000100 5000000200 kept").substring(3);
            String dropped = c.call("ADD 5000000100 5000000200 dropped").substring(3);
            // One event is updated and another deleted before the restart, so both kinds of change
            // must survive in the save file.
            c.call("UPDATE " + kept + " 5000000100 5000000200 kept and changed");
            c.call("DELETE " + dropped);
        }
        int port = freePort();
        // A second server in the same working folder must load the save.obj written by the first.
        startServer(port);
        try (Client c = new Client(port)) {
            assertEquals(kept + " 5000000100 5000000200 kept and changed\nOK", c.call("LIST 5000000150"));
            // dropped got kept + 1, so a restored counter hands out kept + 2 even though that id
            // was deleted; if kept is 40, the next id is 42.
            assertEquals("OK " + (Integer.parseInt(kept) + 2), c.call("ADD 5000000100 5000000200 next"));
        }
    }

    @Test
    public void remoteCalendarAddsListsUpdatesAndDeletes() throws Exception {
        // RemoteCalendar turns the protocol into Java calls that return ids and maps of id to
        // CalendarEvent.
        RemoteCalendar cal = new RemoteCalendar("localhost", PORT);
        Date start = new Date(6000000100L);
        Date end = new Date(6000000200L);
        int id = cal.addEvent(start, end, "remote event");
        // A null end asks for the events at one moment, like LIST with a single time.
        Map events = cal.listEvents(new Date(6000000150L), null);
        assertEquals(Set.of(id), events.keySet());
        CalendarEvent event = (CalendarEvent) events.get(id);
        assertEquals(start, event.startTime);
        assertEquals(end, event.endTime);
        assertEquals("remote event", event.description);

        cal.updateEvent(id, start, new Date(6000000300L), "moved");
        // The range 6000000250..6000000260 lies only inside the moved event, so finding it proves
        // the new end took effect.
        event = (CalendarEvent) cal.listEvents(new Date(6000000250L), new Date(6000000260L)).get(id);
        assertEquals("moved", event.description);
        cal.deleteEvent(id);
        assertTrue(cal.listEvents(new Date(6000000000L), new Date(6000001000L)).isEmpty());
        int other = cal.addEvent(start, end, "on two\nlines"); // sent as one line
        // The newline comes back as a space.
        assertEquals("on two lines", ((CalendarEvent) cal.listEvents(start, null).get(other)).description);
    }

    @Test
    public void remoteCalendarThrowsTheServersErrorAndOnAFailedConnection() throws Exception {
        RemoteCalendar cal = new RemoteCalendar("localhost", PORT);
        try {
            cal.addEvent(new Date(2000), new Date(1000), "backwards");
            fail();
        } catch (RemoteCalendarException e) {
            // An ERROR reply becomes a RemoteCalendarException carrying the text after "ERROR ".
            assertEquals("starttime greater than endtime", e.getMessage());
        }
        try {
            // An empty description counts as too few parameters, just as an ADD with three values
            // does.
            cal.updateEvent(1, new Date(1000), new Date(2000), "");
            fail();
        } catch (RemoteCalendarException e) {
            assertEquals("not enough parameters", e.getMessage());
        }
        try {
            // A port freed by freePort has no listener, so the constructor's connection fails with
            // a message starting "Connection error".
            new RemoteCalendar("localhost", freePort());
            fail();
        } catch (RemoteCalendarException e) {
            assertTrue(e.getMessage().startsWith("Connection error"));
        }
    }

    @Test
    public void examplePrintsItsFourEvents() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for a buffer to capture what Example prints, and it is restored in
        // finally so later tests print normally.
        System.setOut(new PrintStream(printed, true));
        try {
            Example.main(new String[0]);
        } finally {
            System.setOut(console);
        }
        String out = printed.toString();
        assertTrue(out, out.contains("printing events"));
        // Each expected text is an event line without its id, because ids depend on what earlier
        // tests added to the shared server.
        for (String event : new String[] {" 43284328 43299842 event something or other", " 43 55431 jfldsajfdskjfsldf sa",
                " 4535345 4543544 fjdlksajfdsjf afdsj lks", " 43 543254 aFDdzFdfa"}) {
            assertTrue(out, out.contains(event));
        }
    }
}
