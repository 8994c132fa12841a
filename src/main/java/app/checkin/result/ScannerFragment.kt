/*
 * Runs a check-in screen that reads a QR code from the front camera or from typed text and sends
 * it to a web service. Camera decodes go to ResultCheckRunnable on the UI thread. Typed codes go
 * through submitCode, which queries getUserQF asynchronously and hands the reply to the
 * CheckInCallback class imported under the alias UserQueryCallback. sendCheckInLog and
 * sendCheckOutLog post an entry log for homeActivity.pendingTemplate and, on a "success" reply,
 * replace this fragment with a result page. A handler-driven poller checks Bluetooth and GPS each
 * second and toggles an in-layout error banner, with isShowingError remembering what is on screen,
 * while the camera preview starts in onResume and is released in onPause and onDestroy.
 */
package app.checkin.result

import android.Manifest
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.budiyev.android.codescanner.CodeScanner
import com.budiyev.android.codescanner.CodeScannerView
import com.budiyev.android.codescanner.DecodeCallback
import com.budiyev.android.codescanner.ErrorCallback
import com.ixririx.qfmaster.R
import com.ixririx.qfmaster.platformITT.home.ITTHomeActivity
import com.ixririx.qfmaster.utils.`object`.DatabaseHelper

import app.alerts.AppConfig
import app.alerts.CommonUtils
import app.itt.data.AdminSettings
import app.itt.data.DeviceSettings
import app.itt.data.ResultDialogHelper
import app.itt.data.SessionSettings
import app.checkin.result.CheckInCallback as UserQueryCallback

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import java.io.IOException
import java.net.SocketTimeoutException

import org.json.JSONException
import org.json.JSONObject

class ScannerFragment : Fragment() {
    /**
     * Set in onCreate by casting the host activity, so hosting this fragment in any other activity
     * throws ClassCastException there.
     */
    lateinit var homeActivity: ITTHomeActivity

    private var codeScanner: CodeScanner? = null
    private var scannerView: CodeScannerView? = null

    /**
     * Cleared when a restart dialog is dismissed and when submitCode finds no network; exposed as
     * a plain Java field so code outside this class can read and set it.
     */
    @JvmField
    var isBusy = false

    lateinit var rootLayout: ConstraintLayout
    lateinit var qrFrame: ImageView

    lateinit var scannerBarLine: View
    @JvmField
    var scannerAnimator: ObjectAnimator? = null
    private lateinit var handler: Handler

    private lateinit var httpClient: OkHttpClient
    lateinit var deviceSettings: DeviceSettings
    private lateinit var qfSettings: SessionSettings

    /**
     * Runs when a restart dialog closes: calling onResume restarts the camera preview through
     * startScanner before the busy flag is released.
     */
    @JvmField
    var dialogCallback: ResultDialogHelper.DialogCallback =
        ResultDialogHelper.DialogCallback {
            onResume()
            isBusy = false
        }

    // Checks the Bluetooth/GPS state every second and toggles the error banner accordingly
    private val statusPoller = object : Runnable {
        override fun run() {
            if (!CommonUtils.isBluetoothAndGpsEnabled(activity)) {
                // Only a change of state touches the views: while the banner is already up,
                // further failing ticks do nothing, so the texts and posts are not repeated every
                // second.
                if (!isShowingError) {
                    try {
                        // When AppConfig.retryCount equals 3 the reset-Bluetooth banner is used;
                        // any other value, including 0, picks the Bluetooth/GPS banner.
                        if (AppConfig.retryCount != 3) {
                            showGpsError(true)
                        } else {
                            showBluetoothResetError(true)
                        }
                    } catch (e: Exception) {
                        Log.d(TAG, "error:${e.message}")
                    }
                }
            } else {
                if (isShowingError) {
                    try {
                        // The same retryCount test picks the hide method; both hide errorGroup and
                        // clear isShowingError, so either one ends the error state.
                        if (AppConfig.retryCount != 3) {
                            showGpsError(false)
                        } else {
                            showBluetoothResetError(false)
                        }
                    } catch (e: Exception) {
                        Log.d(TAG, "error:${e.message}")
                    }
                }
            }
            // Reposts itself on every run, so polling continues until onDestroy removes it from
            // handler; exceptions from the banner code are only logged and do not stop the loop.
            handler.postDelayed(this, 1000)
        }
    }

    private lateinit var codeInput: EditText
    private lateinit var nextButton: ImageView
    private lateinit var switchToFaceButton: LinearLayout

