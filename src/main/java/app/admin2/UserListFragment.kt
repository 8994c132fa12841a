/*
 * Lists access users for the admin, lets a search box narrow the list, and opens a face enrolment
 * screen for a tapped user. The fragment owns one users list, which it shares by reference with
 * UserAdapter. filterUsers edits that list in place and notifies the adapter, keeping a full copy
 * in allUsers after the first search. If users is empty when the view is created, loadUsers
 * requests the list from the service with the stored setting id and passes the reply to
 * ScanResultCallback. onCreate must run before onCreateView, which reads preferences.
 */
package app.admin2

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.alerts.CommonUtils
import app.itt.data.AccessStatus.AccessUser
import app.itt.data.SessionSettings
import app.itt.data.TemplateDbHelper
import app.ui.list.UserAdapter
import com.github.ybq.android.spinkit.SpinKitView
import com.ixririx.qfmaster.R
import com.ixririx.qfmaster.platformITT.admin.ITTAdminActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.Locale

/**
 * Fragment User List User
 */
class UserListFragment : Fragment(), UserAdapter.OnUserClickListener {
    /**
     * Belongs to the activity layout and is shared with the other admin screens, which also set
     * its text.
     */
    lateinit var statusBarText: TextView
    lateinit var idLabel: TextView
    lateinit var userList: RecyclerView
    lateinit var httpClient: OkHttpClient
    lateinit var loadingView: SpinKitView
    lateinit var noUserText: TextView
    lateinit var searchInput: EditText
    lateinit var preferences: SharedPreferences
    lateinit var swipeRefresh: SwipeRefreshLayout
    lateinit var userAdapter: UserAdapter
    /**
     * Created in onCreate only if not yet set, then passed to UserAdapter. filterUsers clears and
     * refills this same object, so the adapter sees the changes.
     */
    lateinit var users: ArrayList<AccessUser>
    @JvmField
    var allUsers: ArrayList<AccessUser>? = null
    lateinit var userSettings: SessionSettings
    /**
     * The pending debounce timer for the search box, replaced on each text change.
     */
    var searchTimer: CountDownTimer? = null
    lateinit var userDatabase: TemplateDbHelper

    companion object {
        @JvmStatic
        fun filterUsers(frag: UserListFragment, term: String) {
            if (frag.allUsers == null) {
                frag.allUsers = ArrayList()
                frag.allUsers!!.addAll(frag.users)
            } else {
                frag.users.clear()
                frag.users.addAll(frag.allUsers!!)
            }

            // Filtering works on a copy. users is cleared and the adapter notified before the
            // loop, so the list shows empty while filtering and then shows the result.
            val newUserArray = ArrayList<AccessUser>()
            newUserArray.addAll(frag.users)
            frag.users.clear()
            frag.userAdapter.notifyDataSetChanged()
            // isNumeric chooses the field. A term that parses as a double, such as "12" or "1.5",
            // is matched as a substring of userId. Any other term, including an empty one, is
            // matched against userName, ignoring case in the default locale. An empty term matches
            // every name, so clearing the box restores the whole list.
            when {
                isNumeric(term) -> {
                    var j = 0
                    while (j < newUserArray.size) {
                        if (!newUserArray[j].userId.contains(term)) {
                            // After removeAt, the next element slides into index j, so j is
                            // stepped back to check that slot again; without this, the element
                            // right after each removed one would be skipped.
                            newUserArray.removeAt(j)
                            j--
                        }
                        j++
                    }
                }
                !isNumeric(term) -> {
                    var j = 0
                    while (j < newUserArray.size) {
                        if (!newUserArray[j].userName.lowercase(Locale.getDefault())
                                .contains(term.lowercase(Locale.getDefault()))
                        ) {
                            newUserArray.removeAt(j)
                            j--
                        }
                        j++
                    }
                }
            }
            frag.users.addAll(newUserArray)
            frag.userAdapter.notifyDataSetChanged()
        }

        /**
         * True when the text parses as a Double. A null text makes the !! throw, which is caught
         * and gives false, as does any text that does not parse.
         */
        fun isNumeric(text: String?): Boolean {
            return try {
                text!!.toDouble()
                true
            } catch (e: NumberFormatException) {
                false
            } catch (e: NullPointerException) {
                false
            }
        }

        @JvmField
        var fragmentTag: String? = UserListFragment::class.java.canonicalName
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be set here because onCreateView, which runs after onCreate, writes to these
        // preferences.
        preferences = requireActivity().getSharedPreferences("system_preference", Context.MODE_PRIVATE)
        userDatabase = TemplateDbHelper(requireContext())
        httpClient = OkHttpClient()
        userSettings = SessionSettings.load(requireContext())
        // Keeps an existing list instead of replacing it, so a list already handed to an adapter
        // stays the one in use.
        if (!::users.isInitialized)
            users = ArrayList()
    }

