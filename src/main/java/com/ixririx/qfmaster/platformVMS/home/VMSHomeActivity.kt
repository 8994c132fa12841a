/*
 * Runs a full-screen, always-on home screen that loads stored settings and, once camera, location
 * and storage permissions are held, starts the face engine, asks the server for this device's
 * settings and may start a repeating visitor template sync. syncRunnable reposts itself on
 * refreshHandler and calls syncVisitorTemplates every five minutes once CommonUtils.enabledFlag
 * and faceAlgoReady are both set, polling every five seconds until then. The companion flag
 * isSyncing keeps at most one template download in flight. uiHandler holds the idle screen saver
 * timer plus the status and ping tasks posted in onResume, and onPause drops all of them. The
 * cancel button and replaceWithMainFragment bring fragment_container back to VmsHomeFragment.
 */
package com.ixririx.qfmaster.platformVMS.home

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.ixririx.qfmaster.R
import com.ixririx.qfmaster.platformVMS.admin.VMSAdminActivity
import com.ixririx.qfmaster.sharedActivity.MobileIDActivity
import com.ixririx.qfmaster.sharedActivity.ScreenSaverActivity
import com.ixririx.qfmaster.utils.MyFirebaseMessagingService
import com.quanetia.android.biometric.syvazo56.ZKSyvaZoService

import common.LocaleUtils
import app.scanner.screen.VisitorScannerFragment
import app.scanner.screen.FaceRecognitionFragment
import app.scanner.screen.FaceScanFragment
import app.scanner.screen.HomeStatusUpdater
import app.scanner.screen.ServerPingTask
import app.scanner.screen.NetworkStateCallback
import app.scanner.screen.KioskSettingCallback
import app.scanner.screen.VmsHomeFragment
import app.scanner.screen.ScannerFragment
import app.scanner.screen.PasscodeFragment
import vms.data.VmsSession
import vms.data.HelperState
import vms.data.VisitorDbHelper
import vms.data.AdminSettings
import vms.data.VmsSettings
import app.alerts.CommonUtils
import app.alerts.AppConfig
import app.syvazo.FaceEngine

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Hosts fragment_container and hands itself to NetworkStateCallback, HomeStatusUpdater,
 * ServerPingTask and KioskSettingCallback, which can reach its public fields. The lateinit views
 * are bound in onCreate after setContentView, so nothing may touch them earlier.
 */
class VMSHomeActivity : AppCompatActivity() {

    /**
     * Loaded once in onCreate; its master id feeds the iQFMasterId query parameter of both server
     * requests and a Crashlytics key, and each use dereferences it with !!.
     */
    var masterConfig: VmsSession? = null
    /**
     * Reloaded on every onResume; supplies the locale language in onCreate and the date pattern
     * and locale in updateDateText.
     */
    var appSettings: AdminSettings? = null
    /**
     * Reloaded by onResume and again by refreshEntryDisplay; its entry type picks the entry or
     * exit label.
     */
    var entryInfo: VmsSettings? = null
    /**
     * Starts at -1 and nothing in this class assigns it; it is the handle passed to
     * ZKSyvaZoService.dbClear before each template import.
     */
    var deviceHandle = -1L
    var dbHelper: VisitorDbHelper? = null
    /**
     * Replaced by a new OkHttpClient before each of the two requests this class sends.
     */
    var apiClient = OkHttpClient()

    /**
     * Created during construction on the main thread, so its runnables run there. It carries the
     * screen saver timer and the tasks posted in onResume, and onPause clears all of them at once.
     */
    @JvmField
    var uiHandler: Handler = Handler()

    /**
     * Stops screenSaverRunnable from starting ScreenSaverActivity a second time; onResume sets it
     * back to false when this screen returns.
     */
    @JvmField
    var screenSaverActive: Boolean = false
    var mobileIdGroup: Group? = null
    lateinit var residenceNameView: TextView
    lateinit var blockNameView: TextView
    lateinit var entryView: TextView

