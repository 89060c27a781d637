/*
 * Static helpers that convert between dates and strings. They parse and render a fixed ISO 8601
 * pattern in GMT, format a millisecond timestamp with a caller's pattern, and produce short or
 * long display forms whose patterns come from InfrastructureResources. Each call builds its own
 * SimpleDateFormat, so no formatter state is shared between threads. getShortFormat uses isToday
 * to choose between two resource patterns.
 */
package com.jalteza.infrastructure.util;

import com.jalteza.infrastructure.resource.InfrastructureResources;
import com.jalteza.util.Verify;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Utility class with various date helper methods.
 */
public class DateUtils {

    /**
     * Second precision with no fraction and no zone designator; both parse and render read it as
     * GMT.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    private static final Logger logger = Logger.getLogger(DateUtils.class);

    /**
     * This is a utility class, so don't allow instantiation.
     */
    private DateUtils() {
    }

    /**
     * Parses a date in ISO 8601 format.
     *
     * @param date the date to parse
     * @return the parsed date
     */
    public static Date parseIso8601Date(String date) {
        // Null input yields null instead of an exception.
        if (date == null) {
            return null;
        }

        DateFormat df = new SimpleDateFormat(DATE_FORMAT);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));

        try {
            // DateFormat.parse(String) may stop before the end, so text with trailing characters
            // after a valid prefix still parses.
            return df.parse(date);
        } catch (ParseException e) {
            // Bad text is logged and falls through to null, so a null result covers both missing
            // and unparseable input.
            logger.error("Attempt to parse a bad date/time:", e);
        }

        return null;
    }

    /**
     * Renders a date in ISO 8601 format.
     *
     * @param date The date to render.
     * @return the string representation of the date in ISO 8601 format.
     */
    public static String renderIso8601Date(Date date) {
        if (date == null) {
            return null;
        }

        DateFormat df = new SimpleDateFormat(DATE_FORMAT);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));

        return df.format(date);
    }

    public static String format(long timestamp, String formatPattern) {
        Verify.argument(formatPattern != null, "dateFormat cannot be null");
        // Uses the default time zone, unlike the GMT-based ISO methods.
        DateFormat df = new SimpleDateFormat(formatPattern);
        return df.format(new Date(timestamp));
    }

    public static String getShortFormat(long updatetime) {

        String shortSaveTime;
        if (isToday(updatetime)) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(InfrastructureResources.getString("global.shorttime.format"));
            shortSaveTime = simpleDateFormat.format(new Date(updatetime));
        } else {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(InfrastructureResources.getString("global.shortdate.format"));
            shortSaveTime = simpleDateFormat.format(new Date(updatetime));
        }
        return shortSaveTime;

    }

    public static String getLongFormat(long updatetime) {

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(InfrastructureResources.getString("global.longdate.format"));
        return simpleDateFormat.format(new Date(updatetime));

    }

    private static boolean isToday(long update) {

        Calendar calendarToday = Calendar.getInstance();
        Calendar calendarUpdate = Calendar.getInstance();
        calendarUpdate.setTimeInMillis(update);

        // Both day of year and year must match, so the same calendar day a year earlier is not
        // treated as today; both calendars use the default zone.
        if (calendarToday.get(Calendar.DAY_OF_YEAR) == calendarUpdate.get(Calendar.DAY_OF_YEAR) &&
                calendarToday.get(Calendar.YEAR) == calendarUpdate.get(Calendar.YEAR)) {
            return true;
        } else {
            return false;
        }

    }
}
