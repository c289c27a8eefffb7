package com.calnelor.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers; the commons-lang3 ones (isSameDay, ...) are inherited.
 */
public class DateUtils extends org.apache.commons.lang3.time.DateUtils {

    /**
     * Whether {@code date} lies before now; with {@code inclusive} now itself counts too.
     */
    public static boolean beforeNow(Date date, boolean inclusive) {
        if (date == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        return inclusive ? date.getTime() <= now : date.getTime() < now;
    }

    /**
     * Whether {@code date} lies after now; with {@code inclusive} now itself counts too.
     */
    public static boolean afterNow(Date date, boolean inclusive) {
        if (date == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        return inclusive ? date.getTime() >= now : date.getTime() > now;
    }

    /**
     * Today at {@code hour}:{@code minute}:{@code second}, in epoch milliseconds.
     */
    public static long getCustomTime(int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
