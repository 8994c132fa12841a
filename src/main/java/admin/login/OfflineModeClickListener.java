/*
 * Turns on offline mode, but only when the device uses both automatic date/time and automatic time
 * zone; otherwise it shows an error dialog. When enabling, it saves the flag, shows the spinner
 * and makes the window ignore touches. It then posts a status log with the current local time.
 * OfflineModeCallback restores touches and finishes the activity on success.
 */
package admin.login;

import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.kinda.alert.KAlertDialog;
import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.platformTA.taUtils.taAPI.object.StatusLog;

import common.PrefsUtils;
import app.network.ApiService;
import app.network.ApiServiceFactory;
import app.alerts.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class OfflineModeClickListener
  implements View.OnClickListener
{
  public final AdminConfigFragment fragment;
  
  public OfflineModeClickListener(AdminConfigFragment fragment)
  {
    this.fragment = fragment;
  }
  
  @Override
  public void onClick(View v)
  {
    if ((fragment.isAutoTimeEnabled()) && (fragment.isAutoTimeZoneEnabled()))
    {
      // The flag is stored before the request is sent, so it stays set whatever the upload
      // returns.
      PrefsUtils.putBoolean(fragment.sp, "isOfflineModeEnable", true);
      fragment.spLoading.setVisibility(View.VISIBLE);
      // The window ignores all touches until OfflineModeCallback clears this flag.
      fragment.requireActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
      
      String LoginToken = fragment.sp.getString("loginToken", null);
      
      ApiService service = new ApiServiceFactory().createPublicService(fragment.requireContext());
      
      Log.e("ConfigFrag-updateBy", fragment.sp.getString("updateBy",""));
      // The timestamp is the local time in yyyy-MM-dd HH:mm:ss form, and the last value is the
      // admin address saved under updateBy.
      StatusLog statusLog = new StatusLog(CommonUtils.getMobileId(fragment.requireContext()), 0, 0, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()),fragment.sp.getString("updateBy",""));
      service.insertStatusLog(statusLog, LoginToken).enqueue(new OfflineModeCallback(fragment));
    }
    else
    {
      new KAlertDialog(fragment.requireActivity(), KAlertDialog.ERROR_TYPE)
        .setTitleText(fragment.getResources().getString(R.string.label_dateTime))
        .setContentText(fragment.getResources().getString(R.string.dialog_dateTimeNotAuto))
        .show();
    }
  }
}
