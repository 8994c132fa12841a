/*
 * Hosts the admin screens in a full-screen window that keeps the display on, and picks the first
 * screen from the saved session settings: the login fragment when a QF setting id is stored, and
 * the configuration fragment otherwise. The refresh button clears the device settings and asks the
 * service for the master settings of the stored id, and AdminInfoCallback handles the reply. Code
 * running off the main thread can show or hide that button through setRefreshVisibility. Back pops
 * the fragment history first and closes the screen only when no history is left.
 */
package com.ixririx.qfmaster.platformITT.admin

import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.ixririx.qfmaster.R
import common.LocaleUtils
import app.admin2.AdminConfigFragment
import app.admin2.AdminInfoCallback
import app.admin2.AdminLoginFragment
import app.itt.data.AdminSettings
import app.itt.data.DeviceSettings
import app.itt.data.SessionSettings
import app.alerts.CommonUtils
import okhttp3.OkHttpClient
import okhttp3.Request

class ITTAdminActivity : AppCompatActivity() {
    private lateinit var httpClient: OkHttpClient
    private lateinit var qfSettings: SessionSettings
    private lateinit var appConfig: AdminSettings
    private lateinit var refreshButton: ImageView
    private lateinit var backButton: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        setContentView(R.layout.activity_admin)
        // Loaded once here; both the refresh request and the choice of the first fragment read its
        // qfSettingId.
        qfSettings = SessionSettings.load(this)
        httpClient = OkHttpClient()
        appConfig = AdminSettings.load(this)
        backButton = findViewById(R.id.btn_back)
        refreshButton = findViewById(R.id.btn_refresh)
        backButton.setOnClickListener {
            onBackPressed()
        }
        refreshButton.setOnClickListener {

            // The device settings are cleared before the request is sent, so a failed request
            // still leaves them cleared.
            DeviceSettings.clear(this)
            httpClient = OkHttpClient()

            // Example: with a stored id of 42, the service base URL gains
            // sAction=getQFMasterSetting and iQFSettingId=42.
            var url = CommonUtils.createServiceUrl()
                .addQueryParameter("sAction", "getQFMasterSetting")
                .addQueryParameter("iQFSettingId", qfSettings.qfSettingId).build()
            Log.d(ITTAdminActivity::class.java.simpleName, url.toString())
            var request = Request.Builder().url(url).build()
            var call = httpClient.newCall(request)
            var callback = AdminInfoCallback(this)
            // OkHttp runs enqueued callbacks on a worker thread, and setRefreshVisibility posts to
            // the UI thread, so the callback can call it from there.
            call.enqueue(callback)
        }
        // Applied before either fragment is added below.
        LocaleUtils.setLocale(
            resources,
            appConfig.language
        )
        if (savedInstanceState != null) {
            // The fragment manager restores the fragment that was shown before recreation.
        } else if (qfSettings.qfSettingId != null && qfSettings.qfSettingId!!.isNotEmpty()) {
            // Added without a back stack entry, so Back on this first screen finishes the
            // activity.
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, AdminLoginFragment(), null)
                .commit()
        } else {
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, AdminConfigFragment(), null)
                .commit()
        }

    }

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE, and posts the change to
     * the UI thread so it can be called from network callbacks.
     */
    public fun setRefreshVisibility(visibility: Int) {
        runOnUiThread {
            refreshButton.visibility = visibility
        }
    }

    override fun onBackPressed() {
        // Fragments pushed onto the back stack after the first screen are unwound one per press
        // before the activity closes.
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else {
            finish()
        }
    }

    public override fun onResume() {
        // Re-applied on each resume so the system bars stay hidden after returning from another
        // screen.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        super.onResume()
    }
}
