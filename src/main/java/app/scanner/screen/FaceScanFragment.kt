/*
 * Runs a camera face-scan screen that identifies returning visitors and logs their visits with a
 * remote service. Camera preview frames go under a lock into FaceDetectTask, which rotates the
 * NV21 frame, counts faces and checks a liveness score. A live face then goes to FaceVerifyTask,
 * which checks face size, bounds and pose, extracts a template, identifies it, and maps the person
 * id to a visitation id that requestVisitor looks up over HTTP. The companion flag canScan and
 * ResultDialog's showing flag together let only one frame be processed at a time. The camera
 * follows the surface callbacks and onResume/onPause, and on one device model the torch is raised
 * for poor brightness and switched off again later.
 */
package app.scanner.screen

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.hardware.Camera
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.text.Html
import android.text.TextUtils
import android.text.format.DateFormat
import android.util.Log
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.Group
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.kinda.alert.KAlertDialog
import com.ixririx.qfmaster.R
import com.ixririx.qfmaster.platformAccess.accessUtils.ResultDialog
import com.ixririx.qfmaster.platformVMS.home.VMSHomeActivity
import com.ixririx.qfmaster.utils.FaceFrameOverlay
import com.quanetia.android.biometric.syvazo56.ZKSyvaZoService
import com.quanetia.android.graphics.ImageConverter

import vms.data.VisitorDbHelper
import vms.data.AdminSettings
import vms.data.VmsSession
import vms.data.VmsSettings
import app.alerts.AppConfig
import app.alerts.CommonUtils
import app.alerts.CheckInDialogs
import app.syvazo.FaceDetection
import app.syvazo.FaceEngine

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import java.io.IOException
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlin.math.abs

