// Stand-in for the host platform: the server's time.
package kd.bos.servicehelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reads this JVM's clock; formatDate uses its default time zone.
 */
public class TimeServiceHelper {
    public static Date now() {
        return new Date();
    }

    public static long getTimeStamp() {
        return System.currentTimeMillis();
    }

    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
