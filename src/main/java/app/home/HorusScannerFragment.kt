/*
 * Hosts a camera code scanner and a manual text entry row, and sends each entered or decoded value
 * to the service as a check-in or check-out request, depending on the device's configured entry
 * type. onCreate loads preferences, device settings and session, builds a Bluetooth/GPS poll that
 * runs once a second, and asks for camera permission. onViewCreated binds the views, creates the
 * CodeScanner on the front camera, and passes decode, click, layout and UI-visibility events to
 * helper objects that receive this fragment. submitScan raises requestInProgress and enqueues an
 * OkHttp call whose callback object also receives the fragment. The preview starts in onResume and
 * is released in onPause and onDestroy, while the companion methods swap in InbResultFragment on
 * the back stack.
 */
package app.home

import android.Manifest
import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.Context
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
import android.widget.Button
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
import com.budiyev.android.codescanner.ErrorCallback
import com.ixririx.qfmaster.R
import com.ixririx.qfmaster.platformINB.home.INBHomeActivity
import com.ixririx.qfmaster.utils.`object`.DatabaseHelper

import common.PrefsUtils

import app.alerts.AppConfig
import app.alerts.CheckInDialogs
import app.alerts.CommonUtils
import app.settings.DeviceSettings
import app.settings.MasterSession

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

import java.util.concurrent.TimeUnit

class HorusScannerFragment : Fragment() {
    /**
     * Supplies qfMasterId, which submitScan sends as the iQrMasterId query parameter.
     */
    lateinit var qrMasterSession: MasterSession
    lateinit var preferences: SharedPreferences
    /**
     * Nullable because construction in onViewCreated can throw and leave it unset;
     * requestCameraPermission and onResume test it for null before using it.
     */
    var codeScanner: CodeScanner? = null
    lateinit var databaseHelper: DatabaseHelper
    lateinit var qrCodeEditText: EditText
    lateinit var nextButton: ImageView
    lateinit var homeActivity: INBHomeActivity
    lateinit var scanConfig: DeviceSettings
    /**
     * Replaced in submitScan by a client built with short timeouts before each network request is
     * made.
     */
    lateinit var httpClient: OkHttpClient
    lateinit var scannerBarLine: View
    lateinit var switchToFaceLayout: LinearLayout
    lateinit var rootLayout: ConstraintLayout
    lateinit var qrFrame: ImageView
    @JvmField
    var animator: ObjectAnimator? = null
    @JvmField
    var requestInProgress = false
    /**
     * Shared by both warning methods, so the poll changes the error banner only when the
     * Bluetooth/GPS state flips.
     */
    var gpsWarningShown = false
    lateinit var uiHandler: Handler
    lateinit var bluetoothCheckTask: Runnable

