/*
 * Scans every file under src/main for quoted message keys and REST error codes, then loads
 * osd-messages.properties from the classpath. It fails on keys that have no text and on texts
 * whose key no scanned file names.
 */
package com.me.osd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * The module's message bundle has a text for every message key and REST error code that its code
 * names, and no other.
 */
public class MessageBundleTest {
    /** A message key ("osd.<area>.<NAME>") or a REST error code ("OSDIMAGE0023") as a string literal. */
    private static final Pattern KEY = Pattern.compile("\"(osd\\.[A-Za-z0-9_.]*\\.[A-Z][A-Z0-9_]*|OSD[A-Z]+[0-9]{4})\"");

    @Test
    public void everyKeyOfTheSourcesHasAText() throws Exception {
        Set<String> keys = new TreeSet<>();
        try (Stream<Path> files = Files.walk(Paths.get("src/main"))) {
            // The tree is walked relative to the working directory, so the test must run from the
            // module root; each file is read whole as UTF-8.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Matcher key = KEY.matcher(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                while (key.find()) {
                    keys.add(key.group(1));
                }
            }
        }
        Properties bundle = new Properties();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("osd-messages.properties")) {
            // The file is read through a UTF-8 reader, because Properties.load on a bare stream
            // decodes ISO-8859-1.
            bundle.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        // Guards against a pattern or path that finds nothing, which would let the missing-key
        // check pass on an empty set.
        assertTrue(keys.toString(), keys.contains("osd.common.ONLINE") && keys.contains("OSDIMAGE0023"));
        Set<String> missing = new TreeSet<>(keys);
        missing.removeAll(bundle.stringPropertyNames());
        assertEquals("keys without a text", new TreeSet<String>(), missing);
        Set<String> unused = new TreeSet<>(bundle.stringPropertyNames());
        unused.removeAll(keys);
        assertEquals("texts of keys that the code does not name", new TreeSet<String>(), unused);
    }
}