    lateinit var progressBar: ProgressBar
    lateinit var syncIcon: ImageView
    /**
     * Carries only syncRunnable, which keeps rescheduling itself here until onDestroy removes it.
     */
    lateinit var refreshHandler: Handler
    /**
     * Holds the isFaceActivate flag written in initAfterPermissions.
     */
    lateinit var prefs : SharedPreferences
    lateinit var mobileIdView: TextView
    lateinit var mobileIdLabel: TextView
    lateinit var scannerBar: View
    lateinit var statusView: View
    lateinit var batteryLevelView: TextView
    lateinit var batteryIcon: ImageView
    lateinit var dateView: TextView
    lateinit var cancelButton: ImageView
    lateinit var settingsButton: ImageView
    lateinit var connectivityManager: ConnectivityManager
    /**
     * Built lazily in onResume and reused, so the same instance is registered on every resume and
     * unregistered in onDestroy.
     */
    var networkCallback: ConnectivityManager.NetworkCallback? = null
    lateinit var appContext: Context
    lateinit var helperState: HelperState
    /**
     * When false, the settings button shows the not-online dialog instead of opening
     * VMSAdminActivity; it starts as true.
     */
    @JvmField
    var adminAccessGranted = true

    /**
     * Sets up the window and views, loads settings, tags crash reports, and either runs
     * initAfterPermissions at once or waits for the permission dialog.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must run before setContentView, since the platform rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Immersive sticky mode hides both system bars; a swipe shows them only briefly.
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION  // hide nav bar
                        or View.SYSTEM_UI_FLAG_FULLSCREEN  // hide status bar
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                )//hideFlags
        // Whenever the system changes bar visibility, the same flags are written back so the bars
        // hide again.
        window.decorView.setOnSystemUiVisibilityChangeListener(View.OnSystemUiVisibilityChangeListener {
            window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION  // hide nav bar
                            or View.SYSTEM_UI_FLAG_FULLSCREEN  // hide status bar
                            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    )
        })//Listener
        setContentView(R.layout.activity_inb_vms_home)

        appContext = this@VMSHomeActivity
        // Private preferences file shared with other screens of the app that open
        // "system_preference".
        prefs = this.getSharedPreferences("system_preference", Context.MODE_PRIVATE)
        dbHelper = VisitorDbHelper(applicationContext)

        dbHelper = VisitorDbHelper(applicationContext)

        // settings
        masterConfig = VmsSession.loadSession(this@VMSHomeActivity)
        // Both settings objects are needed before the LocaleUtils call below, which reads the
        // language through appSettings!!.
        appSettings = AdminSettings.load(this@VMSHomeActivity)
        entryInfo = VmsSettings.load(this@VMSHomeActivity)

        refreshHandler = Handler()

        connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        MyFirebaseMessagingService.appContext = applicationContext

        // Applies the stored language to this activity's resources before any string lookups
        // below.
        LocaleUtils.setLocale(resources, appSettings!!.language)

        val fragmentContainer = findViewById<FrameLayout>(R.id.fragment_container)
        val fragmentContainerInitialisation = findViewById<FrameLayout>(R.id.fragment_container_initialisation)
        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        progressBar = findViewById(R.id.pb_home)
        syncIcon = findViewById(R.id.ivSync)

        cancelButton = findViewById<ImageView>(R.id.btn_cancel)
        dateView = findViewById<TextView>(R.id.tv_date)
        batteryLevelView = findViewById<TextView>(R.id.tv_battery_level)
        batteryIcon = findViewById<ImageView>(R.id.iv_battery)
        settingsButton = findViewById<ImageView>(R.id.btnSettings)

        mobileIdView = findViewById(R.id.tv_mobile_id)
        mobileIdLabel = findViewById(R.id.label_mobile_id)
        val hometitleGroup = findViewById<Group>(R.id.group_hometitle)
        mobileIdGroup = findViewById<Group>(R.id.group_mobileID)
        scannerBar = findViewById(R.id.v_scannerBar)
        statusView = findViewById(R.id.v_status)
        residenceNameView = findViewById<TextView>(R.id.tv_residence_name)
        blockNameView = findViewById<TextView>(R.id.tv_block_name)
        entryView = findViewById<TextView>(R.id.tv_entry)

        // Custom keys attached to every later crash report; the three flags are fixed, so reports
        // always show a live-server build.
        FirebaseCrashlytics.getInstance().setCustomKey("QfMasterId", masterConfig!!.getMasterId())
        FirebaseCrashlytics.getInstance().setCustomKey("mobileID", CommonUtils.getMobileId(this@VMSHomeActivity))
        FirebaseCrashlytics.getInstance().setCustomKey("isTestFlight", false.toString())
        FirebaseCrashlytics.getInstance().setCustomKey("isDevelopment", false.toString())
        FirebaseCrashlytics.getInstance().setCustomKey("isLiveServer", true.toString())

        // The order matters: onRequestPermissionsResult checks grant results by index 0 to 4
        // against an array listed in the same order.
        val permissions = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)

        // With every permission already held setup runs now; otherwise it runs later from
        // onRequestPermissionsResult after the dialog for request code 1.
        if (CommonUtils.hasPermissions(this, *permissions))
        {
            initAfterPermissions()
        }
        else
        {
            requestPermissions(permissions, 1)
        }

    }

    /**
     * Posted by resetScreenSaverTimer after AppConfig.idleTimeoutMs without input. It passes "vms"
     * under the "platform" extra and sets screenSaverActive so a later firing does nothing until
     * onResume clears it.
     */
    val screenSaverRunnable: Runnable = Runnable {
        if (screenSaverActive) return@Runnable

        val intent = Intent(applicationContext, ScreenSaverActivity::class.java)
        intent.addFlags(FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("platform", "vms")
        startActivity(intent)
        screenSaverActive = true
    }

    /**
     * Stops the network callback and the self-rescheduling sync loop, which otherwise would keep
     * running and holding this activity after it is gone.
     */
    override fun onDestroy() {
        connectivityManager.unregisterNetworkCallback(networkCallback!!)
        refreshHandler.removeCallbacks(syncRunnable)
        super.onDestroy()
    }

    /**
     * Settings are reloaded on every resume, so values saved while another activity was in front
     * show up here.
     */
    override fun onResume() {
        appSettings = AdminSettings.load(this@VMSHomeActivity)
        entryInfo = VmsSettings.load(this@VMSHomeActivity)

        refreshEntryDisplay()

        // One callback instance is kept across resumes, so onDestroy unregisters the same object
        // that was registered.
        if (networkCallback == null) {
            networkCallback = NetworkStateCallback(this)
        }
        val builder = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val request = builder.build()
        // Registering a callback that is already registered throws; the catch only logs, so a
        // second resume with the same callback carries on.
        try {
            connectivityManager.registerNetworkCallback(request, networkCallback!!)
        } catch (e: Exception) {
            Log.d(TAG, e.message!!)
        }

        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION //hide
                        or View.SYSTEM_UI_FLAG_FULLSCREEN    //hide
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                )

        // Coming back from ScreenSaverActivity resumes this activity, so the flag is cleared and a
        // fresh idle countdown starts.
        screenSaverActive = false // Reset screensaver state
        resetScreenSaverTimer()

        // The status update runs after 2 s and the server ping after 180,000 ms, three minutes;
        // both are removed in onPause and posted again on the next resume.
        uiHandler!!.postDelayed(HomeStatusUpdater(this), 2000)
        uiHandler!!.postDelayed(ServerPingTask(this), 180000)

        super.onResume()
    }

