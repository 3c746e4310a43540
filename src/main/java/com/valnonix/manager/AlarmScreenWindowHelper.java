/*
 * Static pass-throughs that set the AlarmScreen window's show-when-locked and turn-screen-on
 * flags; the class cannot be instantiated.
 */
package com.valnonix.manager;

final class AlarmScreenWindowHelper {
    private AlarmScreenWindowHelper() {
    }

    static void showWhenLocked(AlarmScreen activity, boolean enabled) {
        activity.setShowWhenLocked(enabled);
    }

    static void turnScreenOn(AlarmScreen activity, boolean enabled) {
        activity.setTurnScreenOn(enabled);
    }
}
