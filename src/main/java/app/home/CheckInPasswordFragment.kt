/*
 * Takes a typed code and sends it to the service as an accessVisitor request for check-in or
 * check-out. The device's entryType from DeviceSettings decides whether the request carries
 * CHECKIN or CHECKOUT and which callback class receives the reply, while the QR master id comes
 * from MasterSession. onCreate loads both settings, and each confirm tap reads them. The two
 * static navigateToResult methods open InbResultFragment with a scan result code, and the cancel
 * and scan buttons lead to HomeFragment or HorusScannerFragment.
 */
package app.home

import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import app.alerts.CommonUtils
import app.settings.DeviceSettings
import app.settings.MasterSession
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.ixririx.qfmaster.R
import com.ixririx.qfmaster.platformINB.home.INBHomeActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.Locale
import java.util.concurrent.TimeUnit

class CheckInPasswordFragment : Fragment() {
    lateinit var passwordInput: TextInputEditText
    lateinit var passwordLayout: TextInputLayout
    lateinit var confirmButton: Button
    lateinit var cancelButton: Button
    lateinit var scanButton: RelativeLayout
    /**
     * Set in onCreate only when a context is present; supplies qfMasterId for each request.
     */
    lateinit var masterSetting: MasterSession
    lateinit var httpClient: OkHttpClient
    /**
     * Its entryType picks between the check-in and check-out branches of the confirm handler.
     */
    lateinit var userSetting: DeviceSettings


