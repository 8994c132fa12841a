/*
 * A visitor types a passcode on this screen, and a confirm tap sends it to the visitor service
 * through one of two lookups, chosen by whether the stored hardware type is LIFT. The lookup
 * responses go to callback objects that are given this fragment, and those objects call back into
 * its dialogs and log methods. checkIn, checkOut and recordEntry write an entry-log record, and on
 * a success status they replace the fragment container with a result screen. checkVisitationHours
 * tests the current time against the stored weekly slots and fills timeSlots, which
 * showGroupCheckInDialog then reads. onCreate must fill the session, settings and host fields
 * before any click handler or request method runs.
 */
package app.scanner.screen

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.TextUtils
import android.text.format.DateFormat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.ixririx.qfmaster.R
import com.ixririx.qfmaster.platformVMS.home.VMSHomeActivity
import com.ixririx.qfmaster.platformVMS.lift.VMSLiftActivity

import common.PrefsUtils

import vms.data.AdminSettings
import vms.data.VmsSession
import vms.data.VmsSettings

import app.alerts.CheckInDialogs
import app.alerts.CommonUtils

import okhttp3.Request
import okhttp3.Call
import okhttp3.Response
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient

import java.io.IOException
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * PasscodeFragment:
 * ----- Takes the passcode typed by the visitor and checks it against the back-end
 *
 * **/

class PasscodeFragment : Fragment() {

    /**
     * Display-ready slots built by checkVisitationHours. Each map holds "day" plus "startTime" and
     * "endTime" already converted to the admin time format. It stays null until that method runs
     * with hours enabled and a non-empty schedule.
     */
    var timeSlots: ArrayList<HashMap<String, String>>? = null
    /**
     * Raw slots copied from visitationData.visitationHoursSlots. Each map is read as a JSON object
     * whose "startTime" and "endTime" must parse as HH:mm:ss.
     */
    var schedules: ArrayList<HashMap<String, Any>>? = null

    /**
     * A new OkHttpClient is assigned at the start of every request method, so this holds the
     * client of the latest request.
     */
    lateinit var httpClient: OkHttpClient
    lateinit var passcodeInput: TextInputEditText
    lateinit var confirmButton: Button
    lateinit var cancelButton: Button
    lateinit var passcodeLayout: TextInputLayout
    lateinit var scanQrLayout: RelativeLayout
    /**
     * The fields from here to appSettings are set only in onCreate, and only when both context and
     * activity are present. Otherwise any later read throws UninitializedPropertyAccessException.
     */
    lateinit var qfMasterInfo: VmsSession
    lateinit var visitationData: VmsSettings
    lateinit var homeActivity: VMSHomeActivity
    lateinit var appSettings : AdminSettings
    /**
     * Result flag of checkVisitationHours, reset to false at the start of each evaluation.
     */
    var outsideVisitationHours= false
    /**
     * Set to true when at least one slot's day matches today's weekday name.
     */
    var hasTodaySchedule= false

    @JvmField
    var dialog: AlertDialog? = null

