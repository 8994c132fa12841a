/*
 * Runs the INB home screen: a full-screen activity that keeps the display on, shows account
 * details and the date, hosts home, scanner and check-in fragments, and opens a screen saver after
 * idle time. onCreate loads the session, admin settings and device settings and records
 * Crashlytics keys. It calls setupHome once camera, location and storage permissions are granted,
 * otherwise it asks for them and continues in onRequestPermissionsResult. setupHome starts
 * periodic tasks on a Handler and requests the account setting, whose reply goes to
 * DeviceInfoCallback; the companion helpers let such callbacks refresh the date, the account
 * labels and the home fragment. An idle timer, restarted on each user interaction and on resume
 * and cancelled on pause, starts the screen saver once per idle period. onResume registers a
 * network callback that onDestroy unregisters.
 */
package com.ixririx.qfmaster.platformINB.home

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.crashlytics.FirebaseCrashlytics

import com.ixririx.qfmaster.R
import com.ixririx.qfmaster.platformINB.admin.INBAdminActivity
import com.ixririx.qfmaster.sharedActivity.ScreenSaverActivity
import com.ixririx.qfmaster.utils.MyFirebaseMessagingService

import app.alerts.CommonUtils
import app.alerts.AppConfig
import app.home.CheckInPasswordFragment
import app.home.DeviceInfoCallback
import app.home.HomeFragment
import app.home.HomeRefreshTask
import app.home.HorusScannerFragment
import app.home.NetworkStatusCallback
import app.home.PingRunnable
import app.settings.AdminSettings
import app.settings.DeviceSettings
import app.settings.MasterSession
import common.LocaleUtils
import okhttp3.OkHttpClient
import okhttp3.Request

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class INBHomeActivity : AppCompatActivity() {

    /**
     * Reloaded from storage in onCreate, onResume and each updateAccountInfo call, so it holds the
     * latest saved values rather than a one-time snapshot.
     */
    lateinit var account: DeviceSettings
    lateinit var mobileIdText: TextView
    lateinit var dateText: TextView
    lateinit var batteryLevelText: TextView
    lateinit var settingsButton: ImageView
    lateinit var mobileIdGroup: Group
    lateinit var cancelButton: ImageView
    lateinit var scannerBar: View
    lateinit var statusView: View
    lateinit var residenceNameText: TextView
    lateinit var blockNameText: TextView
    lateinit var entryText: TextView
    lateinit var batteryIcon: ImageView
    lateinit var progressBar: ProgressBar
    /**
     * Set to this activity in onCreate and used to get the connectivity service.
     */
    lateinit var context: Context

    /**
     * Guards idleRunnable so only one ScreenSaverActivity starts per idle period; onResume resets
     * it when the user comes back.
     */
    var screenSaverStarted = false
    @JvmField
    var adminEnabled = false
    @JvmField
    var cachedUser: String? = null
    @JvmField
    var cachedKey: String? = null
    @JvmField
    var cachedName: String? = null

    lateinit var session: MasterSession
    lateinit var config: AdminSettings
    var httpClient: OkHttpClient = OkHttpClient()

    lateinit var connectivityManager: ConnectivityManager
    /**
     * Created in onResume on first use and kept, so the same instance is registered each time and
     * is the one unregistered in onDestroy.
     */
    var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity,
     * which is the main thread, so idleRunnable runs there.
     */
    var idleHandler = Handler()

    // Opens the screen saver once the idle timeout has passed
    val idleRunnable = Runnable {
        if (!screenSaverStarted) {
            val intent = Intent(applicationContext, ScreenSaverActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("platform", "inb")
            startActivity(intent)
            screenSaverStarted = true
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

        val uiOptions = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        window.decorView.systemUiVisibility = uiOptions

        setContentView(R.layout.activity_inb_vms_home)
        this.context = this

        session = MasterSession.load(this)
        config = AdminSettings.load(this)
        account = DeviceSettings.load(this)

        // Fetched once here; onResume registers the network callback with it and onDestroy
        // unregisters it.
        connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Hands the messaging service the application context, which outlives this activity.
        MyFirebaseMessagingService.appContext = applicationContext

        LocaleUtils.setLocale(resources, config.language)

        // Starting the timer before the views are bound is fine, because idleRunnable only needs
        // applicationContext.
        restartIdleTimer()
        cancelButton = findViewById(R.id.btn_cancel)
        dateText = findViewById(R.id.tv_date)
        batteryLevelText = findViewById(R.id.tv_battery_level)
        batteryIcon = findViewById(R.id.iv_battery)
        settingsButton = findViewById(R.id.btnSettings)
        mobileIdText = findViewById(R.id.tv_mobile_id)
        mobileIdGroup = findViewById(R.id.group_mobileID)
        scannerBar = findViewById(R.id.v_scannerBar)
        statusView = findViewById(R.id.v_status)
        residenceNameText = findViewById(R.id.tv_residence_name)
        blockNameText = findViewById(R.id.tv_block_name)
        entryText = findViewById(R.id.tv_entry)
        val swipeRefresh : SwipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)
        progressBar = findViewById(R.id.pb_home)
        val sync : ImageView = findViewById(R.id.ivSync)

        // Tags crash reports with the master id and mobile id, plus fixed flags: test flight
        // false, development false, live server true.
        FirebaseCrashlytics.getInstance().setCustomKey("QfMasterId", this.session.qfMasterId)
        FirebaseCrashlytics.getInstance().setCustomKey("mobileID", CommonUtils.getMobileId(this))
        FirebaseCrashlytics.getInstance().setCustomKey("isTestFlight", false.toString())
        FirebaseCrashlytics.getInstance().setCustomKey("isDevelopment", false.toString())
        FirebaseCrashlytics.getInstance().setCustomKey("isLiveServer", true.toString())


        // Must stay in the same order as the array in onRequestPermissionsResult, which checks
        // grantResults by index 0 to 4.
        val required = arrayOf(
            Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        if (CommonUtils.hasPermissions(this, *required)) {
            setupHome()
        } else {
            // Request code 1; onRequestPermissionsResult handles the answer without checking the
            // code.
            requestPermissions(required, 1)
        }
    }

    override fun onResume() {
        // Settings are reloaded so that values saved while this activity was in the background are
        // shown on return.
        config = AdminSettings.load(this)
        account = DeviceSettings.load(this)
        updateAccountInfo()

        // Registering the same callback instance a second time can throw; the catch below logs
        // that and carries on.
        if (networkCallback == null)
            networkCallback = NetworkStatusCallback(this)

        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        try {
            connectivityManager.registerNetworkCallback(networkRequest, networkCallback!!)
        } catch (e: Exception) {
            Log.d(TAG, e.message!!)
        }

        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

        // Allows a new screen saver to start after the next idle period.
        screenSaverStarted = false

        // The full idle timeout counts again from the moment the activity resumes.
        restartIdleTimer()
        super.onResume()
    }

    /**
     * Hides the progress bar and fills the labels from freshly loaded device settings. entryType
     * is compared case-insensitively to the Direction enum names: "in" shows label_entry, "OUT"
     * shows label_exit, and any other value, including an empty one, clears the text.
     */
    fun updateAccountInfo() {
        this.account = DeviceSettings.load(this)
        progressBar.visibility = View.GONE
        residenceNameText.text = account.neighbourhood
        blockNameText.text = account.deviceName
        entryText.text = if (account.entryType.equals(DeviceSettings.Direction.IN.name, ignoreCase = true))
            getString(R.string.label_entry)
        else if (account.entryType.equals(DeviceSettings.Direction.OUT.name, ignoreCase = true)) getString(
            R.string.label_exit
        )
        else ""
    }

    /**
     * Runs only once the required permissions are granted. The progress bar shown here stays
     * visible until updateAccountInfo hides it.
     */
    fun setupHome() {
        progressBar.visibility = View.VISIBLE
        settingsButton.visibility = View.VISIBLE
        mobileIdGroup.visibility = View.GONE
        scannerBar.visibility = View.GONE
        mobileIdText.text = CommonUtils.getMobileId(this)

        settingsButton.setOnClickListener {
            if (adminEnabled) {
                val intent = Intent(applicationContext, INBAdminActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            } else {
                CommonUtils.showNotOnlineDialog(this)
            }
        }

        cancelButton.setOnClickListener {
            // With a count of exactly 1 from getBackStackEntryCount(), popBackStack() is called. Above 1, HomeFragment replaces
            // only a Horus scanner or check-in password fragment. At 0, a ScannerFragment is
            // replaced as well. Any other fragment is left as it is.
            if (supportFragmentManager.backStackEntryCount > 0) {
                if (supportFragmentManager.backStackEntryCount <= 1) {
                    supportFragmentManager.popBackStack()
                    return@setOnClickListener
                }

                val activeFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
                if (activeFragment is HorusScannerFragment || activeFragment is CheckInPasswordFragment) {
                    val ft = supportFragmentManager.beginTransaction()
                    val f = HomeFragment()
                    ft.setCustomAnimations(
                        R.anim.fadein,
                        R.anim.fadeout,
                        R.anim.fadein,
                        R.anim.fadeout
                    )
                    // HomeFragment is added on top of the current fragment, not in place of it,
                    // and pushed onto the back stack, so each press on a scanner or password
                    // screen adds one entry.
                    ft.add(R.id.fragment_container, f, null)
                    ft.addToBackStack(null)
                    ft.commit()
                }
            } else {
                // Same handling as the branch above: with an empty back stack, the type of the
                // active fragment decides whether HomeFragment is added.
                val activeFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
                if (activeFragment is HorusScannerFragment || activeFragment is CheckInPasswordFragment) {
                    val ft = supportFragmentManager.beginTransaction()
                    val f = HomeFragment()
                    ft.setCustomAnimations(
                        R.anim.fadein,
                        R.anim.fadeout,
                        R.anim.fadein,
                        R.anim.fadeout
                    )
                    ft.add(R.id.fragment_container, f, null)
                    ft.addToBackStack(null)
                    ft.commit()
                }
            }
        }

        // HomeRefreshTask first runs after 2 s and PingRunnable after 180000 ms (3 min); both get
        // the handler, so they can post themselves again.
        val handler = Handler()
        handler.postDelayed(HomeRefreshTask(this, handler), 2000)
        handler.postDelayed(PingRunnable(this, handler), 180000)

        // Device settings are cleared before the request goes out, so nothing from the previous
        // account stays if it fails.
        DeviceSettings.clear(this)

        val sUrl = CommonUtils.createServiceUrl().apply {
            addQueryParameter("sAction", "getAccountSetting")
            addQueryParameter("iQrMasterId", session.qfMasterId)
        }.build()

        val httpRequest = Request.Builder().url(sUrl).build()
        val call = httpClient.newCall(httpRequest)
        call.enqueue(DeviceInfoCallback(this))
    }

    /**
     * The pattern is config.dateFormat and config.timeFormat joined by ", ", formatted with a
     * Locale built from config.language, so month and day names follow the configured language.
     */
    fun updateDateText() {
        val instance = Calendar.getInstance()
        val locale = Locale(config.language)
        val timeFormat = SimpleDateFormat(
            "${config.dateFormat}, ${config.timeFormat}",
            locale
        )
        dateText.text = timeFormat.format(instance.time)
    }

    /**
     * commitAllowingStateLoss does not throw when it is called after the state has been saved, for
     * example from a callback that arrives while the activity is in the background. The fragment
     * is added, not replaced.
     */
    fun showHomeFragment() {
        val f = HomeFragment()
        supportFragmentManager.beginTransaction()
            .add(R.id.fragment_container, f, null)
            .commitAllowingStateLoss()
    }

    /**
     * Removing any pending run first keeps at most one idleRunnable queued; the delay comes from
     * AppConfig.idleTimeoutMs.
     */
    fun restartIdleTimer() {
        cancelIdleTimer()
        idleHandler.postDelayed(idleRunnable, AppConfig.idleTimeoutMs.toLong())
    }

    fun cancelIdleTimer() {
        idleHandler.removeCallbacks(idleRunnable)
    }

    fun showSettingsButton() {
        settingsButton.visibility = View.VISIBLE
    }

    /**
     * Static entry points for Java callers that forward to the instance methods. They do not
     * switch threads, and each one touches views, so callers must already be on the main thread.
     */
    companion object {
        @JvmField
        val TAG: String = INBHomeActivity::class.java.simpleName

        @JvmStatic
        fun refreshDate(activity: INBHomeActivity) {
            activity.updateDateText()
        }

        @JvmStatic
        fun showHome(activity: INBHomeActivity) {
            activity.showHomeFragment()
        }

        @JvmStatic
        fun refreshAccount(activity: INBHomeActivity) {
            activity.updateAccountInfo()
        }
    }

    /**
     * Left empty, so the system back button does nothing; the cancel button handles fragment
     * navigation.
     */
    override fun onBackPressed() {

    }

    override fun onDestroy() {
        // Unregisters the callback that onResume registered.
        connectivityManager.unregisterNetworkCallback(networkCallback!!)
        super.onDestroy()

    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        // Every touch or key event restarts the countdown to the screen saver.
        restartIdleTimer()
    }

    override fun onPause() {
        super.onPause()
        // Cancelled here so the screen saver cannot start while the activity is in the background;
        // onResume starts the timer again.
        cancelIdleTimer()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        val required = arrayOf(
            Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        // Every result must be granted. After a denial the same permissions are requested again
        // while the user can still be asked, so the prompt repeats until all are granted.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            && grantResults[1] == PackageManager.PERMISSION_GRANTED
            && grantResults[2] == PackageManager.PERMISSION_GRANTED
            && grantResults[3] == PackageManager.PERMISSION_GRANTED
            && grantResults[4] == PackageManager.PERMISSION_GRANTED
        ) {
            setupHome()
        } else if (CommonUtils.canAskAgain(this, permissions)) {
            // Asks again with the permissions array from this result, which matches required when
            // the request came from onCreate.
            requestPermissions(permissions, 1)
        }
    }
}
