/*
 * Names the SharedPreferences file and the keys MainActivity reads and writes for push
 * notification state.
 */
package ee.fm.err;

// Handles config keys and values
public class Config {
    public static final String DID_ASK_PUSH_NOTIFICATIONS_KEY = "didAskPushNotifications";
    public static final String MY_PREFERENCES = "ERRPrefs";
    public static final String PUSH_NOTIFICATIONS = "push_notification";
}