    /**
     * Hides the progress bar and fills in the company, device name and entry label from freshly
     * loaded VmsSettings.
     */
    fun refreshEntryDisplay() {
        entryInfo = VmsSettings.load(this@VMSHomeActivity)

        progressBar.visibility = View.GONE

        residenceNameView.text = entryInfo!!.getCompany()
        blockNameView.text = entryInfo!!.getDeviceName()
        Log.d(TAG, "The Entry Type is " + entryInfo!!.getEntryType())
        // Matched case-insensitively: "in" or "ENTRY_IN" gives label_entry, "out" or "ENTRY_OUT"
        // gives label_exit, and any other value leaves the label blank. A null entry type throws
        // here.
        entryView.text = if (entryInfo!!.getEntryType()!!.equals(VmsSettings.CheckDirection.IN.name, ignoreCase = true) || entryInfo!!.getEntryType()!!.equals(VmsSettings.CheckDirection.ENTRY_IN.name, ignoreCase = true)) {
            getString(R.string.label_entry)
        } else if (entryInfo!!.getEntryType()!!.equals(VmsSettings.CheckDirection.OUT.name, ignoreCase = true) || entryInfo!!.getEntryType()!!.equals(VmsSettings.CheckDirection.ENTRY_OUT.name, ignoreCase = true)) {
            getString(R.string.label_exit)
        } else {
            ""
        }
    }

