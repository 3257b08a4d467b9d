/*
 * Formats the current local time as a digit string.
 */
package m.client.push.library.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    public DateUtils() {
    }

    /**
     * The current local time as yyyyMMddHHmmss, e.g. "20240131235959".
     */
    public String getCurrentTime2() {
        // Locale.US keeps the digits ASCII under any device locale. Creating a new formatter per
        // call avoids sharing SimpleDateFormat state between threads.
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }
}
