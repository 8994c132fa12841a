package app.admin.config;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import h.e_2;
import h.f0;
import h.f_2;

import java.io.IOException;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionCheckCallback implements f_2 {

    @Override
    public void a(e_2 call, IOException e) {
        Objects.requireNonNull(loginFragment.h()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loginFragment.loginButton.setEnabled(true);
                loginFragment.progressBar.setVisibility(View.GONE);
                loginFragment.h().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        });
        Log.e("Login Version Control","GetAppVersion onFailure: "+e.toString());
    }

    @Override
    public void a(e_2 call, f0 response) {
        try {
            if (response.p != null){
                JSONObject resultObj = new JSONObject(Objects.requireNonNull(response.p).i());
                loginFragment.prefs.edit().putString("obsoletecode", resultObj.get("android_obsolete_code").toString()).apply();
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
                new Handler(Looper.getMainLooper())
                        .post(new Runnable() {
                            @Override
                            public void run() {
                                loginFragment.performLogin(loginFragment.sessionManager.masterId, loginFragment.usernameField.getText().toString(), loginFragment.passwordField.getText().toString());
                            }
                        });
            }else{
                Objects.requireNonNull(loginFragment.h()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                loginFragment.loginButton.setEnabled(true);
                loginFragment.progressBar.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            Objects.requireNonNull(loginFragment.h()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            loginFragment.loginButton.setEnabled(true);
            loginFragment.progressBar.setVisibility(View.GONE);
            Log.d("GetAPPVersion", e.getMessage());
        }
    }

    public VersionCheckCallback(AdminLoginFragment loginFragment) {
        this.loginFragment = loginFragment;
    }

    public final AdminLoginFragment loginFragment;
}