    /**
     * This only inflates the layout. Views are looked up in onViewCreated, so the lateinit view
     * fields are not usable before that runs.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_password, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This initial client is replaced by each request method before use.
        httpClient = OkHttpClient()

        val mContext = context
        val mActivity = activity
        // Before attach, context or activity can be null. In that case the session, settings and
        // host fields stay unset.
        if (mContext != null && mActivity != null) {
            qfMasterInfo = VmsSession.loadSession(mContext)
            visitationData = VmsSettings.load(mContext)
            // The cast throws ClassCastException if the host activity is not VMSHomeActivity.
            homeActivity = activity as VMSHomeActivity
            appSettings = AdminSettings.load(mContext)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // These flags hide the status and navigation bars and lay content out behind them, so the
        // passcode screen fills the display.
        view.systemUiVisibility = ((View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY))

        // When the system bars come back (the fullscreen flag is cleared), the listener hides them
        // again. It uses IMMERSIVE instead of IMMERSIVE_STICKY on the reapply.
        view.setOnSystemUiVisibilityChangeListener { flags ->
            if ((flags and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                view.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE)
            }
        }

        cancelButton = view.findViewById(R.id.btn_cancelInput)
        confirmButton = view.findViewById(R.id.btn_confirm)
        passcodeInput = view.findViewById(R.id.et_scanpassword)
        passcodeLayout = view.findViewById(R.id.til_edt)
        scanQrLayout = view.findViewById(R.id.rl_btn_scan_qr)

        // The hint is upper-cased with the device locale, not the app language setting.
        passcodeLayout.hint  = resources.getString(R.string.hint_code).uppercase(Locale.getDefault())

        (activity as VMSHomeActivity).cancelButton.visibility = View.VISIBLE

        confirmButton.setOnClickListener {
            hideKeyboard(it)
            // Only a fully empty string is rejected, so a passcode of spaces is still sent as
            // typed.
            if (!passcodeInput.text.toString().equals("", true)) {
                // The comparison with the enum name ignores case, so "lift" and "LIFT" both route
                // to the lift lookup.
                if (visitationData.hardwareType.equals(VmsSettings.AccessType.LIFT.name, true)) {
                    checkLiftScanResult(passcodeInput.text.toString())
                } else {
                    checkVisitorPasscode(passcodeInput.text.toString())
                }
                // The button is disabled after the request is queued, so repeat taps cannot send
                // duplicate lookups. The OK buttons in showNotSetupDialog and
                // showInvalidResultDialog turn it back on.
                confirmButton.isEnabled = false

            } else {
                // The !! throws if the fragment has already been detached from its activity.
                CommonUtils.showIncorrectCodeDialog(activity!!)
            }
        }

        // Cancel swaps in a fresh VmsHomeFragment. Because the transaction goes on the back stack,
        // the back key returns to this screen.
        cancelButton.setOnClickListener {
            hideKeyboard(it)
            val activity = activity as FragmentActivity
            val transaction = activity.supportFragmentManager.beginTransaction()
            val fragment = VmsHomeFragment()

            transaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout)
            transaction.replace(R.id.fragment_container, fragment, null)
            transaction.addToBackStack(null)
            transaction.commit()
        }

        // The scan area's click handling is given this fragment, so it can reach the methods here.
        scanQrLayout.setOnClickListener(LiftEntryClickListener(this))
    }

    /**
     * The keyboard is dismissed through the window token of the tapped view. The !! throws when
     * the fragment is detached.
     */
    fun hideKeyboard(view: View) {
        val inputManager: InputMethodManager? = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        inputManager?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Result of VMSLiftActivity (request code 1)
     * Passes the chosen level to LiftResultFragment
     * **/


     override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 1 matches the startActivityForResult call in openLiftActivity. Other codes
        // are ignored.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // "levelNo" may be null, and it is forwarded unchanged to LiftResultFragment.
                val res = data.getStringExtra("levelNo")



                val activity = activity
                if (activity != null) {
                    val bundle = Bundle()
                    bundle.putString("levelNo", res)
                    // TAG tells the next screen which fragment opened it.
                    bundle.putString("FragmentFrom", TAG)
                    val transaction = activity.supportFragmentManager.beginTransaction()
                    val fragment: Fragment = LiftResultFragment()
                    fragment.arguments = bundle
                    transaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout)
                    transaction.replace(R.id.fragment_container, fragment, null)
                    transaction.addToBackStack(null)
                    transaction.commit()
                }
            }
        }
    }

         /**
          * Runs onResume when a dialog is dismissed
          * **/
         @JvmField
         val resumeCallback: CheckInDialogs.DismissCallback =
            CheckInDialogs.DismissCallback { onResume() }

        /**
         * resumeCallback calls this method directly when a check-in dialog closes, so the settings
         * button is shown again both on a real resume and on every dialog dismissal.
         */
        override fun onResume() {

            homeActivity.settingsButton.visibility = View.VISIBLE
            super.onResume()
        }

    /**
     * Function to open ResultCheckInFragment and push the result to inflate their own UI
     * respectively
     * @param result - the type of check in, e.g. CHECK_IN_SUCCESS, ENTRY_SUCCESS
     * **/
    fun pushCheckInResult(result: String) {
        // This is called from the OkHttp response callbacks in checkIn and recordEntry. A null
        // activity means the fragment was detached, and the transaction is skipped.
        val activity = activity
        if (activity != null) {
            val transaction = activity.supportFragmentManager.beginTransaction()
            // The result string ("CHECK_IN_SUCCESS" or "ENTRY_SUCCESS" here) and TAG go straight
            // to the result fragment's constructor.
            val fragment: Fragment = ResultCheckInFragment(result,TAG)
            transaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout)
            transaction.replace(R.id.fragment_container, fragment, null)
            transaction.addToBackStack(null)
            transaction.commit()
        }
    }

    /**
     * Same flow as pushCheckInResult, but it opens ResultCheckOutFragment. checkOut calls it with
     * "leaving".
     */
    fun pushLeavingResult(result: String) {
        val activity = activity
        if (activity != null) {
            val transaction = activity.supportFragmentManager.beginTransaction()
            val fragment: Fragment = ResultCheckOutFragment(result,TAG)
            transaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout)
            transaction.replace(R.id.fragment_container, fragment, null)
            transaction.addToBackStack(null)
            transaction.commit()
        }
    }


    /**
     * Builds a non-cancelable weekly schedule dialog from timeSlots. Each weekday has a main time
     * view and a second row for a further slot.
     */
    fun showGroupCheckInDialog() {
        val dView = LayoutInflater.from(activity).inflate(R.layout.dialog_common_two_button_recycler, null)
        val dialogBuilder = AlertDialog.Builder(activity)
        dialogBuilder.setView(dView)
        dialogBuilder.setCancelable(false)
        val btnOk: Button = dView.findViewById(R.id.btn_ok)
        val tvMsg: TextView = dView.findViewById(R.id.tv_msg)
        val imgIcon: ImageView = dView.findViewById(R.id.img_icon)
        val rootLayout : LinearLayout = dView.findViewById(R.id.layout_root)



        // The "invi" label views. One is set to INVISIBLE when its day's second slot is shown.
        val mondInvi : TextView = dView.findViewById(R.id.tv_mon_invi)
        val tueInvi : TextView = dView.findViewById(R.id.tv_tue_invi)
        val wedInvi : TextView = dView.findViewById(R.id.tv_wed_invi)
        val thurInvi : TextView = dView.findViewById(R.id.tv_thur_invi)
        val friInvi : TextView = dView.findViewById(R.id.tv_fri_invi)
        val satInvi : TextView = dView.findViewById(R.id.tv_sat_invi)
        val sunInvi : TextView = dView.findViewById(R.id.tv_sun_invi)

        // Second-slot time views. Each is made VISIBLE only when its day already holds a time in
        // the main view.
        val mondTimeInvi : TextView = dView.findViewById(R.id.tv_mon_time_invi)
        val tueTimeInvi  : TextView = dView.findViewById(R.id.tv_tue_time_invi)
        val wedTimeInvi  : TextView = dView.findViewById(R.id.tv_wed_time_invi)
        val thurTimeInvi  : TextView = dView.findViewById(R.id.tv_thur_time_invi)
        val friTimeInvi  : TextView = dView.findViewById(R.id.tv_fri_time_invi)
        val satTimeInvi  : TextView = dView.findViewById(R.id.tv_sat_time_invi)
        val sunTimeInvi  : TextView = dView.findViewById(R.id.tv_sun_time_invi)

        // Main time views. Each starts with the layout text, which may be blank or the closed
        // text.
        val mondTime : TextView = dView.findViewById(R.id.tv_mon_time)
        val tueTime : TextView = dView.findViewById(R.id.tv_tue_time)
        val wedTime : TextView = dView.findViewById(R.id.tv_wed_time)
        val thurTime : TextView = dView.findViewById(R.id.tv_thur_time)
        val friTime : TextView = dView.findViewById(R.id.tv_fri_time)
        val satTime : TextView = dView.findViewById(R.id.tv_sat_time)
        val sunTime : TextView = dView.findViewById(R.id.tv_sun_time)



        rootLayout.setBackgroundResource(R.drawable.common_dialog)
        btnOk.setBackgroundResource(R.drawable.common_dialog_button)

        // Any exception while filling the rows is only logged, and the dialog is still shown with
        // whatever rows were filled.
        try {
            imgIcon.setImageResource(R.drawable.icn_alert)
            // With a null or empty timeSlots, every day keeps its layout text.
            if (timeSlots != null && !timeSlots!!.isEmpty()) {
                var day: String
                var startTime: String?
                var endTime: String?


                for (j in timeSlots!!.indices) {

                    // A missing day becomes "", which is skipped, as is the literal text "null".
                    day = timeSlots!![j]["day"]?:""
                    if( (TextUtils.isEmpty(day)) || (day.equals("null",true))){
                        continue
                    }

                    startTime = timeSlots!![j]["startTime"]
                    endTime = timeSlots!![j]["endTime"]

                    // Slots without a start or end time are skipped, so the !! below never meets a
                    // null.
                    if ((TextUtils.isEmpty(startTime)) || (TextUtils.isEmpty(endTime)) ){
                        continue
                    }

                    // The placeholders are swapped for the converted times. For example, a
                    // template "[time_1] - [time_2]" with 9:00 AM and 5:00 PM gives "9:00 AM -
                    // 5:00 PM".
                    val msg2 = resources.getString(R.string.txt_time1_range_time2).replace("[time_1]", startTime!!).replace("[time_2]", endTime!!)

                    // Only these seven upper-case codes are matched. Any other day value is
                    // ignored.
                    when(day){
                        "MON" -> {
                            // The first slot for a day replaces blank or closed text in the main
                            // view. A second slot goes to the extra row. A third slot overwrites
                            // the extra row, so MON 08:00, 12:00 and 15:00 slots show only 08:00
                            // and 15:00.
                            val textViewTime = mondTime.text.toString()
                            if((textViewTime.trim().isEmpty()) || (textViewTime == resources.getString(R.string.txt_close_semicolon))){
                                mondTime.text = msg2
                            }
                            else{
                                mondInvi.visibility = View.INVISIBLE
                                mondTimeInvi.visibility = View.VISIBLE
                                mondTimeInvi.text = msg2
                            }
                        }

                        "TUE" -> {
                            val textViewTime = tueTime.text.toString()
                            if((textViewTime.trim().isEmpty())|| (textViewTime == resources.getString(R.string.txt_close_semicolon))){
                                tueTime.text = msg2
                            }
                            else{
                                tueInvi.visibility = View.INVISIBLE
                                tueTimeInvi.visibility = View.VISIBLE
                                tueTimeInvi.text = msg2
                            }
                        }

                        "WED" -> {
                            val textViewTime = wedTime.text.toString()
                            if((textViewTime.trim().isEmpty())|| (textViewTime == resources.getString(R.string.txt_close_semicolon))){
                                wedTime.text = msg2
                            }
                            else{
                                wedInvi.visibility = View.INVISIBLE
                                wedTimeInvi.visibility = View.VISIBLE
                                wedTimeInvi.text = msg2
                            }
                        }

                        "THU" -> {
                            val textViewTime = thurTime.text.toString()
                            if((textViewTime.trim().isEmpty())|| (textViewTime == resources.getString(R.string.txt_close_semicolon))){
                                thurTime.text = msg2
                            }
                            else{
                                thurInvi.visibility = View.INVISIBLE
                                thurTimeInvi.visibility = View.VISIBLE
                                thurTimeInvi.text = msg2
                            }
                        }

                        "FRI" -> {
                            val textViewTime = friTime.text.toString()
                            if((textViewTime.trim().isEmpty())|| (textViewTime == resources.getString(R.string.txt_close_semicolon))){
                                friTime.text = msg2
                            }
                            else{
                                friInvi.visibility = View.INVISIBLE
                                friTimeInvi.visibility = View.VISIBLE
                                friTimeInvi.text = msg2
                            }
                        }

                        "SAT" -> {
                            val textViewTime = satTime.text.toString()
                            if((textViewTime.trim().isEmpty())|| (textViewTime == resources.getString(R.string.txt_close_semicolon))){
                                satTime.text = msg2
                            }
                            else{
                                satInvi.visibility = View.INVISIBLE
                                satTimeInvi.visibility = View.VISIBLE
                                satTimeInvi.text = msg2
                            }
                        }

                        "SUN" -> {

                            val textViewTime = sunTime.text.toString()
                            if((textViewTime.trim().isEmpty())|| (textViewTime == resources.getString(R.string.txt_close_semicolon))){
                                sunTime.text = msg2
                            }
                            else{
                                sunInvi.visibility = View.INVISIBLE
                                sunTimeInvi.visibility = View.VISIBLE
                                sunTimeInvi.text = msg2
                            }
                        }
                    }
                }
            }

        } catch (e: Exception) {
            PrefsUtils.logError(e, PrefsUtils.newBuilder("showGroupCheckInDialog: "), TAG)
        }

        // If the earlier dialog is still showing, nothing new is built or shown. A dismissed
        // earlier dialog is replaced by a new one.
        if (dialog != null) {
            if (!dialog!!.isShowing) {
                dialog = dialogBuilder.create()
                // The window background is made transparent so the rounded common_dialog drawable
                // on the root layout shows as the dialog's shape.
                dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                dialog!!.show()
                // After 9000 ms, ButtonClickRunnable runs with this fragment and the OK button.
                Handler().postDelayed(ButtonClickRunnable(this, btnOk), 9000L)
            }
        } else {
            dialog = dialogBuilder.create()
            dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog!!.show()
            // The first dialog schedules CheckInRetryClick instead, also after 9000 ms.
            Handler().postDelayed(CheckInRetryClick(this, btnOk), 9000L)
        }

        // The listener is attached after show(). It is still in place before any tap can reach the
        // button.
        btnOk.setOnClickListener(DialogDismissClickListener(this)
        )
    }



    /**
     * The work is posted to the UI thread, so this can be called from network callback threads.
     * With no activity, nothing is shown.
     */
    fun showNotSetupDialog(context: Context) {
        activity?.runOnUiThread {
            val dView = Dialog(context)
            if (dView.window != null) dView.window!!.setBackgroundDrawableResource(android.R.color.transparent)
            val imgIcon = PrefsUtils.inflateDialogView(dView, R.layout.common_alert_dialog_one_button, false, R.id.dialog_icon) as ImageView
            val tvMsg = dView.findViewById<TextView>(R.id.tv_dialog_message)
            val btnOk = dView.findViewById<Button>(R.id.dialog_button)
            imgIcon.setImageDrawable(context.getDrawable(R.drawable.icn_decline1))
            tvMsg.text = context.getString(R.string.desc_toast_entrynotsetup)
            btnOk.text = context.getString(android.R.string.ok)
            btnOk.setOnClickListener {
                dView.dismiss()
                // Closing the dialog turns confirm back on so a corrected passcode can be sent.
                confirmButton.isEnabled = true
            }
            dView.show()
            // After 5000 ms, CheckInButtonClick runs with this fragment and the OK button.
            Handler().postDelayed(CheckInButtonClick(this, btnOk), 5000)
        }
    }

    /**
     * Same dialog shape as showNotSetupDialog, with the invalid-result message. Its 5000 ms timer
     * runs CheckOutButtonClick.
     */
    fun showInvalidResultDialog(context: Context) {
        activity?.runOnUiThread {
            val dView = Dialog(context)
            if (dView.window != null) dView.window!!.setBackgroundDrawableResource(android.R.color.transparent)
            val imgIcon = PrefsUtils.inflateDialogView(dView, R.layout.common_alert_dialog_one_button, false, R.id.dialog_icon) as ImageView
            val tvMsg = dView.findViewById<TextView>(R.id.tv_dialog_message)
            val btnOk = dView.findViewById<Button>(R.id.dialog_button)
            imgIcon.setImageDrawable(context.getDrawable(R.drawable.icn_decline1))
            tvMsg.text = context.getString(R.string.desc_result_invalid)
            btnOk.text = context.getString(android.R.string.ok)
            btnOk.setOnClickListener {
                dView.dismiss()
                confirmButton.isEnabled = true
            }
            dView.show()
            Handler().postDelayed(CheckOutButtonClick(this, btnOk), 5000)
        }
    }

    /**
     * Returns true only when visitation hours are enabled, the schedule is non-empty and the
     * current time falls outside today's slots. Disabled hours, an empty schedule or any parse
     * failure give false.
     */
    fun checkVisitationHours() : Boolean{
        if (visitationData.enableVisitationHours){
            schedules = visitationData.visitationHoursSlots
            if (schedules != null && !schedules!!.isEmpty()) {

                timeSlots = ArrayList()
                // The weekday is formatted in English and upper-cased, for example "Wednesday"
                // becomes "WEDNESDAY".
                val df = SimpleDateFormat("EEEE", Locale.ENGLISH).format(Date())
                val dayOfWeek = df.uppercase(Locale.ENGLISH)
                // The time is formatted to HH:mm:ss and parsed back, so currentTime and each
                // parsed slot time share the same base date and compare by time of day only.
                val dateFormat = SimpleDateFormat("HH:mm:ss", Locale.ENGLISH)
                val timeNow= dateFormat.format(java.util.Calendar.getInstance().time)



                try {
                    val currentTime = dateFormat.parse(timeNow)
                    var day = ""
                    var previousDay= ""
                    var startTime: String
                    var endTime: String
                    val pastTime = currentTime
                    var inOpenSlot = false
                    outsideVisitationHours = false
                    hasTodaySchedule = false

                    // JSONArray wraps each schedule map as a JSON object, so the slot fields are
                    // read through optString.
                    val schedulesArray = JSONArray(schedules)
                    for (j in 0 until schedulesArray.length()) {
                        val arrayList = HashMap<String, String>()
                        val objCurrent = schedulesArray.getJSONObject(j)
                        // optString gives "" for a missing key. An empty start or end time then
                        // makes parse throw, which ends the whole check with false. An empty day
                        // is contained in every weekday name, so such a slot counts as today.
                        day = objCurrent.optString("day")
                        startTime = objCurrent.optString("startTime")
                        endTime = objCurrent.optString("endTime")

                        val timeFrom = dateFormat.parse(startTime)
                        val timeTill = dateFormat.parse(endTime)
                        // The locale comes from the admin language setting and is used only to
                        // format the stored display times.
                        val locale = Locale(appSettings.language)

                        // Only parsed slots are added to timeSlots for the dialog, and this
                        // happens whether or not the slot is for today.
                        if (timeFrom != null && timeTill != null) {
                            arrayList["day"] = day
                            arrayList["startTime"] = CommonUtils.convertTimeFormat(startTime,appSettings.timeFormat,locale)
                            arrayList["endTime"] = CommonUtils.convertTimeFormat(endTime,appSettings.timeFormat,locale)
                            timeSlots!!.add(arrayList)
                        }

                        // dayOfWeek is the full weekday name in upper case, so a short code such
                        // as "MON" matches "MONDAY" by substring. The weekday name is formatted in
                        // English, so the codes match whatever the device locale is.
                        if (dayOfWeek.contains(day)) {
                            hasTodaySchedule = true
                            // Both bounds are strict. With a slot from 09:00:00 to 17:00:00, a
                            // time of 09:00:00 is outside and 12:30:00 is inside.
                            if (pastTime != null && pastTime.before(timeTill) && pastTime.after(timeFrom)) {
                                Log.d(TAG, "checkForVisitationTime: can proceed")
                                inOpenSlot = true


                                // previousDay is set only by an earlier non-matching slot for
                                // today. For MON slots 08:00–09:00 and 10:00–12:00 at 11:00 on
                                // Monday, the first slot sets the flag and the second clears it
                                // here.
                                if (previousDay.equals(dayOfWeek , true)){
                                    outsideVisitationHours = false
                                }
                            } else {
                                // A slot for today that does not contain the current time marks
                                // the visit as outside hours, unless an earlier slot for today
                                // contained it. A later slot for today can still clear it, as
                                // described above.
                                if (!inOpenSlot) outsideVisitationHours = true
                                previousDay = dayOfWeek
                            }
                        }
                    }

                    // A day with no slot at all counts as outside hours.
                    if(!hasTodaySchedule){
                        outsideVisitationHours = true
                    }

                    if(outsideVisitationHours){
                        return true
                    }
                } catch (e: Exception) {
                    PrefsUtils.logError(e, PrefsUtils.newBuilder("checkVisitationHours: "), TAG)
                }
            }
        }
        return false
    }

    /**
     * VMSLiftActivity is started with request code 1. Its chosen level comes back through
     * onActivityResult.
     */
    fun openLiftActivity(data: String) {
        val intent = Intent(activity, VMSLiftActivity::class.java)
        intent.putExtra("startActivityAs", "USER")
        intent.putExtra("WS_LEVEL_DATA", data)
        startActivityForResult(intent, 1)
    }

    /**
     * Queues an entry-log request with access type CHECKIN for the visitation id held in the
     * host's helperState. The reply arrives on an OkHttp worker thread.
     */
    fun checkIn(){
        val requestUrl: HttpUrl
        httpClient = OkHttpClient()
        val builder0 = CommonUtils.createVmsServiceUrl()

        builder0.addQueryParameter("sAction", "addVisitorEntryLogQF")
        builder0.addQueryParameter("iQFMasterId", qfMasterInfo.masterId)

        requestUrl = PrefsUtils.addParamsAndBuild(builder0, "iVisitationId", homeActivity.helperState.visitationId, "sAccessType", "CHECKIN")

        val request = Request.Builder().url(requestUrl).build()

        val call = httpClient.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Returns early once the fragment is detached, because the message needs the
                // activity's resources.
                if (activity == null || !isAdded) return
                val messageBuilder = PrefsUtils.newBuilder("<b>")
                PrefsUtils.appendString(activity!!, R.string.txt_no_internet_connection, messageBuilder, "</b><br/><br/>")
                val finalMessage = messageBuilder
                    .append(activity!!.resources.getString(R.string.txt_please_check_internet)).toString()
                // Converting the HTML and then calling toString drops the bold styling, and the br
                // tags become line breaks between the two messages.
                val in_net = Html.fromHtml(finalMessage)

                val noInternetRunnable = Runnable {
                    CommonUtils.showIconDialog(activity, in_net.toString(), R.drawable.icn_alert_cone)
                }
                // A timeout and any other I/O failure both show the same no-internet dialog on the
                // UI thread.
                if (e is SocketTimeoutException) {
                    Log.e(TAG, "Timeout Exception")
                    if (activity == null || !isAdded) return
                    activity!!.runOnUiThread(noInternetRunnable)
                } else if (e is IOException) {
                    Log.e(TAG, "IO Exception")
                    if (activity == null || !isAdded) return
                    activity!!.runOnUiThread(noInternetRunnable)
                } else {
                    activity!!.runOnUiThread { Toast.makeText(activity, "Fail to check in visitor", Toast.LENGTH_LONG).show() }
                }
            }

            override fun onResponse(call: Call, response: Response) {

                try {
                    // The body is read once. Only a "status" equal to "success", ignoring case,
                    // opens the result screen. A missing status or a non-JSON body throws
                    // JSONException, which is caught and printed.
                    if (response.body != null && JSONObject(response.body!!.string()).getString("status").equals("success", ignoreCase = true)) {
                        pushCheckInResult("CHECK_IN_SUCCESS")
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        })
    }

    fun checkOut(status:String){
        val requestUrl: HttpUrl
        // "RECHECK_OUT_SUCCESS", ignoring case, maps to RECHECKOUT, and every other status maps to
        // CHECKOUT.
        val op = if (status.equals("RECHECK_OUT_SUCCESS",true)){
            "RECHECKOUT"
        } else
            "CHECKOUT"
        httpClient = OkHttpClient()
        val builder0 = CommonUtils.createVmsServiceUrl()

        builder0.addQueryParameter("sAction", "addVisitorEntryLogQF")
        builder0.addQueryParameter("iQFMasterId", qfMasterInfo.masterId)

        // The same action and parameters as checkIn are used, and only sAccessType differs.
        requestUrl = PrefsUtils.addParamsAndBuild(builder0, "iVisitationId", homeActivity.helperState.visitationId, "sAccessType", op)

        val request = Request.Builder().url(requestUrl).build()

        val call = httpClient.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (activity == null || !isAdded) return
                val messageBuilder = PrefsUtils.newBuilder("<b>")
                PrefsUtils.appendString(activity!!, R.string.txt_no_internet_connection, messageBuilder, "</b><br/><br/>")
                val finalMessage = messageBuilder
                    .append(activity!!.resources.getString(R.string.txt_please_check_internet)).toString()
                val in_net = Html.fromHtml(finalMessage)

                val noInternetRunnable = Runnable {
                    CommonUtils.showIconDialog(activity, in_net.toString(), R.drawable.icn_alert_cone)
                }
                if (e is SocketTimeoutException) {
                    Log.e(TAG, "Timeout Exception")
                    if (activity == null || !isAdded) return
                    activity!!.runOnUiThread(noInternetRunnable)
                } else if (e is IOException) {
                    Log.e(TAG, "IO Exception")
                    if (activity == null || !isAdded) return
                    activity!!.runOnUiThread(noInternetRunnable)
                } else {
                    activity!!.runOnUiThread { Toast.makeText(activity, "Fail to check out visitor", Toast.LENGTH_LONG).show() }
                }
            }

            override fun onResponse(call: Call, response: Response) {

                try {
                    if (response.body != null && JSONObject(response.body!!.string()).getString("status").equals("success", ignoreCase = true)) {
                        // On success the check-out result screen opens with the fixed result
                        // "leaving".
                        pushLeavingResult("leaving")
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Same request flow as checkIn, with access type ENTRY. A success status opens the result
     * screen with "ENTRY_SUCCESS".
     */
    fun recordEntry() {
        var requestUrl: HttpUrl
        httpClient = OkHttpClient()
        val builder0 = CommonUtils.createVmsServiceUrl()

        builder0.addQueryParameter("sAction", "addVisitorEntryLogQF")
        builder0.addQueryParameter("iQFMasterId", qfMasterInfo.masterId)

        requestUrl  = PrefsUtils.addParamsAndBuild(builder0, "iVisitationId", homeActivity.helperState.visitationId, "sAccessType", "ENTRY")

        val request = Request.Builder().url(requestUrl).build()

        val call = httpClient.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (activity == null || !isAdded) return
                val messageBuilder = PrefsUtils.newBuilder("<b>")
                PrefsUtils.appendString(activity!!, R.string.txt_no_internet_connection, messageBuilder, "</b><br/><br/>")
                val finalMessage = messageBuilder
                    .append(activity!!.resources.getString(R.string.txt_please_check_internet)).toString()
                val in_net = Html.fromHtml(finalMessage)

                val noInternetRunnable = Runnable {
                    CommonUtils.showIconDialog(activity, in_net.toString(), R.drawable.icn_alert_cone)
                }
                if (e is SocketTimeoutException) {
                    Log.e(TAG, "Timeout Exception")
                    if (activity == null || !isAdded) return
                    activity!!.runOnUiThread( noInternetRunnable)
                } else if (e is IOException) {
                    Log.e(TAG, "IO Exception")
                    if (activity == null || !isAdded) return
                    activity!!.runOnUiThread(noInternetRunnable)
                } else {
                    activity!!.runOnUiThread{ Toast.makeText(activity, "Fail to record entry", Toast.LENGTH_LONG).show() }
                }
            }

            override fun onResponse(call: Call, response: Response) {

                try {
                    if (response.body != null && JSONObject(response.body!!.string()).getString("status").equals("success", ignoreCase = true)) {
                        pushCheckInResult("ENTRY_SUCCESS")
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * Looks up the typed reference with the getVisitorLift action. The reply is handled by
     * CheckInCallback, which is given this fragment.
     */
    private fun checkLiftScanResult(sRef: String) {
        httpClient = OkHttpClient()
        val builder1 = CommonUtils.createVmsServiceUrl()
        builder1.addQueryParameter("sAction", "getVisitorLift")
        val requestUrl1 = PrefsUtils.addParamsAndBuild(builder1, "iQFMasterId", qfMasterInfo.masterId, "sRef", sRef)

        val request = Request.Builder().url(requestUrl1).build()

        val call = httpClient.newCall(request)
        call.enqueue(CheckInCallback(this))
    }

    /**
     * Looks up the typed reference with the getVisitorQF action. VisitorInfoCallback2 receives the
     * reply along with this fragment.
     */
    private fun checkVisitorPasscode(sRef: String) {
        httpClient = OkHttpClient()
        val builder = CommonUtils.createVmsServiceUrl()
        builder.addQueryParameter("sAction", "getVisitorQF")
        val requestUrl = PrefsUtils.addParamsAndBuild(builder, "iQFMasterId", qfMasterInfo.masterId, "sRef", sRef)

        val request = Request.Builder().url(requestUrl).build()

        val call = httpClient.newCall(request)
        call.enqueue(VisitorInfoCallback2(this))
    }

    /**
     * TAG is the class's canonical name. It is used as the log tag and passed to the result
     * fragments to identify this screen as the sender.
     */
    companion object {
        @JvmField
        val TAG: String = PasscodeFragment::class.java.canonicalName
    }

}
