/*
 * Runs the home screen of a full-screen device. Once the five listed permissions are granted, it
 * starts the face engine, wires the settings and cancel buttons, clears the device settings and
 * fetches the master settings through KioskSettingsCallback. A self-rescheduling sync loop on the
 * main handler downloads user templates while the shared-preference flag pendingSync is true,
 * rewrites the UserTemplate table, feeds the stored templates to FaceEngine and clears the flag
 * only on success. The screen-saver, home-refresh and server-ping tasks share screenSaverHandler:
 * user interaction restarts the idle timer, onPause drops all of these tasks, and onResume posts
 * them again.
 */
package com.ixririx.qfmaster.platformITT.home

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.ixririx.qfmaster.R
import com.ixririx.qfmaster.platformITT.admin.ITTAdminActivity
import com.ixririx.qfmaster.sharedActivity.MobileIDActivity
import com.ixririx.qfmaster.sharedActivity.ScreenSaverActivity
import com.ixririx.qfmaster.utils.MyFirebaseMessagingService
import com.ixririx.qfmaster.utils.`object`.Template
import common.LocaleUtils
import app.checkin.result.FaceScanFragment as FaceRecognitionFragment
import app.checkin.result.HomeFragment
import app.checkin.result.HomeRefresher
import app.checkin.result.KioskSettingsCallback
import app.checkin.result.NetworkStateCallback
import app.checkin.result.PasswordFragment
import app.checkin.result.ScannerFragment
import app.checkin.result.ServerPingTask
import app.checkin.result.PasswordFragment as SettingsFragment2
import app.itt.data.AccessStatus
import app.itt.data.AdminSettings
import app.itt.data.DeviceSettings
import app.itt.data.SessionSettings
import app.itt.data.TemplateDbHelper
import app.alerts.AppConfig
import app.alerts.CommonUtils
import app.syvazo.FaceEngine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ITTHomeActivity : AppCompatActivity() {
    /**
     * Reloaded in onResume so that changes saved while another screen was in front are picked up.
     */
    private lateinit var appConfig: AdminSettings
    /**
     * Reloaded on each updateEntryType call; supplies the description and entryType shown in the
     * header.
     */
    private lateinit var accessState: DeviceSettings
    private lateinit var context: Context
    private lateinit var dateText: TextView
    lateinit var batteryLevelText: TextView
    lateinit var batteryIcon: ImageView
    lateinit var cancelButton: ImageView
    lateinit var settingsButton: ImageView
    lateinit var titleGroup: Group
    private lateinit var mobileIdGroup: Group
    /**
     * Replaced with a fresh client before each sync and each settings request.
     */
    private var httpClient: OkHttpClient = OkHttpClient()
    private lateinit var progressBar: ProgressBar
    private lateinit var scannerBar: View
    lateinit var statusView: View
    private lateinit var mobileIdLabel: TextView
    private lateinit var entryText: TextView
    private lateinit var residenceNameText: TextView
    private lateinit var blockNameText: TextView
    private lateinit var mobileIdText: TextView
    private lateinit var syncIcon: ImageView
    /**
     * Stops screenSaverRunnable from starting a second screen saver until onResume resets the
     * flag.
     */
    private var screenSaverShown = false
    @JvmField
    var isAdminMode = true
    private lateinit var templateDb: TemplateDbHelper
    /**
     * Created on the main thread in onCreate, so syncRunnable and the UI work inside it run on the
     * main thread.
     */
    private lateinit var handler: Handler
    private lateinit var connectivityManager: ConnectivityManager
    /**
     * Created on the first onResume and reused afterwards; onDestroy unregisters it.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Holds the pendingSync and isFaceActivate flags that the sync logic and setupMobileIdView
     * read and write.
     */
    private lateinit var prefs: SharedPreferences
    private lateinit var qfSettings: SessionSettings
    @JvmField
    var pendingTemplate: AccessStatus.AccessUser? = null

    /**
     * Carries the screen-saver, HomeRefresher and ServerPingTask posts; onPause clears every
     * message on it.
     */
    var screenSaverHandler = Handler()
    /**
     * Fires after AppConfig.idleTimeoutMs without interaction. The flag is set even when a screen
     * saver was already started, so later firings do nothing until onResume clears it.
     */
    private var screenSaverRunnable = Runnable {
        if (!screenSaverShown) {
            val screenSaverIntent = Intent(applicationContext, ScreenSaverActivity::class.java)
            screenSaverIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            screenSaverIntent.putExtra("platform", "itt")
            startActivity(screenSaverIntent)
        }
        screenSaverShown = true
    }

    companion object {
        val LOG_TAG = ITTHomeActivity::class.java.simpleName
        /**
         * Delay in milliseconds before the next syncRunnable run: 5 * 60 * 1000 = 300000 (five
         * minutes) after a sync attempt, and 5000 while the face algorithm is not ready. It lives
         * in the companion, so every instance shares it.
         */
        var syncDelay = 5 * 60 * 1000
    }

    /**
     * Each run may start a sync and then posts itself again on handler, so the chain keeps going
     * until onDestroy removes it.
     */
    private var syncRunnable: Runnable = object : Runnable {
        override fun run() {
            try {
                // The blinking sync icon is shown only while HomeFragment is in the container.
                val myFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
                if (myFragment is HomeFragment) {
                    syncIcon.visibility = View.VISIBLE
                    runOnUiThread { animateSyncIcon() }
                }
                // Example: if either flag is false, syncTemplates is skipped and the next check
                // comes 5000 ms later. Once both flags are true, a sync is attempted and the next
                // run waits 300000 ms.
                syncDelay =
                    if (CommonUtils.enabledFlag && CommonUtils.faceAlgoReady) {
                        syncTemplates()
                        5 * 60 * 1000
                    } else 5000
            } finally {
                // Placed in finally so that an exception in the body still reschedules the loop.
                handler.postDelayed(this, syncDelay.toLong())
            }
        }
    }

    /**
     * Downloads every user for the stored QF setting id and rebuilds the local template table.
     * Does nothing while pendingSync is false. Success clears the flag 2000 ms later, while a
     * server error or bad JSON sets it back to true, so the next syncRunnable run or onResume
     * requests again.
     */
    private fun syncTemplates() {
        if (prefs.getBoolean("pendingSync", false)) {
            httpClient = OkHttpClient()
            var url = CommonUtils.createServiceUrl()
                .addQueryParameter("sAction", "getUsersQF")
                .addQueryParameter("iQFSettingId", qfSettings.qfSettingId).build()
            Log.d(LOG_TAG, url.toString())
            var request = Request.Builder().url(url).build()
            var call = httpClient.newCall(request)
            var callback = object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    try {
                        // A null body skips all handling, which leaves pendingSync and the icon as
                        // they were.
                        response.body?.run {

                            // The reply is read as an object with a message and a data field,
                            // where data holds a JSON array encoded as a string.
                            var json = JSONObject(string())
                            if (json.getString("message").equals("success", true)) {
                                val arr = JSONArray(
                                    json.getString("data").replace("\\\\u", "\\u")
                                )
                                // Every row is deleted before any user is saved, so a failure
                                // partway through leaves the table holding only the users
                                // processed so far.
                                templateDb.writableDatabase.delete("UserTemplate", null, null)

                                for (i in 0 until arr.length()) {
                                    var user = AccessStatus.AccessUser(arr.getJSONObject(i))
                                    templateDb.saveUserTemplate(user)
                                    // A null templateId becomes the text null through toString,
                                    // and so does a server value of the text null. Those users get
                                    // flag 0 and all others get 1.
                                    if (user.templateId.toString()
                                            .equals("null", ignoreCase = true)
                                    ) {

                                        templateDb.setTemplateAdded(user.userId.toString(), 0)
                                    } else {

                                        templateDb.setTemplateAdded(user.userId.toString(), 1)
                                    }
                                    // Runs once per user: after each save, every template that
                                    // getTemplates(1) returns is handed to FaceEngine, its Base64
                                    // text decoded without line wrapping.
                                    val templates = templateDb.getTemplates(1)
                                    Log.d("USERTEMPLATECOUNT", templates.size.toString())
                                    if (templates.isNotEmpty()) {
                                        for (i in templates.indices) {
                                            FaceEngine.getInstance().addTemplate(
                                                (templates[i] as Template).uid,
                                                Base64.decode(
                                                    (templates[i] as Template).template,
                                                    Base64.NO_WRAP
                                                )
                                            )
                                        }
                                    }
                                }

                                // Posted to the main looper because onResponse runs on an OkHttp
                                // worker thread. The icon stays visible for 2000 ms more before it
                                // is hidden and pendingSync is cleared.
                                Handler(Looper.getMainLooper()).postDelayed(
                                    Runnable {
                                        syncIcon.animate().cancel()
                                        syncIcon.visibility = View.INVISIBLE
                                        prefs.edit().putBoolean("pendingSync", false).apply()
                                    },
                                    2000
                                )
                            } else {
                                // Any message other than success (compared ignoring case) is
                                // logged, and the sync stays marked as pending.
                                var errorMsg = json.getString("message")
                                Log.e(LOG_TAG, "Error: $errorMsg")
                                runOnUiThread { syncIcon.animate().cancel()
                                syncIcon.visibility = View.INVISIBLE }
                                prefs.edit().putBoolean("pendingSync", true).apply()
                            }
                        }
                    } catch (ex: JSONException) {
                        ex.printStackTrace()
                        // Bad JSON stops the icon the same way as a server error and keeps the
                        // sync pending.
                        runOnUiThread { syncIcon.animate().cancel()
                        syncIcon.visibility = View.INVISIBLE }
                        prefs.edit().putBoolean("pendingSync", true).apply()
                    }
                }

                // A network failure shows an alert dialog built from two string resources and
                // leaves pendingSync untouched. Calling toString on the Html result drops the bold
                // styling but keeps the text and the line breaks from the br tags.
                override fun onFailure(call: Call, e: IOException) {
                    var spannedHtml = Html.fromHtml(buildString {
                        append("<b>")
                        append(resources.getString(R.string.txt_no_internet_connection))
                        append("</b><br/><br/>")
                        append(resources.getString(R.string.txt_please_check_internet))
                    })
                    val updateMessageRunnable: Runnable = Runnable {
                        CommonUtils.showIconDialog(
                            this@ITTHomeActivity, spannedHtml.toString(),
                            R.drawable.icn_alert_cone
                        )
                    }
                    if (e is SocketTimeoutException) {
                        Log.e(LOG_TAG, "Timeout Exception")
                        runOnUiThread(updateMessageRunnable)
                    } else if (e is IOException) {
                        Log.e(LOG_TAG, "IO Exception")
                        runOnUiThread(updateMessageRunnable)
                    } else {
                        runOnUiThread {
                            Toast.makeText(this@ITTHomeActivity, "Unable to sync template.", Toast.LENGTH_LONG).show()
                        }
                    }
                    // syncRunnable retries while pendingSync stays true.
                }
            }
            call.enqueue(callback)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Hide navigation bar and make app full screen
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        // Whenever the system shows the bars again, this listener sets the immersive flags back at
        // once.
        window.decorView.setOnSystemUiVisibilityChangeListener {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        }
        setContentView(R.layout.activity_inb_vms_home)
        context = this
        // Read by syncRunnable, syncTemplates, onResume and setupMobileIdView.
        prefs = getSharedPreferences("system_preference", Context.MODE_PRIVATE)
        templateDb = TemplateDbHelper(applicationContext)
        qfSettings = SessionSettings.load(this)
        appConfig = AdminSettings.load(this)
        accessState = DeviceSettings.load(this)
        // Handler() binds to the current looper, which here is the main one.
        handler = Handler()
        connectivityManager =
            context.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // Gives the messaging service a context that outlives this activity.
        MyFirebaseMessagingService.appContext = applicationContext
        // Forces a template download on the first sync after launch, whatever flag value was saved
        // before.
        prefs.edit().putBoolean("pendingSync", true).apply()

        LocaleUtils.setLocale(
            resources,
            appConfig.language
        )
        
        cancelButton = findViewById(R.id.btn_cancel)
        dateText = findViewById(R.id.tv_date)
        batteryLevelText =
            findViewById(R.id.tv_battery_level)
        batteryIcon =
            findViewById(R.id.iv_battery)
        settingsButton = findViewById(R.id.btnSettings)
        mobileIdText = findViewById(R.id.tv_mobile_id)
        titleGroup =
            findViewById<Group>(R.id.group_hometitle)
        mobileIdGroup = findViewById(R.id.group_mobileID)
        scannerBar = findViewById(R.id.v_scannerBar)
        statusView = findViewById(R.id.v_status)
        residenceNameText = findViewById(R.id.tv_residence_name)
        blockNameText = findViewById(R.id.tv_block_name)
        entryText = findViewById(R.id.tv_entry)
        val fragmentContainer =
            findViewById<FrameLayout>(R.id.fragment_container)
        val fragmentContainerInitialisation =
            findViewById<FrameLayout>(R.id.fragment_container_initialisation)
        val swipeRefreshLayout =
            findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        progressBar = findViewById(R.id.pb_home)
        syncIcon = findViewById(R.id.ivSync)
        mobileIdLabel = findViewById(R.id.label_mobile_id)
        // Crash reports are tagged with the setting id and the device's mobile id; the three build
        // flags are fixed values here.
        FirebaseCrashlytics.getInstance().setCustomKey("QfSettingId", qfSettings.qfSettingId)
        FirebaseCrashlytics.getInstance().setCustomKey("mobileID", CommonUtils.getMobileId(this))
        FirebaseCrashlytics.getInstance().setCustomKey("isTestFlight", false)
        FirebaseCrashlytics.getInstance().setCustomKey("isDevelopment", false)
        FirebaseCrashlytics.getInstance().setCustomKey("isLiveServer", true)

        // setupMobileIdView runs only when all five permissions are held. Otherwise the request
        // with code 1 continues in onRequestPermissionsResult.
        var permissions = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        if (CommonUtils.hasPermissions(this, *permissions)) {
            setupMobileIdView()
        } else {
            requestPermissions(permissions, 1)
        }
    }

    /**
     * Stops the sync loop. The tasks on screenSaverHandler were already removed in onPause.
     */
    override fun onDestroy() {
        connectivityManager.unregisterNetworkCallback(networkCallback!!)
        handler.removeCallbacks(syncRunnable)
        super.onDestroy()
    }


    override fun onResume() {
        Log.d(LOG_TAG, "onResume")
        // Settings are reloaded on each resume, so updateDate and updateEntryType see values saved
        // while another screen was in front.
        appConfig = AdminSettings.load(this)
        accessState = DeviceSettings.load(this)

        // Syncs at once on resume, under the same two readiness flags, instead of waiting for the
        // next syncRunnable run.
        if (prefs.getBoolean(
                "pendingSync",
                true
            ) && CommonUtils.enabledFlag && CommonUtils.faceAlgoReady
        ) {
            syncTemplates()
        }

        // Hidden here; syncRunnable shows it again on its next run if HomeFragment is in the
        // container.
        syncIcon.visibility = View.INVISIBLE
        updateEntryType()

        // Created once and reused for every registration.
        if (networkCallback == null) {
            networkCallback = NetworkStateCallback(this)
        }
        var builder = NetworkRequest.Builder()
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        var networkRequest = builder.build()
        // Registration runs on every resume with the same callback object, and any exception it
        // raises is only logged.
        try {
            connectivityManager.registerNetworkCallback(
                networkRequest,
                networkCallback!!
            )
        } catch (ex: Exception) {
            Log.d(LOG_TAG, ex.message ?: "")
        }

        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        // Allows one screen-saver start per resume.
        screenSaverShown = false
        resetScreenSaverTimer()
        // HomeRefresher runs 2000 ms after resume and ServerPingTask 180000 ms (three minutes)
        // after. onPause discards both, and they are posted again on the next resume.
        screenSaverHandler.postDelayed(HomeRefresher(this), 2000)
        screenSaverHandler.postDelayed(ServerPingTask(this), 180000)
        super.onResume()
    }

    /**
     * Reloads the device settings, shows their description and a direction label, and hides the
     * progress bar that setupMobileIdView shows. Example: an entryType of in or IN gives
     * label_entry, out gives label_exit, and any other text gives an empty label.
     */
    public fun updateEntryType() {
        accessState = DeviceSettings.load(this)
        progressBar.visibility = View.GONE
        blockNameText.setText(accessState.description)
        Log.d(LOG_TAG, "The Entry Type is " + accessState.entryType)
        entryText!!.text = if (accessState.entryType!!.equals(
                DeviceSettings.EntryDirection.IN.name,
                true
            )
        ) getString(R.string.label_entry) else if (accessState.entryType!!.equals(
                DeviceSettings.EntryDirection.OUT.name,
                true
            )
        ) getString(R.string.label_exit) else ""
    }

    /**
     * Called only once the permissions are granted. Starts the face engine and stores its session
     * id on MobileIDActivity, then sets up the buttons. It then clears the device settings and
     * requests the master settings, with KioskSettingsCallback handling the reply. The sync loop
     * starts only when the session id is 0.
     */
    fun setupMobileIdView() {
        progressBar.visibility = View.VISIBLE
        MobileIDActivity.sessionId = FaceEngine.getInstance().initEngine()

        settingsButton.visibility = View.VISIBLE
        mobileIdGroup.visibility = View.GONE/* hide mobile ID group view */
        scannerBar.visibility = View.GONE

        mobileIdLabel.text = resources.getString(R.string.label_mobile_id)
        mobileIdText.text = CommonUtils.getMobileId(this)

        // isFaceActivate is true exactly when the session id is 0, the same case that starts
        // syncRunnable below.
        prefs.edit()
            .putBoolean("isFaceActivate", if (MobileIDActivity.sessionId != 0) false else true)
            .apply()

        settingsButton.setOnClickListener {
            // Taps that come closer together than 500 ms are ignored.
            if (!CommonUtils.isRapidClick(500L)) {
                if (isAdminMode) {
                    var intent = Intent(applicationContext, ITTAdminActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                } else CommonUtils.showNotOnlineDialog(this@ITTHomeActivity)
            }
        }
        cancelButton.setOnClickListener {
            // With a non-empty back stack and one of the input screens on top, a fresh
            // HomeFragment is added on top when there is more than one entry, and the single entry
            // is popped otherwise. Any other fragment on top is simply popped. SettingsFragment2
            // and FaceRecognitionFragment are import aliases of PasswordFragment and
            // FaceScanFragment.
            val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
            if (supportFragmentManager.backStackEntryCount > 0) {
                if (fragment is SettingsFragment2 || fragment is FaceRecognitionFragment || fragment is ScannerFragment) {
                    if (supportFragmentManager.backStackEntryCount > 1) {
                        supportFragmentManager.beginTransaction().apply {
                            setCustomAnimations(
                                R.anim.fadein,
                                R.anim.fadeout,
                                R.anim.fadein,
                                R.anim.fadeout
                            )
                            add(R.id.fragment_container, HomeFragment(), null)
                            addToBackStack(null)
                            commit()
                        }
                    } else {
                        supportFragmentManager.popBackStack()
                    }
                } else {
                    supportFragmentManager.popBackStack()
                }
            } else if (fragment is SettingsFragment2 || fragment is FaceRecognitionFragment || fragment is ScannerFragment || fragment is PasswordFragment) {
                supportFragmentManager.beginTransaction()
                    .apply {
                        setCustomAnimations(
                            R.anim.fadein,
                            R.anim.fadeout,
                            R.anim.fadein,
                            R.anim.fadeout
                        )
                        add(R.id.fragment_container, HomeFragment(), null)
                        addToBackStack(null)
                        commit()
                    }
            }
        }

        // The same settings refresh as on the admin screen, but KioskSettingsCallback handles the
        // reply.
        DeviceSettings.clear(this)
        httpClient = OkHttpClient()
        var url = CommonUtils.createServiceUrl()
            .addQueryParameter("sAction", "getQFMasterSetting")
            .addQueryParameter("iQFSettingId", qfSettings.qfSettingId).build()
        Log.d(ITTHomeActivity::class.java.simpleName, url.toString())
        var request = Request.Builder().url(url).build()
        var call = httpClient.newCall(request)
        var callback = KioskSettingsCallback(this)
        call.enqueue(callback)


        // Calling run directly makes the first check now; after that the runnable keeps
        // rescheduling itself.
        if (MobileIDActivity.sessionId == 0) {
            syncRunnable.run()
        }
    }

    /**
     * The pattern joins the two configured formats with a comma and a space. For example, dd MMM
     * yyyy and HH:mm give dd MMM yyyy, HH:mm, with month names in appConfig.language.
     */
    public fun updateDate() {
        var calender = Calendar.getInstance()
        var locale: Locale = Locale(appConfig.language)
        var formatter = SimpleDateFormat(
            "${appConfig.dateFormat}, ${appConfig.timeFormat}",
            locale
        )
        dateText.text = formatter.format(calender.time)
    }

    /**
     * commitNow attaches the fragment before returning; with no back stack entry, it cannot be
     * popped.
     */
    public fun showHomeFragment() {
        supportFragmentManager.beginTransaction()
            .add(R.id.fragment_container, HomeFragment(), null).commitNow()
    }

    fun hideSettings() {
        settingsButton.visibility = View.INVISIBLE
    }

    /**
     * Also hides the sync icon, so each interaction that goes through resetScreenSaverTimer hides
     * it until syncRunnable shows it again.
     */
    public fun cancelScreenSaverTimer() {
        screenSaverHandler.removeCallbacks(screenSaverRunnable)
        syncIcon.visibility = View.INVISIBLE
    }


    /**
     * Called from onResume and onUserInteraction, so every touch pushes the screen saver a full
     * AppConfig.idleTimeoutMs further away.
     */
    fun resetScreenSaverTimer() {
        cancelScreenSaverTimer()
        screenSaverHandler.postDelayed(screenSaverRunnable, AppConfig.idleTimeoutMs.toLong())
    }

    /**
     * Fades alpha between 0 and 1 and calls itself when each fade ends, so the blink runs until
     * the animation is cancelled. An alpha in between, as left by a cancel mid-fade, matches
     * neither branch and starts nothing.
     */
    fun animateSyncIcon() {
        try {
            if (syncIcon.alpha == 0F) {
                syncIcon.animate().alpha(1F).setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        animateSyncIcon()
                    }
                })
            } else if (syncIcon.alpha == 1F) {
                syncIcon.animate().alpha(0F).setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        animateSyncIcon()
                    }
                })
            }
        } catch (ex: Exception) {
            Log.d("syncAnimation_exception", ex.message ?: "")
        }
    }


    /**
     * The back key is ignored; leaving the input screens goes through the cancel button.
     */
    override fun onBackPressed() {}

    override fun onPause() {
        super.onPause()
        // Removes every pending task on screenSaverHandler, including the screen-saver,
        // HomeRefresher and ServerPingTask posts. The sync loop on handler keeps running.
        screenSaverHandler.removeCallbacksAndMessages(null)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        val requiredPermissions = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        // Requires the first five results to be granted. A denial requests the permissions again
        // while the user can still be asked.
        if (grantResults.isNotEmpty()
            && grantResults[0] == PackageManager.PERMISSION_GRANTED
            && grantResults[1] == PackageManager.PERMISSION_GRANTED
            && grantResults[2] == PackageManager.PERMISSION_GRANTED
            && grantResults[3] == PackageManager.PERMISSION_GRANTED
            && grantResults[4] == PackageManager.PERMISSION_GRANTED
        ) {
            setupMobileIdView()
        } else if (CommonUtils.canAskAgain(this, permissions)) {
            // Asks again for the permissions named in this result, under the same request code.
            requestPermissions(permissions, 1)
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    public override fun onUserInteraction() {
        super.onUserInteraction()
        // Any touch or key press restarts the idle countdown.
        resetScreenSaverTimer()
    }

    public override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Restores the immersive flags whenever focus returns, such as after a dialog closes.
        if (hasFocus) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        }
    }
}