    /**
     * Runs only once all permissions are held, from onCreate or onRequestPermissionsResult, and
     * turns the progress bar on until refreshEntryDisplay hides it.
     */
    fun initAfterPermissions() {
        progressBar.setVisibility(View.VISIBLE)
        // The returned value is kept in MobileIDActivity.sessionId; zero is the value that starts
        // the template sync below.
        MobileIDActivity.sessionId = FaceEngine.getInstance()!!.initEngine()

        settingsButton!!.setVisibility(View.VISIBLE)
        mobileIdGroup!!.visibility = View.GONE
        scannerBar.visibility = View.GONE
        mobileIdLabel.text = resources.getString(R.string.label_mobile_id)
        mobileIdView.text = CommonUtils.getMobileId(this@VMSHomeActivity)
        // isFaceActivate is true only when sessionId is 0; for example, a result of 0 stores true
        // and starts syncing, while 5 stores false and no sync loop starts.
        val flag = if (MobileIDActivity.sessionId != 0) false else true
        prefs.edit().putBoolean("isFaceActivate", flag).apply()

        // isRapidClick with 500 ms ignores a second tap that follows too soon, so a double tap
        // opens at most one admin screen.
        settingsButton!!.setOnClickListener {
            if(!CommonUtils.isRapidClick(500L))
            {
                if (adminAccessGranted) {
                    val intent = Intent(applicationContext, VMSAdminActivity::class.java)
                    intent.addFlags(FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                } else {
                    CommonUtils.showNotOnlineDialog(this)
                }
            }
        }

        // Returns to the home fragment from a scan or passcode screen, either by popping the back
        // stack or by pushing a fresh VmsHomeFragment.
        cancelButton.setOnClickListener {
            val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)

            // With a back stack, a scan fragment over two or more entries gets a new
            // VmsHomeFragment pushed instead of a pop; for example, FaceScanFragment at depth 2
            // leads to depth 3 with home on top.
            if (supportFragmentManager.backStackEntryCount > 0) {
                if (currentFragment is FaceScanFragment || currentFragment is FaceRecognitionFragment || currentFragment is ScannerFragment || currentFragment is VisitorScannerFragment) {
                    if (supportFragmentManager.backStackEntryCount > 1) {
                        var transaction = supportFragmentManager.beginTransaction()
                        val newFragment = VmsHomeFragment()
                        transaction.setCustomAnimations(
                            R.anim.fadein,
                            R.anim.fadeout,
                            R.anim.fadein,
                            R.anim.fadeout )
                        transaction.replace(R.id.fragment_container, newFragment)
                        transaction.addToBackStack(null)
                        transaction.commit()
                        return@setOnClickListener
                    }
                }
                // Reached for any fragment that is not a scan screen and for scan screens at depth
                // 1; one pop returns to the previous entry.
                supportFragmentManager.popBackStack()
            } else {
                // With an empty back stack, scan screens and PasscodeFragment are replaced by
                // home; any other fragment leaves the tap with no effect.
                if (currentFragment is FaceScanFragment || currentFragment is FaceRecognitionFragment || currentFragment is ScannerFragment || currentFragment is VisitorScannerFragment || currentFragment is PasscodeFragment) {
                    var transaction = supportFragmentManager.beginTransaction()
                    val newFragment = VmsHomeFragment()
                    transaction.setCustomAnimations(
                        R.anim.fadein,
                        R.anim.fadeout,
                        R.anim.fadein,
                        R.anim.fadeout )
                    transaction.replace(R.id.fragment_container, newFragment)
                    transaction.addToBackStack(null)
                    transaction.commit()
                    return@setOnClickListener
                }
            }
        }

        // Stored VmsSettings are cleared before asking the server for this master's settings.
        VmsSettings.clear(this@VMSHomeActivity)
        apiClient = OkHttpClient()
        val urlBuilder = CommonUtils.createVmsServiceUrl()
        urlBuilder.addQueryParameter("sAction", "getQFMasterSetting")
        urlBuilder.addQueryParameter("iQFMasterId", masterConfig!!.getMasterId())
        val url = urlBuilder.build()
        Log.d(VMSHomeActivity::class.java.simpleName, url.toString())
        val request = Request.Builder()
                .url(url)
                .build()
        // The response is handled off the main thread by KioskSettingCallback.
        apiClient.newCall(request).enqueue(KioskSettingCallback(this@VMSHomeActivity))

        // The first sync attempt runs right away on the main thread; after that syncRunnable keeps
        // reposting itself.
        if (MobileIDActivity.sessionId == 0) {
            syncRunnable.run()
            syncIcon.visibility = View.VISIBLE
            toggleSyncAnimation()
        }
    }