    lateinit var errorGroup: Group
    lateinit var errorMessageView: View
    lateinit var errorTitle: TextView
    lateinit var errorMessage: TextView
    /**
     * Passed to every restart-device dialog; on dismissal it calls onResume directly, which
     * restarts the preview if a scanner exists.
     */
    val resumeCallback = CheckInDialogs.DismissCallback {
        onResume()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Throws ClassCastException if the host activity is not an INBHomeActivity;
        // showEntryNotSetupDialog relies on this reference.
        homeActivity = activity as INBHomeActivity
        preferences = requireActivity().getSharedPreferences("system_preference", Context.MODE_PRIVATE)
        preferences.edit().putString("atFragment", "SCANNER").apply()

        databaseHelper = DatabaseHelper(context)
        // Reading writableDatabase opens or creates the database now rather than on first query;
        // onDestroy closes it.
        databaseHelper.writableDatabase

        scanConfig = DeviceSettings.load(activity)
        qrMasterSession = MasterSession.load(activity)

        //check bluetooth and gps
        uiHandler = Handler()

        // Each tick picks the warning from AppConfig.retryCount: when it equals 3 the
        // reset-Bluetooth text is used, otherwise the GPS text. It only acts on a change. For
        // example, if Bluetooth is off and nothing is shown, the banner appears once, and later
        // ticks do nothing until Bluetooth/GPS is back, when it is hidden.
        bluetoothCheckTask = object : Runnable {
            override fun run() {
                if (!CommonUtils.isBluetoothAndGpsEnabled(activity)) {
                    if (!gpsWarningShown) {
                        if (AppConfig.retryCount == 3) {
                            showResetBluetoothWarning(true)
                        } else {
                            showGpsWarning(true)
                        }

                    }
                } else {
                    if (gpsWarningShown) {
                        if (AppConfig.retryCount == 3) {
                            showResetBluetoothWarning(false)
                        } else {
                            showGpsWarning(false)
                        }
                    }
                }

                // Reschedules itself, so the loop runs until removeCallbacks in onDestroy stops
                // it.
                uiHandler.postDelayed(this, 1000)
            }
        }

        // Asks only when the permission is not already granted.
        if (ContextCompat.checkSelfPermission(requireContext(),
                        Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        PrefsUtils.saveString(preferences, "atFragment", "SCANNER")

        return inflater.inflate(R.layout.fragment_scanner_vms_inb_horus, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Hides the status and navigation bars in sticky immersive mode; the listener object gets
        // the fragment and view to react when the system changes visibility.
        view.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        view.setOnSystemUiVisibilityChangeListener(SystemUiVisibilityListener(this, view))

        rootLayout = view.findViewById(R.id.root_layout)
        qrFrame = view.findViewById(R.id.ivQRFrame)

        val scannerView = view.findViewById<CodeScannerView>(R.id.scanner_view)
        qrCodeEditText = view.findViewById(R.id.edt_qr_code)
        switchToFaceLayout = view.findViewById(R.id.btn_switch_to_face)
        nextButton = view.findViewById(R.id.btn_next)
        errorMessageView = view.findViewById(R.id.view_error_message)
        errorTitle = view.findViewById(R.id.tv_errortitle)
        errorMessage = view.findViewById(R.id.tv_errormessage)
        errorGroup = view.findViewById(R.id.group_home_errormessage)
        scannerBarLine = view.findViewById(R.id.v_scannerBar_line)

        httpClient = OkHttpClient()

        // Any failure while creating or configuring the scanner is logged and replaced by the
        // restart-device dialog; if the constructor throws, codeScanner stays null.
        try {
            codeScanner = CodeScanner(requireActivity(), scannerView)
            // The dialog is shown through runOnUiThread, so it reaches the main thread whichever
            // thread reports the error.
            codeScanner!!.errorCallback = ErrorCallback {
                requireActivity().runOnUiThread {
                    CheckInDialogs.showRestartDevice(requireActivity(), resumeCallback)
                }
            }
            // The front camera is forced, and the button for switching to face mode is hidden.
            codeScanner!!.camera = CodeScanner.CAMERA_FRONT
            switchToFaceLayout.visibility = View.GONE

            codeScanner!!.decodeCallback = ScanMessageCallback(this)
        } catch (e: Exception) {
            Log.d(TAG, e.message ?: "")
            CheckInDialogs.showRestartDevice(requireActivity(), resumeCallback)
        }

        scannerView.setOnClickListener(ScanButtonClickListener(this))

        // Show cancel button
        homeActivity.cancelButton.visibility = View.VISIBLE

        // attach the input row to the bottom guideline
        val layout = view.findViewById<ConstraintLayout>(R.id.root_layout)
        // Clones the inflated constraints so only the two connections below change.
        val constraintSet = ConstraintSet()
        constraintSet.clone(layout)

        // Top and bottom of rl_edt are both pinned to the same zero-height guideline, so the row
        // is centred vertically on that guideline.
        constraintSet.connect(R.id.rl_edt, ConstraintSet.BOTTOM, R.id.guideline_bottom, ConstraintSet.BOTTOM, 0)
        constraintSet.connect(R.id.rl_edt, ConstraintSet.TOP, R.id.guideline_bottom, ConstraintSet.TOP, 0)
        constraintSet.applyTo(layout)

        //enter qrcode manually
        qrCodeEditText.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Trimmed input that is empty or the literal word null in any case is rejected;
                // for example, "  NULL " trims to "NULL", clears the field and shows the
                // incorrect-code dialog.
                val tText = qrCodeEditText.text.toString().trim()
                if (TextUtils.isEmpty(tText) || tText.equals("null", ignoreCase = true)) {
                    qrCodeEditText.text.clear()
                    CommonUtils.showIncorrectCodeDialog(activity)
                } else {
                    if (!requestInProgress)
                        submitScan(tText)
                }
                // Returning true consumes the Done action, while other actions fall through with
                // false to default handling.
                return@setOnEditorActionListener true
            }
            false
        }

        // Applies the same validation and in-progress check as the keyboard Done action.
        nextButton.setOnClickListener(View.OnClickListener {
            val tText = qrCodeEditText.text.toString().trim()
            if (TextUtils.isEmpty(tText) || tText.equals("null", ignoreCase = true)) {
                qrCodeEditText.text.clear()
                CommonUtils.showIncorrectCodeDialog(activity)
            } else {
                if (!requestInProgress)
                    submitScan(tText)
            }
        })

        // Keeps the scan line drawn above the scanner preview.
        scannerBarLine.bringToFront()

        animator = null
        rootLayout.viewTreeObserver.addOnGlobalLayoutListener(TitleAnimationStarter(this))
        // Removing before posting prevents a second one-second loop when the view is recreated
        // while the fragment instance survives.
        uiHandler.removeCallbacks(bluetoothCheckTask)
        uiHandler.postDelayed(bluetoothCheckTask, 1000)
    }

    /**
     * Goes to the system dialog only when a scanner object exists; otherwise it shows the
     * restart-device dialog.
     */
    fun requestCameraPermission() {
        // only request the permission when the scanner was created,
        // otherwise ask for a restart
        if (codeScanner != null) {
            Log.w("camera", "Camera permission is not granted. Requesting permission")

            val permissions = arrayOf(Manifest.permission.CAMERA)

            // The permission request is issued whether or not the system says a rationale should
            // be shown. Request code 1 is not checked in onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(),
                            Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(requireActivity(), permissions, 1)
            } else {
                ActivityCompat.requestPermissions(requireActivity(), permissions, 1)
            }
        } else {
            CheckInDialogs.showRestartDevice(requireActivity(), resumeCallback)
        }

    }

