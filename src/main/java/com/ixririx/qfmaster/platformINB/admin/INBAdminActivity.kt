package com.ixririx.qfmaster.platformINB.admin

import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout

import b.b.k.i_2

import com.ixririx.qfmaster.R

import app.admin.AdminAccountCallback
import app.admin.AdminConfigFragment
import app.admin.AdminLoginFragment
import app.settings.AdminSettings
import app.settings.DeviceSettings
import app.settings.MasterSession
import d.e.b.v.q
import h.c0
import h.u
import h.z
import app.alerts.CommonUtils

/**
 * Admin screen that shows either the login or the configuration fragment in fragment_container. It
 * runs full screen with the system bars hidden, and the display is kept on.
 */
class INBAdminActivity : i_2() {

    lateinit var session: MasterSession
    lateinit var config: AdminSettings
    lateinit var httpClient: z
    lateinit var backButton: LinearLayout
    lateinit var refreshButton: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The no-title feature has to be requested before setContentView, or Android throws when
        // the window content is added.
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

        setContentView(R.layout.activity_admin)

        // The session is loaded before the fragment is chosen, because the choice depends on
        // whether qfMasterId is empty.
        session = MasterSession.load(this)
        httpClient = z()
        config = AdminSettings.load(this)

        backButton = findViewById(R.id.btn_back)
        refreshButton = findViewById(R.id.btn_refresh)


        backButton.setOnClickListener {
            onBackPressed()
        }

        refreshButton.setOnClickListener {
            // Stored device settings are cleared on every tap, before the account-settings request
            // is queued.
            DeviceSettings.clear(this)

            val sUrl = CommonUtils.createServiceUrl().apply {
                a("sAction", "getAccountSetting")
                a("iQrMasterId", session.qfMasterId)
            }.a()

            val tags = d.a.a.a.a_2.c(INBAdminActivity::class.java.simpleName, sUrl.j)
            val headers = u(ArrayList<String>(20).toTypedArray(), null)
            val httpRequest = c0(sUrl, "GET", headers, null, h.k0.b_2.a(tags))
            val call = httpClient.a(httpRequest)
            // The response arrives asynchronously in AdminAccountCallback, not on this click.
            call.a(AdminAccountCallback(this))
        }


        // Apply localization
        q.a(resources, config.language)

        // Show the login screen when a QF master id is set, otherwise the configuration screen
        if (!session.qfMasterId.isNullOrEmpty()) {
            j().a()
                .a(R.id.fragment_container, AdminLoginFragment(), null)
                .a()
        } else {
            j().a()
                .a(R.id.fragment_container, AdminConfigFragment(), null)
                .a()
        }

    }

    /**
     * This can be called from any thread. The visibility change is posted to the UI thread,
     * because views may only be touched there.
     */
    fun setRefreshVisibility(visibility: Int) {
        runOnUiThread {
            refreshButton.visibility = visibility
        }
    }

    override fun onBackPressed() {
        // A positive count from l() leads to s(); at zero the activity finishes.
        val cnt = j().l()
        if (cnt > 0) j().s() else finish()
    }

    override fun onResume() {
        // The bar-hiding flags are reapplied on every resume, because returning from another
        // screen can bring the system bars back.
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
