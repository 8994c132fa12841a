/*
 * Continues a paged face-template sync for HomeFragment. onSuccess sends the encrypted payload to
 * getTemplates and merges each returned user record into the local database and FaceEngine within
 * one transaction. A page with fewer records than pageCount is the last one: templates returned by
 * getTemplate(..., 0) are added to FaceEngine, and then restoreTemplates runs. A full page starts
 * a new TemplateSyncTask at the next offset. A call failure retries the same page after 5 seconds.
 * An error response, a nonzero code or an exception goes straight to restoreTemplates.
 */
package app.privavel.landing;

import android.util.Base64;
import android.util.Log;

import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.EncryptedData;
import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.ReturnValue;
import com.ixririx.qfmaster.utils.object.Template;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import app.syvazo.FaceEngine;
import app.network.ResultCallback;
import app.network.ApiServiceFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.List;

public class TemplateSyncCallback implements ResultCallback {
    /**
     * Task that requested this page; it supplies the fragment, currentPage and pageSize for the
     * next or retried page.
     */
    public final HomeFragment.TemplateSyncTask pageTask;
    /**
     * Expected records per page; a reply with fewer records than this ends the sync.
     */
    public final int pageCount;

    public TemplateSyncCallback(HomeFragment.TemplateSyncTask pageTask, int pageCount) {
        this.pageTask = pageTask;
        this.pageCount = pageCount;
    }

    @Override
    public void onFailure(Exception ex) {
        ex.printStackTrace();
        pageTask.homeFragment.restoreTemplates();
    }