    /**
     * The !! throws when codeScanner is null, but the catch turns that, like any preview failure,
     * into the restart-device dialog.
     */
    fun startScanner() {
        try {
            codeScanner!!.startPreview()
        } catch (e: Exception) {
            Log.d(TAG, e.message ?: "")
            CheckInDialogs.showRestartDevice(requireActivity(), resumeCallback)
        }
    }

    /**
     * Every denied entry triggers another request regardless of requestCode; an empty grantResults
     * array, as when the request is cancelled, triggers nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        for (permission in grantResults) {
            if (permission != PackageManager.PERMISSION_GRANTED) {
                requestCameraPermission()
            }
        }
    }

    /**
     * Repeats the empty/"null" check so callers other than the input row get the same filter.
     * entryType is compared case-insensitively with the enum names, so "in" selects the check-in
     * branch. Any value other than IN or OUT only logs and shows a toast.
     */
    fun submitScan(result: String?) {
        if (!TextUtils.isEmpty(result) && !result.equals("null", ignoreCase = true)) {
            if (CommonUtils.isBluetoothAndGpsEnabled(context)) {
                if (scanConfig.entryType.equals(DeviceSettings.Direction.IN.name, ignoreCase = true)) {
                    requestInProgress = true
                    // Html.fromHtml(...).toString() drops the bold markup and turns each br tag
                    // into a newline, leaving plain text with a blank line between title and hint.
                    var errorTxt = "<b>" + requireActivity().resources.getString(R.string.txt_no_internet_connection) + "</b><br/><br/>" + requireActivity().resources.getString(R.string.txt_please_check_internet)
                    errorTxt = Html.fromHtml(errorTxt).toString()

                    if (CommonUtils.isNetworkAvailable(activity)) {
                        // The timeouts are 6 s for connect and read and 8 s for write, with no
                        // automatic retry on connection failure, so a bad connection reaches the
                        // callback quickly.
                        val builder = OkHttpClient.Builder()
                        builder.connectTimeout(6, TimeUnit.SECONDS)
                        builder.readTimeout(6, TimeUnit.SECONDS)
                        builder.writeTimeout(8, TimeUnit.SECONDS)
                        builder.retryOnConnectionFailure(false)
                        httpClient = builder.build()

                        // The request carries sAction=accessVisitor and the master id, and then
                        // sType=CHECKIN and sRef set to the scanned value.
                        val fullUrl = CommonUtils.createServiceUrl()
                        fullUrl.addQueryParameter("sAction", "accessVisitor")
                        fullUrl.addQueryParameter("iQrMasterId", qrMasterSession.qfMasterId)

                        val url = PrefsUtils.addQueryParams(fullUrl, "sType", "CHECKIN", "sRef", result)
                        val request = Request.Builder().url(url).build()
                        val call: Call = httpClient.newCall(request)
                        // The call runs asynchronously, and the handler object receives this
                        // fragment for the response.
                        call.enqueue(ScanResponseHandler(this))
                    } else {
                        requestInProgress = false
                        CommonUtils.showIconDialog(
                                activity,
                                errorTxt,
                                R.drawable.icn_alert_cone
                        )
                    }
                } else if (scanConfig.entryType.equals(DeviceSettings.Direction.OUT.name, ignoreCase = true)) {
                    requestInProgress = true
                    var errorTxt = "<b>" + requireActivity().resources.getString(R.string.txt_no_internet_connection) + "</b><br/><br/>" + requireActivity().resources.getString(R.string.txt_please_check_internet)
                    errorTxt = Html.fromHtml(errorTxt).toString()

                    if (CommonUtils.isNetworkAvailable(activity)) {
                        val builder = OkHttpClient.Builder()
                        builder.connectTimeout(6, TimeUnit.SECONDS)
                        builder.readTimeout(6, TimeUnit.SECONDS)
                        builder.writeTimeout(8, TimeUnit.SECONDS)
                        builder.retryOnConnectionFailure(false)
                        httpClient = builder.build()

                        val fullUrl = CommonUtils.createServiceUrl()
                        fullUrl.addQueryParameter("sAction", "accessVisitor")
                        fullUrl.addQueryParameter("iQrMasterId", qrMasterSession.qfMasterId)

                        // Same request as check-in but with sType=CHECKOUT, and the response goes
                        // to ScanResponseRetryHandler instead.
                        val url = PrefsUtils.addQueryParams(fullUrl, "sType", "CHECKOUT", "sRef", result)
                        val request = Request.Builder().url(url).build()
                        val call: Call = httpClient.newCall(request)
                        call.enqueue(ScanResponseRetryHandler(this))
                    } else {
                        CommonUtils.showIconDialog(
                                activity,
                                errorTxt,
                                R.drawable.icn_alert_cone
                        )
                        requestInProgress = false
                    }
                } else {
                    Log.e(HorusScannerFragment::class.java.simpleName, "Entry Type error!")
                    Toast.makeText(activity, "Wrong entry type setup", Toast.LENGTH_SHORT).show()
                    requestInProgress = false
                }
            } else {
                // No request is made when Bluetooth or GPS is off; the flag is cleared so input is
                // accepted again.
                requestInProgress = false

                // Checks attachment first because requireActivity would throw on a detached
                // fragment, then starts the preview on the main thread.
                if (activity != null && isAdded) {
                    requireActivity().runOnUiThread {
                        startScanner()
                    }
                }
            }
        }
    }


