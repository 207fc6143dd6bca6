/*
 * Checks that a token registration sent through DAO reaches the API at the URL held in the
 * ee.fm.err.apiUrl system property.
 */
package ee.fm.err;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apistub.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class DAOTest {
    @Test
    public void sendTokenRegistrationReachesApi() throws Exception {
        ApiServer api = new ApiServer();
        System.setProperty("ee.fm.err.apiUrl", api.url());
        try {
            new DAO().sendTokenRegistration("token-1");
            // The request arrives asynchronously, so the test polls until the exact path and query
            // have been received.
            MainActivityTest.waitFor(() -> api.requests.contains("/api/mobile/registerToken?token=token-1&app=YL&platform=2"));
        } finally {
            api.stop();
        }
    }
}
