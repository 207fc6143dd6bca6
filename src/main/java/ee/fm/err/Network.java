/*
 * Builds the Retrofit-backed NewApiService lazily, once per Network instance, and returns that
 * same object on later calls.
 */
package ee.fm.err;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Network {
    private static final String NEWAPI_URI = "https://services.err.ee";
    private NewApiService newApiService;

    public Network() {
    }

    public NewApiService getNewsService() {
        if (newApiService == null) {
            // The base URL comes from the ee.fm.err.apiUrl system property when set, else
            // NEWAPI_URI; Gson parses JSON replies.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(System.getProperty("ee.fm.err.apiUrl", NEWAPI_URI))
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            newApiService = retrofit.create(NewApiService.class);
        }

        return newApiService;
    }
}
