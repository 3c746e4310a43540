/*
 * Converts reminder choices between labels, list positions and minutes using two parallel arrays,
 * where the label at each index pairs with the minute count at the same index. Every lookup that
 * misses falls back to index 0, which is "None" or 0 minutes.
 */
package com.valnonix.manager;

public class ReminderManager {

    private static final String[] REMINDERS = {
            "None",
            "5 Minutes",
            "15 Minutes",
            "30 Minutes",
            "1 Hour",
            "2 Hours",
            "1 Day",
            "3 Days",
            "5 Days",
            "1 Week"
    };

    private static final int[] MINUTES = {
            0,
            5,
            15,
            30,
            60,
            120,
            1440,
            4320,
            7200,
            10080
    };

    /**
     * Returns a copy, so a caller that edits the array cannot change the shared table.
     */
    public static String[] getReminderList() {
        return REMINDERS.clone();
    }

    public static int getMinutesFromText(String text) {

        for (int i = 0; i < REMINDERS.length; i++) {

            if (REMINDERS[i].equals(text)) {

                return MINUTES[i];
            }
        }

        return 0;
    }

    public static int getMinutesFromPosition(int position) {

        if (position < 0 || position >= MINUTES.length) {

            return 0;
        }

        return MINUTES[position];
    }

    public static int getSpinnerPosition(int minutes) {

        for (int i = 0; i < MINUTES.length; i++) {

            if (MINUTES[i] == minutes) {

                return i;
            }
        }

        return 0;
    }

    /**
     * Minutes not in the table map to position 0, so 45 yields "None" while 1440 yields "1 Day".
     */
    public static String getTextFromMinutes(int minutes) {

        int position = getSpinnerPosition(minutes);

        return REMINDERS[position];
    }
}