    /**
     * Each run may start a sync and always schedules the next run on refreshHandler, five minutes
     * after a sync attempt or five seconds while the flags are not yet set.
     */
    val syncRunnable: Runnable = object : Runnable {

        override fun run() {
            try {
                val currentFragment: Fragment? = supportFragmentManager.findFragmentById(R.id.fragment_container)
                if (currentFragment is VmsHomeFragment) {
                    // The sync icon pulses only while the home fragment is showing; scan screens
                    // keep it hidden.
                    syncIcon.visibility = View.VISIBLE
                    runOnUiThread (java.lang.Runnable {
                        toggleSyncAnimation()
                    })
                }

                // Example: enabledFlag true but faceAlgoReady false sets a 5,000 ms delay; both
                // true starts a download and sets 5000 * 60 = 300,000 ms.
                if (CommonUtils.enabledFlag && (CommonUtils.faceAlgoReady)) {
                    syncVisitorTemplates()
                    refreshIntervalMs = 5000 * 60
                }
                else
                {
                    refreshIntervalMs = 5 * 1000
                }
            } finally {
                // The finally block reposts even when the body throws, so the loop survives a
                // failed run, though the exception still reaches the caller.
                refreshHandler.postDelayed(this, refreshIntervalMs.toLong())
            }
        }
    }


    /**
     * Removing before posting keeps one pending timer at most, so each call pushes the screen
     * saver back by a full AppConfig.idleTimeoutMs.
     */
    fun resetScreenSaverTimer() {
        cancelScreenSaverTimer();

        val timeoutMillis = AppConfig.idleTimeoutMs.toLong();
        uiHandler.postDelayed(screenSaverRunnable, timeoutMillis);
    }

    fun cancelScreenSaverTimer() {
        uiHandler.removeCallbacks(screenSaverRunnable);
    }

