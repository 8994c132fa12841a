/*
 * Admin login screen that first refreshes the version rules and then authenticates, switching to
 * AdminMenuFragment on success. When both fields are filled, pressing login starts a version-info
 * request. VersionCheckCallback handles it, stores the codes in prefs and calls performLogin,
 * which sends the master id, user name and MD5 of the password to the VMS service. On a success
 * status the stored codes choose between a blocking update dialog, an optional one with a Later
 * button, or going straight to the menu; loginSucceeded and updateDialogShown carry that choice,
 * and the islater flag skips the checks. The listeners and watchers in this package read and write
 * this fragment's public fields directly, so those fields are shared state.
 */
package app.admin.config;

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

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;

import com.kinda.alert.KAlertDialog;
import com.ixririx.qfmaster.R;

import common.PrefsUtils;
import app.alerts.CommonUtils;
import vms.data.VmsSession;

import okhttp3.Request;
import okhttp3.Call;
import okhttp3.Response;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.LinkedHashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdminLoginFragment extends Fragment {

    /**
     * Loaded in onCreate; its masterId is the value VersionCheckCallback passes to performLogin.
     */
    public VmsSession sessionManager;
    /**
     * Replaced by a new client on every performLogin call.
     */
    public OkHttpClient httpClient;
    public EditText usernameField;
    public EditText passwordField;
    public Button loginButton;
    public ProgressBar progressBar;
    /**
     * Shown for empty fields, a fail status or unreadable JSON; PasswordWatcher and
     * UsernameWatcher hide it on any edit.
     */
    public TextView errorText;
    public static final String TAG = AdminLoginFragment.class.getCanonicalName();
    /**
     * The system_preference store, also written by VersionCheckCallback and LaterClickListener;
     * the login flow reads isOnline, islater, minversioncode, maxversioncode and obsoletecode from
     * it.
     */
    public SharedPreferences prefs;
    /**
     * Progress dialog built in onCreateView and handed to ApkUpdater by the three update listeners
     * when they download an APK.
     */
    public KAlertDialog updateDialog;

    /**
     * Set on a success status; the blocking update cases reset it to false so the menu switch does
     * not run.
     */
    public boolean loginSucceeded;
    /**
     * Set true whenever an update dialog is shown here, which holds back the automatic switch to
     * the menu; only LaterClickListener sets it back to false.
     */
    public boolean updateDialogShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The client, prefs and session are ready before any view exists; requireNonNull makes a
        // detached fragment fail at once rather than later in a callback.
        super.onCreate(savedInstanceState);
        httpClient = new OkHttpClient();
        prefs = Objects.requireNonNull(getActivity()).getSharedPreferences("system_preference",
                Context.MODE_PRIVATE);
        sessionManager = VmsSession.loadSession(Objects.requireNonNull(getContext()));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Sticky immersive mode keeps the status and navigation bars hidden, with the layout drawn
        // as if they were absent.
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // Reacts only when the FULLSCREEN bit is cleared; the flags restored here use IMMERSIVE
        // rather than the IMMERSIVE_STICKY set above.
        view.setOnSystemUiVisibilityChangeListener(visibility -> {
            int flags;
            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                // System bars are shown, hide them again
                flags = View.SYSTEM_UI_FLAG_IMMERSIVE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                view.setSystemUiVisibility(flags);
            }
        });
        loginButton = view.findViewById(R.id.btnLogin);
        usernameField = view.findViewById(R.id.et_username);
        passwordField = view.findViewById(R.id.et_password);
        progressBar = view.findViewById(R.id.pb_login);
        errorText = view.findViewById(R.id.tv_errorbar);

        loginButton.setOnClickListener(button -> {
            String adminIdStr = usernameField.getText().toString();
            String adminPwdStr = passwordField.getText().toString();
            // Only a truly empty field takes this branch; a field holding only spaces is sent on
            // to the server.
            if (adminIdStr.equalsIgnoreCase("") || adminPwdStr.equalsIgnoreCase("")) {
                // isOnline defaults to true, so with no stored value the general login error is
                // shown.
                if (!prefs.getBoolean("isOnline", true)) {
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText(R.string.desc_toast_notOnline);
                } else {
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText(R.string.error_login);
                }
                loginButton.setEnabled(true);
            } else {
                // From here the button stays disabled until a callback re-enables it or the screen
                // is replaced.
                progressBar.setVisibility(View.VISIBLE);
                loginButton.setEnabled(false);
                // Connectivity is checked before any request; when offline, the code goes straight
                // to the error dialog below.
                boolean isOnline = CommonUtils.isNetworkValidated(getActivity());
                if (isOnline) {
                    // This version request uses its own client, not httpClient;
                    // VersionCheckCallback receives the result and only then triggers
                    // performLogin.
                    OkHttpClient client = new OkHttpClient();
                    Request request;
                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(CommonUtils.fileUrl("https://files.example/AppVersion/applications_info.txt"));
                    request = requestBuilder.build();
                    client.newCall(request).enqueue(new VersionCheckCallback(this));
                } else {
                    try {
                        // Clears FLAG_NOT_TOUCHABLE from the window so the dialog and button
                        // accept touches; any exception here is only logged.
                        Objects.requireNonNull(getActivity()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        loginButton.setEnabled(true);
                        KAlertDialog alertDialog = new KAlertDialog(getActivity(), KAlertDialog.ERROR_TYPE);
                        alertDialog.setTitleText(requireContext().getString(R.string.label_offline))
                                .setContentText(
                                        requireContext().getString(R.string.dialog_network_error_message)
                                )
                                .setConfirmText(requireContext().getString(R.string.ok));
                        alertDialog.show();
                        progressBar.setVisibility(View.GONE);
                    } catch (Exception e) {
                        Log.d("EXCEPTION", e.toString());
                    }
                }
            }
        });
        // Editing either field hides errorText, so an old error does not linger while the user
        // types.
        passwordField.addTextChangedListener(new PasswordWatcher(this));
        usernameField.addTextChangedListener(new UsernameWatcher(this));
    }

    /**
     * Called on the main thread by VersionCheckCallback after the version prefs are saved; the
     * request runs asynchronously, and its outcome is handled only in the callback below.
     */
    public final void performLogin(String masterId, String adminIdStr, String adminPwdStr) {
        httpClient = new OkHttpClient();

        // build the service URL
        HttpUrl url = CommonUtils.createVmsServiceUrl()
                .addQueryParameter("sAction", "loginAdmin")
                .addQueryParameter("iQFMasterId", masterId)
                .addQueryParameter("sLogin", adminIdStr)
                .addQueryParameter("sPassword", CommonUtils.md5Hex(adminPwdStr))
                .build();
        // The regex replaces everything after sPassword= up to the next & with ***, so the hash
        // never reaches the log; for example sPassword=ab12&x=1 becomes sPassword=***&x=1.
        Log.d(AdminLoginFragment.class.getSimpleName(), url.toString().replaceAll("sPassword=[^&]*", "sPassword=***"));

        // send the admin login request
        Request request = new Request.Builder().url(url).build();
        Call call = this.httpClient.newCall(request);
        call.enqueue(new Callback() {
            // failed while processing the request
            @Override
            public void onFailure(Call call, IOException e) {

                Spanned spanned;
                androidx.fragment.app.FragmentActivity activity = getActivity();
                // OkHttp calls back on its own thread, possibly after the fragment has left its
                // activity; without an activity there are no strings or views to use.
                if (activity == null) {
                    return;
                }
                // The message is assembled as HTML, with the no-connection string in bold and the
                // please-check text appended, then parsed by Html.fromHtml.
                StringBuilder messageBuilder = PrefsUtils.newBuilder("<b>");
                PrefsUtils.appendString(activity, R.string.txt_no_internet_connection, messageBuilder, "</b><br/><br/>");
                messageBuilder.append(activity.getResources().getString(R.string.txt_please_check_internet));
                spanned = Html.fromHtml(messageBuilder.toString());

                Runnable exceptionMessageRun = () -> CommonUtils.showIconDialog(getActivity(),String.valueOf(spanned),R.drawable.icn_alert_cone);

                // Timeouts and other IO errors show the same dialog, only while isAdded() holds,
                // and differ only in the log line.
                if (e instanceof SocketTimeoutException) {
                    Log.e(TAG, "Timeout Exception");
                    if (getActivity() != null) {
                        if (isAdded()) {
                            getActivity().runOnUiThread(exceptionMessageRun);
                        }
                    }

                } else if (e instanceof IOException) {
                    Log.e(TAG, "IO Exception");
                    if (getActivity() != null) {
                        if (isAdded()) {
                            getActivity().runOnUiThread(exceptionMessageRun);
                        }
                    }
                } else {
                    getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), "Fail to logout", Toast.LENGTH_LONG).show());
                }
                // Runs on every failure path so the user can retry.
                activity.runOnUiThread(() -> {
                    loginButton.setEnabled(true);
                    progressBar.setVisibility(View.GONE);
                });
            }

            @SuppressLint("ResourceType")
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if(response.body() != null) {
                        // handle success response
                        JSONObject responseObj = new JSONObject(Objects.requireNonNull(response.body()).string());
                        String status = responseObj.getString("status");
                        if(status.equalsIgnoreCase("success")) {
                                // All view and fragment work for the result runs on the UI thread.
                                Objects.requireNonNull(getActivity()).runOnUiThread(() -> {
                                    loginSucceeded = true;
                                    // With islater true, the user has deferred the current update,
                                    // so every version check is skipped and the flow goes straight
                                    // to the menu switch.
                                    if (!prefs.getBoolean("islater", false)) {
                                        // The codes were stored by VersionCheckCallback just
                                        // before this request; a missing or non-numeric value
                                        // makes parseInt throw NumberFormatException.
                                        int minCode = Integer.parseInt(Objects.requireNonNull(prefs.getString("minversioncode", "")));
                                        int maxCode = Integer.parseInt(Objects.requireNonNull(prefs.getString("maxversioncode", "")));
                                        KAlertDialog alertDialog;
                                        boolean inside = false;
                                        // Three outcomes compare the stored codes with the fixed
                                        // value 50. If minversioncode is above 50, a blocking
                                        // dialog appears; otherwise, if 50 is in the obsolete
                                        // list, another blocking dialog appears; otherwise, if
                                        // maxversioncode is above 50, an optional one appears.
                                        // Example: min 48, max 52 and obsolete ["45"] give the
                                        // optional dialog; min 51 blocks at once.
                                        if (50 < minCode) {
                                            progressBar.setVisibility(View.GONE);
                                            Objects.requireNonNull(getActivity()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                            loginButton.setEnabled(true);
                                            // Clearing loginSucceeded keeps the menu switch at the
                                            // end from running.
                                            loginSucceeded = false;
                                            alertDialog = new KAlertDialog(getActivity(), KAlertDialog.WARNING_TYPE);
                                            alertDialog.setTitleText(getActivity().getString(R.string.label_newversion));
                                            alertDialog.setContentText(getActivity().getString(R.string.dialog_updateavailable));
                                            KAlertDialog.OnSweetClickListener mandatoryUpdateListener = new MandatoryUpdateListener(AdminLoginFragment.this);
                                            alertDialog.setConfirmClickListener(mandatoryUpdateListener);
                                            // Not cancelable, so the back key cannot close it, and
                                            // its confirm listener does not dismiss it either.
                                            alertDialog.setCancelable(false);
                                            alertDialog.show();
                                            updateDialogShown = true;
                                        } else {
                                            String[] obsoleteAndroidVersion = null;
                                            try {
                                                // obsoletecode holds the raw JSON text of the
                                                // obsolete list; a parse error is printed and leaves
                                                // the array null, which counts as no match.
                                                JSONArray jsonArray = new JSONArray(prefs.getString("obsoletecode", ""));
                                                obsoleteAndroidVersion = new String[jsonArray.length()];
                                                for (int i = 0; i < jsonArray.length(); i++)
                                                    obsoleteAndroidVersion[i] = jsonArray.getString(i);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            if (obsoleteAndroidVersion != null) {
                                                for (String aObsoleteAndroidVersion : obsoleteAndroidVersion) {
                                                    // Each entry must be a numeric string; a non-number
                                                    // throws NumberFormatException.
                                                    if (50 == Integer.parseInt(aObsoleteAndroidVersion)) {
                                                        inside = true;
                                                        break;
                                                    }
                                                }
                                            }
                                            if (!inside) {
                                                // With max not above 50 and no obsolete match, no
                                                // dialog appears, and the flags lead straight to the
                                                // menu switch.
                                                if (50 < maxCode) {
                                                    progressBar.setVisibility(View.GONE);
                                                    Objects.requireNonNull(getActivity()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                                    loginButton.setEnabled(true);
                                                    // loginSucceeded stays true, but updateDialogShown
                                                    // below holds back navigation until Later opens the
                                                    // menu itself.
                                                    loginSucceeded = true;
                                                    alertDialog = new KAlertDialog(getActivity(), KAlertDialog.WARNING_TYPE);
                                                    alertDialog.setTitleText(getActivity().getString(R.string.label_newversion));
                                                    alertDialog.setContentText(getActivity().getString(R.string.dialog_checknewversion));
                                                    alertDialog.setConfirmText(getActivity().getString(R.string.ok));
                                                    KAlertDialog.OnSweetClickListener ns = new OptionalUpdateListener(AdminLoginFragment.this);
                                                    alertDialog.setConfirmClickListener(ns);
                                                    // The cancel label comes from the dialog library's
                                                    // own string resources.
                                                    alertDialog.setCancelText(getActivity().getString(com.kinda.alert.R.string.dialog_cancel));
                                                    alertDialog.showCancelButton(true);
                                                    LaterClickListener laterClickListener = new LaterClickListener(AdminLoginFragment.this);
                                                    // Later dismisses the dialog and opens the menu; the
                                                    // confirm side starts the update instead.
                                                    alertDialog.setCancelClickListener(laterClickListener);
                                                    alertDialog.show();
                                                    updateDialogShown = true;
                                                }
                                            } else {
                                                progressBar.setVisibility(View.GONE);
                                                Objects.requireNonNull(getActivity()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                                loginButton.setEnabled(true);
                                                loginSucceeded = false;
                                                alertDialog = new KAlertDialog(getActivity(), KAlertDialog.WARNING_TYPE);
                                                alertDialog.setTitleText(getActivity().getString(R.string.label_newversion));
                                                alertDialog.setContentText(getActivity().getString(R.string.dialog_updateavailable));
                                                // The obsolete case has its own confirm listener but
                                                // the same text as the minimum-version case.
                                                alertDialog.setConfirmClickListener(new ObsoleteUpdateListener(AdminLoginFragment.this));
                                                alertDialog.setCancelable(false);
                                                alertDialog.show();
                                                updateDialogShown = true;
                                            }
                                        }
                                    }
                                    // Reached for every success outcome; it navigates only when
                                    // the login still counts and no update dialog has been shown.
                                    if(loginSucceeded && !updateDialogShown) {
                                        FragmentTransaction fragmentTransaction = Objects.requireNonNull(getActivity()).getSupportFragmentManager().beginTransaction();
                                        AdminMenuFragment fragment = new AdminMenuFragment();
                                        fragmentTransaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout);
                                        // Same fade-in replacement of fragment_container that
                                        // LaterClickListener performs.
                                        fragmentTransaction.replace(R.id.fragment_container, fragment, null);
                                        fragmentTransaction.commit();
                                    }

                                });
                        } else if(status.equalsIgnoreCase("fail")) {
                            // A fail status re-enables the controls and shows errorText with
                            // whatever text it currently holds.
                            Objects.requireNonNull(getActivity()).runOnUiThread(() -> {
                                loginButton.setEnabled(true);
                                progressBar.setVisibility(View.GONE);
                                errorText.setVisibility(View.VISIBLE);
                            });

                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Malformed JSON or a missing status is handled like a fail status.
                    Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loginButton.setEnabled(true);
                            progressBar.setVisibility(View.GONE);
                            errorText.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The progress dialog is built before the layout is inflated, so it exists by the time any
        // update listener can run.
        updateDialog = new KAlertDialog(Objects.requireNonNull(getActivity()), KAlertDialog.PROGRESS_TYPE);
        updateDialog.setTitleText(getActivity().getString(R.string.label_updating));
        updateDialog.setContentText(getActivity().getString(R.string.dialog_downloadupdate));
        // Without a cancel button or outside-touch dismissal, the user cannot close the download
        // dialog by hand.
        updateDialog.showCancelButton(false);
        updateDialog.setCanceledOnTouchOutside(false);
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_fragment_admin_login, container, false);
    }
}
