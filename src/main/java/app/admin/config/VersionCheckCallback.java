/*
 * Handles the version-info download started by the login button and stores its fields in prefs
 * before the real login runs. It saves the obsolete list as raw text and the max and min codes as
 * strings; when either code is new or changed, islater is reset to false so a deferred update
 * prompt appears again. It then posts performLogin to the main looper with the session's master id
 * and the typed credentials. A failed request, empty body or bad JSON instead re-enables the
 * button, hides the progress bar and clears FLAG_NOT_TOUCHABLE.
 */
package app.admin.config;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.Callback;

import java.io.IOException;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionCheckCallback implements Callback {

    @Override
    public void onFailure(Call call, IOException e) {
        // On failure no login is tried; only the controls are restored, on the UI thread.
        Objects.requireNonNull(loginFragment.getActivity()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loginFragment.loginButton.setEnabled(true);
                loginFragment.progressBar.setVisibility(View.GONE);
                loginFragment.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        });
        Log.e("Login Version Control","GetAppVersion onFailure: "+e.toString());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try {
            if (response.body() != null){
                JSONObject resultObj = new JSONObject(Objects.requireNonNull(response.body()).string());
                // get(...).toString() stores the field as JSON text, which AdminLoginFragment
                // later parses as an array of numeric strings.
                loginFragment.prefs.edit().putString("obsoletecode", resultObj.get("android_obsolete_code").toString()).apply();
                // Example: a stored "52" and a server value "53" store "53" and reset islater;
                // equal values leave islater as the user set it.
                if (loginFragment.prefs.contains("maxversioncode")){
                    if (!Objects.requireNonNull(loginFragment.prefs.getString("maxversioncode", "")).equals(resultObj.getString("android_max_code"))){
                        loginFragment.prefs.edit().putString("maxversioncode", resultObj.getString("android_max_code")).apply();
                        loginFragment.prefs.edit().putBoolean("islater", false).apply();
                    }
                }else{
                    loginFragment.prefs.edit().putString("maxversioncode", resultObj.getString("android_max_code")).apply();
                    loginFragment.prefs.edit().putBoolean("islater", false).apply();
                }
                if (loginFragment.prefs.contains("minversioncode")){
                    if (!Objects.requireNonNull(loginFragment.prefs.getString("minversioncode", "")).equals(resultObj.getString("android_min_code"))){
                        loginFragment.prefs.edit().putString("minversioncode", resultObj.getString("android_min_code")).apply();
                        loginFragment.prefs.edit().putBoolean("islater", false).apply();
                    }
                }else{
                    loginFragment.prefs.edit().putString("minversioncode", resultObj.getString("android_min_code")).apply();
                    loginFragment.prefs.edit().putBoolean("islater", false).apply();
                }
                // Posting to the main looper runs performLogin, and its reads of the text fields,
                // on the UI thread instead of OkHttp's callback thread.
                new Handler(Looper.getMainLooper())
                        .post(new Runnable() {
                            @Override
                            public void run() {
                                loginFragment.performLogin(loginFragment.sessionManager.masterId, loginFragment.usernameField.getText().toString(), loginFragment.passwordField.getText().toString());
                            }
                        });
            }else{
                // A response without a body skips the login and only restores the controls.
                Objects.requireNonNull(loginFragment.getActivity()).runOnUiThread(() -> {
                    loginFragment.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    loginFragment.loginButton.setEnabled(true);
                    loginFragment.progressBar.setVisibility(View.GONE);
                });
            }
        } catch (JSONException e) {
            // A missing android_* field or malformed JSON lands here; any prefs written before the
            // error stay saved.
            Objects.requireNonNull(loginFragment.getActivity()).runOnUiThread(() -> {
                loginFragment.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                loginFragment.loginButton.setEnabled(true);
                loginFragment.progressBar.setVisibility(View.GONE);
            });
            Log.d("GetAPPVersion", e.getMessage());
        }
    }

    public VersionCheckCallback(AdminLoginFragment loginFragment) {
        this.loginFragment = loginFragment;
    }

    public final AdminLoginFragment loginFragment;
}