    /**
     * Access User List from server
     */
    fun loadUsers() {
        val alert = Html.fromHtml(
            StringBuilder("<b>").append(requireContext().resources.getString(R.string.txt_no_internet_connection))
                .append("</b><br/><br/>")
                .append(requireActivity().resources.getString(R.string.txt_please_check_internet))
                .toString()
        )
        // A request is sent only with a network connection, after hiding the empty-list text and
        // showing the spinner. Otherwise only the alert dialog appears and nothing is requested.
        if (CommonUtils.isNetworkAvailable(requireActivity())) {
            // A fresh client is made for each load, replacing the one from onCreate.
            httpClient = OkHttpClient()
            noUserText.visibility = View.GONE
            loadingView.visibility = View.VISIBLE
            val accessUserBuilder = CommonUtils.createServiceUrl()
            accessUserBuilder.addQueryParameter("sAction", "getUsersQF")
            accessUserBuilder.addQueryParameter("iQFSettingId", userSettings.qfSettingId)
            val accessUserUrl = accessUserBuilder.build()
            Log.d(UserListFragment::class.java.simpleName, accessUserUrl.toString())

            val userCall = httpClient.newCall(
                Request.Builder().url(accessUserUrl).build()
            )
            // Sent asynchronously with enqueue, and ScanResultCallback receives this fragment to
            // handle the reply, so nothing after this line waits for the result.
            userCall.enqueue(ScanResultCallback(this@UserListFragment))

        } else {
            CommonUtils.showIconDialog(requireActivity(), alert.toString(), R.drawable.icn_alert_cone)
        }
    }

    @SuppressLint("ResourceType")
    override fun onItemClick(
        view: View?,
        position: Int,
        users: ArrayList<AccessUser>
    ) {
        // Shows the spinner while the transaction runs. The chosen user's name, id, profile id,
        // face enrolment flag and QR flag are read at the clicked position from the list the
        // adapter passed in, and given to FaceEnrolFragment's constructor.
        loadingView.visibility=View.VISIBLE
        // User Clicked Going into user details
        requireActivity().supportFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.fadein,
                R.anim.fadeout,
                R.anim.fadein,
                R.anim.fadeout
            )
            .replace(
                R.id.fragment_container,
                FaceEnrolFragment(
                    users[position].userName,
                    users[position].userId,
                    users[position].getProfileId(),
                    users[position].isFaceEnrolled(),
                    users[position].isQrEnabled()
                )
            )
            .addToBackStack(null)
            .commit()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Records in shared preferences that the admin screen is at "MANAGEMENT_face" each time
        // the view is created. It also hides the activity's refresh control, which the admin menu
        // shows.
        preferences.edit().putString("admin_atFragment", "MANAGEMENT_face")
            .apply()
        (requireActivity() as ITTAdminActivity).setRefreshVisibility(View.GONE)
        return inflater.inflate(R.layout._face_fragment_management, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Order matters: bindViews sets the lateinit views that setupLabels and setupListeners
        // then use.
        bindViews(view)
        setupLabels()
        setupListeners()
        // A new adapter is made each time the view is created, over the same users list, so it
        // shows whatever the list holds now.
        userAdapter= UserAdapter(
            requireContext(),
            users,
            this@UserListFragment
        )
        // With no users yet, the list is requested from the service and the adapter is not
        // attached here. With users already present, as when returning from a user's screen, the
        // adapter is attached at once without a new request.
        if (users.size == 0)
            loadUsers()
        else
            userList.adapter = userAdapter
    }

    fun setupListeners() {
        searchInput.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable) {
                // Debounce: each edit cancels the pending timer and starts a new 200 ms one, so
                // filterUsers runs only after typing pauses for 200 ms. Example: three letters
                // typed 100 ms apart give one filter, 200 ms after the third.
                searchTimer = if (searchTimer == null) {
                    object : CountDownTimer(200, 200) {
                        override fun onTick(millisUntilFinished: Long) {}

                        override fun onFinish() {
                            // s is the live Editable, so toString reads the box's text when the
                            // timer fires, not the text from this edit.
                            this@UserListFragment.let { filterUsers(it, s.toString()) }
                        }
                    }.start()
                } else {
                    searchTimer!!.cancel()
                    object : CountDownTimer(200, 200) {
                        override fun onTick(millisUntilFinished: Long) {}

                        override fun onFinish() {
                            this@UserListFragment.let { filterUsers(it, s.toString()) }
                        }
                    }.start()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        swipeRefresh.setColorSchemeResources(R.color.statusbar)
        swipeRefresh.setOnRefreshListener {
            // Handler() binds to the current thread's looper, here the main thread, and runs
            // RefreshTask with this fragment after 500 ms.
            Handler().postDelayed(RefreshTask(this), 500)
        }
    }

    fun setupLabels() {
        statusBarText.text = getString(R.string.btn_admin_user)
        // Both texts come from string resources. statusBarText is the activity's view, so this
        // overwrites whatever the previous screen put there.
        idLabel.text = requireActivity().getText(R.string.label_record_user_id)
    }

    fun bindViews(view: View) {
        // Requests immersive sticky full screen. Whenever the full-screen bit is reported cleared,
        // the listener below sets the flags again, with IMMERSIVE.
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
        this.swipeRefresh = view.findViewById(R.id.swipe_refresh_layout)
        this.userList = view.findViewById(R.id.rv_userlist)
        // Looked up on the activity rather than on view, because the status bar is outside this
        // fragment's layout.
        this.statusBarText = requireActivity().findViewById(R.id.tv_adminStatusbar)
        // The RecyclerView needs a layout manager before an adapter can lay out rows; a vertical
        // linear one is used.
        userList.layoutManager = LinearLayoutManager(requireContext())
        this.loadingView = view.findViewById(R.id.pb_login)
        this.noUserText = view.findViewById(R.id.tvNoUser)
        this.searchInput = view.findViewById(R.id.et_search)
        this.idLabel = view.findViewById(R.id.tv_id)
        val tvTotalUser = view.findViewById<TextView>(R.id.tvTotalUser)
        val tvTemplateCount = view.findViewById<TextView>(R.id.tv_templateCount)
        val llTemplateCount = view.findViewById<LinearLayout>(R.id.ll_templateCount)

    }
}
