package admin.login;

import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.ReturnValue;

import j.b_2;
import j.d_2;
import j.n;

/**
 * Handles the reply to the status-log request sent when offline mode is switched on.
 */
public class OfflineModeCallback
  implements d_2<ReturnValue>
{
  public final AdminConfigFragment fragment;
  
  public OfflineModeCallback(AdminConfigFragment fragment)
  {
    this.fragment = fragment;
  }
  
  @Override
  public void a(b_2<ReturnValue> call, Throwable t)
  {
    Log.e("updateOfflineMode", t.getLocalizedMessage());
    fragment.loadingView.setVisibility(View.INVISIBLE);
    fragment.h().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
  }
  
  @Override
  public void a(b_2<ReturnValue> call, n<ReturnValue> response)
  {
    fragment.loadingView.setVisibility(View.INVISIBLE);
    fragment.h().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    
    // Only a successful response with a body closes the activity. Other responses just restore
    // touch.
    if ((response.b()) && (response.b != null))
    {
      Log.e("updateOfflineMode", "done");
      fragment.h().finish();
    }
  }
}
