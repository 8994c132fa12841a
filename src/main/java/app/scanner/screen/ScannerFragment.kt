/*
 * Drives a visitor-scanning screen: a visitor code comes in from the camera decoder or from a text
 * box, is looked up on the visitor web service, and leads to check-in, entry, check-out or lift
 * requests whose answers open result fragments. Android lifecycle callbacks set the order of work.
 * onCreate loads settings and preferences and builds the Bluetooth/GPS polling runnable,
 * onViewCreated binds views, builds the CodeScanner and starts that poll, and onResume and onPause
 * start and release the camera preview. Each request builds its URL from
 * CommonUtils.createVmsServiceUrl plus query parameters, runs on OkHttp's queue and branches on
 * the JSON "status" field. The flags scanInProgress, isBluetoothIssue, isOutsideHours and
 * isSlotExistToday are shared between the callbacks and the companion helpers.
 */
package app.scanner.screen

import android.Manifest
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.TextUtils
import android.text.format.DateFormat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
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

import com.budiyev.android.codescanner.CodeScannerView
import com.ixririx.qfmaster.R
import com.ixririx.qfmaster.platformVMS.home.VMSHomeActivity
import com.ixririx.qfmaster.platformVMS.lift.VMSLiftActivity
import com.ixririx.qfmaster.utils.`object`.DatabaseHelper