    companion object {
        /**
         * The class's canonical name, which both navigateToResult methods send as FragmentFrom.
         */
        @JvmField
        val fragmentTag: String? = CheckInPasswordFragment::class.java.canonicalName

        /**
         * Show Check IN Result
         */
        @JvmStatic
        fun navigateToResult(
            frag: CheckInPasswordFragment,
            sUser: String,
            sKey: String,
            sName: String
        ) {
            // A null activity means the fragment is no longer attached, and then nothing is cached
            // or shown. Otherwise the user, key and name are stored on the host INBHomeActivity,
            // and the result screen opens with scanResult fixed at 1.
            if (frag.activity != null) {
                (frag.activity as INBHomeActivity).cachedUser = sUser
                (frag.activity as INBHomeActivity).cachedKey = sKey
                (frag.activity as INBHomeActivity).cachedName = sName
                val bundle = Bundle()
                bundle.putInt("scanResult", 1)
                // FragmentFrom carries this class's tag, so the result screen's arguments record
                // which fragment opened it.
                bundle.putString("FragmentFrom", fragmentTag)
                frag.requireActivity().supportFragmentManager.beginTransaction()
                    .setCustomAnimations(
                        R.anim.fadein,
                        R.anim.fadeout,
                        R.anim.fadein,
                        R.anim.fadeout
                    )
                    .replace(R.id.fragment_container, InbResultFragment().apply {
                        arguments = bundle
                    })
                    .addToBackStack(null)
                    .commit()
            }
        }

        /**
         * Show Check IN Result
         */
        @JvmStatic
        fun navigateToResult(frag: CheckInPasswordFragment, scanResult: Int) {
            // Same guard and navigation as the overload above, except that the caller's scanResult
            // is passed on and nothing is cached on the activity.
            if (frag.activity != null) {
                val bundle = Bundle()
                bundle.putInt("scanResult", scanResult)
                bundle.putString("FragmentFrom", fragmentTag)
                frag.requireActivity().supportFragmentManager.beginTransaction()
                    .setCustomAnimations(
                        R.anim.fadein,
                        R.anim.fadeout,
                        R.anim.fadein,
                        R.anim.fadeout
                    )
                    .replace(R.id.fragment_container, InbResultFragment().apply {
                        arguments = bundle
                    })
                    .addToBackStack(null)
                    .commit()
            }
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Same immersive full-screen setup as the other screens: sticky at first, then reapplied
        // with IMMERSIVE when the full-screen bit is reported cleared.
        view.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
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

        cancelButton = view.findViewById(R.id.btn_cancelInput)
        confirmButton = view.findViewById(R.id.btn_confirm)
        passwordLayout = view.findViewById(R.id.til_edt)
        passwordInput = view.findViewById(R.id.et_scanpassword)
        scanButton = view.findViewById(R.id.rl_btn_scan_qr)
        // The hint is upper-cased with the default locale. The activity's own cancel button is
        // then made visible while this screen is shown.
        passwordLayout.hint =
            resources.getString(R.string.hint_code).uppercase(Locale.getDefault())
        (requireActivity() as INBHomeActivity).cancelButton.visibility = View.VISIBLE
        // Password Click Verify Password
        confirmButton.setOnClickListener {
            // Only a non-empty field sends anything. ignoreCase has no effect against an empty
            // string, so this is a plain emptiness test.
            if (!passwordInput.text.toString().equals("", ignoreCase = true)) {
                // Set only when a request is actually queued, so a missing network leaves the
                // button enabled for another try.
                var requestSent = false
                // entryType is compared with the IN constant's name ignoring case, so "in" or "IN"
                // sends CHECKIN. Any other value, not only OUT, takes the CHECKOUT branch.
                if (userSetting.entryType.equals(DeviceSettings.Direction.IN.name, ignoreCase = true)
                ) {
                    // Trims every character up to and including space from both ends, which covers
                    // spaces, tabs and newlines; "  abc " is sent as "abc".
                    val sPass = passwordInput.text.toString().trim { it <= ' ' }
                    val alert = Html.fromHtml(
                        StringBuilder("<b>")
                            .append(requireActivity().resources.getString(R.string.txt_no_internet_connection))
                            .append("</b><br/><br/>")
                            .append(requireActivity().resources.getString(R.string.txt_please_check_internet))
                            .toString()
                    )
                    // The network is checked before anything is built. Without it the alert dialog
                    // shows and requestSent stays false.
                    if (CommonUtils.isNetworkAvailable(requireActivity())) {
                        // A dedicated client with 6 s connect and read timeouts, an 8 s write
                        // timeout and no silent retry on connection failure. A stalled request
                        // therefore fails within seconds instead of waiting, and one tap never
                        // turns into repeated attempts.
                        val clientBuilder = OkHttpClient.Builder()
                        clientBuilder.connectTimeout(6, TimeUnit.SECONDS)
                        clientBuilder.readTimeout(6, TimeUnit.SECONDS)
                        clientBuilder.writeTimeout(8, TimeUnit.SECONDS)
                        clientBuilder.retryOnConnectionFailure(false)
                        httpClient = clientBuilder.build()
                        // The query holds the action accessVisitor, the master id, the direction
                        // CHECKIN and the trimmed code as sRef.
                        val visitorBuilder = CommonUtils.createServiceUrl()
                        visitorBuilder.addQueryParameter("sAction", "accessVisitor")
                        visitorBuilder.addQueryParameter("iQrMasterId", masterSetting.qfMasterId)
                        visitorBuilder.addQueryParameter("sType", "CHECKIN")
                        visitorBuilder.addQueryParameter("sRef", sPass)
                        val visitorBy = visitorBuilder.build()
                        // The query carries the entered code, so it is left out of the log
                        Log.d(CheckInPasswordFragment::class.java.simpleName, visitorBy.redact())

                        val visitorCall = httpClient.newCall(
                            Request.Builder().url(visitorBy).build()
                        )

                        // Sent asynchronously, and PasswordScanCallback receives this fragment, so
                        // the reply is handled there rather than in this listener.
                        visitorCall.enqueue(PasswordScanCallback(this@CheckInPasswordFragment))
                        requestSent = true
                    } else {
                        CommonUtils.showIconDialog(
                            requireActivity(),
                            alert.toString(),
                            R.drawable.icn_alert_cone
                        )
                    }

                } else {
                    // Same steps as the CHECKIN branch; only sType and the callback class differ.
                    val sPass = passwordInput.text.toString().trim { it <= ' ' }
                    val alert = Html.fromHtml(
                        StringBuilder("<b>")
                            .append(requireActivity().resources.getString(R.string.txt_no_internet_connection))
                            .append("</b><br/><br/>")
                            .append(requireActivity().resources.getString(R.string.txt_please_check_internet))
                            .toString()
                    )
                    if (CommonUtils.isNetworkAvailable(requireActivity())) {
                        val clientBuilder = OkHttpClient.Builder()
                        clientBuilder.connectTimeout(6, TimeUnit.SECONDS)
                        clientBuilder.readTimeout(6, TimeUnit.SECONDS)
                        clientBuilder.writeTimeout(8, TimeUnit.SECONDS)
                        clientBuilder.retryOnConnectionFailure(false)
                        httpClient = clientBuilder.build()
                        val checkoutBuilder = CommonUtils.createServiceUrl()
                        checkoutBuilder.addQueryParameter("sAction", "accessVisitor")
                        checkoutBuilder.addQueryParameter("iQrMasterId", masterSetting.qfMasterId)
                        checkoutBuilder.addQueryParameter("sType", "CHECKOUT")
                        checkoutBuilder.addQueryParameter("sRef", sPass)
                        val checkoutBy = checkoutBuilder.build()
                        // The query carries the entered code, so it is left out of the log
                        Log.d(CheckInPasswordFragment::class.java.simpleName, checkoutBy.redact())

                        val checkoutCall = httpClient.newCall(
                            Request.Builder().url(checkoutBy).build()
                        )

                        // Check-out replies go to PasswordScanCallbackCopy instead of
                        // PasswordScanCallback.
                        checkoutCall.enqueue(PasswordScanCallbackCopy(this@CheckInPasswordFragment))
                        requestSent = true
                    } else {
                        CommonUtils.showIconDialog(
                            requireActivity(),
                            alert.toString(),
                            R.drawable.icn_alert_cone
                        )
                    }

                }

                // This runs for both directions once a request is queued, so a second tap
                // cannot queue another request.
                if (requestSent) confirmButton.isEnabled = false
            } else {
                // An empty field shows the incorrect-code dialog and leaves the button enabled.
                CommonUtils.showIncorrectCodeDialog(requireActivity())
                confirmButton.isEnabled = true
            }
        }

        // Back to home page
        cancelButton.setOnClickListener {
            // Cancel replaces this screen with a new HomeFragment but still adds a back stack
            // entry, so Back returns to this code screen.
            requireActivity().supportFragmentManager.beginTransaction()
                .setCustomAnimations(
                    R.anim.fadein,
                    R.anim.fadeout,
                    R.anim.fadein,
                    R.anim.fadeout
                )
                .replace(R.id.fragment_container, HomeFragment())
                .addToBackStack(null)
                .commit()
        }

        // To QR SCAN INTERFACE
        scanButton.setOnClickListener {
            // Opens the QR scanner only when CommonUtils reports Bluetooth and GPS enabled;
            // otherwise this listener does nothing more.
            if (CommonUtils.isBluetoothAndGpsEnabled(requireActivity())) {
                requireActivity().supportFragmentManager.beginTransaction()
                    .setCustomAnimations(
                        R.anim.fadein,
                        R.anim.fadeout,
                        R.anim.fadein,
                        R.anim.fadeout
                    )
                    .replace(R.id.fragment_container, HorusScannerFragment())
                    .addToBackStack(null)
                    .commit()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The default client made here is replaced by a timeout-limited one on each confirm tap
        // that sends a request.
        httpClient = OkHttpClient()
        // Both settings are lateinit and set only when a context is present. Reading them
        // otherwise throws UninitializedPropertyAccessException.
        if (context != null) {
            masterSetting = MasterSession.load(requireContext())
            userSetting = DeviceSettings.load(requireContext())
        }
    }
}
