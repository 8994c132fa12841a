/*
 * Handles the app-version request made during admin login. On success it copies the obsolete,
 * maximum and minimum Android version codes from the JSON body into the login fragment's
 * preferences, then posts a login request with the chosen setting id and the typed username and
 * password. A failed request, a null body or bad JSON instead ends the attempt: the login button
 * is enabled again, the progress bar is hidden and the window accepts touches again. OkHttp calls
 * these methods on a background thread, so the failure and JSON-error paths move their UI work to
 * the main thread. An IOException from reading the body is not caught here.
 */
package app.admin2;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class AppVersionCallback implements Callback {

    public final AdminLoginFragment parent;

    public AppVersionCallback(AdminLoginFragment parent) {
        this.parent = parent;
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {
        // Restores the login controls on the main thread, because this callback runs on an OkHttp
        // thread.
        parent.requireActivity().runOnUiThread(() -> {
            parent.loginButton.setEnabled(true);
            parent.progressBar.setVisibility(View.GONE);
            parent.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        });
        Log.e("Login Version Control", "GetAppVersion onFailure: " + e.toString());
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
        try {
            if (response.body() != null) {

                JSONObject versionObject = new JSONObject(Objects.requireNonNull(response.body()).string());
                // get(...).toString() stores the value as text whatever its JSON type; a missing
                // key throws JSONException, which ends in the catch below before any login.
                parent.prefs.edit().putString("obsoletecode",versionObject.get("android_obsolete_code").toString()).apply();

                // "islater" is cleared when the max code is first stored or changes, e.g. stored
                // "17" and received "18" saves "18" and sets "islater" to false; an equal value
                // leaves both alone.
                if(parent.prefs.contains("maxversioncode")){
                    if(!Objects.requireNonNull(parent.prefs.getString("maxversioncode", "")).equals(versionObject.getString("android_max_code"))){
                        parent.prefs.edit().putString("maxversioncode", versionObject.getString("android_max_code")).apply();
                        parent.prefs.edit().putBoolean("islater", false).apply();
                    }
                }else{
                    parent.prefs.edit().putString("maxversioncode", versionObject.getString("android_max_code")).apply();
                    parent.prefs.edit().putBoolean("islater", false).apply();
                }

                // The min code follows the same rule, so a change in either code clears "islater".
                if(parent.prefs.contains("minversioncode")){
                    if(!Objects.requireNonNull(parent.prefs.getString("minversioncode", "")).equals(versionObject.getString("android_min_code"))){
                        parent.prefs.edit().putString("minversioncode", versionObject.getString("android_min_code")).apply();
                        parent.prefs.edit().putBoolean("islater", false).apply();
                    }
                }else{
                    parent.prefs.edit().putString("minversioncode", versionObject.getString("android_min_code")).apply();
                    parent.prefs.edit().putBoolean("islater", false).apply();
                }

                // Login starts only after all three codes are written, and runs on the main thread
                // because it reads the EditText fields.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        parent.requestLogin(
                                parent.vmsSettings.qfSettingId,
                                parent.usernameInput.getText().toString(),
                                parent.passwordInput.getText().toString());
                    }
                });

            } else {
                // With no body, no login is requested and the controls are restored.
                parent.requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                parent.loginButton.setEnabled(true);
                parent.progressBar.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            parent.requireActivity().runOnUiThread(() -> {
                parent.requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                parent.loginButton.setEnabled(true);
                parent.progressBar.setVisibility(View.GONE);
            });
            Log.d("GetAPPVersion", e.getMessage());
        }
    }
}
