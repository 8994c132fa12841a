package app.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import app.alerts.CommonUtils;
import app.net.gson.GsonConverterFactory;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

/**
 * Builds the {@link ApiService} against the server of {@link CommonUtils#apiBaseUrl(Context)}.
 * The public, authenticating and access callers all reach the same API; callbacks arrive on the
 * main thread.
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
                // Callbacks run on the main thread, as Retrofit does on a device.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService.class);
    }
}
