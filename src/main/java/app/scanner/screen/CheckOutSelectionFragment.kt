/*
 * Asks a visitor, shown by name, whether they are checking out, and logs the answer for the
 * current visitation with the VMS service. Yes sends a CHECKOUT entry, handled by
 * LeavingRequestCallback. No sends an ENTRY entry, handled by ComingBackRequestCallback. A
 * CheckInCountdownTimer runs for five seconds, and if the fragment is paused before either button
 * is pressed, the timer's onFinish is called at once. checkOutDone is the shared flag that stops
 * this once an answer is given. The companion helpers let other code clear the back stack or open
 * ResultCheckOutFragment.
 */
package app.scanner.screen

import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import common.PrefsUtils
import app.alerts.CommonUtils
import vms.data.VmsSession
import com.ixririx.qfmaster.R
import com.ixririx.qfmaster.platformVMS.home.VMSHomeActivity
import okhttp3.Request
import okhttp3.OkHttpClient

/**
 * The no-argument constructor lets the framework re-create the fragment; the secondary constructor
 * only sets visitorName on this instance.
 */
class CheckOutSelectionFragment() : Fragment() {
    //view
    lateinit var pageCloseCountdownText: TextView
    lateinit var visitorNameText: TextView
    lateinit var yesButton: Button
    lateinit var noButton: Button

    //pass data
    @JvmField
    var visitorName: String? = null
    /**
     * Set true by either button before its request is sent; onPause and onDestroy skip firing
     * onFinish once it is true.
     */
    var checkOutDone: Boolean = false

    lateinit var homeActivity: VMSHomeActivity
    /**
     * Replaced by a new client on each button tap.
     */
    var httpClient: OkHttpClient = OkHttpClient()
    /**
     * Built in onViewCreated, and cancelled and cleared in onDestroyView.
     */
    var countDownTimer: CountDownTimer? = null
    lateinit var session: VmsSession

    companion object {
        @JvmField
        val canonicalName = CheckOutSelectionFragment::class.java.canonicalName
        @JvmStatic
        fun popBackStack(fragment: CheckOutSelectionFragment) {
            val supportFragmentManager = fragment.requireActivity().supportFragmentManager
            if (supportFragmentManager.backStackEntryCount > 0) {
                val first = supportFragmentManager.getBackStackEntryAt(0)
                supportFragmentManager.popBackStack(first.name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
        }

        @JvmStatic
        fun openVisitorDetail(fragment: CheckOutSelectionFragment, visitorName: String) {
            // Does nothing once the fragment has no activity, since requireActivity would throw.
            if(fragment.activity != null) {
                val supportFragmentManager =
                    fragment.requireActivity().supportFragmentManager.beginTransaction()
                // Passes both the given visitorName and the one stored on this fragment.
                val fragmentTarget = ResultCheckOutFragment(visitorName, fragment.visitorName)
                supportFragmentManager.setCustomAnimations(
                    R.anim.fadein,
                    R.anim.fadeout,
                    R.anim.fadein,
                    R.anim.fadeout
                )
                supportFragmentManager.add(R.id.fragment_container, fragmentTarget)
                supportFragmentManager.addToBackStack(null)
                // Unlike commit, this does not throw after the activity has saved its state, but
                // the transaction can then be lost on restore.
                supportFragmentManager.commitAllowingStateLoss()
            }
        }
    }

    constructor(fillInVisitorName: String) : this() {
        visitorName = fillInVisitorName
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        pageCloseCountdownText = view.findViewById(R.id.tv_pageclose_countdown)
        visitorNameText = view.findViewById(R.id.tv_visitorName)
        yesButton = view.findViewById(R.id.btn_yes)
        noButton = view.findViewById(R.id.btn_no)

        yesButton.setOnClickListener {
            checkOutDone = true

            httpClient = OkHttpClient()

            val urlBuilder = CommonUtils.createVmsServiceUrl()
            urlBuilder.addQueryParameter("sAction", "addVisitorEntryLogQF")
            urlBuilder.addQueryParameter("iQFMasterId", session.masterId)
            // The visitation comes from the home activity's shared helperState, not from this
            // fragment.
            urlBuilder.addQueryParameter("iVisitationId", homeActivity.helperState.visitationId)
            urlBuilder.addQueryParameter("sAccessType", "CHECKOUT")

            val url = urlBuilder.build()
            val request = Request.Builder().url(url).build()


            val leavingRequestCallback = LeavingRequestCallback(this@CheckOutSelectionFragment)
            httpClient.newCall(request).enqueue(leavingRequestCallback)
        }

        noButton.setOnClickListener {
            checkOutDone = true

            httpClient = OkHttpClient()

            val urlBuilder = CommonUtils.createVmsServiceUrl()
            urlBuilder.addQueryParameter("sAction", "addVisitorEntryLogQF")
            urlBuilder.addQueryParameter("iQFMasterId", session.masterId)
            urlBuilder.addQueryParameter("iVisitationId", homeActivity.helperState.visitationId)
            // Same request as the yes button except for the access type, ENTRY instead of
            // CHECKOUT.
            urlBuilder.addQueryParameter("sAccessType", "ENTRY")

            val url = urlBuilder.build()
            val request = Request.Builder().url(url).build()


            val comingBackRequestCallback = ComingBackRequestCallback(this@CheckOutSelectionFragment)
            httpClient.newCall(request).enqueue(comingBackRequestCallback)
        }

        // Hides the home activity's cancel button while this question is shown.
        homeActivity.cancelButton.visibility = View.GONE



        try {


            visitorNameText.text = homeActivity.helperState.visitorName

            // 5 * 1000 = 5000 ms in all, ticking every 1000 ms, so about five ticks.
            countDownTimer = CheckInCountdownTimer(
                this,
                5 * 1000L,
                1000L
            )
            countDownTimer?.start()

        }catch (e: Exception) {
            // Only the message is logged, or an empty string when the message is null.
            Log.d(canonicalName, e.message ?: "")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(
            canonicalName,
            "---------------------VMSCheckOutSelectionFragment onDestroy--------------------"
        )
        // onDestroyView runs before onDestroy, so countDownTimer is already null here after a
        // normal teardown.
        if (countDownTimer != null && checkOutDone == false) {
            countDownTimer?.onFinish()
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        countDownTimer?.cancel()
        countDownTimer = null
    }

    override fun onPause() {
        super.onPause()
        Log.d(
            canonicalName,
            "---------------------VMSCheckOutSelectionFragment onPause--------------------"
        )
        // An unanswered question is ended as soon as the screen pauses, by calling the timer's
        // onFinish directly.
        if (countDownTimer != null && checkOutDone == false) {
            countDownTimer?.onFinish()
        }
    }

    override fun onResume() {
        super.onResume()
        Log.d(
            canonicalName,
            "---------------------VMSCheckOutSelectionFragment onResume--------------------"
        )
        // INVISIBLE rather than GONE keeps the settings button's space in the layout.
        homeActivity.settingsButton.visibility = View.INVISIBLE
        // Relies on onViewCreated having built the timer; !! throws if it is null. Calling start
        // again resets the end time to five seconds from now.
        countDownTimer!!.start()

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {

        return inflater.inflate(R.layout.fragment_vmscheck_out_selection, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The cast throws if the host activity is not VMSHomeActivity.
        homeActivity = requireActivity() as VMSHomeActivity
        session = VmsSession.loadSession(requireActivity())
    }
}