import com.budiyev.android.codescanner.CodeScanner
import vms.data.AdminSettings
import vms.data.VmsSession
import vms.data.VmsSettings
import app.alerts.AppConfig
import app.alerts.CheckInDialogs
import app.alerts.CommonUtils

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import java.io.IOException
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ScannerFragment : Fragment() {

    @JvmField
    var responseCallback: CommonUtils.Callback? = null
    /**
     * Manual code entry; the text is read on the keyboard Done action and on the next button.
     */
    var etScanCode: EditText? = null
    var layoutBtnSwitchToFacial: LinearLayout? = null
    var ivBtnNext: ImageView? = null
    /**
     * Raw visitation slots from VmsSettings, copied here by isWithinVisitationHours before they
     * are parsed.
     */
    var visitationHours: ArrayList<HashMap<String, Any>>? = null
    /**
     * Display-ready slots, each a map with "day", "startTime" and "endTime".
     * isWithinVisitationHours builds the list and showGroupCheckInDialog reads it, so the dialog
     * shows nothing until a visitation-hours check has run.
     */
    var visitationSlots: ArrayList<HashMap<String, String>>? = null
    /**
     * The group dialog currently on screen, if any; showGroupCheckInDialog checks it so a second
     * dialog is not shown over a visible one.
     */
    @JvmField
    var openDialog: AlertDialog? = null
    var adminSettings: AdminSettings? = null
    /**
     * Runs the once-a-second Bluetooth/GPS poll. onViewCreated replaces it with a new Handler, and
     * statusChecker always reposts on whatever this field holds when it runs.
     */
    var handler: Handler? = null
    /**
     * Polling runnable built in onCreate; onDestroy removes it from the handler.
     */
    var statusChecker: Runnable? = null
    @JvmField
    var v_scannerBarLine: View? = null
    @JvmField
    var ivQRFrame: ImageView? = null
    @JvmField
    var sp: SharedPreferences? = null
    var error_group: Group? = null
    var tv_errormessage: TextView? = null
    var tv_errortitle: TextView? = null
    var view_error_message: View? = null
    /**
     * Opened writable in onCreate and closed in onDestroy.
     */
    var dbHelper: DatabaseHelper? = null
    var codeScanner: CodeScanner? = null
    var mScannerView: CodeScannerView? = null
    @JvmField
    var rootLayout: ConstraintLayout? = null
    @JvmField
    var anim: ObjectAnimator? = null
    @JvmField
    var homeActivity: VMSHomeActivity? = null
    /**
     * Replaced with a new OkHttpClient by every request method, so each request uses its own
     * client.
     */
    var client: OkHttpClient? = null
    @JvmField
    var visitationSchedule: VmsSettings? = null
    var qfMasterInfo: VmsSession? = null
    /**
     * Busy flag for decoded codes. cameraErrorCallback clears it after a dismissed dialog, and
     * lookUpVisitor clears it when there is no network.
     */
    @JvmField
    var scanInProgress = false
    /**
     * Set by isWithinVisitationHours: true when the current time falls in none of today's slots,
     * or when today has no slot at all.
     */
    var isOutsideHours = false
    /**
     * Set by isWithinVisitationHours when at least one slot's day matches today's weekday name.
     */
    var isSlotExistToday = false
    /**
     * Makes the status poll fire on edges only. The banner is shown or hidden only when this flag
     * disagrees with the current Bluetooth/GPS state, not once a second.
     */
    var isBluetoothIssue = false

    /**
     * After a restart-device dialog closes, this restarts the preview through onResume. It then
     * clears scanInProgress so the next decoded code is handled.
     */
    @JvmField
    var cameraErrorCallback = object : CheckInDialogs.DismissCallback {
        override fun onDismissed() {
            // Calls the fragment's own onResume directly. When codeScanner exists, this restarts
            // the preview through startScanner.
            this@ScannerFragment.onResume()
            scanInProgress = false
        }
    }

    /**
     * A permission request is made whether or not the platform says a rationale should be shown. If
     * CodeScanner could not be built, the user is asked to restart the device instead of being
     * prompted.
     */
    fun requestCameraPermission() {
        Log.w("camera", "Camera permission is not granted. Requesting permission")
        if (codeScanner != null) {
            val permissions = arrayOf(Manifest.permission.CAMERA)
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity!!, Manifest.permission.CAMERA)) {
                Log.w("camera", "Camera permission was denied before")
            }
            // Request code 1 is also used by onCreate's request and by the lift activity in
            // openLiftScreen; the permission and activity result paths are separate callbacks.
            ActivityCompat.requestPermissions(activity!!, permissions, 1)
        } else {
            CheckInDialogs.showRestartDevice(activity!!, cameraErrorCallback)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // sp is assigned in onCreate, and onCreate runs before onCreateView, so the !! holds on
        // the normal lifecycle path.
        sp!!.edit().putString("atFragment", "SCANNER").apply()
        val view = inflater.inflate(R.layout.fragment_scanner_vms_inb_horus, container, false)
        return view
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Each denied entry triggers requestCameraPermission again. With one permission requested,
        // this is at most one new request per result.
        for (grantResult in grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                requestCameraPermission()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast allows null when the fragment is detached. Later code dereferences homeActivity
        // with !!, so the fragment must sit inside that activity.
        homeActivity = activity as VMSHomeActivity?
        sp = activity!!.getSharedPreferences("system_preference", Context.MODE_PRIVATE)
        sp!!.edit().putString("atFragment", "SCANNER").apply()

        dbHelper = DatabaseHelper(context)
        // Reading writableDatabase opens or creates the database now, not on first query.
        dbHelper!!.writableDatabase
        visitationSchedule = VmsSettings.load(activity)
        qfMasterInfo = VmsSession.loadSession(activity)
        adminSettings = AdminSettings.load(activity)
        handler = Handler()
        // Polls Bluetooth and GPS every 1000 ms. It shows the banner when they go off and hides it
        // when they come back, and acts only on a change of isBluetoothIssue.
        statusChecker = object : Runnable {
            override fun run() {
                if (!CommonUtils.isBluetoothAndGpsEnabled(activity)) {
                    if (!isBluetoothIssue) {
                        try {
                            // The banner choice depends on AppConfig.retryCount: any value other
                            // than 3 gives the Bluetooth/GPS-off banner, and 3 gives the
                            // reset-Bluetooth banner. The same test picks the method that hides
                            // the banner.
                            if(AppConfig.retryCount!=3)
                                setBluetoothGpsError(true)
                            else
                                setBluetoothResetError(true)
                        } catch (e: Exception) {
                            // Any exception from the banner update is logged, for example a view
                            // reference already cleared by onDestroyView, and the poll still
                            // reposts below.
                            Log.d(logTag, "error:" + e.message)
                        }
                    }
                } else {
                    if (isBluetoothIssue) {
                        try {
                            if(AppConfig.retryCount!=3)
                                setBluetoothGpsError(false)
                            else
                                setBluetoothResetError(false)
                        } catch (e: Exception) {
                            Log.d(logTag, "error:" + e.message)
                        }
                    }
                }
                // Reposting from inside run keeps the loop going until onDestroy removes the
                // callback.
                handler!!.postDelayed(this, 1000)
            }
        }
        // The first camera permission request goes through the fragment, so its answer arrives in
        // this fragment's onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 1)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // set to full screen
        var newUiOption2 = 0
        // Combines hidden navigation, fullscreen and sticky immersive flags so the scanner view
        // covers the whole screen. SystemUiVisibilityListener is registered just below and
        // receives any later change to these flags.
        newUiOption2 = newUiOption2 or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        newUiOption2 = newUiOption2 or View.SYSTEM_UI_FLAG_FULLSCREEN
        newUiOption2 = newUiOption2 or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        newUiOption2 = newUiOption2 or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        newUiOption2 = newUiOption2 or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        newUiOption2 = newUiOption2 or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        view.systemUiVisibility = newUiOption2

        // listener for view change event
        view.setOnSystemUiVisibilityChangeListener(SystemUiVisibilityListener(this, view))

        rootLayout = view.findViewById(R.id.root_layout)
        ivQRFrame = view.findViewById(R.id.ivQRFrame)

        mScannerView = view.findViewById(R.id.scanner_view)

        view_error_message = view.findViewById(R.id.view_error_message)
        tv_errortitle = view.findViewById(R.id.tv_errortitle)
        tv_errormessage = view.findViewById(R.id.tv_errormessage)
        error_group = view.findViewById(R.id.group_home_errormessage)
        v_scannerBarLine = view.findViewById(R.id.v_scannerBar_line)
        etScanCode = view.findViewById(R.id.edt_qr_code)
        ivBtnNext = view.findViewById(R.id.btn_next)
        layoutBtnSwitchToFacial = view.findViewById(R.id.btn_switch_to_face)

        // A client exists before any lookup; each request method still replaces it.
        client = OkHttpClient()

        try {
            // CodeScanner is built inside try. If construction fails, codeScanner stays null, the
            // user gets the restart-device dialog, and onResume skips startScanner.
            codeScanner = CodeScanner(requireActivity(), mScannerView!!)
            if (activity != null) {
                // The error callback goes through runOnUiThread, so the restart dialog is shown on
                // the main thread whichever thread reports the error.
                codeScanner!!.setErrorCallback { error ->
                    activity!!.runOnUiThread {
                        CheckInDialogs.showRestartDevice(activity!!, cameraErrorCallback)
                    }
                }
            }
            codeScanner!!.camera = -2
            codeScanner!!.setDecodeCallback(FaceResultCallback(this))
        } catch (e: Exception) {
            Log.d(logTag, e.message ?: "")
            CheckInDialogs.showRestartDevice(activity!!, cameraErrorCallback)
        }

        // A tap on the preview goes to ScanRetryClickListener with this fragment.
        mScannerView!!.setOnClickListener(ScanRetryClickListener(this))

        homeActivity!!.cancelButton.visibility = View.VISIBLE

        // With face recognition off, the switch button is hidden. The code-entry row rl_edt is
        // then tied top and bottom to guideline_bottom, which centres it on that guideline and
        // fills the space the button leaves.
        if (!visitationSchedule!!.isFaceRecognitionEnabled()) {
            layoutBtnSwitchToFacial!!.visibility = View.GONE
            val rootLayout = view.findViewById<ConstraintLayout>(R.id.root_layout)
            val set = ConstraintSet()
            set.clone(rootLayout)
            set.connect(R.id.rl_edt, ConstraintSet.BOTTOM, R.id.guideline_bottom, ConstraintSet.BOTTOM, 0)
            set.connect(R.id.rl_edt, ConstraintSet.TOP, R.id.guideline_bottom, ConstraintSet.TOP, 0)
            set.applyTo(rootLayout)
        }
        // Replaces the Handler made in onCreate. statusChecker reposts on this new one, and
        // onDestroy removes the callback from it.
        handler = Handler()
        // The switch-to-face listener is attached only after 1000 ms, so a tap in the first second
        // after the view is created does nothing.
        handler!!.postDelayed({
            layoutBtnSwitchToFacial!!.setOnClickListener(LicenseGateClickListener(this@ScannerFragment))
        }, 1000)

        // Only IME_ACTION_DONE is consumed; returning false for other actions lets the default
        // handling run.
        etScanCode!!.setOnEditorActionListener(TextView.OnEditorActionListener { textView, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard(textView)
                // trim { it <= ' ' } removes leading and trailing spaces and control characters. "
                // AB12\n" becomes "AB12" and is looked up, while "" or "NULL" clears the box and
                // shows the incorrect-code dialog.
                val scanCode = etScanCode!!.text.toString().trim { it <= ' ' }
                if (!TextUtils.isEmpty(scanCode) && !scanCode.equals("null", ignoreCase = true)) {
                    lookUpVisitor(scanCode)
                } else {
                    etScanCode!!.text.clear()
                    CommonUtils.showIncorrectCodeDialog(activity)
                }
                return@OnEditorActionListener true
            }
            false
        })

        // Same validation as the Done action, so the button and the keyboard accept and reject the
        // same input.
        ivBtnNext!!.setOnClickListener { view ->
            hideKeyboard(view)
            val scanCode = etScanCode!!.text.toString().trim { it <= ' ' }
            if (!TextUtils.isEmpty(scanCode) && !scanCode.equals("null", ignoreCase = true)) {
                lookUpVisitor(scanCode)
            } else {
                etScanCode!!.text.clear()
                CommonUtils.showIncorrectCodeDialog(activity)
            }
        }
        // The scan bar line is raised above the preview. anim is cleared before the layout
        // listener is registered, and onDestroyView cancels whatever anim holds at that point.
        v_scannerBarLine!!.bringToFront()
        anim = null
        rootLayout!!.viewTreeObserver.addOnGlobalLayoutListener(LayoutAnimationListener(this))
        // The status poll starts 1000 ms after the view is ready. Both the first run and its
        // reposts use the Handler created just above.
        handler!!.postDelayed(statusChecker!!, 1000)
    }

    /**
     * Shows or hides the Bluetooth/GPS-off banner. The flag is set at once, while the view changes
     * are posted to each view's queue. On showing, the error views are raised above the preview.
     */
    fun setBluetoothGpsError(error: Boolean) {
        if (error) {
            isBluetoothIssue = true
            error_group!!.post(Runnable { error_group?.visibility = View.VISIBLE; view_error_message!!.bringToFront(); tv_errortitle!!.bringToFront(); tv_errormessage!!.bringToFront() })
            tv_errormessage!!.post(Runnable { tv_errormessage!!.text = resources.getString(R.string.dialog_bluetooth_gps_is_not_turned_on) })
            tv_errortitle!!.post(Runnable {
                tv_errortitle!!.setTextColor(resources.getColor(R.color.offline))
                tv_errortitle!!.text = resources.getString(R.string.label_nobluetoothgps)
            })
        } else {
            isBluetoothIssue = false
            error_group!!.post(Runnable { error_group!!.visibility = View.GONE })
        }
    }

    /**
     * Same as setBluetoothGpsError but with the reset-Bluetooth texts. On showing it does not
     * bring the error views to the front.
     */
    fun setBluetoothResetError(error: Boolean) {
        if (error) {
            isBluetoothIssue = true
            error_group!!.post(object : Runnable{
                override fun run() {
                    error_group?.visibility = View.VISIBLE
                }
            })
            tv_errormessage!!.post(Runnable { tv_errormessage!!.text = resources.getString(R.string.dialog_reset_bluetooth) })
            tv_errortitle!!.post(Runnable {
                tv_errortitle!!.setTextColor(resources.getColor(R.color.offline))
                tv_errortitle!!.text = resources.getString(R.string.label_resetbluetooth)
            })
        } else {
            isBluetoothIssue = false
            error_group!!.post(Runnable { error_group!!.visibility = View.GONE })
        }
    }

    /**
     * Restarts the preview and clears the busy flag, as after a dismissed dialog.
     */
    fun resetScanner() {
        cameraErrorCallback.onDismissed()
    }

    /**
     * A failure in startPreview shows the restart-device dialog. Dismissing that dialog goes
     * through cameraErrorCallback, which calls onResume and so tries startPreview again.
     */
    fun startScanner() {
        try {
            codeScanner!!.startPreview()
        }catch (e:Exception){
            Log.d(logTag, e.message ?: "")
            CheckInDialogs.showRestartDevice(activity!!, cameraErrorCallback)
        }
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * The settings button is shown on every resume. The preview starts only while attached and
     * only if CodeScanner was built.
     */
    override fun onResume() {
        super.onResume()
        Log.d(logTag, "---------------------VmsHorusScannerFragment onResume--------------------")
        homeActivity!!.settingsButton.visibility = View.VISIBLE
        if (activity != null && isAdded) {
            if (codeScanner != null) {
                startScanner()
            }
        }
    }

    /**
     * Releases the camera on every pause, and onResume starts it again. This pairing keeps the
     * camera from being held while the screen is in the background.
     */
    override fun onPause() {
        Log.d(logTag, "---------------------VmsHorusScannerFragment onPause--------------------")
        if (codeScanner != null) {
            codeScanner!!.stopPreview()
            codeScanner!!.releaseResources()
        }
        super.onPause()
    }

    /**
     * Drops every view and scanner reference tied to the destroyed view. Because codeScanner
     * becomes null here, the release step in onDestroy does nothing after a view was created;
     * onPause has already released it.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mScannerView!!.setOnClickListener(null)
        mScannerView = null
        codeScanner = null
        anim?.cancel()
        view_error_message = null
        tv_errortitle = null
        tv_errormessage = null
        error_group = null
    }

    /**
     * Stops the status poll and closes the database. Both were set up in onCreate, so this runs
     * once per fragment instance.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (codeScanner != null) {
            codeScanner!!.stopPreview()
            codeScanner!!.releaseResources()
        }
        handler!!.removeCallbacks(statusChecker!!)
        dbHelper?.close()
        Log.d(ScannerFragment::class.java.simpleName, "onDestroy")
    }

    /**
     * API CALLS
     */
    fun checkIn() {
        // Logs a CHECKIN access for the current visitation. The ID comes from
        // homeActivity.helperState and the master ID from the saved session.
        client = OkHttpClient()

        //URL
        val apiUrl = CommonUtils.createVmsServiceUrl()
        apiUrl.addQueryParameter("sAction", "addVisitorEntryLogQF")
        apiUrl.addQueryParameter("iQFMasterId", qfMasterInfo!!.masterId)
        apiUrl.addQueryParameter("iVisitationId", homeActivity!!.helperState.visitationId)
        apiUrl.addQueryParameter("sAccessType", "CHECKIN")
        val url: HttpUrl = apiUrl.build()
        Log.d(ScannerFragment::class.java.simpleName, url.toString())
        val request: Request = Request.Builder()
                .url(url)
                .build()

        //API Call
        val call: Call = client!!.newCall(request)
        // OkHttp runs both callbacks off the main thread. The failure path moves its dialog onto
        // the UI thread with runOnUiThread.
        call.enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val responseBody = response.body
                try {
                    if (responseBody != null) {
                        val jsonObject = JSONObject(responseBody.string())
                        val status = jsonObject.getString("status")

                        // Only a case-insensitive "success" status opens the result screen with
                        // CHECK_IN_SUCCESS. Any other status, or a missing body, leaves the
                        // scanner as it is. A body without "status" throws JSONException, which is
                        // logged.
                        if (status.equals("success", ignoreCase = true)) {
                            showResultFragment(this@ScannerFragment,"CHECK_IN_SUCCESS")
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                // Nothing is shown if the fragment has already left its activity by the time the
                // failure arrives.
                if (activity == null || !isAdded) return
                val noInternetMessage = ("<b>" + activity!!.resources.getString(R.string.txt_no_internet_connection) + "</b><br/><br/>"
                        + activity!!.resources.getString(R.string.txt_please_check_internet))
                val html = Html.fromHtml(noInternetMessage)
                val runnable = Runnable {
                    CommonUtils.showIconDialog(activity, html.toString(), R.drawable.icn_alert_cone)
                }
                // A timeout and any other I/O failure both show the same no-internet dialog.
                if (e is SocketTimeoutException) {
                    Log.e(logTag, "Timeout Exception")
                    if (activity != null && isAdded) requireActivity().runOnUiThread(runnable)
                } else if (e is IOException) {
                    Log.e(logTag, "IO Exception")
                    if (activity != null && isAdded) requireActivity().runOnUiThread(runnable)
                } else {
                    activity!!.runOnUiThread {
                        Toast.makeText(
                                activity,
                                "Fail to check in.",
                                Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        })
    }

    //API Call
    fun recordEntry() {
        // Same request and response handling as checkIn, with sAccessType "ENTRY"; success opens
        // the result screen with ENTRY_SUCCESS.
        client = OkHttpClient()

        //URL
        val apiUrl = CommonUtils.createVmsServiceUrl()
        apiUrl.addQueryParameter("sAction", "addVisitorEntryLogQF")
        apiUrl.addQueryParameter("iQFMasterId", qfMasterInfo!!.masterId)
        apiUrl.addQueryParameter("iVisitationId", homeActivity!!.helperState.visitationId)
        apiUrl.addQueryParameter("sAccessType", "ENTRY")
        val url: HttpUrl = apiUrl.build()
        Log.d(ScannerFragment::class.java.simpleName, url.toString())
        val request: Request = Request.Builder()
                .url(url)
                .build()

        //API Call
        val call: Call = client!!.newCall(request)
        call.enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val responseBody = response.body
                try {
                    if (responseBody != null) {
                        val jsonObject = JSONObject(responseBody.string())
                        val status = jsonObject.getString("status")
                        if (status.equals("success", ignoreCase = true)) {
                            showResultFragment(this@ScannerFragment,"ENTRY_SUCCESS")
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                if (activity == null || !isAdded) return
                val noInternetMessage = ("<b>" + activity!!.resources.getString(R.string.txt_no_internet_connection) + "</b><br/><br/>"
                        + activity!!.resources.getString(R.string.txt_please_check_internet))
                val html = Html.fromHtml(noInternetMessage)
                val runnable = Runnable {
                    CommonUtils.showIconDialog(activity, html.toString(), R.drawable.icn_alert_cone)
                }
                if (e is SocketTimeoutException) {
                    Log.e(logTag, "Timeout Exception")
                    if (activity != null && isAdded) requireActivity().runOnUiThread(runnable)
                } else if (e is IOException) {
                    Log.e(logTag, "IO Exception")
                    if (activity != null && isAdded) requireActivity().runOnUiThread(runnable)
                } else {
                    activity!!.runOnUiThread {
                        Toast.makeText(
                                activity,
                                "Fail to record Entry.",
                                Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        })
    }

    fun recordCheckOut(states: String) {

        // Picks the access type from the state passed in, ignoring case. "recheck_out_success"
        // gives "RECHECKOUT", and any other value, such as "CHECK_OUT_SUCCESS", gives "CHECKOUT".
        val keyword = if (states.equals("RECHECK_OUT_SUCCESS",true))"RECHECKOUT" else "CHECKOUT"
        client = OkHttpClient()

        //URL
        val apiUrl = CommonUtils.createVmsServiceUrl()
        apiUrl.addQueryParameter("sAction", "addVisitorEntryLogQF")
        apiUrl.addQueryParameter("iQFMasterId", qfMasterInfo!!.masterId)
        apiUrl.addQueryParameter("iVisitationId", homeActivity!!.helperState.visitationId)
        apiUrl.addQueryParameter("sAccessType", keyword)
        val url: HttpUrl = apiUrl.build()
        Log.d(ScannerFragment::class.java.simpleName, url.toString())
        val request: Request = Request.Builder()
                .url(url)
                .build()

        //API Call
        val call: Call = client!!.newCall(request)
        call.enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val responseBody = response.body
                try {
                    if (responseBody != null) {
                        val jsonObject = JSONObject(responseBody.string())
                        val status = jsonObject.getString("status")
                        if (status.equals("success", ignoreCase = true)) {
                            // Success opens the check-out message screen with type "leaving",
                            // whichever keyword was sent.
                            showMessageFragment(this@ScannerFragment,"leaving")
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                if (activity == null || !isAdded) return
                val noInternetMessage = ("<b>" + activity!!.resources.getString(R.string.txt_no_internet_connection) + "</b><br/><br/>"
                        + activity!!.resources.getString(R.string.txt_please_check_internet))
                val html = Html.fromHtml(noInternetMessage)
                val runnable = Runnable {
                    CommonUtils.showIconDialog(activity, html.toString(), R.drawable.icn_alert_cone)
                }
                if (e is SocketTimeoutException) {
                    Log.e(logTag, "Timeout Exception")
                    if (activity != null && isAdded) requireActivity().runOnUiThread(runnable)
                } else if (e is IOException) {
                    Log.e(logTag, "IO Exception")
                    if (activity != null && isAdded) requireActivity().runOnUiThread(runnable)
                } else {
                    activity!!.runOnUiThread {
                        Toast.makeText(
                                activity,
                                "Fail to check out visitor.",
                                Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        })
    }

    /**
     * The network is checked before any request. When offline, scanInProgress is cleared so the scanner
     * accepts the next code without a dialog dismissal.
     */
    fun lookUpVisitor(scanCode: String) {
        val noInternetMessage = ("<b>" + activity!!.resources.getString(R.string.txt_no_internet_connection) + "</b><br/><br/>"
                + activity!!.resources.getString(R.string.txt_please_check_internet))
        val html = Html.fromHtml(noInternetMessage)
        // The network check happens before the request is built, so an offline device gets the
        // dialog at once rather than an OkHttp failure.
        if (CommonUtils.isNetworkAvailable(activity)) {
            client = OkHttpClient()

            //URL
            val apiUrl = CommonUtils.createVmsServiceUrl()
            apiUrl.addQueryParameter("sAction", "getVisitorQF")
            apiUrl.addQueryParameter("iQFMasterId", qfMasterInfo!!.masterId)
            // The scanned or typed code is sent as sRef; HttpUrl.Builder handles the query
            // encoding.
            apiUrl.addQueryParameter("sRef", scanCode)
            val url: HttpUrl = apiUrl.build()
            Log.d(ScannerFragment::class.java.simpleName, url.toString())
            val request: Request = Request.Builder()
                    .url(url)
                    .build()

            //API Call
            val call: Call = client!!.newCall(request)
            // ScanResponseCallback with this fragment handles the getVisitorQF response.
            call.enqueue(ScanResponseCallback(this))
        } else {
            CommonUtils.showIconDialog(activity, html.toString(), R.drawable.icn_alert_cone)
            scanInProgress = false
        }
    }

    /**
     * Looks up a code for lift access. On success it opens the lift activity with the returned
     * data; on a known error it shows a dialog and restarts the preview.
     */
    fun lookUpVisitorLift(scanCode: String) {
        client = OkHttpClient()

        //URL
        val apiUrl = CommonUtils.createVmsServiceUrl()
        apiUrl.addQueryParameter("sAction", "getVisitorLift")
        apiUrl.addQueryParameter("iQFMasterId", qfMasterInfo!!.masterId)
        apiUrl.addQueryParameter("sRef", scanCode)
        val url: HttpUrl = apiUrl.build()
        Log.d(ScannerFragment::class.java.simpleName, url.toString())
        val request: Request = Request.Builder()
                .url(url)
                .build()

        //API Call
        val call: Call = client!!.newCall(request)
        call.enqueue(object : Callback {
            @SuppressLint("ResourceType")
            override fun onResponse(call: Call, response: Response) {
                val responseBody = response.body
                try {
                    if (responseBody != null) {
                        val jsonObject = JSONObject(responseBody.string())
                        val status = jsonObject.getString("status")
                        Log.d(javaClass.simpleName, jsonObject.toString())
                        if (status.equals("success", ignoreCase = true)) {
                            val mResult = jsonObject.getString("data")
                            val jsonobj: String = mResult.replace("\\\\u", "\\u")
                            openLiftScreenFrom(this@ScannerFragment,jsonobj)
                        } else {
                            val error = jsonObject.getString("data")
                            Log.d(javaClass.simpleName, error)
                            // Only INVALID_HARDWARE and NO_ACCESS get a dialog and a preview
                            // restart. Any other error value is only logged, and the preview is
                            // not restarted here.
                            when {
                                error.equals("INVALID_HARDWARE", ignoreCase = true) -> {
                                    val context = this@ScannerFragment.context
                                    homeActivity!!.runOnUiThread { showEntryNotSetupDialog(context!!) }
                                    // onResume is posted right after the dialog, so the preview
                                    // runs again behind the dialog.
                                    homeActivity!!.runOnUiThread { onResume() }
                                }
                                error.equals("NO_ACCESS", ignoreCase = true) -> {
                                    val context = this@ScannerFragment.context
                                    homeActivity!!.runOnUiThread { showInvalidResultDialog(context!!) }
                                    homeActivity!!.runOnUiThread { onResume() }
                                }
                            }
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    // A malformed response also restarts the preview so the screen does not stay
                    // frozen.
                    homeActivity!!.runOnUiThread { onResume() }
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                // The early return also skips the onResume call at the end of this method when the
                // fragment is detached.
                if (activity == null || !isAdded) return
                val noInternetMessage = ("<b>" + activity!!.resources.getString(R.string.txt_no_internet_connection) + "</b><br/><br/>"
                        + activity!!.resources.getString(R.string.txt_please_check_internet))
                val html = Html.fromHtml(noInternetMessage)
                val runnable = Runnable {
                    CommonUtils.showIconDialog(activity, html.toString(), R.drawable.icn_alert_cone)
                }
                if (e is SocketTimeoutException) {
                    Log.e(logTag, "Timeout Exception")
                    if (activity != null && isAdded) requireActivity().runOnUiThread(runnable)
                } else if (e is IOException) {
                    Log.e(logTag, "IO Exception")
                    if (activity != null && isAdded) requireActivity().runOnUiThread(runnable)
                } else {
                    activity!!.runOnUiThread {
                        Toast.makeText(
                                activity,
                                "Fail to check in visitor.",
                                Toast.LENGTH_LONG
                        ).show()
                    }
                }
                // After any failure dialog the preview is restarted on the UI thread.
                homeActivity!!.runOnUiThread { onResume() }
            }
        })
    }

    fun showGroupCheckInDialog() {
        // check if fragment is attached to an activity
        if (!isAdded || activity == null) {
            // Returns early because the layout inflater, the resources and requireActivity all
            // need an attached activity.
            return
        }
        val dialogGroupCheckInView = LayoutInflater.from(activity).inflate(R.layout.dialog_common_two_button_recycler, null)
        val builder = AlertDialog.Builder(activity)
        builder.setView(dialogGroupCheckInView)
        builder.setCancelable(false)
        val cyFaLtButton = dialogGroupCheckInView.findViewById<Button>(R.id.btn_ok)
        val cyFaLtTextView = dialogGroupCheckInView.findViewById<TextView>(R.id.tv_msg)
        val cyFaLtImageView = dialogGroupCheckInView.findViewById<ImageView>(R.id.img_icon)
        val rootLayout = dialogGroupCheckInView.findViewById<LinearLayout>(R.id.layout_root)
        val tvMonInv = dialogGroupCheckInView.findViewById<TextView>(R.id.tv_mon_invi)
        val tvTueInv = dialogGroupCheckInView.findViewById<TextView>(R.id.tv_tue_invi)
        val tvWedInv = dialogGroupCheckInView.findViewById<TextView>(R.id.tv_wed_invi)
        val tvThuInv = dialogGroupCheckInView.findViewById<TextView>(R.id.tv_thur_invi)
        val tvFriInv = dialogGroupCheckInView.findViewById<TextView>(R.id.tv_fri_invi)
        val tvSatInv = dialogGroupCheckInView.findViewById<TextView>(R.id.tv_sat_invi)
        val tvSunInv = dialogGroupCheckInView.findViewById<TextView>(R.id.tv_sun_invi)
        val tvMonTimeInv = dialogGroupCheckInView.findViewById<TextView>(R.id.tv_mon_time_invi)
        val tvTueTimeInv = dialogGroupCheckInView.findViewById<TextView>(R.id.tv_tue_time_invi)
        val tvWedTimeInv = dialogGroupCheckInView.findViewById<TextView>(R.id.tv_wed_time_invi)
        val tvThuTimeInv = dialogGroupCheckInView.findViewById<TextView>(R.id.tv_thur_time_invi)
        val tvFriTimeInv = dialogGroupCheckInView.findViewById<TextView>(R.id.tv_fri_time_invi)
        val tvSatTimeInv = dialogGroupCheckInView.findViewById<TextView>(R.id.tv_sat_time_invi)
        val tvSunTimeInv = dialogGroupCheckInView.findViewById<TextView>(R.id.tv_sun_time_invi)
        val tvMonTime = dialogGroupCheckInView.findViewById<TextView>(R.id.tv_mon_time)
        val tvTueTime = dialogGroupCheckInView.findViewById<TextView>(R.id.tv_tue_time)
        val tvWedTime = dialogGroupCheckInView.findViewById<TextView>(R.id.tv_wed_time)
        val tvThuTime = dialogGroupCheckInView.findViewById<TextView>(R.id.tv_thur_time)
        val tvFriTime = dialogGroupCheckInView.findViewById<TextView>(R.id.tv_fri_time)
        val tvSatTime = dialogGroupCheckInView.findViewById<TextView>(R.id.tv_sat_time)
        val tvSunTime = dialogGroupCheckInView.findViewById<TextView>(R.id.tv_sun_time)
        rootLayout.setBackgroundResource(R.drawable.common_dialog)
        cyFaLtButton.setBackgroundResource(R.drawable.common_dialog_button)
        // Text that marks a free time cell; a cell holding it may still receive a slot.
        val strClose = requireActivity().resources.getString(R.string.txt_close_semicolon)
        try {
            cyFaLtImageView.setImageResource(R.drawable.icn_alert)
            // Fills the weekly table from visitationSlots. Slots with an empty or "null" day, or
            // with either time empty, are skipped. Day values other than the seven three-letter
            // codes match no branch and are ignored.
            if (visitationSlots != null && !visitationSlots!!.isEmpty()) {
                for (i in visitationSlots!!.indices) {
                    var day: String? = ""
                    var startTime: String? = ""
                    var endTime: String? = ""
                    day = if (visitationSlots!![i]["day"] == null) "" else visitationSlots!![i]["day"]!!
                    if (TextUtils.isEmpty(day) || day.equals("null", ignoreCase = true)) {
                        continue
                    }
                    startTime = if (visitationSlots!![i]["startTime"] == null) "" else visitationSlots!![i]["startTime"]!!
                    endTime = if (visitationSlots!![i]["endTime"] == null) "" else visitationSlots!![i]["endTime"]!!
                    if (TextUtils.isEmpty(startTime) || TextUtils.isEmpty(endTime)) {
                        continue
                    }
                    // The time template's [time_1] and [time_2] markers are replaced with the
                    // formatted times. For a template of "[time_1] - [time_2]", 9:00 and 12:00
                    // give "9:00 - 12:00".
                    val timeReplaceString = requireActivity().resources.getString(R.string.txt_time1_range_time2)
                            .replace("[time_1]", startTime!!)
                            .replace("[time_2]", endTime!!)
                    when (day) {
                        "MON" -> {
                            // Each day has two cells. The first slot for a day fills the main
                            // cell; a later slot, found when that cell is non-blank and not
                            // strClose, goes into the second row and hides that row's day label.
                            // With MON 09:00–12:00 and MON 14:00–17:00, the first lands in
                            // tvMonTime and the second in tvMonTimeInv. A third slot overwrites
                            // the second row.
                            if (tvMonTime.text.toString().trim { it <= ' ' }.isNotEmpty() && tvMonTime.text.toString() != strClose) {
                                tvMonInv.visibility = View.INVISIBLE
                                tvMonTimeInv.visibility = View.VISIBLE
                                tvMonTimeInv.text = timeReplaceString
                            } else {
                                tvMonTime.text = timeReplaceString
                            }
                        }
                        "TUE" -> {
                            if (tvTueTime.text.toString().trim { it <= ' ' }.isNotEmpty() && tvTueTime.text.toString() != strClose) {
                                tvTueInv.visibility = View.INVISIBLE
                                tvTueTimeInv.visibility = View.VISIBLE
                                tvTueTimeInv.text = timeReplaceString
                            } else {
                                tvTueTime.text = timeReplaceString
                            }
                        }
                        "WED" -> {
                            if (tvWedTime.text.toString().trim { it <= ' ' }.isNotEmpty() && tvWedTime.text.toString() != strClose) {
                                tvWedInv.visibility = View.INVISIBLE
                                tvWedTimeInv.visibility = View.VISIBLE
                                tvWedTimeInv.text = timeReplaceString
                            } else {
                                tvWedTime.text = timeReplaceString
                            }
                        }
                        "THU" -> {
                            if (tvThuTime.text.toString().trim { it <= ' ' }.isNotEmpty() && tvThuTime.text.toString() != strClose) {
                                tvThuInv.visibility = View.INVISIBLE
                                tvThuTimeInv.visibility = View.VISIBLE
                                tvThuTimeInv.text = timeReplaceString
                            } else {
                                tvThuTime.text = timeReplaceString
                            }
                        }
                        "FRI" -> {
                            if (tvFriTime.text.toString().trim { it <= ' ' }.isNotEmpty() && tvFriTime.text.toString() != strClose) {
                                tvFriInv.visibility = View.INVISIBLE
                                tvFriTimeInv.visibility = View.VISIBLE
                                tvFriTimeInv.text = timeReplaceString
                            } else {
                                tvFriTime.text = timeReplaceString
                            }
                        }
                        "SAT" -> {
                            if (tvSatTime.text.toString().trim { it <= ' ' }.isNotEmpty() && tvSatTime.text.toString() != strClose) {
                                tvSatInv.visibility = View.INVISIBLE
                                tvSatTimeInv.visibility = View.VISIBLE
                                tvSatTimeInv.text = timeReplaceString
                            } else {
                                tvSatTime.text = timeReplaceString
                            }
                        }
                        "SUN" -> {
                            if (tvSunTime.text.toString().trim { it <= ' ' }.isNotEmpty() && tvSunTime.text.toString() != strClose) {
                                tvSunInv.visibility = View.INVISIBLE
                                tvSunTimeInv.visibility = View.VISIBLE
                                tvSunTimeInv.text = timeReplaceString
                            } else {
                                tvSunTime.text = timeReplaceString
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(logTag, "showGroupCheckInDialog: " + e.message)
        }
        // When openDialog is still showing, the newly built dialog is never created or shown; only
        // its button gets a listener.
        if (openDialog != null) {
            if (openDialog!!.isShowing) {
                cyFaLtButton.setOnClickListener(DismissDialogListener(this))
            } else {
                val alertDialog = builder.create()
                openDialog = alertDialog
                openDialog!!.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                openDialog!!.show()
                val handler = Handler()
                // ScanButtonClick receives the button 9000 ms after the dialog opens, here when an
                // earlier dialog existed but was no longer showing.
                handler.postDelayed(ScanButtonClick(this, cyFaLtButton), 9000)
                cyFaLtButton.setOnClickListener(DismissDialogListener(this))
            }
        } else {
            val alertDialog = builder.create()
            openDialog = alertDialog
            openDialog!!.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            openDialog!!.show()
            val handler = Handler()
            // On the very first dialog, ScanRetryClick is used instead of ScanButtonClick for the
            // 9000 ms delayed action.
            handler.postDelayed(ScanRetryClick(this, cyFaLtButton), 9000)
            cyFaLtButton.setOnClickListener(DismissDialogListener(this))
        }
    }

    /**
     * Non-cancelable dialog for an INVALID_HARDWARE lift answer. OK is the only way out; it
     * dismisses the dialog and pops the top back-stack entry.
     */
    fun showEntryNotSetupDialog(context: Context) {
        val dialog = Dialog(context)
        if (dialog.getWindow() != null) {
            dialog.getWindow()?.setBackgroundDrawableResource(android.R.color.transparent)
        }
        dialog.setContentView(R.layout.common_alert_dialog_one_button)
        dialog.setCancelable(false)
        val dialogIcon = dialog.findViewById<ImageView>(R.id.dialog_icon)
        val dialogMessage = dialog.findViewById<TextView>(R.id.tv_dialog_message)
        val buttonClose = dialog.findViewById<Button>(R.id.dialog_button)
        dialogIcon.setImageDrawable(context.getDrawable(R.drawable.icn_decline1))
        dialogMessage.text = context.getString(R.string.desc_toast_entrynotsetup)
        buttonClose.text = context.getString(android.R.string.ok)
        // Popping the back stack leaves the current screen as well as closing the dialog.
        buttonClose.setOnClickListener {
            dialog.dismiss()
            homeActivity!!.supportFragmentManager.popBackStack()
        }
        if (!dialog.isShowing) dialog.show()
    }

    /**
     * Same dialog as showEntryNotSetupDialog, but with the invalid-result message, for a NO_ACCESS
     * lift answer.
     */
    fun showInvalidResultDialog(context: Context) {
        val dialog = Dialog(context)
        if (dialog.getWindow() != null) {
            dialog.getWindow()?.setBackgroundDrawableResource(android.R.color.transparent)
        }
        dialog.setContentView(R.layout.common_alert_dialog_one_button)
        dialog.setCancelable(false)
        val dialogIcon = dialog.findViewById<ImageView>(R.id.dialog_icon)
        val dialogMessage = dialog.findViewById<TextView>(R.id.tv_dialog_message)
        val buttonClose = dialog.findViewById<Button>(R.id.dialog_button)
        dialogIcon.setImageDrawable(context.getDrawable(R.drawable.icn_decline1))
        dialogMessage.text = context.getString(R.string.desc_result_invalid)
        buttonClose.text = context.getString(android.R.string.ok)
        buttonClose.setOnClickListener {
            dialog.dismiss()
            homeActivity!!.supportFragmentManager.popBackStack()
        }
        if (!dialog.isShowing) dialog.show()
    }

    /**
     * Uses the given view's window token, so any view in the same window will do.
     */
    fun hideKeyboard(view: View) {
        val inputMethodManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Opens the lift activity as a "USER" with the lift data string. Its answer comes back to
     * onActivityResult under request code 1.
     */
    fun openLiftScreen(regex: String?) {
        val intent = Intent(activity, VMSLiftActivity::class.java)
        intent.putExtra("startActivityAs", "USER")
        intent.putExtra("WS_LEVEL_DATA", regex)
        startActivityForResult(intent, 1)
    }

    /**
     * Only a RESULT_OK answer with data for request code 1 moves on. A cancelled or empty answer
     * leaves the scanner on screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    val levelNo = data.getStringExtra("levelNo")
                    if (activity != null) {
                        val bundle = Bundle()
                        bundle.putString("levelNo", levelNo)
                        bundle.putString("FragmentFrom", logTag)
                        // Replaces the container with LiftResultFragment, passing levelNo and this
                        // fragment's tag as FragmentFrom. The back-stack entry lets back return to
                        // the scanner.
                        val fragmentManager = requireActivity().supportFragmentManager
                        val fragmentTransaction = fragmentManager.beginTransaction()
                        val fragment = LiftResultFragment()
                        fragment.arguments = bundle
                        fragmentTransaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout)
                        fragmentTransaction.replace(R.id.fragment_container, fragment, null)
                        fragmentTransaction.addToBackStack(null)
                        // commitAllowingStateLoss does not throw if the activity's state has
                        // already been saved when the result arrives.
                        fragmentTransaction.commitAllowingStateLoss()
                    }
                }
            }
        }
    }

    companion object {
        /**
         * The canonical class name, used as the log tag and passed on to result fragments as the
         * source tag.
         */
        @JvmField
        var logTag = ScannerFragment::class.java.canonicalName

        /**
         * Swaps in ResultCheckInFragment with the given result type and the source tag, and adds
         * the swap to the back stack. It does nothing if the fragment is no longer attached.
         */
        fun showResultFragment(scannerFragment: ScannerFragment,type: String): Unit {
            if (scannerFragment.activity != null) {
                val mFragmentManager = scannerFragment.requireActivity().supportFragmentManager
                val mFragmentTransaction = mFragmentManager.beginTransaction()
                val mFragment = ResultCheckInFragment(type,logTag)
                mFragmentTransaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout)
                mFragmentTransaction.replace(R.id.fragment_container, mFragment, null)
                mFragmentTransaction.addToBackStack(null)
                mFragmentTransaction.commit()
            }
        }
        /**
         * Same transaction as showResultFragment, but it shows ResultCheckOutFragment.
         */
        fun showMessageFragment(scannerFragment: ScannerFragment, type:String){
            if (scannerFragment.activity != null) {
                val mFragmentManager = scannerFragment.requireActivity().supportFragmentManager
                val mFragmentTransaction = mFragmentManager.beginTransaction()
                val mFragment = ResultCheckOutFragment(type,logTag)
                mFragmentTransaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout)
                mFragmentTransaction.replace(R.id.fragment_container, mFragment,null)
                mFragmentTransaction.addToBackStack(null)
                mFragmentTransaction.commit()
            }
        }
        /**
         * Returns true only when visitation hours are enabled, slots exist and parse, and the
         * current time is outside every slot for today or today has no slot. Every other case
         * returns false, including a parse failure. As a side effect it rebuilds visitationSlots
         * for the dialog.
         */
        @JvmStatic
        fun isWithinVisitationHours(scannerFragment: ScannerFragment): Boolean {
            val settings: VmsSettings = scannerFragment.visitationSchedule!!
            if (settings.enableVisitationHours) {
                scannerFragment.visitationHours = settings.visitationHoursSlots
                if (scannerFragment.visitationHours != null && !scannerFragment.visitationHours!!.isEmpty()) {
                    // visitationSlots is rebuilt from empty on each call, so entries are not
                    // duplicated across checks. A parse failure partway leaves only the slots
                    // added before it.
                    scannerFragment.visitationSlots = ArrayList()
                    // The full weekday name comes from the English locale and is upper-cased, then
                    // matched with contains(). For example, "MONDAY".contains("MON") is true. A
                    // slot with no "day" gives "", which every weekday contains, so that slot
                    // counts for every day.
                    val date = SimpleDateFormat("EEEE", Locale.ENGLISH).format(Date()).toUpperCase(Locale.ENGLISH)
                    // Both the current time and the slot times are parsed as time of day only, so
                    // they all fall on the same date and compare by clock time.
                    val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.ENGLISH)
                    val currentDateTimeString = timeFormat.format(Calendar.getInstance().time)
                    try {
                        val dateNow = timeFormat.parse(currentDateTimeString)
                        var lastCheckedDate = ""
                        var withinSlot = false
                        scannerFragment.isOutsideHours = false
                        scannerFragment.isSlotExistToday = false
                        // JSONArray built from a list of maps wraps each map as a JSONObject.
                        // Missing keys read as "" through optString.
                        val jsonArray = JSONArray(scannerFragment.visitationHours)
                        for (i in 0 until jsonArray.length()) {
                            val dateTime = HashMap<String, String>()
                            val jsonObject = jsonArray.getJSONObject(i)
                            val day = jsonObject.optString("day")
                            val startTimeString = jsonObject.optString("startTime")
                            val endTimeString = jsonObject.optString("endTime")

                            // parse throws on a string that is not HH:mm:ss, "" included. That
                            // exception ends the loop, goes to the catch below, and the method
                            // returns false.
                            val startTime = timeFormat.parse(startTimeString)
                            val endTime = timeFormat.parse(endTimeString)
                            val locale = Locale(scannerFragment.adminSettings!!.language)
                            if (startTime != null && endTime != null) {
                                dateTime["day"] = day
                                // Only the display copies go through convertTimeFormat with the
                                // admin time format and language. The comparison below uses the
                                // parsed raw times.
                                dateTime["startTime"] = CommonUtils.convertTimeFormat(startTimeString, scannerFragment.adminSettings!!.timeFormat, locale)
                                dateTime["endTime"] = CommonUtils.convertTimeFormat(endTimeString, scannerFragment.adminSettings!!.timeFormat, locale)
                                scannerFragment.visitationSlots!!.add(dateTime)
                            }
                            if (date.contains(day)) {
                                scannerFragment.isSlotExistToday = true
                                // Both bounds are exclusive. For a 09:00:00–12:00:00 slot,
                                // 10:30:00 is inside, while 09:00:00 and 12:00:00 are outside.
                                if (dateNow != null && (dateNow.before(endTime) && dateNow.after(startTime))) {
                                    Log.d(logTag, "checkForVisitationTime: can proceed");
                                    withinSlot = true
                                    // Undoes an earlier miss on the same day. With slots
                                    // 08:00–09:00 and 10:00–12:00, the time 11:00 first sets
                                    // isOutsideHours and lastCheckedDate, then this hit clears the
                                    // flag. If a hit comes first, withinSlot stops later misses
                                    // from setting it.
                                    if (lastCheckedDate.equals(date, ignoreCase = true)) {
                                        scannerFragment.isOutsideHours = false
                                    }
                                } else if (!withinSlot) {
                                    scannerFragment.isOutsideHours = true
                                    lastCheckedDate = date
                                }
                            }
                        }
                        // isSlotExistToday and isOutsideHours are reset at the start of each
                        // check, so values left by an earlier call do not carry into this one.
                        if (!scannerFragment.isSlotExistToday) scannerFragment.isOutsideHours = true
                        // For example, at 13:00 on a Monday with only MON 09:00–12:00,
                        // isOutsideHours is true and the method returns true. At 10:30 it falls
                        // through and returns false.
                        if (scannerFragment.isOutsideHours) return true
                    } catch (e: Exception) {
                        Log.e(logTag, "checkVisitationHours: " + e.message)
                    }
                }
            }
            return false
        }
        /**
         * Static entry point that hides the keyboard through the given fragment's hideKeyboard.
         */
        @JvmStatic
        fun hideKeyboardFor(scannerFragment: ScannerFragment, view: View) {
            scannerFragment.hideKeyboard(view)
        }
        /**
         * Static entry point that forwards the lift data to openLiftScreen; lookUpVisitorLift's
         * callback uses it on success.
         */
        fun openLiftScreenFrom(scannerFragment: ScannerFragment,regex: String?){
            scannerFragment.openLiftScreen(regex)
        }
    }
}
