/*
 * Receives the result of the status-log upload started by OfflineModeClickListener. Both outcomes
 * hide the loading spinner and restore touch input on the window, which the click had blocked.
 * Only a successful HTTP response with a body closes the activity.
 */
package admin.login;

import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.ReturnValue;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OfflineModeCallback
  implements Callback<ReturnValue>
{
  public final AdminConfigFragment fragment;
  
  public OfflineModeCallback(AdminConfigFragment fragment)
  {
    this.fragment = fragment;
  }
  
  @Override
  public void onFailure(Call<ReturnValue> call, Throwable t)
  {
    Log.e("updateOfflineMode", String.valueOf(t.getLocalizedMessage()), t);
    fragment.spLoading.setVisibility(View.INVISIBLE);
    // Clearing FLAG_NOT_TOUCHABLE here is what lets the user interact again after a failed
    // request.
    fragment.requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
  }
  
  @Override
  public void onResponse(Call<ReturnValue> call, Response<ReturnValue> response)
  {
    fragment.spLoading.setVisibility(View.INVISIBLE);
    fragment.requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    
    // A failed HTTP status or an empty body leaves the activity open, with no message shown.
    if ((response.isSuccessful()) && (response.body() != null))
    {
      Log.e("updateOfflineMode", "done");
      fragment.requireActivity().finish();
    }
  }
}
