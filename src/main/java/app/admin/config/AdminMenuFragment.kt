/*
 * Builds the admin menu screen and sends each button press to another screen or to a logout
 * request. onCreate loads the session and settings, onCreateView has the hosting admin activity
 * show its refresh control and inflates the layout, and onViewCreated binds the buttons. onCreate
 * runs first, so role and session are ready when onViewCreated reads them. The settings and record
 * buttons put new fragments on top of the activity's fragment container. The lift button starts
 * the lift activity, and the exit button sends an asynchronous logout request whose reply goes to
 * LogoutCallback.
 */
package app.admin.config

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import common.PrefsUtils
import app.alerts.CommonUtils
import vms.data.VmsSession
import vms.data.VmsSettings
import com.ixririx.qfmaster.R
import com.ixririx.qfmaster.platformVMS.admin.VMSAdminActivity
import com.ixririx.qfmaster.platformVMS.lift.VMSLiftActivity
import okhttp3.Request
import okhttp3.OkHttpClient

class AdminMenuFragment : Fragment() {
    //view
    lateinit var userButton: LinearLayout
    lateinit var settingButton: LinearLayout
    lateinit var recordButton: LinearLayout
    lateinit var liftButton: LinearLayout
    lateinit var exitButton: LinearLayout

    /**
     * Created in onCreate, then replaced by a new client on each exit tap.
     */
    lateinit var httpClient: OkHttpClient

    /**
     * Loaded in onCreate; its masterId is the fragment's only use, as the logout query parameter.
     */
    lateinit var session: VmsSession
    /**
     * Loaded in onCreate and read once in onViewCreated to decide whether the lift button is
     * shown.
     */
    lateinit var role: VmsSettings
    /**
     * Belongs to the activity's layout rather than this fragment's view, so it is looked up
     * through requireActivity.
     */
    lateinit var statusbarText: TextView

    companion object {
        /**
         * Exposes canonicalName to Java callers as a static field instead of through the
         * companion.
         */
        @JvmField
        val canonicalName = AdminMenuFragment::class.java.canonicalName
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        //Update UI
        view.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

        // When the user swipes the bars back, the fullscreen bit clears and the flags are set
        // again; this second set uses IMMERSIVE rather than IMMERSIVE_STICKY.
        view.setOnSystemUiVisibilityChangeListener { visibility ->
            if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                view.systemUiVisibility =(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                                or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                                or View.SYSTEM_UI_FLAG_IMMERSIVE
                        )
            }
        }



        userButton = view.findViewById(R.id.btn_user)
        settingButton = view.findViewById(R.id.btn_setting)
        recordButton = view.findViewById(R.id.btn_record)
        liftButton = view.findViewById(R.id.btn_lift)
        exitButton = view.findViewById(R.id.btn_exit)

        // Throws if the fragment has no activity.
        statusbarText = requireActivity().findViewById(R.id.tv_adminStatusbar)


        // The user button always stays hidden. The lift button appears only when hardwareType
        // equals the LIFT enum name, ignoring case.
        userButton.visibility = View.GONE
        liftButton.visibility = View.GONE

        // For example "lift" or "Lift" both match, so the lift button shows for either.
        if (role.hardwareType.equals(VmsSettings.AccessType.LIFT.name, true)) {
            liftButton.visibility = View.VISIBLE
        }

        settingButton.setOnClickListener {
            val transaction = requireActivity().supportFragmentManager.beginTransaction()
            val fragment = AdminConfigFragment()
            transaction.setCustomAnimations(
                R.anim.fadein,
                R.anim.fadeout,
                R.anim.fadein,
                R.anim.fadeout
            )
            // add rather than replace keeps this menu beneath the new fragment, so popping the
            // "config" entry shows the menu again.
            transaction.add(R.id.fragment_container, fragment)
            transaction.addToBackStack("config")
            transaction.commit()
        }

        recordButton.setOnClickListener {
            val transaction = requireActivity().supportFragmentManager.beginTransaction()
            val fragment = AccessRecordFragment()
            transaction.setCustomAnimations(
                R.anim.fadein,
                R.anim.fadeout,
                R.anim.fadein,
                R.anim.fadeout
            )
            transaction.add(R.id.fragment_container, fragment)
            // The entry has no name, so it can only be popped as the top state, not looked up by
            // name.
            transaction.addToBackStack(null)
            transaction.commit()
        }

        liftButton.setOnClickListener {

            val intent = Intent(requireContext(), VMSLiftActivity::class.java)
            intent.putExtra("startActivityAs", "ADMIN")
            startActivity(intent)
            // Must come right after startActivity to apply the fades to this launch; it is skipped
            // if the fragment has no activity.
            activity?.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)

        }

        exitButton.setOnClickListener {
            httpClient = OkHttpClient()

            val urlBuilder = CommonUtils.createVmsServiceUrl()
            urlBuilder.addQueryParameter("sAction", "logoutQFMaster")
            urlBuilder.addQueryParameter("iQFMasterId", session.masterId)
            val url = urlBuilder.build()
            val request = Request.Builder().url(url).build()


            // LogoutCallback is given this fragment, so it can work with the screen once the reply
            // arrives.
            val logoutCallback = LogoutCallback(this@AdminMenuFragment)
            httpClient.newCall(request).enqueue(logoutCallback)
        }


        // Sets the activity's status bar label each time this menu's view is created.
        statusbarText.text = getString(R.string.label_statusbar_setting)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The cast throws ClassCastException if the host is not VMSAdminActivity.
        val vmsAdminActivity = requireActivity() as VMSAdminActivity
        vmsAdminActivity.setRefreshVisibility(View.VISIBLE)
        return inflater.inflate(R.layout.fragment_fragment_admin_menu, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        httpClient = OkHttpClient()
        session = VmsSession.loadSession(requireContext())
        role = VmsSettings.load(requireContext())
    }


}
