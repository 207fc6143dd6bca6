/*
 * Retrofit endpoints on the services host: one returns the app menu as JSON, one registers a token
 * via query parameters.
 */
package ee.fm.err;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

interface NewApiService {
    @GET("/api/mobile/getErrAppMenu")
    Call<List<MenuElement>> getMenuItems();

    @GET("/api/mobile/registerToken")
    Call<Void> sendUserToken(@Query("token") String token, @Query("app") String app, @Query("platform") int platform);
}
