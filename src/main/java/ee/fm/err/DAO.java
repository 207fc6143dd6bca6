/*
 * Wraps NewApiService calls in asynchronous Retrofit requests through one Network instance per
 * DAO. getMenuItems hands the parsed menu list to a QueryResultInterface only when the HTTP
 * response is successful; any other outcome leaves the caller's list untouched.
 * sendTokenRegistration sends a token and does nothing with the reply.
 */
package ee.fm.err;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DAO {
    private Network networkAdapter;

    public DAO() {
        networkAdapter = new Network();

    }

    public void getMenuItems(final QueryResultInterface resultInterface) {
        networkAdapter.getNewsService().getMenuItems().enqueue(new Callback<List<MenuElement>>() {
            @Override
            public void onResponse(Call<List<MenuElement>> call, Response<List<MenuElement>> response) {
                // Only a 2xx reply reaches the callback; the body is passed as parsed, so it may
                // be null for an empty reply.
                if (response.isSuccessful()) {

                    List<MenuElement> menuElements = response.body();
                    resultInterface.menuItemsResult(menuElements);

                } else {
                    response.code();
                }

            }

            @Override
            public void onFailure(Call<List<MenuElement>> call, Throwable t) {

            }
        });
    }

    public void sendTokenRegistration(String token) {
        // The token and the two fixed values travel as query parameters on a GET request.
        networkAdapter.getNewsService().sendUserToken(token, "YL", 2).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {

            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {

            }
        });
    }
}