    @Override
    public void onSuccess(String encryptedJSON) {
        Log.d("syncTemplate_encrytedJSON", encryptedJSON);
        // The payload is wrapped in EncryptedData, and the reply is handled asynchronously by the
        // callback below.
        new ApiServiceFactory().createApi(pageTask.homeFragment.getContext()).getTemplates(new EncryptedData(encryptedJSON), "2").enqueue(new Callback<ReturnValue>() {
            @Override
            public void onResponse(Call<ReturnValue> call, Response<ReturnValue> response) {
                if (response.isSuccessful() && response.body() != null) {
                    if (response.body().getCode() == 0) {
                        try {
                            // One transaction wraps all updates for this page and the final
                            // template loading; the finally block ends it on every path out of the
                            // try.
                            HomeFragment.getDatabase(pageTask.homeFragment).beginTransaction();

                            Gson helper = new Gson();
                            // Serializes getReturnValue back to JSON so Gson can read it as a
                            // JsonArray, whatever object type the body holds.
                            JsonArray array = helper.fromJson(helper.toJson(response.body().getReturnValue()), JsonArray.class);

                            // The record count is stored on the task and compared with pageCount
                            // after the loop.
                            HomeFragment.TemplateSyncTask.setProgressCount(pageTask, array.size());

                            Log.d("syncTemplate", HomeFragment.TemplateSyncTask.getProgressCount(pageTask) + " returned");

                            for (int i = 0; i < array.size(); i++) {
                                JsonObject jo = array.get(i).getAsJsonObject();

                                // Records whose uid has no local user are only logged.
                                if (HomeFragment.getDatabaseHelper(pageTask.homeFragment).isUserExist(HomeFragment.getDatabase(pageTask.homeFragment), jo.get("uid").getAsInt())) {
                                    // Checks run in this order: a missing deletedTemplate key,
                                    // deletedTemplate true, a stored "-", and a differing server
                                    // template. Each change resets the added flag to 0; for
                                    // example, stored "-" with server "abc" becomes "abc" with
                                    // flag 0.
                                    if (jo.get("deletedTemplate") == null) {
                                        Log.d("syncTemplate", jo.get("uid").getAsInt() + " no template");

                                        HomeFragment.getDatabaseHelper(pageTask.homeFragment).updateTemplate(HomeFragment.getDatabase(pageTask.homeFragment), "-", jo.get("uid").getAsInt());
                                        HomeFragment.getDatabaseHelper(pageTask.homeFragment).setTemplateAdded(HomeFragment.getDatabase(pageTask.homeFragment), jo.get("uid").getAsInt(), 0);
                                    } else if (jo.get("deletedTemplate").getAsBoolean()) {
                                        Log.d("syncTemplate", jo.get("uid").getAsInt() + " template deleted");

                                        // A deleted template is removed from FaceEngine before the
                                        // database copy is cleared to "-".
                                        FaceEngine engine = FaceEngine.getInstance();
                                        HomeFragment.getEngineContext(pageTask.homeFragment);
                                        engine.removeTemplate(jo.get("uid").getAsInt());
                                        HomeFragment.getDatabaseHelper(pageTask.homeFragment).updateTemplate(HomeFragment.getDatabase(pageTask.homeFragment), "-", jo.get("uid").getAsInt());
                                        HomeFragment.getDatabaseHelper(pageTask.homeFragment).setTemplateAdded(HomeFragment.getDatabase(pageTask.homeFragment), jo.get("uid").getAsInt(), 0);
                                    } else if (HomeFragment.getDatabaseHelper(pageTask.homeFragment).getTemplateByUID(HomeFragment.getDatabase(pageTask.homeFragment), jo.get("uid").getAsInt()).equalsIgnoreCase("-")) {
                                        Log.d("syncTemplate", jo.get("uid").getAsInt() + " previously no template");

                                        HomeFragment.getDatabaseHelper(pageTask.homeFragment).updateTemplate(HomeFragment.getDatabase(pageTask.homeFragment), jo.get("template").getAsString(), jo.get("uid").getAsInt());
                                        HomeFragment.getDatabaseHelper(pageTask.homeFragment).setTemplateAdded(HomeFragment.getDatabase(pageTask.homeFragment), jo.get("uid").getAsInt(), 0);
                                    } else if (!jo.get("template").getAsString().equalsIgnoreCase("-")
                                            && !HomeFragment.getDatabaseHelper(pageTask.homeFragment).getTemplateByUID(HomeFragment.getDatabase(pageTask.homeFragment), jo.get("uid").getAsInt()).equalsIgnoreCase(jo.get("template").getAsString())) {
                                        Log.d("syncTemplate", jo.get("uid").getAsInt() + " has new template");

                                        FaceEngine engine = FaceEngine.getInstance();
                                        HomeFragment.getEngineContext(pageTask.homeFragment);
                                        engine.removeTemplate(jo.get("uid").getAsInt());
                                        HomeFragment.getDatabaseHelper(pageTask.homeFragment).updateTemplate(HomeFragment.getDatabase(pageTask.homeFragment), jo.get("template").getAsString(), jo.get("uid").getAsInt());
                                        HomeFragment.getDatabaseHelper(pageTask.homeFragment).setTemplateAdded(HomeFragment.getDatabase(pageTask.homeFragment), jo.get("uid").getAsInt(), 0);
                                    } else {
                                        Log.d("syncTemplate", jo.get("uid").getAsInt() + " same template");
                                    }
                                } else {
                                    Log.d("syncTemplate", jo.get("uid").getAsInt() + " not existing user");
                                }
                            }

                            // With pageCount 50, a reply of 50 records continues to the next page
                            // and a reply of 12 ends the sync; an empty reply gives 0 and also
                            // ends it.
                            if (HomeFragment.TemplateSyncTask.getProgressCount(pageTask) < pageCount) {
                                Log.d("syncTemplate", "finish, continue to restoreTemplate");

                                List<Template> templates = HomeFragment.getDatabaseHelper(pageTask.homeFragment).getTemplate(HomeFragment.getDatabase(pageTask.homeFragment), 0);
                                for (int i = 0; i < templates.size(); i++) {
                                    // Stored templates are Base64 without line wraps. Each decoded
                                    // template that addTemplate accepts is marked with flag 1.
                                    byte[] template = Base64.decode(templates.get(i).getTemplate(), Base64.NO_WRAP);

                                    if (FaceEngine.getInstance().addTemplate(templates.get(i).getUID(), template)) {
                                        HomeFragment.getDatabaseHelper(pageTask.homeFragment).setTemplateAdded(HomeFragment.getDatabase(pageTask.homeFragment), templates.get(i).getUID(), 1);
                                    }
                                }

                                pageTask.homeFragment.restoreTemplates();
                            } else {
                                // A new inner TemplateSyncTask is built for each page. The offset
                                // comes from the old task's currentPage advanced by pageSize; for
                                // example, 0 with pageSize 50 becomes 50.
                                HomeFragment.TemplateSyncTask task = pageTask.homeFragment.new TemplateSyncTask();

                                pageTask.currentPage += pageTask.pageSize;
                                Log.d("syncTemplate", "Next Page: " + pageTask.currentPage);

                                task.execute(pageTask.currentPage, pageTask.pageSize);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            pageTask.homeFragment.restoreTemplates();
                        } finally {
                            // Runs after success and after a caught exception alike, so the
                            // transaction begun above is always ended.
                            HomeFragment.getDatabase(pageTask.homeFragment).setTransactionSuccessful();
                            HomeFragment.getDatabase(pageTask.homeFragment).endTransaction();
                        }

                        return;
                    } else {
                        // A nonzero code is treated as no records found. An unsuccessful HTTP
                        // reply or a null body also falls through to restoreTemplates below.
                        Log.d("syncTemplate", "no record found, continue to restoreTemplate");
                    }
                }

                pageTask.homeFragment.restoreTemplates();
            }

            @Override
            public void onFailure(Call<ReturnValue> call, Throwable t) {
                t.printStackTrace();
                // Retries the same currentPage and pageSize on the fragment's main handler after
                // 5000 ms; each further failure schedules another retry.
                pageTask.homeFragment.mainHandler.postDelayed(() -> {
                    HomeFragment.TemplateSyncTask task = pageTask.homeFragment.new TemplateSyncTask();
                    Log.d("syncTemplate", "Retry Page: " + pageTask.currentPage);
                    task.execute(pageTask.currentPage, pageTask.pageSize);
                }, 5000);
            }
        });
    }
}
