/*
 * Checks that ApiCompat's helpers pass their arguments on to the platform. A notification channel
 * made through it keeps the given id, name and importance. A permission request made through it
 * reaches the activity with the same permissions and request code. Robolectric supplies real
 * NotificationChannel and Activity objects for both checks.
 */
package ee.fm.err;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ApiCompatTest {
    @Test
    public void createNotificationChannelKeepsIdNameAndImportance() {
        // The test expects the channel's id, name and importance to be read back unchanged.
        NotificationChannel channel = ApiCompat.createNotificationChannel("news", "Uudised", NotificationManager.IMPORTANCE_HIGH);
        assertEquals("news", channel.getId());
        assertEquals("Uudised", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    }

    @Test
    public void requestPermissionsAsksTheActivity() {
        // The activity is only built, not set up, yet the shadow still records the permission
        // request made on it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        ApiCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 7);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        assertEquals(7, request.requestCode);
    }
}