    /**
     * Fades the sync icon between fully transparent and fully opaque, calling itself when each
     * fade ends.
     */
    fun toggleSyncAnimation() {
        try {
            // Only the exact values 0 and 1 start a fade; an alpha in between, as left by a
            // cancelled fade, starts nothing and ends the loop.
            if (syncIcon.alpha == 0.0f) {
                syncIcon.animate().alpha(1.0f).setListener(object: AnimatorListenerAdapter(){
                    override fun onAnimationEnd(animation: Animator) {
                        toggleSyncAnimation()
                    }
                })
            } else if (syncIcon.alpha == 1.0f) {
                syncIcon.animate().alpha(0.0f).setListener(object: AnimatorListenerAdapter(){
                    override fun onAnimationEnd(animation: Animator) {
                        toggleSyncAnimation()
                    }
                })
            }

        } catch (e: Exception) {
            Log.d("syncAnimation_exception", e.message!!)
        }
    }

    /**
     * Downloads all visitor face templates for this master, loads each valid one into FaceEngine
     * and records the visitor in the VisitorTemplate table.
     */
    fun syncVisitorTemplates() {
        // isSyncing works as a single-flight guard: it is cleared before the request and set again
        // by the failure path, the JSON error path or the delayed cleanup.
        if (!isSyncing) {
            return
        }
        isSyncing = false

        apiClient = OkHttpClient()
        val urlBuilder = CommonUtils.createVmsServiceUrl()
        urlBuilder.addQueryParameter("sAction", "getVisitorsFaceTemp")
        urlBuilder.addQueryParameter("iQFMasterId", masterConfig!!.getMasterId())
        val url = urlBuilder.build()
        Log.d("PINGSERVER", url.toString())
        val request = Request.Builder()
                .url(url)
                .build()
        apiClient.newCall(request).enqueue(object : Callback {
                            override fun onFailure(call: Call, e: IOException) {
                                // Html.fromHtml followed by toString drops the tags, so the dialog
                                // shows the two messages as plain text without the bold.
                                val Message: Spanned = Html.fromHtml(
                                        StringBuilder("<b>")
                                                .append(resources.getString(R.string.txt_no_internet_connection)).append("</b><br/><br/>")
                                                .append(resources.getString(R.string.txt_please_check_internet)).toString())

                                // Both logged branches below keep this alert dialog as the action
                                // to run.
                                var runFunc: Runnable = Runnable {
                                    CommonUtils.showIconDialog(this@VMSHomeActivity, Message.toString(), R.drawable.icn_alert_cone)
                                }
                                if (e is SocketTimeoutException) {
                                    Log.e(TAG, "Timeout Exception")
                                } else if (e is IOException) {
                                    Log.e(TAG, "IO Exception")
                                }
                                else {
                                    runFunc = Runnable { Toast.makeText(this@VMSHomeActivity, "Unable to sync template.", Toast.LENGTH_LONG).show() }
                                }

                                // OkHttp calls back on a worker thread, so the dialog is shown
                                // through runOnUiThread.
                                runOnUiThread(runFunc)
                                isSyncing = true
                                Log.d(TAG, "onSyncTemplateFailure: " + e.message)

                            }

                            // Runs on a worker thread; only a JSONException is caught here.
                            override fun onResponse(call: Call, response: Response) {
                                try {
                                    val responseBody = response.body

                                    if (responseBody != null) {
                                        val responseJson = JSONObject(responseBody.string())
                                        val status = responseJson.getString("status")
                                        if (status.equals("success", ignoreCase = true)) {
                                            val data = responseJson.getString("data").replace("\\\\u", "\\u")
                                            val jsonArray = JSONArray(data)

                                            // The VisitorTemplate table is dropped and recreated
                                            // only when dbClear returns 0; with any other result
                                            // the old rows stay and new rows are added to them.
                                            val iReturn = ZKSyvaZoService.dbClear(deviceHandle)
                                            if (iReturn == 0) {
                                                val db = dbHelper!!.writableDatabase
                                                db.execSQL("DROP TABLE IF EXISTS VisitorTemplate")
                                                db.execSQL("CREATE TABLE VisitorTemplate (conversation_id INTEGER PRIMARY KEY, visitor_name VARCHAR, visitor_id VARCHAR, visitation_id VARCHAR)")
                                                Log.d("CLEARDB", "SUCCESS")
                                            }

                                            Log.d(TAG, "onResponse: " + request.toString())

                                            // Walks indices 0 up to the array length; n is the
                                            // length because m starts at 0.
                                            var m = 0
                                            val n = jsonArray.length() + m
                                            while (m < n) {
                                                val visitorTemp = jsonArray.getJSONObject(m)

                                                val visitorId = visitorTemp.optString("visitorId")
                                                val visitationId = visitorTemp.optString("visitationId")
                                                val visitorName = visitorTemp.optString("name")
                                                val faceTemp = visitorTemp.optString("faceTemp")

                                                // Entries are skipped when faceTemp is empty, "0" or
                                                // "R" in any case, or when either id is not an
                                                // integer; for example, visitorId "12" with
                                                // visitationId "abc" is skipped.
                                                if (!TextUtils.isEmpty(faceTemp) && !faceTemp.equals("0", ignoreCase = true) && !faceTemp.equals("R", ignoreCase = true)
                                                        && visitorId.toIntOrNull() != null && visitationId.toIntOrNull() != null) {
                                                    val bytes = faceTemp.toByteArray()
                                                    // The template is decoded as base64 with no line
                                                    // wrapping, and a row is written to SQLite only
                                                    // after FaceEngine accepts it under visitorId.
                                                    val template = Base64.decode(bytes, Base64.NO_WRAP)

                                                    // add template to face engine
                                                    if (FaceEngine.getInstance()!!.addTemplate(visitorId.toInt(), template)) {
                                                        Log.d(TAG, "onResponse: add visitor template successful")
                                                        // add to sqlite3
                                                        if (dbHelper!!.addVisitor(visitorName, visitorId.toInt(), visitationId.toInt())) {
                                                            Log.d(TAG, "add sqlite success")
                                                        } else {
                                                            Log.d(TAG, "add sqlite fail")
                                                        }
                                                    } else {
                                                        Log.d(TAG, "onResponse: add visitor template failed")
                                                    }
                                                }
                                                ++m
                                            }
                                        }

                                        // Runs on the main looper 2 s after any response with a
                                        // body, whatever its status, stopping the pulse, hiding
                                        // the icon and reopening the guard.
                                        Handler(Looper.getMainLooper()).postDelayed(Runnable {
                                            syncIcon.animate().cancel();
                                            syncIcon.visibility = View.INVISIBLE
                                            isSyncing = true;
                                        }, 2000);
                                    }
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                    // A malformed payload reopens the guard at once, so the next
                                    // run may try again.
                                    isSyncing = true
                                }
                            }
                        })

    }

