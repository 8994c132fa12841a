/*
 * Admin login screen: the login button checks that both fields are filled and, when CommonUtils
 * reports a validated network, fetches a version-info file through AppVersionCallback.
 * requestLogin posts the credentials as JSON and handles the reply on the UI thread. A successful
 * reply compares this build's version code with the minimum, latest and obsolete codes kept in the
 * system_preference file. It then shows a forced or optional update dialog, or adds
 * AdminMenuFragment to the container. isRequired and isShown decide whether that navigation
 * happens, and onLaterClicked and the update listeners act on the dialogs.
 */
package app.admin2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;

import com.kinda.alert.KAlertDialog;
import com.ixririx.qfmaster.R;

import app.itt.data.SessionSettings;
import app.alerts.CommonUtils;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Call;
import okhttp3.Response;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lifecycle runs onCreate, then onCreateView, then onViewCreated, so preferences and
 * updateDialog exist before any click handler or network reply can use them.
 */
public class AdminLoginFragment extends Fragment
{
    public static final String TAG = AdminLoginFragment.class.getCanonicalName();
    public TextView titleView;
    public EditText usernameInput;
    public EditText passwordInput;
    public TextView errorView;
    public ConstraintLayout rootLayout;
    public Button loginButton;
    public ProgressBar pbLogin;
    /**
     * Progress dialog built in onCreateView and handed to ApkUpdater by the update listeners when
     * they download and install an APK.
     */
    public KAlertDialog updateDialog;
    /**
     * Replaced by a new client on every requestLogin call, so each login request uses a fresh
     * OkHttpClient.
     */
    public OkHttpClient httpClient;
    public SessionSettings vmsSettings;
    /**
     * The system_preference file, which holds isOnline, islater, minversioncode, maxversioncode
     * and obsoletecode.
     */
    public SharedPreferences preferences;
    // preferences and pbLogin, under the names AppVersionCallback uses
    public SharedPreferences prefs;
    public ProgressBar progressBar;

