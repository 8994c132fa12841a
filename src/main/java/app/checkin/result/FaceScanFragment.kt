/*
 * Runs a face check-in screen on a camera preview. Each preview frame goes to
 * PreviewFrameCallback, which starts a FaceDetectTask only while the shared canScan flag is set
 * and no result dialog is showing. FaceDetectTask rotates the frame, counts faces, checks liveness
 * and adjusts the front light, then hands the rotated frame to FaceVerifyTask. FaceVerifyTask
 * checks face size, framing and pose and reports failures through reportFaceError; otherwise it
 * extracts and identifies a template, looks up the match in the local UserTemplate table and sends
 * the stored template id to the service, whose reply QrScanCallback handles. The companion's
 * canScan and LOCK are shared by every instance, and the lifecycle and surface callbacks open,
 * pause and release a single camera.
 */
package app.checkin.result

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.Camera
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.Group
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.kinda.alert.KAlertDialog
import com.ixririx.qfmaster.R
import com.ixririx.qfmaster.platformAccess.accessUtils.ResultDialog
import com.ixririx.qfmaster.platformITT.home.ITTHomeActivity
import com.ixririx.qfmaster.utils.FaceFrameOverlay
import com.quanetia.android.biometric.syvazo56.ZKSyvaZoService
import com.quanetia.android.graphics.ImageConverter

import app.itt.data.AdminSettings
import app.itt.data.DeviceSettings
import app.itt.data.ResultDialogHelper as LicenseUtil
import app.itt.data.SessionSettings
import app.itt.data.TemplateDbHelper
import app.alerts.AppConfig
import app.alerts.CheckInDialogs
import app.alerts.CommonUtils
import app.syvazo.FaceDetection
import app.syvazo.FaceEngine

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import app.checkin.result.CheckOutResultFragment as ResultCountdownTimerFragment

import java.net.SocketTimeoutException
import java.util.Arrays

import magic.hu.imageutil.YUVUtils

import org.json.JSONException
import org.json.JSONObject

/**
 * Implements SurfaceHolder.Callback so that the camera is opened only once the preview surface
 * exists (surfaceCreated) and is released when that surface goes away (surfaceDestroyed).
 */
class FaceScanFragment : Fragment(), SurfaceHolder.Callback {
    private lateinit var titleGroup: Group
    private var errorGroup: Group? = null
    private lateinit var scanButtonLayout: RelativeLayout
    lateinit var bottomView: View
    /**
     * Preview size requested from the camera. After the 270-degree rotation in FaceDetectTask, the
     * frame is previewHeight wide and previewWidth tall, so face bounds are checked against these
     * two values swapped.
     */
    private var previewWidth: Int = 1280
    private var previewHeight: Int = 720
    /**
     * Upper bound, in rotated-frame pixels, on the face rectangle width that isFaceSizeValid
     * accepts. A wider face also fails that check.
     */
    private var maxFaceWidth: Int = 600

    /**
     * isFaceInFrame leaves out this many pixels at the bottom of the rotated frame. The field is
     * public so that code outside this class can set it.
     */
    @JvmField
    var bottomMargin: Int = 0

    /**
     * Lower bound on face width. onResume sets it from the scan_distance preference; before that
     * it is 0, so any width up to maxFaceWidth passes.
     */
    private var minFaceWidth: Int = 0
    /**
     * While true, FaceVerifyTask skips the service lookup. The network-failure paths of checkIn
     * and checkOut reset it to false, and so does the unknown-face branch.
     */
    @JvmField
    var checkingIn = false

    /**
     * Starts at -1 and is read only by the template count call in onResume.
     */
    private var dbHandle: Long = -1

    private lateinit var prefs: SharedPreferences
    //SETTINGS
    lateinit var sessionManager : DeviceSettings
    private lateinit var userSettings: SessionSettings

    /**
     * Counts reportFaceError calls. On the third call the error panel is shown and the count
     * returns to 0; a successful identification also clears it.
     */
    private var failCount = 0
    /**
     * Error codes for reportFaceError. Each selects the message shown in the error panel.
     */
    private val ERROR_UNKNOWN = 0
    private val ERROR_INCOMPLETE = 1
    private val ERROR_FRONT_ANGLE = 2
    private val ERROR_TOO_FAR = 3
    private val ERROR_NONE = 4

    private lateinit var dbHelper : TemplateDbHelper
    private lateinit var httpClient: OkHttpClient

    lateinit var homeActivity: ITTHomeActivity
    private var titleView : TextView? = null
    private var errorMessageView: TextView? = null
    private var cameraView: SurfaceView? = null
    private lateinit var faceOverlay: FaceFrameOverlay
    private var detectTask: FaceDetectTask? =null
    private var surfaceHolder: SurfaceHolder? = null
    /**
     * 0 while the front light is treated as off, 1 after adjustTorchForBrightness turned it on.
     * This lets the light be switched on only once and a single delayed turn-off be scheduled.
     */
    private var torchState = 0
    /**
     * Set while a delayed turn-off is queued, so that later turnOffTorch calls return early. It is
     * cleared when the off broadcast is sent, and forced to false before the lifecycle turn-offs
     * so those calls are not skipped.
     */
    private var torchPending = false

