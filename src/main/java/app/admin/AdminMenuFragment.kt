/*
 * Shows the admin menu and sends the user on to settings, access records or a stop-service
 * request. onCreate builds the HTTP client and loads the MasterSession before any view exists.
 * onCreateView asks the host activity to show its refresh button, then inflates the layout.
 * onViewCreated hides the system bars, binds the buttons, hides two of them and wires the others.
 * The settings and record buttons swap this fragment out of the shared container. The exit button
 * sends an asynchronous request whose result goes to LogoutCallback.
 */
package app.admin

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ixririx.qfmaster.R
import com.ixririx.qfmaster.platformINB.admin.INBAdminActivity
import app.alerts.CommonUtils
import app.settings.MasterSession
import okhttp3.OkHttpClient
import okhttp3.Request

class AdminMenuFragment : Fragment() {
    lateinit var userButton: LinearLayout
    lateinit var settingButton: LinearLayout
    lateinit var recordButton: LinearLayout
    lateinit var liftButton: LinearLayout
    lateinit var exitButton: LinearLayout
    lateinit var statusBarText: TextView

    /**
     * Assigned in onCreate, which runs before onViewCreated, so they are ready before any click
     * listener can use them.
     */
    lateinit var client: OkHttpClient
    lateinit var userStore: MasterSession

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Sticky immersive mode hides the status and navigation bars; a swipe shows them only for
        // a moment.
        view.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        // The listener fires when the bars become visible and the FULLSCREEN bit clears, and it
        // hides them again. It uses plain IMMERSIVE here, not the sticky flag set above.
        view.setOnSystemUiVisibilityChangeListener {
            val newUi = it
            if(newUi and View.SYSTEM_UI_FLAG_FULLSCREEN == 0){
                view.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            }
        }

        userButton    = view.findViewById(R.id.btn_user)
        settingButton = view.findViewById(R.id.btn_setting)
        recordButton  = view.findViewById(R.id.btn_record)
        liftButton    = view.findViewById(R.id.btn_lift)
        exitButton    = view.findViewById(R.id.btn_exit)
        // This view is looked up in the host activity's layout, not in this fragment's view,
        // because the status bar lies outside the fragment container.
        statusBarText = requireActivity().findViewById(R.id.tv_adminStatusbar)

        // With these hidden, only the settings, record and exit entries can be reached from this
        // menu.
        userButton.visibility = View.GONE
        liftButton.visibility = View.GONE

        settingButton.setOnClickListener{
            val option = requireActivity().supportFragmentManager.beginTransaction()
            option.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout)
            option.replace(R.id.fragment_container,AdminConfigFragment())
            // Adding to the back stack lets Back pop to this menu. The entry is named "config",
            // while the record screen below uses an unnamed entry.
            option.addToBackStack("config")
            option.commit()
        }
        recordButton.setOnClickListener{
            val option = requireActivity().supportFragmentManager.beginTransaction()
            option.setCustomAnimations(R.anim.fadein, R.anim.fadeout,
                R.anim.fadein, R.anim.fadeout)
            option.replace(R.id.fragment_container, AccessRecordFragment())
            option.addToBackStack(null)
            option.commit()
        }
        exitButton.setOnClickListener{
            // Builds the service URL with sAction=stopService and this master's id. enqueue runs
            // the call off the main thread, and LogoutCallback, given this fragment, handles the
            // reply.
            val builder = CommonUtils.createServiceUrl()
            builder.addQueryParameter("sAction","stopService")
            builder.addQueryParameter("iQrMasterId", userStore.qfMasterId)
            val url = builder.build()
            Log.d(AdminMenuFragment::class.java.simpleName, url.toString())
            val request = Request.Builder().url(url).build()
            val call = client.newCall(request)
            call.enqueue(LogoutCallback(this))
        }
        statusBarText.text = getString(R.string.label_statusbar_setting)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        (requireActivity() as INBAdminActivity).setRefreshVisibility(View.VISIBLE)
        return inflater.inflate(R.layout.fragment_fragment_admin_menu, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        client    = OkHttpClient()
        userStore = MasterSession.load(requireContext())
    }


}