    override fun onDestroyView() {
        // Stops the animation before its views are released.
        animator?.cancel()
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the camera, stops the Bluetooth/GPS loop and closes the database opened in
        // onCreate.
        codeScanner?.let {
            it.stopPreview()
            it.releaseResources()
        }
        uiHandler.removeCallbacks(bluetoothCheckTask)
        databaseHelper.close()
        Log.d(HorusScannerFragment::class.java.simpleName, "onDestroy")
    }

    override fun onPause() {
        Log.d(TAG, "---------------------INBHorusScannerFragment onPause--------------------")

        // The camera is released on every pause, so onResume must start the preview again.
        codeScanner?.let {
            it.stopPreview()
            it.releaseResources()
        }

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        Log.d(TAG, "---------------------INBHorusScannerFragment onResume--------------------")

        // Skips starting when detached or when scanner creation failed.
        if (activity != null && isAdded && codeScanner != null) {
            startScanner()
        }
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Shows a one-button alert; OK dismisses it and pops the back stack, leaving this screen.
     */
    fun showEntryNotSetupDialog(context: Context) {
        val dialog = Dialog(context)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val dialogIcon = PrefsUtils.inflateDialog(dialog, R.layout.common_alert_dialog_one_button, false, R.id.dialog_icon) as ImageView
        val dialogMessage = dialog.findViewById<TextView>(R.id.tv_dialog_message)
        val dialogButton = dialog.findViewById<Button>(R.id.dialog_button)

        dialogIcon.setImageDrawable(context.getDrawable(R.drawable.icn_decline1))
        dialogMessage.text = context.getString(R.string.desc_toast_entrynotsetup)
        dialogButton.text = context.getString(android.R.string.ok)
        dialogButton.setOnClickListener(View.OnClickListener {
            dialog.dismiss()
            homeActivity.supportFragmentManager.popBackStack()
        })

        dialog.show()
    }

    /**
     * The flag is set at once on the calling thread so the next poll sees it, while the view
     * changes are posted to each view's queue and run on the UI thread.
     */
    fun showGpsWarning(isShown: Boolean) {
        if (isShown) {
            gpsWarningShown = true

            errorGroup.post(Runnable {
                errorGroup.visibility = View.VISIBLE
                errorMessageView.bringToFront()
                errorTitle.bringToFront()
                errorMessage.bringToFront()
            })

            errorMessage.post(Runnable {
                errorMessage.text = resources.getString(R.string.dialog_bluetooth_gps_is_not_turned_on)
            })

            errorTitle.post(Runnable {
                errorTitle.setTextColor(resources.getColor(R.color.offline))
                errorTitle.text = resources.getString(R.string.label_nobluetoothgps)
            })
        } else {
            gpsWarningShown = false

            errorGroup.post(Runnable {
                errorGroup.visibility = View.GONE
            })
        }
    }

    /**
     * Uses the same banner as showGpsWarning with different strings and shares gpsWarningShown, so
     * either method can hide what the other showed.
     */
    fun showResetBluetoothWarning(isShown: Boolean) {
        if (isShown) {
            gpsWarningShown = true

            errorGroup.post(Runnable {
                errorGroup.visibility = View.VISIBLE
                errorMessageView.bringToFront()
                errorTitle.bringToFront()
                errorMessage.bringToFront()
            })

            errorMessage.post(Runnable {
                errorMessage.text = resources.getString(R.string.dialog_reset_bluetooth)
            })

            errorTitle.post(Runnable {
                errorTitle.setTextColor(resources.getColor(R.color.offline))
                errorTitle.text = resources.getString(R.string.label_resetbluetooth)
            })
        } else {
            gpsWarningShown = false

            errorGroup.post(Runnable {
                errorGroup.visibility = View.GONE
            })
        }
    }

    companion object {
        /**
         * Also sent as FragmentFrom in the result bundles below.
         */
        @JvmField
        val TAG = HorusScannerFragment::class.java.canonicalName

        /**
         * Does nothing once detached. Otherwise it replaces fragment_container with
         * InbResultFragment carrying scanResult. It uses fade animations for enter, exit and pop,
         * and adds a back-stack entry so Back returns here.
         */
        @JvmStatic
        fun showScanResult(t: HorusScannerFragment, scanResult: Int) {
            if (t.activity != null) {
                val bundle = Bundle()
                bundle.putInt("scanResult", scanResult)
                bundle.putString("FragmentFrom", TAG)
                val ft = t.activity!!.supportFragmentManager.beginTransaction()
                val fragment = InbResultFragment()
                fragment.arguments = bundle
                ft.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout)
                ft.replace(R.id.fragment_container, fragment, null)
                ft.addToBackStack(null)
                ft.commit()
            }
        }

        /**
         * Stores the three values on the host activity's cached fields, then opens
         * InbResultFragment the same way as showScanResult but with scanResult fixed at 1.
         */
        @JvmStatic
        fun showVisitorDetails(t: HorusScannerFragment, qrMasterId: String, ref: String, name: String) {
            if (t.activity != null) {
                (t.activity as INBHomeActivity?)?.let {
                    it.cachedUser = qrMasterId
                    it.cachedKey = ref
                    it.cachedName = name

                    val bundle = Bundle()
                    bundle.putInt("scanResult", 1)
                    bundle.putString("FragmentFrom", TAG)
                    val ft = t.activity!!.supportFragmentManager.beginTransaction()
                    val fragment = InbResultFragment()
                    fragment.arguments = bundle
                    ft.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout)
                    ft.replace(R.id.fragment_container, fragment, null)
                    ft.addToBackStack(null)
                    ft.commit()
                }
            }
        }
    }

}