    /**
     * isFaceAngleValid uses maxPitch and minPitch as the ±15 bound for all three pose angles, not
     * only pitch.
     */
    private var maxPitch = 15
    // center face pitch, yaw, roll bounds
    private var minPitch = -15

    /**
     * FaceVerifyTask fills this with one entry per face context; only index 0 is checked.
     */
    private var faces: Array<FaceDetection?>? = null
    private var luminance = 0

    /**
     * This callback indicates the face detection state
     */
    private val faceListener = object : Camera.FaceDetectionListener {
        override fun onFaceDetection(
            faces: Array<out Camera.Face>,
            camera: Camera
        ) {
            faceOverlay.setFacesWithLabel(faces, "")
        }
    }
    private var camera: Camera? = null

    companion object {
        @JvmField
        val TAG = FaceScanFragment::class.java.canonicalName
        val LOCK = Any()

        /**
         * Lives in the companion, so every instance shares it. Frames start detection only while
         * it is true. The tasks clear it while a frame is processed and set it back when a
         * detection fails or FaceVerifyTask finishes.
         */
        private var canScan = true

        @JvmStatic
        private fun showResultScreen(w: FaceScanFragment, text: String) {
            if (w.homeActivity != null && w.activity != null) {
                if (w.isAdded) {
                    val fm = w.homeActivity.supportFragmentManager
                    val ft = fm.beginTransaction()
                    val checkInFragment = CheckInResultFragment(text, TAG)
                    ft.setCustomAnimations(
                        R.anim.fadein,
                        R.anim.fadeout,
                        R.anim.fadein,
                        R.anim.fadeout
                    )
                    ft.replace(R.id.fragment_container, checkInFragment, null)
                    ft.addToBackStack(null)
                    ft.commit()
                    ResultDialog.getInstance().setShowing(false)
                }
            }
        }


        @JvmStatic
        private fun showErrorScreen(w: FaceScanFragment, text: String) {
            if (w.homeActivity != null && w.activity != null) {
                if (w.isAdded) {
                    val fm = w.homeActivity.supportFragmentManager
                    val ft = fm.beginTransaction()
                    val fragment = ResultCountdownTimerFragment(text, TAG)
                    ft.setCustomAnimations(
                        R.anim.fadein,
                        R.anim.fadeout,
                        R.anim.fadein,
                        R.anim.fadeout
                    )
                    ft.replace(R.id.fragment_container, fragment, null)
                    ft.addToBackStack(null)
                    ft.commit()
                    ResultDialog.getInstance().setShowing(false)
                }
            }
        }


        /**
         * Iterate over supported camera preview FPS ranges to find one that best bounds [targetFps].
         *
         * @param targetFps the target frame rate for the camera
         * @return the range of (preview fps * 1000). For example,
         *         if the closest FPS is 15, this function return [15000, 15000]
         */
        @JvmStatic
        private fun chooseFpsRange(camera: Camera, targetFps: Float): IntArray? {
            var range: IntArray? = null
            val targetFpsInt = (targetFps * 1000).toInt()
            var minDiff = Int.MAX_VALUE
            val yuvFpsRanges: List<IntArray> = camera.parameters.getSupportedPreviewFpsRange()

            for (i in yuvFpsRanges.indices) {
                Log.e("FPS", Arrays.toString(yuvFpsRanges[i]))
            }

            //find best bounds for the targetFps
            for (r in yuvFpsRanges) {
                val newMinDiff = Math.abs(targetFpsInt - r[0]) + Math.abs(targetFpsInt - r[1])
                if (newMinDiff < minDiff) {
                    range = r
                    minDiff = newMinDiff
                }
            }

            return range
        }

        @JvmStatic
        private fun getPreviewWidth(w: FaceScanFragment): Int {
            // Lets the inner tasks read the preview size through the companion.
            return w.previewWidth
        }

        @JvmStatic
        private fun getPreviewHeight(w: FaceScanFragment): Int {
            return w.previewHeight
        }

    }

