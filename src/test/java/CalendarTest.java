/*
 * Tests the file-backed Calendar directly, each test with its own temporary save.obj, so ids start
 * at 1. It checks which events listEvents returns for a moment or a range. It also checks that an
 * unreadable save file makes the constructor throw and leaves the file as it was.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.Set;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CalendarTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static Set ids(Calendar cal, long from, Long to) {
        // A null to becomes a null end, giving the single-moment query; only the ids are kept.
        return cal.listEvents(new Date(from), to == null ? null : new Date(to)).keySet();
    }

    @Test
    public void listEventsTakesTheEventsThatSpanTheMomentOrOverlapTheRange() throws Exception {
        Calendar cal = new Calendar(new File(folder.getRoot(), "save.obj").getPath());
        assertEquals(1, cal.addEvent(new Date(100), new Date(200), "a"));
        assertEquals(2, cal.addEvent(new Date(300), new Date(400), "b"));
        assertEquals(3, cal.addEvent(new Date(0), new Date(1000), "covers all"));

        assertEquals(Set.of(1, 3), ids(cal, 150, null));
        assertEquals(Set.of(1, 3), ids(cal, 200, null)); // the ends count
        assertEquals(Set.of(3), ids(cal, 250, null));
        // Event 1 (100..200) reaches past 150, event 2 (300..400) starts before 350, and event 3
        // (0..1000) spans everything, so overlap rather than containment decides.
        assertEquals(Set.of(1, 2, 3), ids(cal, 150, 350L)); // 1 over the start, 2 over the end
        assertEquals(Set.of(2, 3), ids(cal, 250, 450L)); // 2 inside
        assertEquals(Set.of(3), ids(cal, 201, 299L)); // 3 covers the range
    }

    @Test
    public void aSaveFileThatCannotBeReadIsRefusedAndKept() throws Exception {
        File save = folder.newFile("save.obj");
        Files.writeString(save.toPath(), "not a calendar");
        // The constructor reads the file at once and fails, and the assertion below shows it did
        // not overwrite the file.
        assertThrows(RuntimeException.class, () -> new Calendar(save.getPath()));
        assertEquals("not a calendar", Files.readString(save.toPath()));
    }
}