    /**
     * Builds the pattern from the date and time formats joined by ", "; for example, "dd MMM" and
     * "HH:mm" give "dd MMM, HH:mm", formatted in the stored language's locale.
     */
    fun updateDateText() {
        val cal = Calendar.getInstance()

        // date
        val dayFormat = SimpleDateFormat(appSettings!!.dateFormat + ", " + appSettings!!.timeFormat, Locale(appSettings!!.getLanguage()))
        dateView.text = dayFormat.format(cal.time)
    }

    /**
     * Runs ScreenSaverDownloadTask, so the file work happens off the main thread.
     */
    fun startVideoDownload(url: String) {
        val downloadTask = ScreenSaverDownloadTask(this@VMSHomeActivity)
        downloadTask.execute(url)
    }

    /**
     * Empties the screen saver video folder and queues the new video with DownloadManager; the
     * transfer itself then runs in the system download service.
     */
    inner class ScreenSaverDownloadTask(context: Context) : AsyncTask<Any?, Any?, Any?>() {

        override fun doInBackground(vararg params: Any?): Any? {
            val url = params[0] as String
            // Creates Download/QFMasterApp on external storage if it is missing, with mkdirs also
            // making parent folders.
            val appFolder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/QFMasterApp")

            if (!appFolder.exists()) {
                appFolder.mkdirs()
            }

            // Deletes every file directly inside ScreenSaverVideo, so only the newly queued video
            // stays there.
            val dir = File(Environment.getExternalStorageDirectory().toString() + "/Download/QFMasterApp/ScreenSaverVideo/")
            val files = dir.list()
            if (dir.isDirectory) {
                for (i in files.indices) {
                    val file = File(dir, files[i])
                    file.delete()
                }
            }

            val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            val video = Uri.parse(url)

            Log.d(TAG, "lastpathsegment: " + video.lastPathSegment + " path: " + video.path + " host: " + video.host)
            val request = DownloadManager.Request(video)

            request.setMimeType("video/*")
            // The file keeps the URL's last path segment as its name; for example, a URL ending in
            // intro.mp4 is saved as ScreenSaverVideo/intro.mp4.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "/QFMasterApp/ScreenSaverVideo/" + video.lastPathSegment)
            dm.enqueue(request)

            // Always null, so onPostExecute always logs "File downloaded", which only means the
            // request was queued.
            return null
        }

        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun onPostExecute(result: Any?) {
            if (result != null) {
                Log.d(TAG, "Download error: $result")
            } else {
                Log.d(TAG, "File downloaded")
            }
        }
    }

