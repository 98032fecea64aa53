package com.me.osd.server.util;

import java.util.regex.Pattern;

/**
 * Checks the target entries of an imported task or computer settings CSV.
 */
public class TaskTargetCsv {

    private static TaskTargetCsv taskTargetCsv = null;

    // Six pairs of hex digits separated throughout by ':' or throughout by '-', e.g.
    // 00:1A:2B:3C:4D:5E or 00-1a-2b-3c-4d-5e.
    private static final Pattern MAC_ADDRESS_PATTERN = Pattern.compile("^[0-9A-Fa-f]{2}([:-])(?:[0-9A-Fa-f]{2}\\1){4}[0-9A-Fa-f]{2}$");

    public static synchronized TaskTargetCsv getInstance() {
        if (taskTargetCsv == null) {
            taskTargetCsv = new TaskTargetCsv();
        }
        return taskTargetCsv;
    }

    /**
     * Null gives false rather than an exception. The back-reference makes the first separator hold
     * throughout, so 00:1A-2B:3C:4D:5E fails.
     */
    public boolean validateMAC(String macAddress) {
        return macAddress != null && MAC_ADDRESS_PATTERN.matcher(macAddress).matches();
    }
}
