package app.network;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import app.alerts.CommonUtils;
import app.net.gson.GsonConverterFactory;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

/**
 * Builds the {@link ApiService} against the server of {@link CommonUtils#apiBaseUrl(Context)}.
 * The public, authenticating and access callers all reach the same API.
 */
public class ApiServiceFactory {

    public ApiService createPublicService(Context context) {
        return createApi(context);
    }

    public ApiService createAuthService(Context context) {
        return createApi(context);
    }

    public ApiService createApi(Context context) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build();
        return new Retrofit.Builder()
                .baseUrl(CommonUtils.apiBaseUrl(context))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService.class);
    }
}