    /**
     * Shows a new VmsHomeFragment with no back stack entry, unlike the cancel button's
     * replacements.
     */
    fun replaceWithMainFragment() {
        val newFragment = VmsHomeFragment()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragment_container, newFragment)
        // commitAllowingStateLoss lets the swap go through even after the activity state has been
        // saved, at the cost of losing it if the activity is recreated.
        transaction.commitAllowingStateLoss()
    }

    override fun onPause() {
        super.onPause()
        // Removing every callback stops the screen saver timer and the tasks posted in onResume
        // while paused; onResume posts them again.
        uiHandler.removeCallbacksAndMessages(null)
    }

    override fun onBackPressed() {
        // Back button is disabled on this screen
    }

    /**
     * Handles the answer to request code 1 sent from onCreate and from this method itself.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        val permissionsRequired = arrayOf<String>(
                Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)

        // All five results must be granted. A denial, or an empty result from a cancelled request,
        // asks again with the same array while the user can still be asked, so the prompt repeats
        // until everything is granted.
        if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[1] == PackageManager.PERMISSION_GRANTED
                && grantResults[2] == PackageManager.PERMISSION_GRANTED
                && grantResults[3] == PackageManager.PERMISSION_GRANTED
                && grantResults[4] == PackageManager.PERMISSION_GRANTED)
        {
            // Same setup that onCreate runs directly when every permission was already held.
            initAfterPermissions()
        }
        else if (CommonUtils.canAskAgain(this, permissions))
        {
            requestPermissions(permissions, 1);
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Called for each touch or key event sent to this activity, so the screen saver appears only
     * after a full idle period with no input.
     */
    override fun onUserInteraction() {
        super.onUserInteraction()
        resetScreenSaverTimer()
    }

    /**
     * Flags are written again on regaining focus, for example after a dialog or another activity,
     * since bar visibility can be reset while focus is away.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            window.decorView.systemUiVisibility = (
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION //hide
                            or View.SYSTEM_UI_FLAG_FULLSCREEN    //hide
                            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    )
        }
    }

    /**
     * isSyncing is static, so every instance of this activity shares one single-flight guard for
     * the template sync.
     */
    companion object {
        @JvmField
        val TAG = VMSHomeActivity::class.java.simpleName

        // sync template
        @JvmField
        var isSyncing = true
        /**
         * Delay before the next syncRunnable run; it starts at 300,000 ms and each run overwrites
         * it with 300,000 or 5,000.
         */
        var refreshIntervalMs = 300000
    }
}
