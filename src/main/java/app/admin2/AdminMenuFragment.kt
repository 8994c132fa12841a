/*
 * Shows the admin home menu inside ITTAdminActivity and routes its four buttons. Three of them
 * swap the activity's fragment_container for the user list, the configuration screen or the access
 * record screen, each with a fade in both directions and a back stack entry. The fourth sends a
 * logout request to the service URL, using the setting id that onCreate loaded from
 * SessionSettings, and hands the reply to LogoutCallback. Views are bound in onViewCreated, which
 * relies on onCreate having already loaded userSettings.
 */
package app.admin2

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.alerts.CommonUtils
import app.itt.data.DeviceSettings as DeviceConfig
import app.itt.data.SessionSettings
import com.ixririx.qfmaster.R
import com.ixririx.qfmaster.platformITT.admin.ITTAdminActivity
import okhttp3.OkHttpClient
import okhttp3.Request

class AdminMenuFragment : Fragment() {
    /**
     * Not part of this fragment's layout: it is looked up in the activity's view tree, so other
     * admin screens such as UserListFragment write to the same view.
     */
    lateinit var statusBarText: TextView
    lateinit var userButton: LinearLayout
    lateinit var settingButton: LinearLayout
    lateinit var recordButton: LinearLayout
    lateinit var exitButton: LinearLayout
    /**
     * Loaded once in onCreate and read only when the exit button is tapped, for its qfSettingId.
     */
    lateinit var userSettings: SessionSettings
    lateinit var httpClient: OkHttpClient

    companion object {
        /**
         * Nullable because Class.canonicalName is nullable; for this top-level class it holds the
         * full class name.
         */
        @JvmField
        val fragmentTag: String? = AdminMenuFragment::class.java.canonicalName

    }

    /**
     * Casts the host to ITTAdminActivity to show its refresh control, so this fragment must live
     * in that activity or a ClassCastException is thrown. It then inflates without attaching,
     * leaving attachment to the fragment manager.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        (requireActivity() as ITTAdminActivity).setRefreshVisibility(View.VISIBLE)
        return inflater.inflate(R.layout.fragment_fragment_admin_menu, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The exit handler replaces this client with a fresh one on every tap, so this instance is
        // not the one used for logout.
        httpClient=OkHttpClient()
        userSettings = SessionSettings.load(requireContext())
        DeviceConfig.load(requireContext())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Asks for immersive sticky full screen, with the bars hidden and the layout drawn behind
        // where they would be.
        view.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        // When the system reports the full-screen bit cleared, such as after the bars appear, the
        // same flags are set again but with IMMERSIVE instead of IMMERSIVE_STICKY.
        view.setOnSystemUiVisibilityChangeListener { visibility: Int ->
            if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                view.systemUiVisibility = (
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                or View.SYSTEM_UI_FLAG_FULLSCREEN
                                or View.SYSTEM_UI_FLAG_IMMERSIVE)
            }
        }

        userButton=view.findViewById(R.id.btn_user)
        settingButton=view.findViewById(R.id.btn_setting)
        recordButton=view.findViewById(R.id.btn_record)
        exitButton=view.findViewById(R.id.btn_exit)
        statusBarText=requireActivity().findViewById(R.id.tv_adminStatusbar)
        userButton.setOnClickListener {
            requireActivity().supportFragmentManager.beginTransaction()
                .setCustomAnimations(
                    R.anim.fadein,
                    R.anim.fadeout,
                    R.anim.fadein,
                    R.anim.fadeout
                )
                .replace(R.id.fragment_container, UserListFragment())
                .addToBackStack(null)
                .commit()
        }
        // Unlike the other two routes, this back stack entry is named "config", so the fragment
        // manager can find or pop it by that name.
        settingButton.setOnClickListener {
            requireActivity().supportFragmentManager.beginTransaction()
                .setCustomAnimations(
                    R.anim.fadein,
                    R.anim.fadeout,
                    R.anim.fadein,
                    R.anim.fadeout
                )
                .replace(R.id.fragment_container, AdminConfigFragment())
                .addToBackStack("config")
                .commit()
        }
        recordButton.setOnClickListener {
            requireActivity().supportFragmentManager.beginTransaction()
                .setCustomAnimations(
                    R.anim.fadein,
                    R.anim.fadeout,
                    R.anim.fadein,
                    R.anim.fadeout
                )
                .replace(R.id.fragment_container,AccessRecordFragment())
                .addToBackStack(null)
                .commit()
        }
        exitButton.setOnClickListener {
            httpClient=OkHttpClient()

            // Builds the logout URL from the shared service URL plus the action and the setting
            // id. The call is sent asynchronously with enqueue, so the click returns at once and
            // LogoutCallback receives this fragment to act on the reply.
            val logoutBuilder = CommonUtils.createServiceUrl()
            logoutBuilder.addQueryParameter("sAction", "logoutQFMaster")
            logoutBuilder.addQueryParameter("iQFSettingId", userSettings.qfSettingId)
            val logoutUrl = logoutBuilder.build()
            Log.d(AdminMenuFragment::class.java.simpleName, logoutUrl.toString())

            val logoutRequest = httpClient.newCall(
                Request.Builder().url(logoutUrl).build()
            )
            logoutRequest.enqueue(LogoutCallback(this@AdminMenuFragment))
        }
        // Writes to the activity's status bar each time the menu view is created, including when
        // the view is recreated on returning here from the back stack.
        statusBarText.text=getString(R.string.label_statusbar_setting)
    }
}
