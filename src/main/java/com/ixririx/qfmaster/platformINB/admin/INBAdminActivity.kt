/*
 * Hosts the admin screens in a full-screen window that keeps the display on, and chooses which
 * admin fragment is shown first. onCreate loads the stored session and admin settings, wires the
 * back and refresh buttons and applies the configured language. Only on a fresh start (no saved
 * state) does it add a fragment: the login fragment when the session holds a QF master id, the
 * configuration fragment otherwise. The refresh button clears the stored device settings and
 * requests the account setting for the current master id, with the reply going to
 * DeviceInfoCallback, which is handed this activity. setRefreshVisibility lets code on any thread
 * show or hide that button.
 */
package com.ixririx.qfmaster.platformINB.admin

import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.ixririx.qfmaster.R

import app.admin.AdminConfigFragment
import app.admin.AdminLoginFragment
import app.admin.DeviceInfoCallback
import app.settings.AdminSettings
import app.settings.DeviceSettings
import app.settings.MasterSession
import common.LocaleUtils
import okhttp3.OkHttpClient
import okhttp3.Request
import app.alerts.CommonUtils

class INBAdminActivity : AppCompatActivity() {

    /**
     * Loaded once in onCreate; its qfMasterId picks the first fragment and is sent with every
     * refresh request.
     */
    lateinit var session: MasterSession
    lateinit var config: AdminSettings
    lateinit var httpClient: OkHttpClient
    lateinit var backButton: LinearLayout
    lateinit var refreshButton: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // requestWindowFeature must run before setContentView, which comes later in this method,
        // or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Immersive sticky hides the status and navigation bars, which come back briefly on a
        // swipe; onResume sets the same flags again when the activity returns.
        val uiOptions = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        window.decorView.systemUiVisibility = uiOptions

        setContentView(R.layout.activity_admin)

        session = MasterSession.load(this)
        httpClient = OkHttpClient()
        config = AdminSettings.load(this)

        backButton = findViewById(R.id.btn_back)
        refreshButton = findViewById(R.id.btn_refresh)


        backButton.setOnClickListener {
            onBackPressed()
        }

        refreshButton.setOnClickListener {
            // Clearing happens before the request is sent, so the old device settings are gone
            // even if the request then fails.
            DeviceSettings.clear(this)

            // Same request that INBHomeActivity.setupHome sends, but here the reply goes to the
            // admin package's DeviceInfoCallback.
            val sUrl = CommonUtils.createServiceUrl().apply {
                addQueryParameter("sAction", "getAccountSetting")
                addQueryParameter("iQrMasterId", session.qfMasterId)
            }.build()

            val httpRequest = Request.Builder().url(sUrl).build()
            val call = httpClient.newCall(httpRequest)
            // The response arrives asynchronously in DeviceInfoCallback, not on this click.
            call.enqueue(DeviceInfoCallback(this))
        }


        // Apply localization
        LocaleUtils.setLocale(resources, config.language)

        // Show the login screen when a QF master id is set, otherwise the configuration screen
        if (savedInstanceState != null) {
            // The fragment manager restores the fragment that was shown before recreation.
        } else if (!session.qfMasterId.isNullOrEmpty()) {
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
     * Takes View.VISIBLE, INVISIBLE or GONE; the change is posted with runOnUiThread, so callers
     * on OkHttp callback threads can use it.
     */
    fun setRefreshVisibility(visibility: Int) {
        runOnUiThread {
            refreshButton.visibility = visibility
        }
    }

    override fun onBackPressed() {
        // A positive count from getBackStackEntryCount() leads to popBackStack(); at zero the activity finishes.
        val cnt = supportFragmentManager.backStackEntryCount
        if (cnt > 0) supportFragmentManager.popBackStack() else finish()
    }

    /**
     * The flags are set before super.onResume, so the bars are hidden as the activity comes back.
     */
    override fun onResume() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

        super.onResume()
    }


}
