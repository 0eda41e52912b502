package com.jalvito.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.talnomex.starpin.R;

/**
 * Static helpers for dp/px conversion and for turning an elapsed time in seconds into a short
 * "ago" label.
 */
public class Calculation {

    /**
     * Shared by callers as a size in dp; convert it with convertDpToPixel before using it as
     * pixels.
     */
    public static float IMAGE_SIZE_DP = 95;

    /**
     * This method converts dp unit to equivalent pixels, depending on device
     * density.
     * 
     * @param dp
     *            A value in dp (density independent pixels) unit. Which we need
     *            to convert into pixels
     * @param context
     *            Context to get resources and device specific display metrics
     * @return A float value to represent px equivalent to dp depending on
     *         device density
     */
    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // 160 dpi is the baseline density where 1 dp equals 1 px; at 320 dpi, 95 dp becomes 95 * 2
        // = 190 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * This method converts device specific pixels to density independent
     * pixels.
     * 
     * @param px
     *            A value in px (pixels) unit. Which we need to convert into dp
     * @param context
     *            Context to get resources and device specific display metrics
     * @return A float value to represent dp equivalent to px value
     */
    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Inverse of convertDpToPixel: at 480 dpi, 300 px becomes 300 / 3 = 100 dp.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    /**
     * time is an elapsed time in seconds, and -1 yields an empty string. Each upper bound is
     * inclusive, so exactly 120 s reads "1 minute" and 7200 s reads "1 hour". Counts use integer
     * division, so 10000 s gives 10000 / 3600 = 2 hours.
     */
    public static String changeSecondsToDate(int time, Context context) {
        Resources r = context.getResources();
        int MINUTE = 60;
        int HOUR = 60 * 60;
        int DAY = 60 * 60 * 24;
        int WEEK = 60 * 60 * 24 * 7;
        // A month is fixed at 28 days (2,419,200 s), not a calendar month.
        int MONTH = 60 * 60 * 24 * 28;
        String result = "";

        if (time == -1) {
            result = "";
        } else if (time == 0) {
            result = r.getString(R.string.now);
        } else if (time == 1) {
            result = time + " " + r.getString(R.string.one_second_ago);
        } else if (time <= MINUTE) {
            result = time + " " + r.getString(R.string.seconds_ago);
        } else if (time > MINUTE && time <= 2 * MINUTE) {
            result = "1 " + r.getString(R.string.one_minute_ago);
        } else if (time > 2 * MINUTE && time <= HOUR) {
            result = time / MINUTE + " " + r.getString(R.string.minutes_ago);
        } else if (time > HOUR && time <= 2 * HOUR) {
            result = "1 " + r.getString(R.string.one_hour_ago);
        } else if (time > 2 * HOUR && time <= DAY) {
            result = time / HOUR + " " + r.getString(R.string.hours_ago);
        } else if (time > DAY && time <= 2 * DAY) {
            result = "1 " + r.getString(R.string.one_day_ago);
        } else if (time > 2 * DAY && time <= WEEK) {
            result = time / DAY + " " + r.getString(R.string.days_ago);
        } else if (time > WEEK && time <= 2 * WEEK) {
            result = "1 " + r.getString(R.string.one_week_ago);
        } else if (time > 2 * WEEK && time <= MONTH) {
            result = time / WEEK + " " + r.getString(R.string.weeks_ago);
        } else if (time > MONTH && time <= 1.5 * MONTH) {
            // 1.5 * MONTH is compared as a double (3,628,800 s), so 42 days still counts as "1
            // month".
            result = "1 " + r.getString(R.string.one_month_ago);
        } else if (time > 1.5 * MONTH && time <= 2 * MONTH) {
            result = "1.5 " + r.getString(R.string.months_ago);
        } else if (time > 2 * MONTH) {
            // 5,000,000 s / 2,419,200 = 2 months, truncated.
            result = (time / MONTH + " " + r.getString(R.string.months_ago));
        }
        return result;
    }

}
