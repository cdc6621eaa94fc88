// Stand-in for the NetEase NIM UIKit's TimeUtil (no registry serves the UIKit): message times as a chat
// shows them.
package com.netease.nim.uikit.common.util.sys;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {
    private static final String[] WEEKDAYS = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    /**
     * Today "HH:mm"; yesterday "昨天 HH:mm"; earlier this week the weekday; earlier "yyyy-M-d HH:mm".
     * abbreviate leaves the clock time off all but today's.
     */
    public static String getTimeShowString(long milliseconds, boolean abbreviate) {
        Date date = new Date(milliseconds);
        String clock = new SimpleDateFormat("HH:mm", Locale.CHINA).format(date);
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        long dayStart = today.getTimeInMillis();
        long day = 24L * 3600 * 1000;
        String prefix;
        if (milliseconds >= dayStart) {
            return clock;
        } else if (milliseconds >= dayStart - day) {
            prefix = "昨天";
        } else if (milliseconds >= dayStart - 6 * day) {
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            prefix = WEEKDAYS[c.get(Calendar.DAY_OF_WEEK) - 1];
        } else {
            prefix = new SimpleDateFormat("yyyy-M-d", Locale.CHINA).format(date);
        }
        return abbreviate ? prefix : prefix + " " + clock;
    }
}