    private lateinit var preferences: SharedPreferences

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // PERMISSION_GRANTED is 0, so each denied entry calls requestCameraPermission; with the
        // single camera permission requested this is at most one call.
        grantResults.forEach {
            if (it != 0) requestCameraPermission()
        }
    }

    private var errorView: View? = null
    private var errorTitle: TextView? = null
    private var errorMessage: TextView? = null
    private var errorGroup: Group? = null
    /**
     * True while either banner is shown; set synchronously in the show methods even though their
     * view changes are posted, so the next poll already sees the new state.
     */
    private var isShowingError: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        homeActivity = activity as ITTHomeActivity

        // Records "SCANNER" under atFragment in the private "system_preference" file; onCreateView
        // writes it again, so the value is refreshed when the view is rebuilt while this instance
        // survives on the back stack.
        preferences = requireActivity().getSharedPreferences("system_preference", Context.MODE_PRIVATE)
        preferences.edit().putString("atFragment","SCANNER").apply()

        databaseHelper = DatabaseHelper(context)
        // The returned database is discarded; the call is made only for its effect, and onDestroy
        // closes the helper.
        databaseHelper?.writableDatabase

        deviceSettings = DeviceSettings.load(activity)
        qfSettings = SessionSettings.load(activity)
        // The admin settings result is not kept; only the load call is made here.
        AdminSettings.load(activity)

        handler = Handler()

        // Asks for the camera with request code 1 only when it is not yet granted; the answer
        // arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 1)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        preferences.edit().putString("atFragment","SCANNER").apply()
        return inflater.inflate(R.layout.fragment_scanner_vms_inb_horus, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Hides the status and navigation bars in sticky immersive mode.
        view.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        // Whenever system UI visibility changes, for example after a swipe reveals the bars, the
        // hide, fullscreen, immersive-sticky and layout-stable flags are ORed onto the reported
        // value and reapplied, so the bars go hidden again; the log lines only report the incoming
        // sticky bit.
        view.setOnSystemUiVisibilityChangeListener(object : View.OnSystemUiVisibilityChangeListener {
            override fun onSystemUiVisibilityChange(visibility: Int) {
                visibility?.let {
                    val uiOptions = it
                    var newUiOptions = uiOptions
                    val isImmersiveModeEnabled = uiOptions and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY == View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    if (isImmersiveModeEnabled) {
                        Log.i("IsImmersiveOn?","Turning immersive mode mode off. ")
                    } else {
                        Log.i("IsImmersiveOn?","Turning immersive mode mode on.")
                    }

                    newUiOptions = newUiOptions or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    newUiOptions = newUiOptions or View.SYSTEM_UI_FLAG_FULLSCREEN
                    newUiOptions = newUiOptions or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    newUiOptions = newUiOptions or View.SYSTEM_UI_FLAG_LAYOUT_STABLE

                    view.systemUiVisibility = newUiOptions
                }
            }
        })

        rootLayout = view.findViewById(R.id.root_layout)
        qrFrame = view.findViewById(R.id.ivQRFrame)

        scannerView = view.findViewById(R.id.scanner_view)

        errorView = view.findViewById(R.id.view_error_message)
        errorTitle = view.findViewById(R.id.tv_errortitle)
        errorMessage = view.findViewById(R.id.tv_errormessage)
        errorGroup = view.findViewById(R.id.group_home_errormessage)

        scannerBarLine = view.findViewById(R.id.v_scannerBar_line)
        codeInput = view.findViewById(R.id.edt_qr_code)
        nextButton = view.findViewById(R.id.btn_next)
        switchToFaceButton = view.findViewById(R.id.btn_switch_to_face)

        // Created here, but submitCode and both log senders each build a fresh client before
        // sending.
        httpClient = OkHttpClient()

        try {
            // Both !! operators throw if the fragment is detached or the layout lacks
            // scanner_view; the catch below turns that into a restart dialog.
            codeScanner = CodeScanner(activity!!, scannerView!!)

            if (activity != null) {
                // The error callback is not assumed to run on the UI thread, so the dialog is
                // shown through runOnUiThread.
                codeScanner?.errorCallback = ErrorCallback {
                    requireActivity().runOnUiThread {
                        ResultDialogHelper.showRestartDialog(requireActivity(), dialogCallback)
                    }
                }
            }
            codeScanner?.let {
                it.camera = CodeScanner.CAMERA_FRONT
            }

            codeScanner?.let {
                // Each decoded result is wrapped in a ResultCheckRunnable together with this
                // fragment and run on the UI thread.
                it.decodeCallback = (DecodeCallback { result ->
                    requireActivity().runOnUiThread(ResultCheckRunnable(this, result))
                })
            }

        } catch (e: Exception) {
            Log.d(TAG, e.message.toString())
            ResultDialogHelper.showRestartDialog(requireActivity(), dialogCallback)
        }

        // Tapping the preview calls startPreview again, so the user can restart scanning by touch.
        scannerView?.setOnClickListener {
            startScanner()
        }
        homeActivity.cancelButton.visibility = View.VISIBLE
        // Without face recognition the face button is removed, and rl_edt has both its top and
        // bottom tied to guideline_bottom, centring the input row on that guideline.
        if (!deviceSettings.faceRecognitionEnabled) {
            switchToFaceButton.visibility = View.GONE
            val constraintSet = ConstraintSet()
            constraintSet.clone(rootLayout)
            constraintSet.connect(
                R.id.rl_edt,
                ConstraintSet.BOTTOM,
                R.id.guideline_bottom,
                ConstraintSet.BOTTOM,
                0
            )
            constraintSet.connect(
                R.id.rl_edt,
                ConstraintSet.TOP,
                R.id.guideline_bottom,
                ConstraintSet.TOP,
                0
            )
            constraintSet.applyTo(rootLayout)
        }

        // Face button: without an activated face licence only the no-licence notice shows.
        switchToFaceButton.setOnClickListener {
            // isFaceActivate defaults to false, so a missing preference is treated as no licence.
            if (!preferences.getBoolean("isFaceActivate", false)) {
                CommonUtils.showIconDialog(activity, Html.fromHtml("<b>" + getString(R.string.txt_no_license_found) + "</b><br/><br/>" + getString(R.string.txt_face_recognition_disabled)).toString(), R.drawable.icn_alert)
            } else {
                // Replacing with a back-stack entry lets Back return here; this fragment's onPause
                // stops and releases the camera on the way out.
                requireActivity().supportFragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout)
                    .replace(R.id.fragment_container, FaceScanFragment()).addToBackStack(null).commit()
            }
        }

        // A second Handler replaces the one made in onCreate; statusPoller is posted on this one
        // below, and onDestroy removes it through the same field.
        handler = Handler()

        // Only IME_ACTION_DONE is consumed; returning false leaves other editor actions to their
        // default handling.
        codeInput.setOnEditorActionListener { view, id, event ->
            if (id == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard(view)

                // Input is trimmed first, so "  NULL " becomes "NULL" and is rejected like an
                // empty entry: the field is cleared and the incorrect-code dialog shows instead of
                // a request being sent.
                val qrString = codeInput.text.toString().trim()
                if (!TextUtils.isEmpty(qrString) && !qrString.equals("null", ignoreCase = true)) {
                    submitCode(qrString)
                } else {
                    codeInput.text.clear()
                    CommonUtils.showIncorrectCodeDialog(activity)
                }
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
        // Applies the same trim-and-reject rule as the Done key before submitting.
        nextButton.setOnClickListener {
            hideKeyboard(it)

            val qrString = codeInput.text.toString().trim()
            if (!TextUtils.isEmpty(qrString) && !qrString.equals("null", ignoreCase = true)) {
                submitCode(qrString)
            } else {
                codeInput.text.clear()
                CommonUtils.showIncorrectCodeDialog(activity)
            }
        }

        // Keeps the sweeping line drawn above the camera preview and frame.
        scannerBarLine.bringToFront()

        // Reset so the layout listener below builds a new animator for this view.
        scannerAnimator = null
        rootLayout.viewTreeObserver
            .addOnGlobalLayoutListener {
                // Starts the scanner bar sweep across the QR frame once the layout is measured
                if (scannerAnimator == null) {
                    // The listener runs on every layout pass and is never removed; the null check
                    // makes only its first run create the animator, and qrFrame's height at that
                    // moment sets the travel. With a 600 px frame the bar moves from 0 to 600 and
                    // back, without end.
                    scannerAnimator = ObjectAnimator.ofFloat(
                        scannerBarLine,
                        "translationY",
                        0f,
                        qrFrame.height.toFloat()
                    ).apply {
                        repeatCount = ValueAnimator.INFINITE
                        repeatMode = ValueAnimator.REVERSE
                    }
                    scannerAnimator?.start()
                }
            }
        // First poll runs one second after the view is created.
        handler.postDelayed(statusPoller, 1000)
    }

    /**
     * The no-internet text is built up front but shown only when CommonUtils reports no network,
     * in which case isBusy is cleared so another code can be accepted. With network, a GET
     * carrying sAction=getUserQF, the session's iQFSettingId and the code as sContents is
     * enqueued, and the reply goes to the aliased CheckInCallback class, not to the inner class of
     * the same name.
     */
    fun submitCode(sCode: String) {
        val messageStyle =
            "<b>" + requireActivity().resources.getString(R.string.txt_no_internet_connection) + "</b><br/><br/>" + activity!!.resources.getString(
                R.string.txt_please_check_internet
            )
        val msgDialog = Html.fromHtml(messageStyle)
        if (CommonUtils.isNetworkAvailable(activity)) {
            httpClient = OkHttpClient()
            val request = CommonUtils.createServiceUrl().also {
                it.addQueryParameter("sAction", "getUserQF")
                it.addQueryParameter("iQFSettingId", qfSettings.qfSettingId)
                it.addQueryParameter("sContents", sCode)
            }.build().run {
                val url = this
                Log.d(ScannerFragment::class.java.simpleName, url.toString())
                Request.Builder().url(url).build()
            }

            // enqueue returns at once; isBusy is left unchanged on this path.
            val call = httpClient.newCall(request)
            call.enqueue(UserQueryCallback(this))
        } else {
            CommonUtils.showIconDialog(
                activity,
                msgDialog.toString(),
                R.drawable.icn_alert_cone
            )
            isBusy = false
        }
    }

    /**
     * Needs homeActivity.pendingTemplate to be set: if it is null, the !! throws
     * NullPointerException before any request. The reply goes to the inner CheckInCallback, which
     * opens the success page.
     */
    fun sendCheckInLog() {
        httpClient = OkHttpClient()
        val request = CommonUtils.createServiceUrl().also {
            it.addQueryParameter("sAction", "addUserEntryLogQF")
            it.addQueryParameter("iQFSettingId", qfSettings.qfSettingId)
            it.addQueryParameter("iUserId", homeActivity.pendingTemplate!!.userId)
        }.build().run {
            val url = this
            Log.d(ScannerFragment::class.java.simpleName, url.toString())
            Request.Builder().url(url).build()
        }

        val call = httpClient.newCall(request)
        call.enqueue(CheckInCallback())
    }

    /**
     * Builds the same addUserEntryLogQF request as sendCheckInLog, with the same pendingTemplate
     * requirement; only the handler differs, and CheckOutCallback opens the leaving page on
     * success.
     */
    fun sendCheckOutLog() {
        httpClient = OkHttpClient()
        val request = CommonUtils.createServiceUrl().also {
            it.addQueryParameter("sAction", "addUserEntryLogQF")
            it.addQueryParameter("iQFSettingId", qfSettings.qfSettingId)
            it.addQueryParameter("iUserId", homeActivity.pendingTemplate!!.userId)
        }.build().run {
            val url = this
            Log.d(ScannerFragment::class.java.simpleName, url.toString())
            Request.Builder().url(url).build()
        }

        val call = httpClient.newCall(request)
        call.enqueue(CheckOutCallback())
    }

    /**
     * Skipped when the fragment is detached; otherwise the result page replaces this one with TAG
     * passed along, and the back-stack entry lets Back return here.
     */
    private fun openSuccessPage(accessMessage: String) {

        if (activity != null) {
            val mFragment = CheckInResultFragment(accessMessage, TAG)
            val transaction = requireActivity().supportFragmentManager.beginTransaction()

            transaction.setCustomAnimations(
                R.anim.fadein,
                R.anim.fadeout,
                R.anim.fadein,
                R.anim.fadeout
            )
            transaction.replace(
                R.id.fragment_container,
                mFragment,
                null
            )
            transaction.addToBackStack(null)
            transaction.commit()
        }
    }

    /**
     * Same transaction as openSuccessPage, but with CheckOutResultFragment.
     */
    private fun openLeavingPage(accessMessage: String) {

        if (activity != null) {
            val mFragment = CheckOutResultFragment(accessMessage, TAG)
            val transaction = requireActivity().supportFragmentManager.beginTransaction()

            transaction.setCustomAnimations(
                R.anim.fadein,
                R.anim.fadeout,
                R.anim.fadein,
                R.anim.fadeout
            )
            transaction.replace(
                R.id.fragment_container,
                mFragment,
                null
            )
            transaction.addToBackStack(null)
            transaction.commit()
        }
    }


    private var databaseHelper: DatabaseHelper? = null

    /**
     * Re-asks only when a scanner exists and shouldShowRequestPermissionRationale returns true;
     * when it returns false, nothing happens. Without a scanner the restart dialog appears
     * instead.
     */
    private fun requestCameraPermission() {
        Log.w("camera", "Camera permission is not granted. Requesting permission")
        if (codeScanner != null) {
            val permissions = arrayOf(Manifest.permission.CAMERA)

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    requireActivity(),
                    Manifest.permission.CAMERA
                )
            ) {
                ActivityCompat.requestPermissions(activity!!, permissions, 1)
            }
        } else {
            ResultDialogHelper.showRestartDialog(requireActivity(), dialogCallback)
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "---------------------ITTHorusScannerFragment onResume--------------------")
        // The settings button is shown before the guard, so it appears even when the scanner could
        // not be built.
        homeActivity.settingsButton.visibility = View.VISIBLE
        if (activity == null || !isAdded || codeScanner == null)
            return
        startScanner()
    }

    /**
     * A null codeScanner throws at the !!, and that exception, like any preview failure, is caught
     * and turned into the restart dialog.
     */
    fun startScanner() {
        try {
            codeScanner!!.startPreview()
        } catch (e: Exception) {
            Log.d(TAG, e.message.toString())
            ResultDialogHelper.showRestartDialog(requireActivity(), dialogCallback)
        }
    }

    /**
     * Stops and releases the camera whenever the fragment leaves the foreground; onResume starts
     * it again through startScanner.
     */
    override fun onPause() {
        Log.d(TAG, "---------------------ITTHorusScannerFragment onPause--------------------")
        if (codeScanner != null) {
            codeScanner?.stopPreview()
            codeScanner?.releaseResources()
        }
        super.onPause()

    }

    /**
     * Drops view references so they are not held while the fragment waits on the back stack;
     * onViewCreated rebuilds the scanner and the animator when the view returns.
     */
    override fun onDestroyView() {
        scannerView?.setOnClickListener(null)
        scannerView = null
        codeScanner = null
        scannerAnimator?.cancel()
        scannerAnimator = null

        errorView = null
        errorTitle = null
        errorMessage = null
        errorGroup = null
        super.onDestroyView()

    }

    override fun onDestroy() {
        // After onDestroyView has cleared codeScanner, this block is skipped; removing
        // statusPoller here is what ends the once-per-second polling.
        if (codeScanner != null) {
            codeScanner?.stopPreview()
            codeScanner?.releaseResources()

        }
        handler.removeCallbacks(statusPoller)
        databaseHelper?.close()

        Log.d(ScannerFragment::class.java.simpleName, "onDestroy")
        super.onDestroy()
    }

    /**
     * When no input method manager is returned, nothing is hidden.
     */
    private fun hideKeyboard(v: View) {
        val inputMethodManager =
            requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        if (inputMethodManager != null)
            inputMethodManager.hideSoftInputFromWindow(
                v.windowToken, 0
            )
    }

    /**
     * isShowingError changes at once, while the view updates are posted to each view's queue;
     * bringToFront lifts the banner views above the preview.
     */
    private fun showGpsError(showError: Boolean) {
        if (showError) {
            isShowingError = true
            errorGroup?.post {
                errorGroup?.visibility = View.VISIBLE
                errorView?.bringToFront()
                errorTitle?.bringToFront()
                errorMessage?.bringToFront()
            }
            errorMessage?.post {
                errorMessage?.let {
                    it.setText(resources.getString(R.string.dialog_bluetooth_gps_is_not_turned_on))
                }
            }
            errorTitle?.post {
                errorTitle?.setTextColor(resources.getColor(R.color.offline))
                errorTitle?.let {
                    it.setText(resources.getString(R.string.label_nobluetoothgps))
                }
            }
        } else {
            isShowingError = false
            errorGroup?.post {
                errorGroup?.let {
                    it.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Follows the same flow as showGpsError with the reset-Bluetooth texts, sharing errorGroup,
     * the title colour and the isShowingError flag.
     */
    private fun showBluetoothResetError(showError: Boolean) {
        if (showError) {
            isShowingError = true
            errorGroup?.post {
                errorGroup?.visibility = View.VISIBLE
            }
            errorMessage?.post {
                errorMessage?.let {
                    it.setText(getString(R.string.dialog_reset_bluetooth))
                }
            }
            errorTitle?.post {
                errorTitle?.setTextColor(resources.getColor(R.color.offline))
                errorTitle?.let {
                    it.setText(resources.getString(R.string.label_resetbluetooth))
                }
            }
        } else {
            isShowingError = false
            errorGroup?.post {
                errorGroup?.let {
                    it.visibility = View.GONE
                }
            }
        }
    }

    companion object {

        /**
         * The canonical class name serves as log tag and is passed to both result fragments.
         */
        @JvmField
        val TAG = ScannerFragment::class.java.canonicalName

    }

    /**
     * Handles the reply to sendCheckOutLog; toasts and dialogs are sent through runOnUiThread
     * because OkHttp calls these methods on its own thread.
     */
    inner class CheckOutCallback : Callback {
        override fun onResponse(call: Call, response: Response) {
            try {
                // Only a "message" of "success", in any case, opens the result page. Any other
                // message produces no UI. A missing "message" key or a body that is not JSON
                // throws JSONException, which is printed and reported with a toast.
                if (response.body != null) {
                    val message = JSONObject(response.body!!.string()).getString("message")

                    if (message.equals("success", ignoreCase = true)) {
                        openLeavingPage("leaving")
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                homeActivity.runOnUiThread {
                    Toast.makeText(homeActivity, "Fail to check out visitor.", Toast.LENGTH_LONG).show()
                }
            }
        }

        override fun onFailure(call: Call, e: IOException) {
            val messageStyle =
                "<b>" + homeActivity.resources.getString(R.string.txt_no_internet_connection) + "</b><br/><br/>" + homeActivity.resources.getString(
                    R.string.txt_please_check_internet
                )
            val msgDialog = Html.fromHtml(messageStyle)
            val runnable = Runnable {
                CommonUtils.showIconDialog(
                    activity,
                    msgDialog.toString(),
                    R.drawable.icn_alert_cone
                )
            }

            // Timeouts and other I/O errors both show the no-internet dialog, and only while the
            // fragment is still attached; the log line is the only difference.
            if (e is SocketTimeoutException) {
                Log.e(TAG, "Timeout Exception")
                if (activity != null && isAdded) activity!!.runOnUiThread(runnable)
            } else if (e is IOException) {
                Log.e(TAG, "IO Exception")
                if (activity != null && isAdded) activity!!.runOnUiThread(runnable)
            } else {
                homeActivity.runOnUiThread(object : Runnable {
                    override fun run() {
                        Toast.makeText(homeActivity, "Fail to check out visitor.", Toast.LENGTH_LONG).show()
                    }
                })
            }
        }
    }

    /**
     * Handles the reply to sendCheckInLog: a "success" message in any case opens the success page
     * with "SUCCESS", other messages produce no UI, and a non-JSON body or a missing key shows the
     * "Fail to check in." toast.
     */
    inner class CheckInCallback : Callback {
        override fun onResponse(call: Call, response: Response) {
            try {
                if (response.body != null) {
                    val message = JSONObject(response.body!!.string()).getString("message")

                    if (message.equals("success", ignoreCase = true)) {
                        openSuccessPage("SUCCESS")
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                homeActivity.runOnUiThread {
                    Toast.makeText(homeActivity, "Fail to check in.", Toast.LENGTH_LONG).show()
                }
            }
        }

        override fun onFailure(call: Call, e: IOException) {
            val messageStyle =
                "<b>" + homeActivity.resources.getString(R.string.txt_no_internet_connection) + "</b><br/><br/>" + homeActivity.resources.getString(
                    R.string.txt_please_check_internet
                )
            val msgDialog = Html.fromHtml(messageStyle)
            val runnable = Runnable {
                CommonUtils.showIconDialog(
                    activity,
                    msgDialog.toString(),
                    R.drawable.icn_alert_cone
                )
            }

            // As in CheckOutCallback, both timeout and I/O failures show the no-internet dialog,
            // and only while the fragment is attached.
            if (e is SocketTimeoutException) {
                Log.e(TAG, "Timeout Exception")
                if (activity != null && isAdded) activity!!.runOnUiThread(runnable)
            } else if (e is IOException) {
                Log.e(TAG, "IO Exception")
                if (activity != null && isAdded) activity!!.runOnUiThread(runnable)
            } else {
                homeActivity.runOnUiThread(object : Runnable {
                    override fun run() {
                        Toast.makeText(homeActivity, "Fail to check in.", Toast.LENGTH_LONG).show()
                    }
                })
            }
        }
    }
}