    /**
     * Navigation gate: requestLogin adds the admin menu only while this is true, and the
     * forced-update branches set it to false.
     */
    public boolean isRequired;
    /**
     * Set to true whenever an update dialog is shown, and only onLaterClicked sets it back to
     * false. Once a dialog has appeared on this instance, later successful logins do not add the
     * menu until Later is pressed.
     */
    public boolean isShown=false;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Immersive full screen; hide the bars again whenever they come back
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // The listener runs when the system bars change. A cleared FULLSCREEN bit means the bars
        // reappeared, so the flags are applied again, this time with IMMERSIVE instead of
        // IMMERSIVE_STICKY.
        view.setOnSystemUiVisibilityChangeListener(
                visibility -> {
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_IMMERSIVE);
                    }
                });

        rootLayout = view.findViewById(R.id.cl_root);
        titleView = view.findViewById(R.id.tv_title);
        loginButton = view.findViewById(R.id.btnLogin);
        usernameInput = view.findViewById(R.id.et_username);
        passwordInput = view.findViewById(R.id.et_password);
        pbLogin = view.findViewById(R.id.pb_login);
        // Both names point at the same ProgressBar, so hiding either one hides the other.
        progressBar = pbLogin;
        errorView = view.findViewById(R.id.tv_errorbar);

        titleView.setText(getResources().getText(R.string.desc_adminsetting_itt));

        // Tapping the background outside the inputs dismisses the soft keyboard.
        rootLayout.setOnClickListener( v-> CommonUtils.hideKeyboard(requireActivity(), v));
        loginButton.setOnClickListener(v -> {
            CommonUtils.hideKeyboard(requireActivity(), v);
            // equalsIgnoreCase("") is true only for an empty string, so a field holding only
            // spaces passes this check.
            if (usernameInput.getText().toString().equalsIgnoreCase("") || passwordInput.getText().toString().equalsIgnoreCase("")) {
                // isOnline defaults to true when it is absent, so the not-online message appears
                // only if false has been stored under that key.
                if(!preferences.getBoolean("isOnline",true)){
                    errorView.setVisibility(View.VISIBLE);
                    errorView.setText(R.string.desc_toast_notOnline);
                } else {
                    errorView.setVisibility(View.VISIBLE);
                    errorView.setText(R.string.error_login);
                }
                loginButton.setEnabled(true);
            }else{
                // The button stays disabled until a failure, an error reply or a dialog path
                // enables it again, so a second tap cannot start another request.
                pbLogin.setVisibility(View.VISIBLE);
                loginButton.setEnabled(false);
                if (CommonUtils.isNetworkValidated(getActivity())) {
                    // Fetch the published version info before continuing
                    OkHttpClient versionClient = new OkHttpClient();
                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(CommonUtils.fileUrl("https://s3.amazonaws.com/files.example/AppVersion/applications_info.txt"));
                    Call call = versionClient.newCall(requestBuilder.build());
                    // The callback gets the whole fragment and reaches its state through the prefs
                    // and progressBar aliases.
                    call.enqueue(new AppVersionCallback(AdminLoginFragment.this));
                } else {
                    try {
                        // Clears the not-touchable window flag so the screen takes touches again.
                        requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        loginButton.setEnabled(true);
                        new KAlertDialog(getActivity(), KAlertDialog.ERROR_TYPE)
                                .setTitleText(getResources().getString(R.string.label_offline))
                                .setContentText(getResources().getString(R.string.dialog_network_error_message))
                                .setConfirmText(getResources().getString(R.string.ok)).show();
                        pbLogin.setVisibility(View.GONE);
                    } catch (Exception e) {
                        Log.d("EXCEPTION", e.toString());
                    }
                }
            }
        });
        // Each text field gets its own watcher holding this fragment.
        passwordInput.addTextChangedListener(new ErrorHidingWatcher(this));
        usernameInput.addTextChangedListener(new SecondErrorHidingWatcher(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The dialog is built before the layout is inflated. It has no cancel button and ignores
        // outside touches, so only ApkUpdater's handling ends it.
        updateDialog = new KAlertDialog(requireActivity(), KAlertDialog.PROGRESS_TYPE);
        updateDialog.setTitleText(getActivity().getString(R.string.label_updating));
        updateDialog.setContentText(getActivity().getString(R.string.dialog_downloadupdate));
        updateDialog.showCancelButton(false);
        updateDialog.setCanceledOnTouchOutside(false);
        View view = inflater.inflate(R.layout.fragment_fragment_admin_login, container, false);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        httpClient = new OkHttpClient();
        // Assigned before any view exists, so the click handler and the request callbacks can read
        // preferences.
        preferences = requireActivity().getSharedPreferences("system_preference", Context.MODE_PRIVATE);
        prefs = preferences;
        vmsSettings = SessionSettings.load(requireContext());
    }

    /**
     * Sends the credentials and branchId to the service as a POST with sAction=loginAdmin. The
     * OkHttp callbacks run on a background thread, so every UI change is posted with
     * runOnUiThread.
     */
    public final void requestLogin(String branchId, String username, String password)
    {
        // A new client on each call, which replaces the one made in onCreate.
        httpClient = new OkHttpClient();

        MediaType JSON = MediaType.get("application/json; charset=utf-8");
        // CommonUtils supplies the base URL builder, and only the sAction query parameter is added
        // here.
        HttpUrl.Builder urlBuilder = CommonUtils.createServiceUrl();
        urlBuilder.addQueryParameter("sAction", "loginAdmin");
        HttpUrl httpUrl = urlBuilder.build();
        Log.d(AdminLoginFragment.class.getSimpleName(), httpUrl.toString());

        // The body is a JSON object such as {"sLogin":"admin","sPassword":"…","iQFSettingId":"3"},
        // with branchId sent under iQFSettingId.
        JSONObject jsonBody = new JSONObject();
        try
        {
            jsonBody.put("sLogin", username);
            jsonBody.put("sPassword", password);
            jsonBody.put("iQFSettingId", branchId);
        } catch (JSONException e)
        {
            // A JSONException is only logged, and the request is still sent with whatever keys
            // were already put.
            Log.d(TAG, "error: " + e.getMessage());
        }
        String data = jsonBody.toString();
        RequestBody bodyData = RequestBody.create(JSON, data);
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(httpUrl);
        requestBuilder.method("POST", bodyData);
        Request request = requestBuilder.build();
        Call call = httpClient.newCall(request);
        call.enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                // The activity is read once. The early return keeps a detached fragment from
                // touching resources.
                androidx.fragment.app.FragmentActivity activity = getActivity();
                if (activity == null || !isAdded()) {
                    return;
                }
                Spanned text = Html.fromHtml("<b>" + activity.getResources().getString(R.string.txt_no_internet_connection) + "</b><br/><br/>" +
                        activity.getResources().getString(R.string.txt_please_check_internet));


                Runnable r = () -> {
                    CommonUtils.showIconDialog(getActivity(), String.valueOf(text), R.drawable.icn_alert_cone);
                };

                // Timeouts and other IO errors get the same no-internet dialog. It is posted only
                // when getActivity() is non-null and isAdded() is true.
                if (e instanceof SocketTimeoutException) {
                    Log.e(TAG, "Timeout Exception");
                    if(getActivity() != null && isAdded()){
                        getActivity().runOnUiThread(r);
                    }

                } else if (e instanceof IOException) {
                    Log.e(TAG, "IO Exception");
                    if(getActivity() != null && isAdded()){
                        getActivity().runOnUiThread(r);
                    }
                } else {
                    getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), "Fail to logout", Toast.LENGTH_LONG).show());
                }
                // Runs after either dialog branch, so every failure re-enables the button and
                // hides the progress bar.
                activity.runOnUiThread(() -> {
                    loginButton.setEnabled(true);
                    pbLogin.setVisibility(View.GONE);
                });
            }

            @SuppressLint("ResourceType")
            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                try
                {
                    if (response.body() != null) {
                        // string() reads the body stream, so the body is read only this once and
                        // then parsed as a JSON object.
                        JSONObject jsonResponse = new JSONObject(Objects.requireNonNull(response.body()).string());
                        // getString throws JSONException when the key is missing, which sends
                        // control to the catch block below.
                        String message = jsonResponse.getString("message");
                        // The match ignores case, so "Success" and "SUCCESS" also count as a
                        // successful login.
                        if (message.equalsIgnoreCase("success")) {
                            requireActivity().runOnUiThread(() -> {
                                isRequired = true;
                                // Once islater is true, all the version checks are skipped.
                                // isRequired stays true, so the menu is added unless a dialog was
                                // shown earlier.
                                if (!preferences.getBoolean("islater", false)) {
                                    // Compare this build's version code with the published minimum and latest ones
                                    int currentApp = 50;
                                    int minver = Integer.parseInt(Objects.requireNonNull(preferences.getString("minversioncode", "")));
                                    int maxver = Integer.parseInt(Objects.requireNonNull(preferences.getString("maxversioncode", "")));
                                    // Forced update. With minversioncode "52", 50 < 52 lands here,
                                    // and isRequired becomes false, so no menu is added. The
                                    // non-cancelable dialog hands its confirm to
                                    // UpdateDialogClickListener.
                                    if (currentApp < minver) {
                                        pbLogin.setVisibility(View.GONE);
                                        requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                        loginButton.setEnabled(true);
                                        isRequired = false;
                                        KAlertDialog dialog = new KAlertDialog(getActivity(), KAlertDialog.WARNING_TYPE);
                                        dialog.setTitleText(getActivity().getString(R.string.label_newversion));
                                        dialog.setContentText(getActivity().getString(R.string.dialog_updateavailable));
                                        dialog.setConfirmClickListener(new UpdateDialogClickListener(AdminLoginFragment.this));
                                        dialog.setCancelable(false);
                                        dialog.show();
                                        isShown = true;
                                    } else {
                                        // obsoletecode holds a JSON array of version-code strings,
                                        // for example ["48","50"]. If it is missing, the default
                                        // "" fails to parse, and the list stays null and counts as
                                        // not obsolete.
                                        String[] obsolete_list = null;
                                        try {
                                            JSONArray jsonArray = new JSONArray(preferences.getString("obsoletecode", ""));
                                            obsolete_list = new String[jsonArray.length()];
                                            for (int i1 = 0; i1 < jsonArray.length(); i1++) {
                                                obsolete_list[i1] = jsonArray.getString(i1);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        boolean isObsolete = false;
                                        if (obsolete_list != null) {
                                            // The scan stops at the first entry equal to 50. With
                                            // ["48","50"], the second item sets isObsolete.
                                            for (String item : obsolete_list) {
                                                int obsolete = Integer.parseInt(item);
                                                if (currentApp == obsolete) {
                                                    isObsolete = true;
                                                    break;
                                                }
                                            }
                                        }
                                        if (!isObsolete) {
                                            // Optional update. With minversioncode "40",
                                            // maxversioncode "55" and no obsolete match, 50 < 55
                                            // shows this dialog. With maxversioncode "50" no
                                            // dialog appears, and the menu is added below.
                                            if (currentApp < maxver) {
                                                pbLogin.setVisibility(View.GONE);
                                                requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                                loginButton.setEnabled(true);
                                                // isRequired stays true, but isShown becomes true,
                                                // so the menu waits for the Later button, which
                                                // calls onLaterClicked.
                                                isRequired = true;
                                                KAlertDialog dialog = new KAlertDialog(getActivity(), KAlertDialog.WARNING_TYPE)
                                                        .setTitleText(getActivity().getString(R.string.label_newversion))
                                                        .setContentText(getActivity().getString(R.string.dialog_checknewversion))
                                                        .setConfirmText(getActivity().getString(R.string.ok))
                                                        .setConfirmClickListener(new NewVersionCheckListener(AdminLoginFragment.this))
                                                        .setCancelText(getActivity().getString(com.kinda.alert.R.string.dialog_cancel))
                                                        .showCancelButton(true)
                                                        .setCancelClickListener(AdminLoginFragment.this::onLaterClicked);
                                                dialog.show();
                                                isShown = true;
                                            }
                                        } else {
                                            // The current code is listed as obsolete. This is
                                            // handled like the forced update: a non-cancelable
                                            // dialog, no navigation, and confirm handled by
                                            // UpdateAvailableListener.
                                            pbLogin.setVisibility(View.GONE);
                                            requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                            loginButton.setEnabled(true);
                                            isRequired = false;
                                            KAlertDialog dialog = new KAlertDialog(getActivity(), KAlertDialog.WARNING_TYPE);
                                            dialog.setTitleText(getActivity().getString(R.string.label_newversion));
                                            dialog.setContentText(getActivity().getString(R.string.dialog_updateavailable));
                                            dialog.setConfirmClickListener(new UpdateAvailableListener(AdminLoginFragment.this));
                                            dialog.setCancelable(false);
                                            dialog.show();
                                            isShown = true;
                                        }
                                    }
                                }
                                // The menu is added only when no forced update blocked navigation
                                // and no dialog is pending on this instance.
                                if (isRequired) {
                                    if (!isShown) {
                                        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
                                        AdminMenuFragment adminMenuFragment = new AdminMenuFragment();
                                        transaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout);
                                        transaction.add(R.id.fragment_container, adminMenuFragment, null);
                                        transaction.commit();
                                    }
                                }
                            });
                        } else {
                            // Non-success reply. The error bar is made visible without new text,
                            // so it shows whatever text errorView last held.
                            requireActivity().runOnUiThread(() -> {
                                loginButton.setEnabled(true);
                                pbLogin.setVisibility(View.GONE);
                                errorView.setVisibility(View.VISIBLE);
                            });
                        }
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                    // On a malformed response, the button is re-enabled and the login error shown.
                    requireActivity().runOnUiThread(() -> {
                        loginButton.setEnabled(true);
                        pbLogin.setVisibility(View.GONE);
                        errorView.setText(R.string.error_login);
                        errorView.setVisibility(View.VISIBLE);
                    });
                }
            }
        });
    }

    /**
     * Cancel handler of the optional-update dialog. It dismisses the dialog, clears isShown and
     * goes on to the admin menu.
     */
    public void onLaterClicked(KAlertDialog sweetAlertDialog) {
        sweetAlertDialog.dismissWithAnimation();
        isShown = false;
        // Persisting islater makes later successful logins skip every version check.
        preferences.edit().putBoolean("islater",true).apply();
        // add rather than replace, so this login fragment stays in the container under the menu.
        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        AdminMenuFragment adminMenuFragment = new AdminMenuFragment();
        transaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout);
        transaction.add(R.id.fragment_container, adminMenuFragment, null);
        transaction.commit();
    }
}
