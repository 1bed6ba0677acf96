/*
 * Small static helpers for views. One makes a view take focus in touch mode once it is touched.
 * The other turns a timestamp in seconds into a localized relative phrase. formatTimestamp reads
 * the clock itself and looks up each phrase through StringLookup. For the plural phrases it puts a
 * count and a space in front.
 */
package com.pelverix.android.ui.common;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import com.pelverix.android.R;
import com.pelverix.android.common.text.StringLookup;

import java.util.concurrent.TimeUnit;

/**
 * This helper class contains some methods to aide in ui development.
 */
public final class UiHelper {

    /**
     * Installs a touch listener that turns on focusable-in-touch-mode when the view is touched. A
     * view holds a single OnTouchListener, so this replaces any listener set on it earlier.
     */
    public static void setFocusableOnTouch(View v) {
        v.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.setFocusableInTouchMode(true);
                // Returning false leaves the event unconsumed, so the view still handles the touch
                // normally and can take focus from it.
                return false;
            }
        });
    }
    
    /**
     * Formats the distance between now and the given time in seconds: elapsed time
     * for moments in the past, time left for moments now or in the future.
     */
    public static String formatTimestamp(long timestamp) {
        // The timestamp is treated as seconds, because the current time is converted from
        // milliseconds to seconds before subtracting. A positive difference means the timestamp
        // lies in the past.
        int diffInSeconds = (int) (TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - timestamp);
        String message = null;

        if (diffInSeconds > 0) {
            if (diffInSeconds < 30) {
                message = StringLookup.getFormatted(R.string.np__string_service_timestamp_just_now_key);
            } else if (diffInSeconds < 60) {
                message = Math.abs(diffInSeconds) + " "
                        + StringLookup.getFormatted(R.string.np__string_service_timestamp_seconds_ago_key);
            } else {
                // Units are tried largest first, and only the first non-zero one is shown. For a
                // difference of 5400 seconds, days is 0 and hours is (5400 % 86400) / 3600 = 1, so
                // the one-hour phrase is used. For 150 seconds, hours is 0 and minutes is 2,
                // giving "2 " plus the minutes phrase.
                int elapsedDays = diffInSeconds / (60 * 60 * 24);
                int elapsedHours;
                int remainingSeconds;
                int elapsedMinutes;
                
                if (elapsedDays > 0) {
                    if (elapsedDays == 1) {
                        message = StringLookup.getFormatted(R.string.np__string_service_timestamp_one_day_ago_key);
                    } else {
                        message = elapsedDays + " " + StringLookup.getFormatted(R.string.np__string_service_timestamp_days_ago_key);
                    }
                } else {
                    elapsedHours = (diffInSeconds % (60 * 60 * 24)) / 3600;
                    if (elapsedHours > 0) {
                        if (elapsedHours == 1) {
                            message = StringLookup.getFormatted(R.string.np__string_service_timestamp_one_hour_ago);
                        } else {
                            message = elapsedHours + " "
                                    + StringLookup.getFormatted(R.string.np__string_service_timestamp_hours_ago_key);
                        }
                    } else {
                        remainingSeconds = (diffInSeconds % (60 * 60 * 24)) % 3600;
                        elapsedMinutes = remainingSeconds / 60;
                        if (elapsedMinutes == 1) {
                            message = StringLookup.getFormatted(R.string.np__string_service_timestamp_one_minute_ago_key);
                        } else {
                            message = elapsedMinutes + " "
                                    + StringLookup.getFormatted(R.string.np__string_service_timestamp_minutes_ago_key);
                        }
                    }
                }
            }
        } else {
            // A difference of exactly zero also lands here and yields 0 minutes left. For a
            // difference of -90, the absolute value 90 gives 0 days, 0 hours and 1 minute.
            diffInSeconds = Math.abs(diffInSeconds);
            int elapsedDays = diffInSeconds / (60 * 60 * 24);
            int elapsedHours;
            
            if (elapsedDays > 0) {
                if (elapsedDays == 1) {
                    message = StringLookup.getFormatted(R.string.np__string_service_challenges_time_left_one_day_key);
                } else {
                    message = elapsedDays + " "
                            + StringLookup.getFormatted(R.string.np__string_service_challenges_time_left_days_key);
                }
            } else {
                elapsedHours = (diffInSeconds % (60 * 60 * 24)) / 3600;
                if (elapsedHours > 0) {
                    if (elapsedHours == 1) {
                        message = StringLookup.getFormatted(R.string.np__string_service_challenges_time_left_one_hour_key);
                    } else {
                        message = elapsedHours + " "
                                + StringLookup.getFormatted(R.string.np__string_service_challenges_time_left_hours_key);
                    }
                } else {
                    int remainingSeconds = (diffInSeconds % (60 * 60 * 24)) % 3600;
                    int elapsedMinutes = remainingSeconds / 60;
                    // Unlike the other phrases, the minutes-left phrase also receives the minute
                    // count as a format argument. It has no separate singular case, so one minute
                    // reads as "1 " plus this phrase.
                    message = elapsedMinutes + " "
                            + StringLookup.getFormatted(R.string.np__string_service_challenges_time_left_minutes_key, elapsedMinutes);
                }
            }
        }
        
        return message;
    }
    
}
