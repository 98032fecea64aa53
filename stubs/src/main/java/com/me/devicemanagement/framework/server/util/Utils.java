// Stand-in for the host framework's date helpers, in the server's time zone and locale.
package com.me.devicemanagement.framework.server.util;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;

public class Utils {
    private static final String EVENT_TIME_PATTERN = "MMM d, yyyy hh:mm a";

    /**
     * "startDate" and "endDate" (epoch milliseconds, end exclusive) of the named day: "today" or
     * "yesterday".
     */
    public static HashMap getStartAndEndDates(String period) {
        LocalDate today = LocalDate.now();
        LocalDate day;
        if ("today".equalsIgnoreCase(period)) {
            day = today;
        } else if ("yesterday".equalsIgnoreCase(period)) {
            day = today.minusDays(1);
        } else {
            throw new IllegalArgumentException("Unknown period: " + period);
        }
        ZoneId zone = ZoneId.systemDefault();
        HashMap<String, Long> dates = new HashMap<>();
        dates.put("startDate", day.atStartOfDay(zone).toInstant().toEpochMilli());
        dates.put("endDate", day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli());
        return dates;
    }

    /** The time in the given SimpleDateFormat pattern. */
    public static String getTime(Long time, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(time));
    }

    /** The date and time of an event, such as "Mar 5, 2024 02:30 PM". */
    public static String getEventTime(Long time) {
        return getTime(time, EVENT_TIME_PATTERN);
    }
}
