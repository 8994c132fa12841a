/*
 * Hosts the VMS admin screens in a fullscreen window that keeps the screen on. onCreate loads the
 * session, HTTP client and admin settings, applies the stored language, and picks the first
 * fragment from whether a master id exists. The refresh button clears the stored VmsSettings and
 * requests the master settings again, and DeviceInfoCallback handles the reply. Fragments can show
 * or hide that button through setRefreshVisibility. downloadVideo deletes earlier screensaver
 * videos and queues a new download with the system DownloadManager.
 */
package com.ixririx.qfmaster.platformVMS.admin

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.ixririx.qfmaster.R
import common.LocaleUtils
import app.admin.config.AdminConfigFragment
import app.admin.config.AdminLoginFragment
import app.admin.config.DeviceInfoCallback
import vms.data.AdminSettings
import vms.data.VmsSession
import vms.data.VmsSettings
import app.alerts.CommonUtils
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File

class VMSAdminActivity : AppCompatActivity() {
    lateinit var screenSettings: AdminSettings
    lateinit var refreshButton: ImageView
    lateinit var backButton: LinearLayout
    lateinit var client: OkHttpClient
    lateinit var session : VmsSession

    companion object {
        /**
         * Tag used by the download task's log lines.
         */
        val TAG = VMSAdminActivity::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature must run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

        setContentView(R.layout.activity_admin)
        // The session must be loaded before the fragment choice below, which reads its masterId.
        session = VmsSession.loadSession(this@VMSAdminActivity)
        client = OkHttpClient()
        screenSettings = AdminSettings.load(this)

        backButton = findViewById(R.id.btn_back)
        refreshButton = findViewById(R.id.btn_refresh)

        backButton.setOnClickListener {
            onBackPressed()
        }
        refreshButton.setOnClickListener{
            // Refresh drops the cached settings and uses a new client, then asks the server for
            // this master's settings.
            VmsSettings.clear(this@VMSAdminActivity)
            client = OkHttpClient()
            val builder = CommonUtils.createVmsServiceUrl()
                .addQueryParameter("sAction","getQFMasterSetting")

            // let on the non-null session just adds the iQFMasterId parameter to the builder.
            session.let { builder.addQueryParameter("iQFMasterId",it.masterId) }
            val url = builder.build()
            Log.d(VMSAdminActivity::class.java.simpleName, url.toString())
            val call = client.newCall(Request.Builder().url(url).build())
            call.enqueue(DeviceInfoCallback(this@VMSAdminActivity))
        }

        // The language from AdminSettings is applied to the resources before any fragment inflates
        // its strings.
        LocaleUtils.setLocale(resources, screenSettings.language)

        val transaction = supportFragmentManager.beginTransaction()
        // A null or empty masterId means the device is not yet set up, so it opens the config
        // screen; a stored id such as "12" opens the login screen.
        val frag : Fragment = when{
            session.masterId.isNullOrEmpty() -> AdminConfigFragment()
            else -> AdminLoginFragment()
        }
        // This first fragment is not added to the back stack, so Back here reaches finish() in
        // onBackPressed.
        transaction.replace(R.id.fragment_container,frag,null)
        transaction.commit()
    }
    /**
     * As an inner class the task can call the activity's getSystemService.
     */
    inner class DownloadVideoTask(context: Context) : AsyncTask<String, Any?, String?>() {

        override fun doInBackground(vararg params: String): String? {

            var path = Environment.getExternalStorageDirectory().toString() + "/"
            val downloadDir = File("$path${Environment.DIRECTORY_DOWNLOADS}/QFMasterApp")
            // mkdirs creates any missing parent folders of the app's download directory.
            if(!downloadDir.exists()) downloadDir.mkdirs()

            // remove previously downloaded screensaver videos
            val downloadDir1 = File("$path/Download/QFMasterApp/ScreenSaverVideo/")
            // Only the direct entries of the ScreenSaverVideo folder are deleted.
            if(downloadDir1.isDirectory){
                downloadDir1.list().forEach {
                    File(downloadDir1,it).delete()
                }
            }

            //properly establishes a download request to download the video
            val downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            // params[0] is the video URL, and its last path segment names the file. For example,
            // ".../media/intro.mp4" is saved as Download/QFMasterApp/ScreenSaverVideo/intro.mp4.
            val contentURI = Uri.parse(params[0])
            Log.d(TAG,"lastpathsegment: ${contentURI.lastPathSegment} path: ${contentURI.path} host: ${contentURI.host}")
            val request = DownloadManager.Request(contentURI)
            request.setMimeType("video/*")
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,"/QFMasterApp/ScreenSaverVideo/${contentURI.lastPathSegment}")
            // enqueue a request to download the file. This will return a unique ID related to the download request
            downloadManager.enqueue(request)

            return null
        }

        override fun onPreExecute() {
            super.onPreExecute()
        }

        /**
         * Runs on the main thread. doInBackground always returns null, so the else branch is the
         * one taken.
         */
        override fun onPostExecute(warning: String?) {

            if(warning != null){
                Log.d(TAG,"Download error: $warning")

            }else{
                Log.d(TAG,"File downloaded")
            }
        }
    }

    fun downloadVideo(filenPath: String){
        // A new task is made on every call, since an AsyncTask instance can execute only once.
        val video = DownloadVideoTask(this)
        video.execute(filenPath)
    }

    fun setRefreshVisibility(visibility: Int) {
        // View changes must run on the UI thread; this lets callers on network callback threads
        // change the button safely.
        this.runOnUiThread(Runnable {
            refreshButton.visibility = visibility
        })
    }

    /**
     * Pops one fragment if any were stacked, such as screens that fragments add with
     * addToBackStack; otherwise it closes the activity.
     */
    override fun onBackPressed() {
        if(supportFragmentManager.backStackEntryCount > 0)
            supportFragmentManager.popBackStack()
        else
            finish()
    }

    override fun onResume() {
        // The flags are set again on resume because the system can clear them while the activity
        // is in the background.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        super.onResume()
    }

}