    /**
     * Asks for the camera permission only while no camera is open and only if it is currently
     * denied. The request goes through the activity with request code 1, so the activity receives
     * the result.
     */
    fun requestCameraPermission(){
        if(camera==null) {
            if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_DENIED
            ) {
                ActivityCompat.requestPermissions(
                    requireActivity(),
                    arrayOf(Manifest.permission.CAMERA), 1
                )
            }
        }
    }

    /**
     * Opens camera index 1, rotates the display by 90 degrees for portrait, and sets the FPS
     * range, NV21 format and preview size before starting the preview. Every frame then goes to
     * PreviewFrameCallback. Any failure, including a null FPS range hitting the non-null
     * assertion, releases the camera and shows a restart dialog. Its retry runs onResume, which
     * reopens the camera if the surface is still valid.
     */
    fun openCamera(holder: SurfaceHolder?) {
        try {
            camera = Camera.open(1)
            camera!!.setDisplayOrientation(90)
            camera!!.setFaceDetectionListener(faceListener)

            camera!!.setPreviewDisplay(holder)
            val parameters = camera!!.getParameters()
            val yuvFpsRange = chooseFpsRange(camera!!, 20F)
            // Picks the supported range closest to 20 fps, as scored by chooseFpsRange.
            parameters.setPreviewFpsRange(yuvFpsRange!![0], yuvFpsRange[1])

            // NV21 is the layout that rotateNV21 and the luminance helper in FaceDetectTask read.
            parameters.previewFormat = ImageFormat.NV21
            parameters.setPreviewSize(
                previewWidth,
                previewHeight
            )

            camera!!.setParameters(parameters)
            camera!!.setPreviewCallback(PreviewFrameCallback())

            if (camera != null) {
                camera!!.startPreview()
                camera!!.startFaceDetection()
            }

        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            camera?.release()
            camera = null
            LicenseUtil.showRestartDialog(requireActivity(), retryCallback)
        }
    }

    /**
     * Requires the host activity to be an ITTHomeActivity; the cast throws otherwise. Loads the
     * settings objects and records "HOME" as the current screen in system_preference.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        homeActivity = activity as ITTHomeActivity
        httpClient = OkHttpClient()
        userSettings = SessionSettings.load(requireActivity())
        sessionManager = DeviceSettings.load(homeActivity as Context)
        AdminSettings.load(homeActivity as Context)

        KAlertDialog(requireActivity(), 5)

        prefs =
            activity!!.getSharedPreferences("system_preference", Context.MODE_PRIVATE)
        prefs.edit().putString("atFragment", "HOME").apply()

        dbHelper = TemplateDbHelper(context)
        if (context != null) {
            activity
        }


        // Clears the result-dialog flag so that a value left over from an earlier screen does not
        // block the first frames.
        ResultDialog.getInstance().setShowing(false)


    }


    /**
     * Passes when the face width lies between minFaceWidth and maxFaceWidth inclusive. With
     * scan_distance 2, the bounds are 65 and 600: a 300-pixel face passes, while 50 and 650 both
     * fail and are reported as too far.
     */
    fun isFaceSizeValid(rectToFixArcsoft: Rect) : Boolean {
        val fRectWidth = rectToFixArcsoft.right - rectToFixArcsoft.left
        return (fRectWidth <= maxFaceWidth && fRectWidth >= minFaceWidth)
    }

    /**
     * Fails only when any of yaw, roll or pitch lies outside [-15, 15] and any_angle is false.
     * any_angle defaults to true, so by default every pose passes. For example, a yaw of 20 fails
     * only when any_angle is false.
     */
    fun isFaceAngleValid(pose: FloatArray): Boolean {
        if (pose[1]>maxPitch || pose[1]< minPitch ||
            pose[0]>maxPitch || pose[0]< minPitch||
            pose[2]>maxPitch || pose[2]< minPitch) {
            if (prefs!!.getBoolean("any_angle", true) == false) {
                return false
            }
        }
        return true
    }

    /**
     * Checks the face against the rotated frame, which is previewHeight (720) wide and
     * previewWidth (1280) tall, less bottomMargin. With bottomMargin 200, the bottom edge must be
     * at most 1080. When full_face_scan is false (the default), every face passes.
     */
    fun isFaceInFrame(rectToFixArcsoft: Rect) : Boolean {
        if ((rectToFixArcsoft.left >= 0 && rectToFixArcsoft.top >= 0 && rectToFixArcsoft.right <= this.previewHeight && rectToFixArcsoft.bottom <= this.previewWidth - bottomMargin) || !prefs.getBoolean("full_face_scan", false))
            return true
        return false
    }


    /**
     * Acts only on devices whose Build.MODEL matches the checked name, and does nothing while a
     * delayed turn-off is pending. A delay of 0 sends the off broadcast at once. Any other delay
     * marks the turn-off pending and schedules it. Both paths reset torchState to 0 once the
     * broadcast is sent.
     */
    @Synchronized
    fun turnOffTorch(delay: Int) {
        if (!Build.MODEL.equals("horus", ignoreCase = true)) {
            return
        }
        if (torchPending) {
            return
        }
        Log.e("offTorch","offTorch")
        if (delay == 0) {
            val intent = Intent("waterworld.intent.action.CHANGE_FRONT_LIGHT")
            intent.putExtra("light_level", 0)
            if (activity != null) {
                requireActivity().sendBroadcast(intent)
                torchState = 0
                torchPending = false
            }
        }
        else {
            torchPending = true
            // turnOffTorch is also called from doInBackground. Creating the Handler inside
            // runOnUiThread ties it to the main looper, which the no-argument Handler constructor
            // needs.
            requireActivity().runOnUiThread(object : Runnable
            {
                override fun run() {
                    Handler().postDelayed({
                        val intent = Intent("waterworld.intent.action.CHANGE_FRONT_LIGHT")
                        intent.putExtra("light_level", 0)
                        if (activity != null) {
                            requireActivity().sendBroadcast(intent)
                            torchState = 0
                            torchPending = false
                        }
                    }, delay.toLong())
                }

            })
        }
    }


    /**
     * Sends the light-level broadcast without touching torchState, so the caller must keep that
     * field in step.
     */
    @Synchronized
    fun setTorchLevel(level: Int) {
        if (!Build.MODEL.equals("horus", ignoreCase = true)) {
            return
        }
        Log.e("onTorch","onTorch")
        val intent = Intent("waterworld.intent.action.CHANGE_FRONT_LIGHT")
        intent.putExtra("light_level", level)
        requireActivity().sendBroadcast(intent)
    }


    /**
     * Turns the light to level 5 when the luminance is outside 110..160, but only if it is not
     * already on. A value of 90 switches it on; 130 changes nothing. This method never turns the
     * light off: FaceDetectTask schedules that 5 seconds later while torchState is 1.
     */
    @Synchronized
    fun adjustTorchForBrightness(luminancelvl: Int) {
        if (luminancelvl < 110 || luminancelvl > 160) {
            Log.e("brightness", "" + luminancelvl)
            if (torchState == 0) {
                setTorchLevel(5)
                torchState = 1
            }
        }
    }

    /**
     * Runs on the FaceVerifyTask background thread, so every view change is posted. The first and
     * second failures re-enable scanning and clear the dialog flag at once. The third shows the
     * error panel with an orange title, then starts a 1250 ms timer that clears the flag,
     * re-enables scanning and hides the panel. Because FaceVerifyTask sets canScan back at its
     * end, the dialog flag is what actually holds frames off until the timer runs.
     */
    @Synchronized
    fun reportFaceError(i: Int) {
        failCount++
        canScan = false
        if (failCount == 3) {
            if (i == ERROR_NONE) return
            if (failCount == 3) {
                failCount = 0
                if (activity != null && isAdded) {
                    errorGroup!!.post(
                        Runnable {
                            errorGroup!!.visibility = View.VISIBLE
                        }
                    )
                    titleView!!.post(
                        Runnable {
                            titleView!!.setTextColor(resources.getColor(R.color.orange))
                            titleView!!.text = getString(R.string.dialog_verification_failed)
                        }
                    )

                    // CountDownTimer needs a Looper thread, so it is created on the UI thread.
                    requireActivity().runOnUiThread(object : Runnable {
                        override fun run() {
                            object : CountDownTimer(1250, 1000) {
                                override fun onTick(millisUntilFinished: Long) {
                                }

                                @SuppressLint("ResourceType")
                                override fun onFinish() {
                                    ResultDialog.getInstance().setShowing(false)
                                    canScan = true

                                    errorGroup!!.post(
                                        Runnable {
                                            errorGroup!!.visibility = View.GONE
                                        }
                                    )


                                }
                            }.start()
                        }
                    })

                    // Chooses the panel message from the error code. The posted runnables run on
                    // the UI thread after the visibility and title posts above.
                    if (i == ERROR_TOO_FAR) {
                        errorMessageView!!.post(
                            Runnable {
                                errorMessageView!!.text = resources.getString(R.string.error_toofar)
                            })
                    } else if (i == ERROR_INCOMPLETE) {
                        errorMessageView!!.post(
                            Runnable {
                                errorMessageView!!.text = resources.getString(R.string.error_incompleteface)
                            }
                        )
                    } else if (i == ERROR_FRONT_ANGLE) {
                        errorMessageView!!.post(
                            Runnable {
                                errorMessageView!!.text = resources.getString(R.string.error_frontangle)
                            }
                        )
                    } else if (i == ERROR_UNKNOWN) {
                        errorMessageView!!.post(
                            Runnable {
                                errorMessageView!!.text = resources.getString(R.string.error_toofar)
                            }
                        )
                    } else {
                        return
                    }

                }
            }

        }
        else {
            canScan = true
            ResultDialog.getInstance().setShowing(false)
        }

    }


    /**
     * Releases the camera if surfaceDestroyed has not done so and shows the activity's title group
     * again. torchPending is forced to false so the immediate turn-off is not skipped.
     */
    override fun onDestroy() {
        Log.d("onDestroy", "OK")
        super.onDestroy()
        titleGroup.visibility = View.VISIBLE
        if (camera != null) {
            camera!!.release()
            camera = null
        }
        torchPending = false
        turnOffTorch(0)
    }

    /**
     * Drops the view references and unregisters the surface callback so surface events stop
     * reaching this fragment. surfaceHolder must have been set by onCreateView.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        errorGroup = null
        titleView = null
        errorMessageView = null
        cameraView = null
        surfaceHolder!!.removeCallback(this)
        surfaceHolder = null

        torchPending = false
        turnOffTorch(0)

    }

    /**
     * Stops the preview but keeps the camera open, so onResume can restart it. The overlay is
     * cleared so stale face rectangles do not stay on screen.
     */
    override fun onPause() {
        super.onPause()
        Log.d("onPause", "OK")

        turnOffTorch(0)
        titleGroup.visibility = View.VISIBLE
        if (activity != null && isAdded) {
            if (camera != null) {
                camera!!.stopPreview()
                faceOverlay.clearFaces()
            }
        }
    }

    /**
     * Re-enables scanning and restarts the preview. If the camera was released but the surface is
     * still valid, as after the restart dialog's retry, it opens the camera again. minFaceWidth
     * maps scan_distance 0, 1 and 2 to 180, 90 and 65, with 2 as the default; any other value
     * returns early and leaves the previous width.
     */
    override fun onResume() {
        super.onResume()
        canScan = true
        homeActivity.cancelButton.visibility = View.VISIBLE
        titleGroup.visibility = View.GONE

        if (camera != null) {
            try {
                camera!!.startPreview()
                camera!!.startFaceDetection()
            } catch (e: RuntimeException) {
                // onResume is also called directly while the preview runs; detection is then
                // already on.
                e.printStackTrace()
            }
        } else if (surfaceHolder?.surface?.isValid == true) {
            openCamera(surfaceHolder)
        }

        val count = IntArray(1)
        ZKSyvaZoService.dbCount(dbHandle, count)
        Log.d(TAG, "RESUME -- TOTAL TEMPLATE IN SDK: " + count[0].toString())
        val detectionInterval = prefs!!.getInt("verification_interval", 0)
        val scanDistance = prefs!!.getInt("scan_distance", 2)

        minFaceWidth = when (scanDistance) {
            0 -> 180
            1 -> 90
            2 -> 65
            else -> return
        }
    }

    /**
     * Binds the views, registers this fragment as the surface callback so openCamera runs in
     * surfaceCreated, and requests the camera permission. It then sets immersive full-screen flags
     * and shows the host's title, settings and cancel controls.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_vms_horus_face, container, false)
        faceOverlay = rootView.findViewById(R.id.faceframe)
        faceOverlay.initPaints()
        faceOverlay.setDisplayOrientation(90)
        titleGroup = (activity!!.findViewById(R.id.group_hometitle))
        errorGroup = rootView.findViewById(R.id.group_home_errormessage)
        titleView = rootView.findViewById(R.id.tv_errortitle)
        errorMessageView = rootView.findViewById(R.id.tv_errormessage)
        val cancelMessageView : TextView = rootView.findViewById(R.id.tv_errorbar)
        cameraView = rootView.findViewById(R.id.svCamera)
        val errorBar = rootView.findViewById<View>(R.id.tv_errorbar) as TextView
        scanButtonLayout = rootView.findViewById<RelativeLayout>(R.id.rl_btn_scan_qr)

        surfaceHolder = cameraView!!.getHolder()
        surfaceHolder!!.addCallback(this)

        // Faces reaching into this view's area count as incomplete
        bottomView = activity!!.findViewById<View>(R.id.view_2)
        // Posted so that it runs after layout, when the bottom view has its measured size.
        bottomView.post(ViewHeightUpdater(this))
        this.requestCameraPermission()
        rootView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

        homeActivity.titleGroup.visibility = View.VISIBLE
        homeActivity.settingsButton.setVisibility(View.VISIBLE)
        homeActivity.cancelButton.setVisibility(View.VISIBLE)
        homeActivity.updateEntryType()

        cameraView!!.setVisibility(View.VISIBLE)

        scanButtonLayout.setOnClickListener(OpenFragmentClickListener(this))
        return rootView
    }

    /**
     * Sends addUserEntryLogQF with the setting id and the host's pendingTemplate user id;
     * pendingTemplate must be non-null. A network failure resets checkingIn and shows the
     * no-connection dialog on the UI thread, unless the fragment has been detached. A "success"
     * message opens the result screen. Any other message, or a body that is not JSON, leaves the
     * screen unchanged.
     */
    fun checkIn() {
        httpClient = OkHttpClient()

        val urlBuilder = CommonUtils.createServiceUrl().apply {
            addQueryParameter("sAction", "addUserEntryLogQF")
            addQueryParameter("iQFSettingId", userSettings.qfSettingId)
            addQueryParameter("iUserId", this@FaceScanFragment.homeActivity.pendingTemplate!!.userId)
        }

        val url = urlBuilder.build()
        Log.d(FaceScanFragment::class.java.simpleName, url.toString())

        val request = Request.Builder().url(url).build()
        val searchCall = httpClient.newCall(request)
        searchCall.enqueue(object : Callback {


            override fun onFailure(call: Call, e: java.io.IOException) {
                if (activity == null || !isAdded) {
                    checkingIn = false
                    return
                }
                val message = "<b>" + requireActivity().getResources().getString(R.string.txt_no_internet_connection) + "</b><br/><br/>" + activity!!.getResources().getString(R.string.txt_please_check_internet)
                val spanned = Html.fromHtml(message)

                val icnRes = R.drawable.icn_alert_cone
                val msgDialog = Runnable { CommonUtils.showIconDialog(activity!!, spanned.toString(), icnRes) }
                if (e is SocketTimeoutException) {
                    Log.e(TAG, "Timeout Exception")
                    if (activity == null || !isAdded) {
                        checkingIn = false
                        return
                    } else {
                        activity!!.runOnUiThread(msgDialog)
                    }
                } else if (e is java.io.IOException) {
                    Log.e(TAG, "IO Exception")
                    if (activity == null || !isAdded) {
                        checkingIn = false
                        return
                    } else {
                        activity!!.runOnUiThread(msgDialog)
                    }
                } else {
                    activity!!.runOnUiThread(Runnable { Toast.makeText(activity , "Fail to check in.", Toast.LENGTH_LONG).show() })
                }
                checkingIn = false
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    if (response.body!= null) {
                        val jsonObject = JSONObject(response.body!!.string())
                        val message = jsonObject.getString("message")

                        if (message.equals("success", ignoreCase = true)) {
                            showResultScreen(this@FaceScanFragment, "SUCCESS")
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        })
    }

    /**
     * Sends the same request as checkIn, with the same failure handling. A "success" message opens
     * the countdown screen with the text "leaving" instead of the result screen.
     */
    fun checkOut() {
        httpClient = OkHttpClient()

        val urlBuilder = CommonUtils.createServiceUrl().apply {
            addQueryParameter("sAction", "addUserEntryLogQF")
            addQueryParameter("iQFSettingId", userSettings.qfSettingId)
            addQueryParameter("iUserId", this@FaceScanFragment.homeActivity.pendingTemplate!!.userId)
        }

        val url = urlBuilder.build()
        Log.d(FaceScanFragment::class.java.simpleName, url.toString())

        val request = Request.Builder().url(url).build()
        val searchCall = httpClient.newCall(request)
        searchCall.enqueue(object : Callback {


            override fun onFailure(call: Call, e: java.io.IOException) {
                if (activity == null || !isAdded) {
                    checkingIn = false
                    return
                }
                val message = "<b>" + requireActivity().getResources().getString(R.string.txt_no_internet_connection) + "</b><br/><br/>" + activity!!.getResources().getString(R.string.txt_please_check_internet)
                val spanned = Html.fromHtml(message)

                val icnRes = R.drawable.icn_alert_cone
                val msgDialog = Runnable { CommonUtils.showIconDialog(activity!!, spanned.toString(), icnRes) }
                if (e is SocketTimeoutException) {
                    Log.e(TAG, "Timeout Exception")
                    if (activity == null || !isAdded) {
                        checkingIn = false
                        return
                    } else {
                        activity!!.runOnUiThread(msgDialog)
                    }
                } else if (e is java.io.IOException) {
                    Log.e(TAG, "IO Exception")
                    if (activity == null || !isAdded) {
                        checkingIn = false
                        return
                    } else {
                        activity!!.runOnUiThread(msgDialog)
                    }
                } else {
                    activity!!.runOnUiThread(Runnable { Toast.makeText(activity, "Fail to check out visitor.", Toast.LENGTH_LONG).show() })
                }
                checkingIn = false
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    if (response.body!= null) {
                        val jsonObject = JSONObject(response.body!!.string())
                        val message = jsonObject.getString("message")

                        if (message.equals("success", ignoreCase = true)) {
                            showErrorScreen(this@FaceScanFragment, "leaving")
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        })
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {

    }

    /**
     * The camera can be attached only once the surface exists, because openCamera passes this
     * holder to setPreviewDisplay.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        this.openCamera(holder)
    }

    /**
     * Removes the preview callback before stopping and releasing, so no frame reaches
     * PreviewFrameCallback after the camera is gone.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        if (this.camera != null) {
            this.camera!!.setPreviewCallback(null)
            this.camera!!.stopPreview()
            this.camera!!.release()
            this.camera = null
        }
    }


    /**
     * Retrying from the restart dialog re-runs onResume, which reopens the camera when the surface
     * is valid.
     */
    private val retryCallback = LicenseUtil.DialogCallback {
        this.onResume()
    }



    /**
     * Runs for every preview frame. Under LOCK, it starts a FaceDetectTask only when canScan is
     * set, no result dialog is showing, Bluetooth and GPS are both enabled, and no detect task is
     * running. canScan is cleared before execute so the following frames are dropped.
     */
    inner class PreviewFrameCallback : Camera.PreviewCallback {

        override fun onPreviewFrame(data: ByteArray, camera: Camera) {
            synchronized(LOCK) {
                if (canScan && !ResultDialog.getInstance().isShowing() && CommonUtils.isBluetoothAndGpsEnabled(this@FaceScanFragment.context)) {
                    if(detectTask ==null || (detectTask!!.status == AsyncTask.Status.RUNNING == false)) {
                        canScan = false
                        detectTask = FaceDetectTask()
                        detectTask!!.execute(data)
                    }
                }
            }
        }
    }

    /**
     * doInBackground always returns false; the outcome travels in faceDetected and frameData,
     * which onPostExecute reads on the UI thread. frameData holds the rotated copy of the frame.
     */
    inner class FaceDetectTask : AsyncTask<ByteArray, Void, Boolean>() {
        var frameData = ByteArray(0)

        private var faceDetected = false

        override fun onPreExecute() {

            canScan = false

            super.onPreExecute()
        }

        override fun doInBackground(vararg data: ByteArray): Boolean {
            frameData = ByteArray(data[0].size)
            // Rotates the frame by 270 degrees into a new buffer of the same size. The rotated
            // frame is previewHeight wide, so detectFaceCount is given the height as its width.
            ImageConverter.rotateNV21(
                data[0],
                frameData,
                getPreviewWidth(this@FaceScanFragment),
                getPreviewHeight(this@FaceScanFragment),
                270,
                true
            )

            val faceCount = FaceEngine.getInstance().detectFaceCount(
                frameData,
                getPreviewHeight(this@FaceScanFragment),
                getPreviewWidth(this@FaceScanFragment)
            )


            if (faceCount >= 1) {
                if (Build.MODEL.equals("horus", ignoreCase = true)) {
                    // Measures luminance on the unrotated frame with a fixed 1280×720 size, which
                    // matches the default preview size.
                    luminance = YUVUtils.getYUV420SPLuminance(data[0], 1280, 720)
                    adjustTorchForBrightness(luminance)
                }
                val faceIds = FaceEngine.getInstance().getFaceContexts(1)

                // Only the first face context is tested; it counts as detected only if its
                // liveness score exceeds AppConfig.lowerBound.
                if (FaceEngine.getInstance().getLivenessScore(faceIds[0]) > AppConfig.lowerBound) {
                    faceDetected = true
                }

                // Schedules the light off 5 seconds after it was turned on. torchPending keeps
                // later frames from queuing more turn-offs.
                if (torchState == 1) {
                    turnOffTorch(5000)
                }
            }

            return false
        }

        /**
         * Hands the rotated frame to FaceVerifyTask only for a live face while canScan is still
         * false. Otherwise it drops the task reference and re-enables scanning.
         */
        override fun onPostExecute(result: Boolean) {
            if (faceDetected && !canScan) {
                this@FaceScanFragment.homeActivity.hideSettings()

                FaceVerifyTask().execute(frameData)
            }

            else {
                this@FaceScanFragment.detectTask = null
                canScan = true
            }
            super.onPostExecute(result)
        }
    }



    /**
     * doInBackground ignores its argument and reads the face contexts the engine kept from the
     * last detection. It checks size first, then framing, then angle. A failure is reported only
     * when no result dialog is showing, and the flag is set before reporting, so one failure per
     * frame reaches reportFaceError. Pose index 0 is yaw, 1 is roll and 2 is pitch.
     */
    inner class FaceVerifyTask() : AsyncTask<ByteArray, Void, Boolean>() {

        var faceIds : LongArray = LongArray(0)
        var faceFound : Boolean = false

        override fun doInBackground(vararg data: ByteArray): Boolean {

            faceIds = FaceEngine.getInstance().getFaceContexts(1)
            val pose = FaceEngine.getInstance().getFacePose(faceIds[0])
            if (pose != null) {
                val yaw = pose[0]
                val roll = pose[1]
                val pitch = pose[2]

                faces = arrayOfNulls(faceIds.size)
                for (i in faceIds.indices) {
                    val bound = FaceEngine.getInstance().getFaceRect(faceIds[i])
                    val faceModel = FaceDetection()
                    faceModel.bounds = bound
                    faceModel.id = faceIds!![i]
                    faces!![i] = faceModel
                }

                if (!isFaceSizeValid(faces!![0]!!.bounds)) {
                    if (!ResultDialog.getInstance().isShowing()) {
                        ResultDialog.getInstance().setShowing(true)
                        reportFaceError(ERROR_TOO_FAR)
                        Log.e("isDistanceValid", "FACE_TOO_FAR")
                        faceFound = false
                    }
                }
                else if (!isFaceInFrame(faces!![0]!!.bounds)) {
                    if (!ResultDialog.getInstance().isShowing()) {
                        ResultDialog.getInstance().setShowing(true)
                        reportFaceError(ERROR_INCOMPLETE)
                        Log.e("isFaceComplete", "FACE_INCOMPLETE")
                        faceFound = false
                    }
                }
                else if (isFaceAngleValid(pose)) {
                    faceFound = true
                }
                else {
                    if (!ResultDialog.getInstance().isShowing()) {
                        ResultDialog.getInstance().setShowing(true)
                        reportFaceError(ERROR_FRONT_ANGLE)
                        Log.e("isFacePoseValid", "FACE_NOT_FRONT_ANGLE")
                        faceFound = false
                    }
                }




            }

            return false
        }


        /**
         * Acts only when the face passed every check, canScan is still false and no dialog is
         * showing. It extracts a template and identifies it. A match looks up the person id in
         * UserTemplate and, if the device is online and no check-in is in progress, sends the
         * stored template id with getUserFaceQF to QrScanCallback. Without a connection it shows
         * the no-connection dialog instead. No match shows the invalid-face dialog.
         */
        override fun onPostExecute(result: Boolean?) {

            if (faceFound && !canScan && !ResultDialog.getInstance().isShowing()) {
                val bs = FaceEngine.getInstance().extractTemplate(faceIds[0])

                if(bs != null) {

                    val registerResult = FaceEngine.getInstance().identifyTemplate(bs)
                    canScan = false
                    Log.d(TAG, "zkverifyresult: $registerResult")
                    if (registerResult != null) {  //User has been registered
                        if (!ResultDialog.getInstance().isShowing()) {

                            Log.d(TAG, "facescan done")
                            failCount = 0

                            //fetch ID based on template, id based on registration.
                            val uniqueId = registerResult.personId
                            var existingUserTemplate = ""
                            val db: SQLiteDatabase = dbHelper!!.writableDatabase
                            try {
                                val cursor: Cursor = db.rawQuery(
                                        "SELECT * FROM UserTemplate WHERE user_id = ?", arrayOf(uniqueId))
                                try {
                                    if (cursor.getCount() > 0) {
                                        // When several rows match, the last row's user_template is
                                        // used. A query error leaves it empty, so nothing is sent.
                                        while (cursor.moveToNext()) {
                                            val index = cursor.getColumnIndex("user_template")
                                            existingUserTemplate = cursor.getString(index)
                                        }
                                    }
                                } finally {
                                    cursor.close()
                                }
                            } catch (sqlite: Exception) {
                                Log.d(TemplateDbHelper.TAG, "getExistingUser: " + sqlite.toString())
                                existingUserTemplate = ""
                            }
                            Log.d(TAG, "template:$existingUserTemplate")

                            if (!TextUtils.isEmpty(existingUserTemplate)) {

                                var icnRes: Int
                                if (!checkingIn && activity != null && isAdded) {
                                    val message = "<b>" + requireActivity().getResources().getString(R.string.txt_no_internet_connection) + "</b><br/><br/>" + activity!!.getResources().getString(R.string.txt_please_check_internet)
                                    val spanned: Spanned? = Html.fromHtml(message)
                                    if (CommonUtils.isNetworkAvailable(activity!!)) {
                                        httpClient = OkHttpClient()
                                        val urlBuilder = CommonUtils.createServiceUrl().apply {
                                            addQueryParameter("sAction", "getUserFaceQF")
                                            addQueryParameter("iQFSettingId", userSettings.qfSettingId)
                                            addQueryParameter("iTemplateId", existingUserTemplate)
                                        }

                                        val url = urlBuilder.build()
                                        Log.d(FaceScanFragment::class.java.simpleName, url.toString())

                                        val request = Request.Builder().url(url).build()
                                        val searchCall = httpClient.newCall(request)
                                        searchCall.enqueue(QrScanCallback(this@FaceScanFragment))
                                    } else {
                                        icnRes = R.drawable.icn_alert_cone

                                        CommonUtils.showIconDialog(activity!!, spanned.toString(), icnRes)
                                    }
                                }
                            }
                        }
                    } else {
                        if (!ResultDialog.getInstance().isShowing()) {
                            ResultDialog.getInstance().setShowing(true)
                            CheckInDialogs.showFaceInvalid(homeActivity, null)
                            checkingIn = false
                        }
                    }

                }
            }

            // Runs on every path, so scanning resumes after each verification attempt. While a
            // dialog is up, the result-dialog flag still keeps frames from being processed.
            detectTask = null
            canScan = true

            super.onPostExecute(result)
        }
    }





}
