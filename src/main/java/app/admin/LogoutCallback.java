package app.admin;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.settings.DeviceSettings;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LogoutCallback implements Callback {

    public final AdminMenuFragment fragment;

    public LogoutCallback(AdminMenuFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFailure(Call call, IOException e) {

    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {

        try {
            if (response.body() != null) {
                JSONObject logoutJson = new JSONObject(response.body().string());
                String status = logoutJson.getString("status");

                Log.d(getClass().getSimpleName(), logoutJson.toString());
                if (status.equalsIgnoreCase("success")) {
                    // Clear Admin settings
                    fragment.getContext().getSharedPreferences("com.ixririx.qfmaster.INBAdminSettings", Context.MODE_PRIVATE)
                            .edit()
                            .clear()
                            .apply();

                    // Clear device settings
                    DeviceSettings.clear(fragment.getContext());

                    // Clear Session
                    SharedPreferences.Editor prefsEditor = fragment.getContext().getSharedPreferences("VMSSession", Context.MODE_PRIVATE).edit();
                    prefsEditor.clear();
                    prefsEditor.apply();

                    // Close this activity and the ones below it in the task
                    fragment.getActivity().finishAffinity();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

}
