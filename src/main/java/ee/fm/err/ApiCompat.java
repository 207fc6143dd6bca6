/*
 * Thin static wrappers that pass each argument unchanged to the NotificationChannel constructor
 * and Activity.requestPermissions; callers handle any API-level checks themselves.
 */
package ee.fm.err;

import android.app.NotificationChannel;

public final class ApiCompat {
    public static NotificationChannel createNotificationChannel(String pushReceiverChannel, CharSequence name, int importance) {
        return new NotificationChannel(pushReceiverChannel, name, importance);
    }

    public static void requestPermissions(MainActivity mainActivity, String[] strings, int code) {
        mainActivity.requestPermissions(strings, code);
    }
}
