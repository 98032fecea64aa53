package com.me.osd.server.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.me.osd.server.ServerJobTestBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.junit.BeforeClass;
import org.junit.Test;

/** The package timeouts tool, run in the test server's process on its data base, with typed input. */
public class OSDAppsTimeoutsTest extends ServerJobTestBase {

    @BeforeClass
    public static void addPackages() throws Exception {
        // Package 103 is marked deleted, so the tool must never list it.
        sql("INSERT INTO OSDPackage(PACKAGE_ID, PACKAGE_NAME, IS_DELETED) VALUES (101, 'SEVENZIP', 0), (102, 'Notepad', 0), (103, 'OLDAPP', 1)");
        sql("INSERT INTO OSDPackageInstallTimeout(PACKAGE_ID, PKG_TIMEOUT) VALUES (101, 30), (102, 45), (103, 10)");
    }

    /** Console input as a terminal gives it: one line per read. */
    private static class TypedLines extends InputStream {
        private final Deque<byte[]> lines = new ArrayDeque<>();
        private byte[] line = new byte[0];
        private int position;

        TypedLines(String... typed) {
            Arrays.stream(typed).forEach(text -> lines.add((text + "\n").getBytes(StandardCharsets.UTF_8)));
        }

        @Override
        public int read() {
            byte[] one = new byte[1];
            // The single-byte read goes through the array read, so both move the same position.
            return read(one, 0, 1) < 0 ? -1 : one[0];
        }

        @Override
        public int read(byte[] buffer, int offset, int length) {
            // The next line is taken only when the current one is used up; once all lines are
            // gone, every read gives -1.
            if (position == line.length) {
                if (lines.isEmpty()) {
                    return -1;
                }
                line = lines.poll();
                position = 0;
            }
            int count = Math.min(length, line.length - position);
            System.arraycopy(line, position, buffer, offset, count);
            position += count;
            return count;
        }

        @Override
        public int available() {
            // Counts only the rest of the current line, so no reader expects the later lines to be
            // ready yet.
            return line.length - position;
        }
    }

    /** Runs the tool's main on the typed lines; returns what it printed, which must end in an exit. */
    private static String run(String... typed) throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setIn(new TypedLines(typed));
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        // Allows everything but turns System.exit into an exception, so the tool's exit ends only
        // main, not the test JVM; the message carries the status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        String exit = null;
        try {
            OSDAppsTimeouts.main(new String[0]);
        } catch (SecurityException e) {
            exit = e.getMessage();
        } finally {
            // Runs even when main throws anything else, so the following tests get the real
            // console and can exit.
            System.setSecurityManager(null);
            System.setIn(in);
            System.setOut(out);
        }
        // The tool has to end through exit(0); returning from main leaves exit null and fails
        // here.
        assertEquals("exit 0", exit);
        return printed.toString("UTF-8");
    }

    private static String timeout(int packageID) throws Exception {
        return value("SELECT PKG_TIMEOUT FROM OSDPackageInstallTimeout WHERE PACKAGE_ID = ?", packageID);
    }

    // CLI-1: lists the packages with their timeouts, changes one, lists again and exits; a line
    // typed as the prompt shows it, with spaces around "\", changes it too.
    @Test
    public void listsAndChangesTimeouts() throws Exception {
        // 1 lists, 2 asks for "name\minutes", 3 exits; the second list must show 120, and the
        // spaced line sets 90.
        String printed = run("1", "2", "sevenzip\\120", "1", "2", "sevenzip \\ 90", "3");
        assertTrue(printed, printed.contains("SEVENZIP< --- >30\n") && printed.contains("Notepad< --- >45\n"));
        assertTrue(printed, printed.contains("SEVENZIP< --- >120\n"));
        assertFalse(printed, printed.contains("OLDAPP"));
        assertEquals("90", timeout(101));
    }

    // CLI-1: more than 180 minutes, an unknown name, a line without "\", an unknown option, then
    // a name matched without regard to case with 0 minutes; a non-numeric option ends the tool.
    @Test
    public void rejectsBadTimeoutsNamesAndOptions() throws Exception {
        // 9 and x are both invalid options; x also ends the tool, which must still exit with 0.
        String printed = run("2", "NOTEPAD\\181", "2", "nosuch\\5", "2", "notepad 5", "9", "2", "NOTEPAD\\0", "x");
        assertTrue(printed, printed.contains("Invalid time out - maximum of 180 minutes allowed"));
        assertTrue(printed, printed.contains("Invalid Application name"));
        assertTrue(printed, printed.contains("Invalid input format"));
        // The -1 limit keeps a trailing empty part, so the number of parts minus one is exactly
        // how often the text occurs.
        assertEquals(2, printed.split("Invalid Option!", -1).length - 1);
        // 0 minutes is accepted, and the upper-case name matched "Notepad".
        assertEquals("0", timeout(102));
    }

    // CLI-1: a log past 1000 KB becomes ...log1.txt and a new ...log0.txt is started.
    @Test
    public void rotatesItsLogPastOneThousandKB() throws Exception {
        File logs = new File(serverHome, "logs");
        logs.mkdirs();
        try (RandomAccessFile log = new RandomAccessFile(new File(logs, "osdcmdlinequeryexecuterlog0.txt"), "rw")) {
            // 1001 KB, just past the 1000 KB limit.
            log.setLength(1001 * 1024);
        }
        run("3");
        // (log handlers of the earlier runs in this process may still append to the renamed file)
        assertTrue(new File(logs, "osdcmdlinequeryexecuterlog1.txt").length() >= 1001 * 1024);
        // The new log0 starts smaller than the old one.
        assertTrue(new File(logs, "osdcmdlinequeryexecuterlog0.txt").length() < 1001 * 1024);
    }
}