import magic.hu.imageutil.YUVUtils

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FaceScanFragment : Fragment(), SurfaceHolder.Callback {

    /**
     * Draws the faces found by the camera's own face detection on the overlay, with an empty
     * label. It uses faceFrame with !!, so it relies on onCreateView having set the overlay before
     * openCamera calls startFaceDetection.
     */
    val faceListener: Camera.FaceDetectionListener =
        Camera.FaceDetectionListener { faces, _ -> faceFrame!!.setFacesWithLabel(faces, "") }

    //CONTROL VARIABLES
    val maxFaceWidth = 600
    /**
     * Lower bound, in rotated preview pixels, on face-rectangle width in isFaceSizeValid;
     * maxFaceWidth (600) is the upper bound. It starts at 0, so any width up to 600 passes until
     * onResume sets 180, 90 or 65 from the scan_distance preference.
     */
    var minFaceWidth = 0
    /**
     * Together with minAngle (-15), this gives the inclusive range [-15, 15] that each of the
     * three pose values must fall in for isFacePoseValid to pass on angles alone.
     */
    val maxAngle = 15

    //process callback variables
    var failCount = 0
    /**
     * Handle given to ZKSyvaZoService.dbCount in onResume, which writes the number of stored
     * templates into a one-element array for logging.
     */
    var dbHandle = -1L
    @JvmField
    var bottomMargin = 0
    /**
     * Error codes given to showVerificationError; each of the first four picks a message string,
     * and ERROR_OK skips the whole error display.
     */
    val ERROR_TOO_CLOSE = 0
    val ERROR_INCOMPLETE = 1
    val ERROR_FRONT_ANGLE = 2
    val ERROR_TOO_FAR = 3
    val ERROR_OK = 4
    val minAngle = -15
    /**
     * Rebuilt by FaceVerifyTask for each verified frame, one entry per face context it gets; only
     * index 0 is checked against size and bounds.
     */
    var faceRecords: Array<FaceDetection?>? = null
    /**
     * Brightness last measured from an unrotated frame; only set on the horus model and passed to
     * adjustTorchForBrightness.
     */
    var luminance = 0

    //status flags
    @JvmField
    var requestInFlight = false


    //views
    var surfaceView: SurfaceView? = null
    /**
     * Taken from surfaceView in onCreateView, where this fragment registers as its callback;
     * onDestroyView unregisters and clears it.
     */
    var surfaceHolder: SurfaceHolder? = null
    /**
     * The error group and its two text views are filled by showVerificationError through view
     * posts and set to null in onDestroyView.
     */
    var errorGroup: Group? = null
    var errorMessageView: TextView? = null
    var errorTitleView: TextView? = null
    /**
     * Overlay that draws detected faces; cleared in onPause when the preview stops.
     */
    var faceFrame: FaceFrameOverlay? = null
    @JvmField
    var anchorView: View? = null

    /**
     * Created again on each successful identification in FaceVerifyTask to map a person id to a
     * visitation id.
     */
    var visitorLookup: VisitorDbHelper? = null
    @JvmField
    var homeActivity: VMSHomeActivity? = null
    /**
     * Preferences file "system_preference"; read for scan_distance, any_angle and full_face_scan,
     * and written in onCreate.
     */
    var prefs: SharedPreferences? = null
    /**
     * Replaced with a new OkHttpClient at the start of each request method, so calls already
     * queued keep running on the client that was current when they were made.
     */
    var httpClient: OkHttpClient? = null

    //camera
    var camera: Camera? = null
    /**
     * The camera delivers 1280x720 landscape frames. After FaceDetectTask rotates them by 270
     * degrees they are 720 wide and 1280 high, which is why detectFaceCount gets height before
     * width and why isFaceInBounds compares right with previewHeight and bottom with previewWidth.
     */
    val previewWidth = 1280
    val previewHeight = 720
    /**
     * torchLevel 0 means the torch has not been raised; 1 means adjustTorchForBrightness raised it
     * to level 5 and a turn-off is expected.
     */
    @JvmField
    var torchLevel = 0
    /**
     * True while a delayed turn-off is pending; turnOffTorch returns early while it is set, so
     * repeated calls during the delay do not stack up more posts.
     */
    var torchOff = false
    @JvmField
    var visitationSchedule: VmsSettings? = null
    /**
     * Gives the language and time format used when checkVisitationHours converts slot times for
     * display.
     */
    var appSettings: AdminSettings? = null
    /**
     * Set by checkVisitationHours: outsideHours is its result, and hasScheduleToday records
     * whether any slot's day matched today.
     */
    var outsideHours = false
    var hasScheduleToday = false
    /**
     * scheduleEntries holds the raw slots from the visitation settings; visitationSlots holds only
     * the slots whose start and end both parsed, with display-formatted times, and
     * showGroupCheckInDialog reads it.
     */
    var scheduleEntries: ArrayList<HashMap<String, Any?>>? = null
    var visitationSlots: ArrayList<HashMap<String, String>>? = null
    /**
     * Loaded session whose masterId is sent as iQFMasterId with every service request.
     */
    var qfMasterInfo: VmsSession? = null
    var scanQrLayout: RelativeLayout? = null
    /**
     * Kept so showGroupCheckInDialog can avoid opening a second dialog while one is still showing.
     */
    @JvmField
    var groupDialog: AlertDialog? = null

    //thread control
    var detectTask: FaceDetectTask? = null

    /**
     * Casts the host to VMSHomeActivity and uses it with !!, so this fragment only works inside
     * that activity. Session, visitation settings and admin settings are loaded once here and
     * reused by the request methods and checkVisitationHours.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        homeActivity = activity as VMSHomeActivity?
        httpClient = OkHttpClient()
        qfMasterInfo = VmsSession.loadSession(homeActivity!!)
        visitationSchedule = VmsSettings.load(homeActivity!!)
        appSettings = AdminSettings.load(homeActivity!!)
        KAlertDialog(activity!!, 5)
        prefs = activity!!.getSharedPreferences("system_preference", Context.MODE_PRIVATE)
        // Empties lastRequestTime and records HOME as the current screen in the shared preferences
        // before any scan can start.
        prefs!!.edit().putString("lastRequestTime", "").apply()
        prefs!!.edit().putString("atFragment", "HOME").apply()
        if (context != null) {
            activity
        }
        // Clears the result flag so the preview callback can start processing frames once the
        // camera runs.
        ResultDialog.getInstance().setShowing(false)
    }

    /**
     * Given to the restart dialog in openCamera; dismissing that dialog calls onResume again.
     */
    val resumeCallback = CheckInDialogs.DismissCallback { onResume() }
    /**
     * Turns scanning back on and refreshes the minimum face width from settings each time the
     * fragment comes to the front.
     */
    override fun onResume() {
        super.onResume()
        canScan = true
        homeActivity!!.settingsButton.visibility = View.VISIBLE
        // Reopens only when a camera object is still held, for example after onPause stopped its
        // preview. On first start camera is null and surfaceCreated opens it instead.
        if (camera != null) {
            openCamera(surfaceHolder)
        }
        val cnt = IntArray(1)
        ZKSyvaZoService.dbCount(dbHandle, cnt)
        val logMessage = StringBuilder().append("RESUME -- TOTAL TEMPLATE IN SDK: ")
            .append(cnt[0].toString()).toString()
        Log.d(TAG, logMessage)
        prefs!!.getInt("verification_interval", 0)
        // Default 2 (Far) gives the smallest minimum width, 65, so faces are accepted from the
        // farthest distance unless set otherwise.
        val distanceLevel = prefs!!.getInt("scan_distance", 2)

        //update minFaceWidth value from settings
        when (distanceLevel) {
            0  //Close
            -> minFaceWidth = 180
            1  //Middle
            -> minFaceWidth = 90
            2  //Far
            -> minFaceWidth = 65
        }
    }

    /**
     * Releases any camera held before opening again, then opens camera id 1, shows it rotated 90
     * degrees, picks the fps range nearest 20, asks for 1280x720 NV21 frames and installs the
     * frame callback. Any exception on the way, including a null range from chooseFpsRange hitting
     * !!, shows the restart dialog. Always returns null.
     */
    fun openCamera(holder: SurfaceHolder?): Void? {
        try {
            if (camera != null) {
                camera!!.release()
                camera = null
            }
            // Camera.open takes only one client at a time, which is why any earlier instance is
            // released above first.
            camera = Camera.open(1)
            camera!!.setDisplayOrientation(90)
            camera!!.setFaceDetectionListener(faceListener)
            camera!!.setPreviewDisplay(holder)
            val cameraParameters = camera!!.parameters
            val desiredFps = 20f
            val frameInterval = chooseFpsRange(camera!!, desiredFps)
            cameraParameters.setPreviewFpsRange(
                frameInterval!![0],
                frameInterval[1]
            )
            // NV21 is the layout that rotateNV21 and the luminance helper in FaceDetectTask read.
            cameraParameters.previewFormat = ImageFormat.NV21
            cameraParameters.setPreviewSize(previewWidth, previewHeight)
            camera!!.parameters = cameraParameters
            // Every opened camera gets a new PreviewFrameCallback; surfaceDestroyed removes it
            // before release.
            camera!!.setPreviewCallback(PreviewFrameCallback())
            if (camera != null) {
                camera!!.startPreview()
                camera!!.startFaceDetection()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            CheckInDialogs.showRestartDevice(activity!!, resumeCallback)
        }
        return null
    }

    /**
     * Asks for the camera permission with request code 1, only when no camera is open and the
     * permission is currently denied. Always returns null.
     */
    fun requestCameraPermission(): Void? {
        if (camera == null && ContextCompat.checkSelfPermission(
                context!!,
                "android.permission.CAMERA"
            ) == PackageManager.PERMISSION_DENIED
        ) {
            ActivityCompat.requestPermissions(activity!!, arrayOf("android.permission.CAMERA"), 1)
        }
        return null
    }

    /**
     * Sends a GET to the visitor service with action addVisitorEntryLogQF, access type CHECKIN and
     * the visitation id held in the home activity's helperState. A response whose status is
     * success opens the check-in result screen; a network failure shows the no-connection dialog
     * and clears requestInFlight.
     */
    fun requestCheckIn() {
        httpClient = OkHttpClient()
        val urlBuilder = CommonUtils.createVmsServiceUrl()
        urlBuilder.addQueryParameter("sAction", "addVisitorEntryLogQF")
        urlBuilder.addQueryParameter("iQFMasterId", qfMasterInfo!!.masterId)


        urlBuilder.addQueryParameter("iVisitationId", homeActivity!!.helperState.visitationId)
        urlBuilder.addQueryParameter("sAccessType", "CHECKIN")
        val url = urlBuilder.build()

        Log.d(FaceScanFragment::class.java.simpleName, url.toString())
        val request = Request.Builder()
            .url(url)
            .get()
            .build()
        val call = httpClient!!.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {

                val dialogMessage = StringBuilder().append("<b>")
                    .append(activity?.resources?.getString(R.string.txt_no_internet_connection))
                    .append("</b><br/><br/>")
                    .append(activity?.resources?.getString(R.string.txt_please_check_internet))
                    .toString()

                // toString keeps only the text of the parsed HTML, so the dialog gets the two
                // messages split by line breaks, without bold styling.
                val spanned = Html.fromHtml(dialogMessage)
                val runnableCode = Runnable {
                    CommonUtils.showIconDialog(
                        activity, spanned.toString(),
                        R.drawable.icn_alert_cone
                    )
                }
                if (e is SocketTimeoutException) {
                    Log.e(TAG, "Timeout Exception")
                    // OkHttp calls this on its own thread, possibly after the fragment has been
                    // detached, so the dialog is posted only while an activity is attached and the
                    // fragment is added.
                    if (activity != null) {
                        if (isAdded) {
                            activity!!.runOnUiThread(runnableCode)
                        }
                    }
                } else if (e is IOException) {
                    Log.e(TAG, "IO Exception")
                    if (activity != null) {
                        if (isAdded) {
                            activity!!.runOnUiThread(runnableCode)
                        }
                    }
                } else activity!!.runOnUiThread {
                    Toast.makeText(
                        activity, "Fail to scan the QR Code.",
                        Toast.LENGTH_LONG
                    ).show()
                }

                // Frees the request flag so FaceVerifyTask may start a new visitor lookup.
                requestInFlight = false
            }

            // The body can be read only once, so it is parsed straight away. A status other than
            // success, or a body that is not JSON with a status field, leaves the screen as it is;
            // requestInFlight is not changed on this path.
            override fun onResponse(call: Call, response: Response) {
                try {
                    if (response.body != null && JSONObject(
                            response.body!!.string()).getString(
                            "status"
                        ).equals("success", ignoreCase = true)
                    ) {
                        // Marks a result as showing so preview frames stop starting tasks;
                        // showSuccessFragment clears the flag again after committing its
                        // transaction.
                        ResultDialog.getInstance().setShowing(true)
                        showSuccessFragment(this@FaceScanFragment, "CHECK_IN_SUCCESS")
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Same request as requestCheckIn but with access type ENTRY; success opens the result screen
     * with ENTRY_SUCCESS.
     */
    fun requestEntry() {
        httpClient = OkHttpClient()
        val urlBuilder = CommonUtils.createVmsServiceUrl()
        urlBuilder.addQueryParameter("sAction", "addVisitorEntryLogQF")
        urlBuilder.addQueryParameter("iQFMasterId", qfMasterInfo!!.masterId)

        urlBuilder.addQueryParameter("iVisitationId", homeActivity!!.helperState.visitationId)
        urlBuilder.addQueryParameter("sAccessType", "ENTRY")
        val url = urlBuilder.build()

        Log.d(FaceScanFragment::class.java.simpleName, url.toString())
        val request = Request.Builder()
            .url(url)
            .get()
            .build()
        val call = httpClient!!.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {

                val dialogMessage = StringBuilder().append("<b>")
                    .append(activity?.resources?.getString(R.string.txt_no_internet_connection))
                    .append("</b><br/><br/>")
                    .append(activity?.resources?.getString(R.string.txt_please_check_internet))
                    .toString()

                val spanned = Html.fromHtml(dialogMessage)
                val runnableCode = Runnable {
                    CommonUtils.showIconDialog(
                        activity, spanned.toString(),
                        R.drawable.icn_alert_cone
                    )
                }
                if (e is SocketTimeoutException) {
                    Log.e(TAG, "Timeout Exception")
                    if (activity != null) {
                        if (isAdded) {
                            activity!!.runOnUiThread(runnableCode)
                        }
                    }
                } else if (e is IOException) {
                    Log.e(TAG, "IO Exception")
                    if (activity != null) {
                        if (isAdded) {
                            activity!!.runOnUiThread(runnableCode)
                        }
                    }
                } else activity!!.runOnUiThread {
                    Toast.makeText(
                        activity, "Fail to scan the QR Code.",
                        Toast.LENGTH_LONG
                    ).show()
                }

                requestInFlight = false
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    if (response.body != null && JSONObject(
                            response.body!!.string()).getString(
                            "status"
                        ).equals("success", ignoreCase = true)
                    ) {
                        ResultDialog.getInstance().setShowing(true)
                        showSuccessFragment(this@FaceScanFragment, "ENTRY_SUCCESS")
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Sends the checkout log entry. Example: status "recheck_out_success" in any letter case gives
     * access type RECHECKOUT; any other text, such as "CHECK_OUT_SUCCESS", gives CHECKOUT. Success
     * opens the leaving screen.
     */
    fun requestCheckOut(status: String) {
        val accessType =
            if (status.equals("RECHECK_OUT_SUCCESS", ignoreCase = true)) "RECHECKOUT" else "CHECKOUT"
        httpClient = OkHttpClient()
        val urlBuilder = CommonUtils.createVmsServiceUrl()
        urlBuilder.addQueryParameter("sAction", "addVisitorEntryLogQF")
        urlBuilder.addQueryParameter("iQFMasterId", qfMasterInfo!!.masterId)

        urlBuilder.addQueryParameter("iVisitationId", homeActivity!!.helperState.visitationId)
        urlBuilder.addQueryParameter("sAccessType", accessType)
        val url = urlBuilder.build()

        Log.d(FaceScanFragment::class.java.simpleName, url.toString())
        val request = Request.Builder()
            .url(url)
            .get()
            .build()
        val call = httpClient!!.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {

                val dialogMessage = StringBuilder().append("<b>")
                    .append(activity?.resources?.getString(R.string.txt_no_internet_connection))
                    .append("</b><br/><br/>")
                    .append(activity?.resources?.getString(R.string.txt_please_check_internet))
                    .toString()

                val spanned = Html.fromHtml(dialogMessage)
                val runnableCode = Runnable {
                    CommonUtils.showIconDialog(
                        activity, spanned.toString(),
                        R.drawable.icn_alert_cone
                    )
                }
                if (e is SocketTimeoutException) {
                    Log.e(TAG, "Timeout Exception")
                    if (activity != null) {
                        if (isAdded) {
                            activity!!.runOnUiThread(runnableCode)
                        }
                    }
                } else if (e is IOException) {
                    Log.e(TAG, "IO Exception")
                    if (activity != null) {
                        if (isAdded) {
                            activity!!.runOnUiThread(runnableCode)
                        }
                    }
                } else activity!!.runOnUiThread {
                    Toast.makeText(
                        activity, "Fail to scan the QR Code.",
                        Toast.LENGTH_LONG
                    ).show()
                }

                requestInFlight = false
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    if (response.body != null && JSONObject(
                            response.body!!.string()).getString(
                            "status"
                        ).equals("success", ignoreCase = true)
                    ) {
                        ResultDialog.getInstance().setShowing(true)
                        // Opens ResultCheckOutFragment with the label "leaving" instead of a
                        // check-in result.
                        showLeavingFragment(this@FaceScanFragment, "leaving")
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Looks up a visitor by visitation id with action getVisitorQF and sRef set to visitId. When
     * CommonUtils reports no network, the no-connection dialog is shown at once and no request is
     * made. The error text is built first and calls getActivity() with !!, so the fragment must be
     * attached when this is called.
     */
    fun requestVisitor(visitId: String?) {
        val serverError =
            "<b>" + getActivity()!!.getResources().getString(R.string.txt_no_internet_connection) + "</b><br/><br/>" + getActivity()!!.getResources()
                .getString(R.string.txt_please_check_internet)
        val serverErrorSpanned = Html.fromHtml(serverError)
        if (CommonUtils.isNetworkAvailable(getActivity())) {
            httpClient = OkHttpClient()
            val urlBuilder: HttpUrl.Builder = CommonUtils.createVmsServiceUrl()
            urlBuilder.addQueryParameter("sAction", "getVisitorQF")
            urlBuilder.addQueryParameter("iQFMasterId", qfMasterInfo!!.masterId)
            urlBuilder.addQueryParameter("sRef", visitId)
            val url = urlBuilder.build()
            Log.d(FaceScanFragment::class.java.simpleName, url.toString())
            val request = Request.Builder()
                .url(url)
                .get()
                .build()
            val call: Call = httpClient!!.newCall(request)
            // VisitorInfoCallback handles both the result and any failure of this lookup.
            call.enqueue(VisitorInfoCallback(this, request))
        } else {
            CommonUtils.showIconDialog(
                getActivity(),
                serverErrorSpanned.toString(),
                R.drawable.icn_alert_cone
            )
        }
    }

    /**
     * Releases the camera if the surface callbacks have not already done so, then resets torchOff
     * so the immediate turn-off is not skipped by a pending delayed one.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d("onDestroy", "OK")

        if (camera != null) {
            camera!!.release()
            camera = null
        }
        torchOff = false
        turnOffTorch(0)
    }

    /**
     * surfaceHolder is used with !! before it is cleared, so this relies on onCreateView having
     * run. Views are cleared so that late posts from showVerificationError do not keep the old
     * layout alive.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        errorGroup = null
        errorTitleView = null
        errorMessageView = null
        surfaceView = null
        surfaceHolder!!.removeCallback(this)
        surfaceHolder = null
        torchOff = false
        turnOffTorch(0)
    }

    /**
     * Stops the preview but keeps the camera; onResume then reopens it through openCamera, which
     * releases this instance first.
     */
    override fun onPause() {
        super.onPause()
        Log.d("onPause", "OK")
        turnOffTorch(0)
        if (activity != null) if (isAdded) if (camera != null) {
            camera!!.stopPreview()
            faceFrame!!.clearFaces()
        }
    }

    /**
     * Builds a dialog that lists, for each weekday, the time ranges from visitationSlots, so
     * checkVisitationHours must have filled that list first. After showing the dialog it posts a
     * button action to run after 9000 ms. If a previous dialog is still showing, no new dialog is
     * shown.
     */
    fun showGroupCheckInDialog() {
        if (isAdded) {
            if (activity != null) {
                val inflater = LayoutInflater.from(getActivity())
                val view: View = inflater.inflate(
                    R.layout.dialog_common_two_button_recycler,
                    null
                )
                val builder = AlertDialog.Builder(getActivity())
                builder.setView(view)
                builder.setCancelable(false)
                val btnOk: Button = view.findViewById(R.id.btn_ok)
                val tvMsg: TextView = view.findViewById(R.id.tv_msg)
                val imgIcon: ImageView = view.findViewById(R.id.img_icon)
                val layoutRoot: LinearLayout = view.findViewById(R.id.layout_root)
                val tvMonInvi: TextView = view.findViewById(R.id.tv_mon_invi)
                val tvTueInvi: TextView = view.findViewById(R.id.tv_tue_invi)
                val tvWedInvi: TextView = view.findViewById(R.id.tv_wed_invi)
                val tvThurInvi: TextView = view.findViewById(R.id.tv_thur_invi)
                val tvFriInvi: TextView = view.findViewById(R.id.tv_fri_invi)
                val tvSatInvi: TextView = view.findViewById(R.id.tv_sat_invi)
                val tvSunInvi: TextView = view.findViewById(R.id.tv_sun_invi)
                val tvMonTimeInvi: TextView = view.findViewById(R.id.tv_mon_time_invi)
                val tvTueTimeInvi: TextView = view.findViewById(R.id.tv_tue_time_invi)
                val tvWedTimeInvi: TextView = view.findViewById(R.id.tv_wed_time_invi)
                val tvThurTimeInvi: TextView = view.findViewById(R.id.tv_thur_time_invi)
                val tvFriTimeInvi: TextView = view.findViewById(R.id.tv_fri_time_invi)
                val tvSatTimeInvi: TextView = view.findViewById(R.id.tv_sat_time_invi)
                val tvSunTimeInvi: TextView = view.findViewById(R.id.tv_sun_time_invi)
                val tvMonTime: TextView = view.findViewById(R.id.tv_mon_time)
                val tvTueTime: TextView = view.findViewById(R.id.tv_tue_time)
                val tvWedTime: TextView = view.findViewById(R.id.tv_wed_time)
                val tvThurTime: TextView = view.findViewById(R.id.tv_thur_time)
                val tvFriTime: TextView = view.findViewById(R.id.tv_fri_time)
                val tvSatTime: TextView = view.findViewById(R.id.tv_sat_time)
                val tvSunTime: TextView = view.findViewById(R.id.tv_sun_time)

                layoutRoot.setBackgroundResource(R.drawable.common_dialog)
                btnOk.setBackgroundResource(R.drawable.common_dialog_button)
                try {
                    imgIcon.setImageResource(R.drawable.icn_alert)

                    // Slots with an empty day, the literal day "null", or an empty start or end
                    // time are skipped; only these seven day codes are matched.
                    if (visitationSlots != null && !visitationSlots!!.isEmpty()) {
                        for (i in visitationSlots!!.indices) {
                            if (TextUtils.isEmpty(visitationSlots!![i]["day"])) continue
                            if (visitationSlots!![i]["day"].equals("null", ignoreCase = true)) continue
                            val startTime = visitationSlots!![i]["startTime"]
                            val endTime = visitationSlots!![i]["endTime"]
                            if (TextUtils.isEmpty(startTime) || TextUtils.isEmpty(endTime)) continue
                            // Fills the range template's [time_1] and [time_2] with the slot times
                            // that checkVisitationHours has already formatted.
                            val prefix: String = getActivity()!!.getResources()
                                .getString(R.string.txt_time1_range_time2).replace(
                                    "[time_1]", startTime!!
                                ).replace("[time_2]", endTime!!)
                            val closeString: String = getActivity()!!.getResources()
                                .getString(R.string.txt_close_semicolon)
                            // a filled day moves the extra slot into the second time column
                            when (visitationSlots!![i]["day"]) {
                                "MON" -> {
                                    // The first slot for a day goes into the main time column when
                                    // that column is blank or shows the close text. The next goes
                                    // into the second column, which is made visible while its
                                    // placeholder is hidden. Example: three MON slots put the
                                    // first in tvMonTime and the second, then the third, into
                                    // tvMonTimeInvi, so the third replaces the second.
                                    if (tvMonTime.text.toString().trim { it <= ' ' }
                                            .isEmpty() || tvMonTime.text.toString() == closeString) tvMonTime.setText(
                                        prefix
                                    ) else {
                                        tvMonInvi.visibility = View.INVISIBLE
                                        tvMonTimeInvi.visibility = View.VISIBLE
                                        tvMonTimeInvi.setText(prefix)
                                    }
                                }
                                "TUE" -> {
                                    if (tvTueTime.text.toString().trim { it <= ' ' }
                                            .isEmpty() || tvTueTime.text.toString() == closeString) tvTueTime.setText(
                                        prefix
                                    ) else {
                                        tvTueInvi.visibility = View.INVISIBLE
                                        tvTueTimeInvi.visibility = View.VISIBLE
                                        tvTueTimeInvi.setText(prefix)
                                    }
                                }
                                "WED" -> {
                                    if (tvWedTime.text.toString().trim { it <= ' ' }
                                            .isEmpty() || tvWedTime.text.toString() == closeString) tvWedTime.setText(
                                        prefix
                                    ) else {
                                        tvWedInvi.visibility = View.INVISIBLE
                                        tvWedTimeInvi.visibility = View.VISIBLE
                                        tvWedTimeInvi.setText(prefix)
                                    }
                                }
                                "THU" -> {
                                    if (tvThurTime.text.toString().trim { it <= ' ' }
                                            .isEmpty() || tvThurTime.text.toString() == closeString) tvThurTime.setText(
                                        prefix
                                    ) else {
                                        tvThurInvi.visibility = View.INVISIBLE
                                        tvThurTimeInvi.visibility = View.VISIBLE
                                        tvThurTimeInvi.setText(prefix)
                                    }
                                }
                                "FRI" -> {
                                    if (tvFriTime.text.toString().trim { it <= ' ' }
                                            .isEmpty() || tvFriTime.text.toString() == closeString) tvFriTime.setText(
                                        prefix
                                    ) else {
                                        tvFriInvi.visibility = View.INVISIBLE
                                        tvFriTimeInvi.visibility = View.VISIBLE
                                        tvFriTimeInvi.setText(prefix)
                                    }
                                }
                                "SAT" -> {
                                    if (tvSatTime.text.toString().trim { it <= ' ' }
                                            .isEmpty() || tvSatTime.text.toString() == closeString) tvSatTime.setText(
                                        prefix
                                    ) else {
                                        tvSatInvi.visibility = View.INVISIBLE
                                        tvSatTimeInvi.visibility = View.VISIBLE
                                        tvSatTimeInvi.setText(prefix)
                                    }
                                }
                                "SUN" -> {
                                    if (tvSunTime.text.toString().trim { it <= ' ' }
                                            .isEmpty() || tvSunTime.text.toString() == closeString) tvSunTime.setText(
                                        prefix
                                    ) else {
                                        tvSunInvi.visibility = View.INVISIBLE
                                        tvSunTimeInvi.visibility = View.VISIBLE
                                        tvSunTimeInvi.setText(prefix)
                                    }
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    logError(e, "showGroupCheckInDialog: ", TAG)
                }
                // A dialog already on screen blocks a new one. The button listener below is still
                // set on the newly inflated view even when that view is not shown.
                if (groupDialog != null) {
                    if (!groupDialog!!.isShowing) {
                        groupDialog = builder.create()
                        groupDialog!!.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        groupDialog!!.show()
                        val handler = Handler()
                        handler.postDelayed(DelayedButtonClick(this, btnOk), 9000)
                    }
                } else {
                    groupDialog = builder.create()
                    groupDialog!!.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    groupDialog!!.show()
                    val handler = Handler()
                    handler.postDelayed(DelayedButtonClickAlt(this, btnOk), 9000)
                }
                // Set after show, so taps on the OK button go to DismissDialogClickListener2 for
                // this fragment.
                btnOk.setOnClickListener(DismissDialogClickListener2(this))
            }
        }
    }

    /**
     * Runs for each camera frame. Under the shared LOCK it starts a FaceDetectTask only when
     * scanning is allowed, no result is showing, CommonUtils reports Bluetooth and GPS as enabled,
     * and no detect task is running. canScan is set false before execute, so the frames that
     * follow are dropped until a task sets it back.
     */
    inner class PreviewFrameCallback : Camera.PreviewCallback {
        override fun onPreviewFrame(data: ByteArray, camera: Camera) {
            synchronized(LOCK) {
                if (canScan && !ResultDialog.getInstance().isShowing()) {
                    if (CommonUtils.isBluetoothAndGpsEnabled(context) &&
                        (detectTask == null || detectTask!!.status != AsyncTask.Status.RUNNING)
                    ) {
                        canScan = false
                        detectTask = FaceDetectTask()
                        detectTask!!.execute(data)
                    }
                }
            }
        }
    }

    /**
     * Raises the torch to level 5 once when brightness falls outside 110 to 160. Example: 95
     * raises it and sets torchLevel to 1, so later dark frames do nothing until turnOffTorch sets
     * it back to 0; 150 leaves the torch alone.
     */
    @Synchronized
    fun adjustTorchForBrightness(level: Int) {
        if (level < 110 || level > 160) {
            Log.e("brightness", "" + level)
            if (torchLevel == 0) {
                setTorchLevel(5)
                torchLevel = 1
            }
        }
    }

    /**
     * Does nothing unless Build.MODEL equals "horus" ignoring case. Otherwise broadcasts the
     * front-light intent with the given level and uses the activity with !!.
     */
    @Synchronized
    fun setTorchLevel(level: Int) {
        if (android.os.Build.MODEL.equals("horus", ignoreCase = true) == false) return
        Log.e("onTorch", "onTorch")
        val intent = Intent("waterworld.intent.action.CHANGE_FRONT_LIGHT")
        intent.putExtra("light_level", level)
        activity!!.sendBroadcast(intent)
    }

    /**
     * Only acts on the horus model and when no delayed turn-off is pending. A delay of 0
     * broadcasts level 0 at once if an activity is attached. Any other delay sets torchOff and
     * posts the broadcast on the main thread after that many milliseconds. Either path then resets
     * torchLevel to 0 and torchOff to false, so the torch can be raised again.
     */
    @Synchronized
    fun turnOffTorch(delay: Int) {
        if (android.os.Build.MODEL.equals("horus", ignoreCase = true) == false) return
        if (torchOff) {
            return
        }
        Log.e("offTorch", "offTorch")
        if (delay == 0) {
            val intent = Intent("waterworld.intent.action.CHANGE_FRONT_LIGHT")
            intent.putExtra("light_level", 0)
            if (activity != null) {
                activity!!.sendBroadcast(intent)
                torchLevel = 0
                torchOff = false
            }
        } else {
            torchOff = true
            // The Handler is created inside runOnUiThread so it binds to the main looper; callers
            // such as FaceDetectTask run on a background thread.
            activity!!.runOnUiThread(object : Runnable {
                override fun run() {
                    Handler().postDelayed(object : Runnable {
                        override fun run() {
                            val intent = Intent("waterworld.intent.action.CHANGE_FRONT_LIGHT")
                            intent.putExtra("light_level", 0)
                            if (activity != null) {
                                activity!!.sendBroadcast(intent)
                                torchLevel = 0
                                torchOff = false
                            }
                        }
                    }, delay.toLong())
                }
            })
        }
    }

    /**
     * Checks whether a frame holds a live face. The outcome is kept in faceDetected and frameData
     * rather than in the Boolean result, which is always false. onPostExecute then chains to
     * FaceVerifyTask or reopens scanning.
     */
    inner class FaceDetectTask :
        AsyncTask<ByteArray?, Void?, Boolean>() {
        var faceDetected: Boolean = false
        var frameData: ByteArray? = null
        override fun doInBackground(vararg params: ByteArray?): Boolean {
            // Rotation keeps the byte count, so the output buffer is the same size as the camera
            // frame.
            frameData = ByteArray(params[0]!!.size)
            ImageConverter.rotateNV21(
                params[0], frameData, getPreviewWidth(
                    this@FaceScanFragment
                ), getPreviewHeight(this@FaceScanFragment), 270, true
            )
            // The rotated frame is 720 wide and 1280 high, hence height before width.
            val faceCount = FaceEngine.getInstance().detectFaceCount(
                frameData,
                getPreviewHeight(this@FaceScanFragment),
                getPreviewWidth(this@FaceScanFragment)
            )
            if (faceCount >= 1) {
                if (android.os.Build.MODEL.equals(
                        "horus",
                        ignoreCase = true
                    )
                ) {
                    val yuvData: ByteArray = params[0]!!
                    // Brightness is read from the unrotated frame, which is why the literal
                    // landscape size is used here.
                    luminance = YUVUtils.getYUV420SPLuminance(yuvData, 1280, 720)
                    adjustTorchForBrightness(luminance)
                }
                // Only one face context is asked for, and its liveness score must be above
                // AppConfig.lowerBound for the frame to count.
                val faceIds: LongArray = FaceEngine.getInstance().getFaceContexts(1)
                val score = FaceEngine.getInstance().getLivenessScore(faceIds[0])
                if (score > AppConfig.lowerBound) {
                    faceDetected = true
                }
                // A raised torch is scheduled to switch off 5000 ms after any frame with a face.
                if (torchLevel == 1) {
                    turnOffTorch(5000)
                }
            }
            return false
        }

        override fun onPreExecute() {
            canScan = false
            super.onPreExecute()
        }

        /**
         * Runs on the main thread. With a live face, and canScan still false, it cancels the
         * screen saver timer and passes the rotated frame on for verification. canScan stays false
         * until FaceVerifyTask ends, so no new frame starts in between. Without a live face it
         * clears detectTask and reopens scanning at once.
         */
        override fun onPostExecute(result: Boolean) {
            if (faceDetected && !canScan) {
                homeActivity!!.cancelScreenSaverTimer()
                val task = FaceVerifyTask()
                val param = arrayOf<ByteArray?>(frameData)

                // execute new task for verification against visitor face templates
                task.execute(param)
            } else {
                detectTask = null
                canScan = true
            }
            super.onPostExecute(result)
        }
    }

    /**
     * Validates the face the engine found last and, if it passes, identifies it. doInBackground
     * only decides matched; template extraction, identification and the visitor lookup happen in
     * onPostExecute on the main thread.
     */
    inner class FaceVerifyTask :
        AsyncTask<Array<ByteArray?>?, Void?, Boolean>() {
        var matched: Boolean = false
        var faceIds: LongArray? = null
        override fun doInBackground(vararg params: Array<ByteArray?>?): Boolean {
            val parts = params[0]
            // Asks the engine again for its first face context instead of reading the frame passed
            // in, so it relies on the engine state left by FaceDetectTask's detection.
            faceIds = FaceEngine.getInstance().getFaceContexts(1)
            val posture =
                FaceEngine.getInstance().getFacePose(faceIds!![0])
            // A null pose leaves matched false, so the frame ends without identification or an
            // error message.
            if (posture != null) {
                val yaw = posture[0]
                val roll = posture[1]
                val pitch = posture[2]
                val facesizes = faceIds!!.size
                this@FaceScanFragment.faceRecords =
                    arrayOfNulls<FaceDetection>(facesizes)
                for (i in faceIds!!.indices) {
                    val facetRect: Rect =
                        FaceEngine.getInstance().getFaceRect(faceIds!![i])
                    val faceDetect = FaceDetection()
                    faceDetect.bounds = facetRect
                    faceDetect.id = faceIds!![i]
                    this@FaceScanFragment.faceRecords!![i] = faceDetect
                }

                // Checks run in this order, size then completeness then pose, and only the first
                // failure is reported. The result flag is set before showVerificationError, which
                // clears it again unless this is the third failure in a row.
                if (!isFaceSizeValid(faceRecords!![0]!!.bounds)) {
                    if (!ResultDialog.getInstance().isShowing()) {
                        ResultDialog.getInstance().setShowing(true)
                        showVerificationError(ERROR_TOO_FAR)
                        Log.e("isDistanceValid", "FACE_TOO_FAR")
                        this.matched = false
                    }
                } else if (!isFaceInBounds(faceRecords!![0]!!.bounds)) {
                    if (!ResultDialog.getInstance().isShowing()) {
                        ResultDialog.getInstance().setShowing(true)
                        showVerificationError(ERROR_INCOMPLETE)
                        Log.e("isFaceComplete", "FACE_INCOMPLETE")
                        this.matched = false
                    }
                } else if (!isFacePoseValid(posture)) {
                    if (!ResultDialog.getInstance().isShowing()) {
                        ResultDialog.getInstance().setShowing(true)
                        showVerificationError(ERROR_FRONT_ANGLE)
                        Log.e("isFacePoseValid", "FACE_NOT_FRONT_ANGLE")
                        this.matched = false
                    }
                } else {
                    this.matched = true
                }
            }
            return false
        }

        /**
         * Only a validated face, while scanning is still held and no result is showing, gets a
         * template. A non-null identify result resets failCount and maps the person id to a
         * visitation id. A non-empty id is looked up only when no request is in flight.
         */
        override fun onPostExecute(result: Boolean) {
            if (matched && !canScan && !ResultDialog.getInstance().isShowing()) {
                val template = FaceEngine.getInstance().extractTemplate(faceIds!![0])
                if (template != null) {
                    // identify face template against visitor registry
                    val identifyResult = FaceEngine.getInstance().identify(template)
                    canScan = false
                    Log.d(TAG, "zkverifyresult: $identifyResult")
                    if (identifyResult != null) {
                        if (ResultDialog.getInstance().isShowing() == false) {
                            Log.d(TAG, "facescan done")
                            failCount = 0
                            visitorLookup = VisitorDbHelper(homeActivity)
                            val visitId =
                                visitorLookup!!.getVisitationId(identifyResult.personId)
                            if (!TextUtils.isEmpty(visitId)) {
                                if (requestInFlight == false)
                                    requestVisitor(visitId)
                            }
                        }
                    }
                }
            }
            // Scanning reopens on every path. While a result screen or dialog is up, the
            // ResultDialog flag still keeps the preview callback from starting tasks.
            detectTask = null
            canScan = true
            super.onPostExecute(result)
        }
    }

    /**
     * Width limits are inclusive. Example with Far (65): widths 65 to 600 pass, while 64 and 601
     * fail.
     */
    fun isFaceSizeValid(rect: Rect): Boolean {
        return rect.right - rect.left <= maxFaceWidth && rect.right - rect.left >= minFaceWidth
    }

    /**
     * All three pose values must lie in [-15, 15], unless any_angle is on, and it defaults to
     * true. Example: with any_angle false, a first pose value of 20 fails and the frame reports
     * ERROR_FRONT_ANGLE.
     */
    fun isFacePoseValid(pose: FloatArray): Boolean {
        return (!(pose[1] > maxAngle) && !(pose[1] < minAngle)
                && !(pose[0] > maxAngle) && !(pose[0] < minAngle)
                && !(pose[2] > maxAngle) && !(pose[2] < minAngle)
                || prefs!!.getBoolean("any_angle", true))
    }

    /**
     * Checked only when full_face_scan is true; it defaults to false, so every rectangle passes.
     * When on, the face must fit within 0 to 720 across and 0 to (1280 - bottomMargin) down.
     * Example: bottomMargin 100 lets bottom be at most 1180.
     */
    fun isFaceInBounds(rect: Rect): Boolean {
        return (
            rect.left >= 0 && rect.top >= 0 && rect.right <= previewHeight && rect.bottom <=
            previewWidth - bottomMargin
        ) || !prefs!!.getBoolean("full_face_scan", false)
    }

    /**
     * Counts failed frames and shows an error only on the third. Example: the first two bad frames
     * just reopen scanning and clear the result flag; the third resets the count, shows the title
     * and message, and starts a 1250 ms timer that hides the group, clears the flag and reopens
     * scanning. It is called from FaceVerifyTask's background thread, so all view changes are
     * posted.
     */
    @Synchronized
    fun showVerificationError(errorType: Int) {
        failCount++
        canScan = false
        if (failCount == 3) {
            if (errorType != ERROR_OK) {
                failCount = 0
                if (activity != null) {
                    if (isAdded) {
                        errorGroup!!.post(Runnable { errorGroup!!.visibility = View.VISIBLE } )
                        errorTitleView!!.post(Runnable {
                            errorTitleView!!.setTextColor(resources.getColor(R.color.orange))
                            errorTitleView!!.setText(getString(R.string.dialog_verification_failed))
                        } )

                        // CountDownTimer needs a Looper, so it is created and started on the UI
                        // thread.
                        activity!!.runOnUiThread(Runnable {
                            object : CountDownTimer(1250, 1000) {
                                override fun onTick(l: Long) {}
                                @SuppressLint("ResourceType")
                                override fun onFinish() {
                                    ResultDialog.getInstance().setShowing(false)
                                    canScan = true
                                    errorGroup!!.post(Runnable { errorGroup!!.visibility = View.GONE } )
                                }
                            }.start()
                        })

                        when (errorType) {
                            ERROR_TOO_CLOSE -> errorMessageView!!.post(
                                Runnable { errorMessageView!!.setText(resources.getString(R.string.error_toofar))
                                } )
                            ERROR_INCOMPLETE -> errorMessageView!!.post(
                                Runnable { errorMessageView!!.setText(resources.getString(R.string.error_incompleteface))
                            } )
                            ERROR_FRONT_ANGLE -> errorMessageView!!.post(
                                Runnable { errorMessageView!!.setText(resources.getString(R.string.error_frontangle))
                            } )
                            ERROR_TOO_FAR -> errorMessageView!!.post(
                                Runnable { errorMessageView!!.setText(resources.getString(R.string.error_toofar))
                                } )
                        }
                    }
                }
            }
        } else {
            canScan = true
            ResultDialog.getInstance().setShowing(false)
        }
    }

    /**
     * Called before a check-in, entry or check-out request is sent for an identified visitor:
     * the count of failed frame checks starts again for the next visitor.
     */
    fun clearPending() {
        failCount = 0
    }

    /**
     * Inflates the scan layout, sets the overlay to the same 90 degree orientation as the camera
     * display, and registers this fragment on the surface so surfaceCreated opens the camera. The
     * host activity's view_2 is used with !!, so the activity layout must contain it.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_vms_horus_face, container, false)
        faceFrame = view.findViewById(R.id.faceframe)
        faceFrame!!.initPaints()
        faceFrame!!.setDisplayOrientation(90)
        errorGroup = view.findViewById(R.id.group_home_errormessage)
        errorTitleView = view.findViewById(R.id.tv_errortitle)
        errorMessageView = view.findViewById(R.id.tv_errormessage)
        val errorBar: TextView = view.findViewById(R.id.tv_errorbar)
        surfaceView = view.findViewById(R.id.svCamera)
        val errorBarView: TextView = view.findViewById(R.id.tv_errorbar)
        scanQrLayout = view.findViewById(R.id.rl_btn_scan_qr)
        surfaceHolder = surfaceView!!.holder
        surfaceHolder!!.addCallback(this)
        anchorView = activity!!.findViewById(R.id.view_2)
        // Posted so ToolbarHeightUpdater runs on the UI thread once the anchor view's queue
        // reaches it, rather than during inflation.
        anchorView!!.post(ToolbarHeightUpdater(this))
        requestCameraPermission()
        // immersive full screen: hide navigation and status bars
        view.systemUiVisibility = 5894
        homeActivity!!.cancelButton.visibility = View.VISIBLE
        homeActivity!!.settingsButton.visibility = View.VISIBLE
        homeActivity!!.refreshEntryDisplay()
        surfaceView!!.visibility = View.VISIBLE
        // Tapping the scan-QR area is handled by FaceEntryClickListener for this fragment.
        scanQrLayout!!.setOnClickListener(FaceEntryClickListener(this))
        return view
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    /**
     * The surface now exists, so the preview can be attached to it.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        openCamera(holder)
    }

    /**
     * The preview callback is removed before stopping so no frame reaches a released camera.
     * Nulling camera also means onResume will not reopen it until a new surface is created.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        if (camera != null) {
            camera!!.setPreviewCallback(null)
            camera!!.stopPreview()
            camera!!.release()
            camera = null
        }
    }

    /**
     * canScan and LOCK are static, so every instance of this fragment shares them.
     */
    companion object {
        //processor variables
        @JvmField
        var canScan = true
        @JvmField
        val LOCK = Any()

        /**
         * Returns true when the current time is outside today's visitation hours. It returns false
         * when hours are disabled, no slots exist, or any parse fails. It also rebuilds
         * visitationSlots for display.
         */
        @JvmStatic
        fun checkVisitationHours(frg: FaceScanFragment): Boolean {
            val sched = frg.visitationSchedule
            if (sched!!.enableVisitationHours) {
                frg.scheduleEntries = sched.visitationHoursSlots
                if (frg.scheduleEntries != null && !frg.scheduleEntries!!.isEmpty()) {
                    frg.visitationSlots = ArrayList<HashMap<String, String>>()
                    // This gives the full weekday name in English, uppercased. It is
                    // matched with contains, so "MONDAY" matches a slot day of "MON".
                    val currentWeekDay = SimpleDateFormat(
                        "EEEE",
                        Locale.ENGLISH
                    ).format(Date()).uppercase(Locale.ENGLISH)
                    val dateFormat = SimpleDateFormat("HH:mm:ss", Locale.ENGLISH)
                    val currentTime = dateFormat.format(Calendar.getInstance().time)
                    var date1: Date?
                    var day: String
                    var startTime: String
                    var endTime: String
                    var date2: Date?
                    var d2: Date?
                    var check = ""
                    var inSlot = false
                    frg.outsideHours = false
                    frg.hasScheduleToday = false
                    try {
                        date1 = dateFormat.parse(currentTime)
                        // Each map in the entry list becomes a JSONObject, so slot fields are read
                        // with optString, which gives an empty string for a missing key.
                        val slots = JSONArray(frg.scheduleEntries)
                        for (i in 0 until slots.length()) {
                            val slot = slots.getJSONObject(i)
                            day = slot.optString("day")
                            startTime = slot.optString("startTime")
                            endTime = slot.optString("endTime")
                            date2 = dateFormat.parse(startTime)
                            d2 = dateFormat.parse(endTime)
                            // The admin language sets the locale for the converted display times.
                            val language: String = frg.appSettings!!.language
                            val locale = Locale(language)
                            if (date2 != null && d2 != null) {
                                val slotSummary = HashMap<String, String>()
                                slotSummary["day"] = day
                                val convertedStartTime = CommonUtils.convertTimeFormat(
                                    startTime, frg.appSettings!!.timeFormat, locale
                                )
                                slotSummary["startTime"] = convertedStartTime
                                val convertedEndTime = CommonUtils.convertTimeFormat(
                                    endTime, frg.appSettings!!.timeFormat, locale
                                )
                                slotSummary["endTime"] = convertedEndTime
                                frg.visitationSlots!!.add(slotSummary)
                            }
                            // Today's weekday name, such as "MONDAY", contains the slot day "MON".
                            // Only times strictly between start and end count. Example at 10:30:00
                            // with MON 13:00-17:00 listed before MON 09:00-12:00: the first slot
                            // sets outsideHours and check to "MONDAY", and the second is in range,
                            // matches check and clears it, so the result is false. At exactly
                            // 09:00:00, after() fails and the time counts as outside.
                            if (currentWeekDay.contains(day)) {
                                frg.hasScheduleToday = true
                                if (date1 != null && date1.before(d2) && date1.after(date2)) {
                                    Log.d(TAG, "checkForVisitationTime: can proceed")
                                    inSlot = true
                                    if (check.equals(currentWeekDay, ignoreCase = true)) {
                                        frg.outsideHours = false
                                    }
                                } else {
                                    if (!inSlot) frg.outsideHours = true
                                    check = currentWeekDay
                                }
                            }
                        }
                        // A day with no matching slot is treated as fully outside hours.
                        if (!frg.hasScheduleToday) {
                            frg.outsideHours = true
                        }
                        return frg.outsideHours
                    } catch (e: Exception) {
                        logError(e, "checkVisitationHours: ", TAG)
                    }
                }
            }
            return false
        }

        /**
         * Replaces the screen with the check-out selection, passing this class's TAG, and adds the
         * step to the back stack. It does nothing once the fragment has no activity or is
         * detached. The result flag is cleared afterwards so scanning can resume when this screen
         * returns.
         */
        @JvmStatic
        fun returnToHome(frg: FaceScanFragment) {
            if (frg.homeActivity == null) return
            if (frg.activity == null) return
            if (!frg.isAdded) return

            val fragment: Fragment = CheckOutSelectionFragment(FaceScanFragment.TAG)
            val transaction: FragmentTransaction = frg.homeActivity!!.supportFragmentManager
                .beginTransaction()
            transaction.setCustomAnimations(
                R.anim.fadein, R.anim.fadeout,
                R.anim.fadein, R.anim.fadeout
            )
            transaction.replace(R.id.fragment_container, fragment, null)
            transaction.addToBackStack(null)
            transaction.commit()
            ResultDialog.getInstance().setShowing(false)
        }

        /**
         * Shows the check-out result screen with the given label under the same guards and
         * animation as returnToHome, then clears the result flag.
         */
        @JvmStatic
        fun showLeavingFragment(frg: FaceScanFragment, errorType: String) {
            if (frg.homeActivity == null) return
            if (frg.activity == null) return
            if (!frg.isAdded) return
            val fragment: Fragment = ResultCheckOutFragment(errorType, TAG)
            val transaction: FragmentTransaction = frg.homeActivity!!.supportFragmentManager
                .beginTransaction()
            transaction.setCustomAnimations(
                R.anim.fadein, R.anim.fadeout,
                R.anim.fadein, R.anim.fadeout
            )
            transaction.replace(R.id.fragment_container, fragment, null)
            transaction.addToBackStack(null)
            transaction.commit()
            ResultDialog.getInstance().setShowing(false)
        }

        /*
         * Logs an error message prefixed with the given text
         * error - the caught exception
         * errorTag - text to prepend to the message
         * TAG - activity/fragment TAG
         */
        private fun logError(error: Exception, errorTag: String, TAG: String) {
            val errorMessage = StringBuilder().append(errorTag).append(error.message).toString()
            Log.e(TAG, errorMessage)
        }

        /**
         * Shows the check-in result screen with the given label, for example CHECK_IN_SUCCESS or
         * ENTRY_SUCCESS, then clears the result flag set by the request callback.
         */
        @JvmStatic
        fun showSuccessFragment(frg: FaceScanFragment, errorType: String) {
            if (frg.homeActivity == null) return
            if (frg.activity == null) return
            if (!frg.isAdded) return
            val fragment: Fragment = ResultCheckInFragment(errorType, TAG)
            val transaction: FragmentTransaction = frg.homeActivity!!.supportFragmentManager
                .beginTransaction()
            transaction.setCustomAnimations(
                R.anim.fadein, R.anim.fadeout,
                R.anim.fadein, R.anim.fadeout
            )
            transaction.replace(R.id.fragment_container, fragment, null)
            transaction.addToBackStack(null)
            transaction.commit()
            ResultDialog.getInstance().setShowing(false)
        }

        /**
         * Picks the supported range closest to the wanted rate; the Camera API scales rates by
         * 1000, so 20 becomes 20000. Example: [15000,30000] scores 5000+10000=15000, [7500,30000]
         * scores 22500, and [20000,20000] scores 0 and wins. On a tie the earlier range stays, and
         * an empty list returns null.
         */
        @JvmStatic
        fun chooseFpsRange(camera: Camera, desiredPreviewFps: Float): IntArray? {
            var minDiffTotal = Int.MAX_VALUE
            val desiredFpsInt = (desiredPreviewFps * 1000).toInt()
            var currentFrameInterval: IntArray? = null
            val supportedPreviewFrameIntervals =
                camera.parameters.supportedPreviewFpsRange

            // Puts supported preview frame intervals to log.
            for (i in supportedPreviewFrameIntervals.indices) {
                Log.e(
                    "FPS",
                    Arrays.toString(supportedPreviewFrameIntervals[i] as IntArray)
                )
            }

            // Chooses the supported preview frame interval which has smallest difference with desired preview frame rate.
            for (supportedFrameInterval in supportedPreviewFrameIntervals) {
                val minusMin = desiredFpsInt - supportedFrameInterval!![0]
                val minusMax = desiredFpsInt - supportedFrameInterval!![Camera.Parameters.PREVIEW_FPS_MAX_INDEX]
                val minDiff = abs(minusMin) + abs(minusMax)
                if (minDiff < minDiffTotal) {
                    minDiffTotal = minDiff
                    currentFrameInterval = supportedFrameInterval
                }
            }
            return currentFrameInterval
        }

        /**
         * Frame size getters used by FaceDetectTask, which runs as an inner class, for rotation
         * and detection.
         */
        @JvmStatic
        fun getPreviewWidth(frg: FaceScanFragment): Int {
            return frg.previewWidth
        }

        @JvmStatic
        fun getPreviewHeight(frg: FaceScanFragment): Int {
            return frg.previewHeight
        }

        /**
         * Canonical class name used as the log tag and passed to the result fragments.
         */
        @JvmField
        val TAG: String = FaceScanFragment::class.java.canonicalName!!
    }
}
