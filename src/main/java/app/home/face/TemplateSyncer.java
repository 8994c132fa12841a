/*
 * Handles one page of face-template sync. Once the request body is encrypted, it fetches templates
 * and, inside one database transaction, reconciles each returned person with the local database
 * and the face engine. A reply with fewer entries than page ends the sync by loading the stored
 * templates into the engine; a full reply starts a new TemplateSyncTask at the next offset. Errors
 * and empty or non-zero-code replies fall back to restoreTemplates, and a transport failure
 * retries the same offset after 5 seconds.
 */
package app.home.face;

import android.util.Base64;
import android.util.Log;

import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.EncryptedData;
import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.ReturnValue;
import com.ixririx.qfmaster.utils.object.Template;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import app.syvazo.FaceEngine;
import app.network.ApiServiceFactory;
import app.network.ResultCallback;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.List;

public class TemplateSyncer implements ResultCallback {
    /**
     * The issuing task holds the fragment, the offset (currentPage) and pageSize, and it records
     * how many entries this reply returned.
     */
    public final HomeFaceFragment.TemplateSyncTask owner;
    /**
     * This is the entry count of a full page; a reply with fewer entries is treated as the last
     * page.
     */
    public final int page;
    public TemplateSyncer(HomeFaceFragment.TemplateSyncTask owner, int page) {
        this.owner = owner;
        this.page = page;
    }

    @Override
    public void onError(Exception e) {
        e.printStackTrace();
        // When encryption fails no request is sent, and the sync goes straight to
        // restoreTemplates, the same final step used by the other ending paths.
        owner.fragment.restoreTemplates();
    }

    @Override
    public void onSuccess(String encrypted) {
        Log.d("syncTemplate_encrytedJSON", encrypted);
        Call<ReturnValue> call_SyncTemplate = new ApiServiceFactory().createPublicService(owner.fragment.appContext).getTemplates(new EncryptedData(encrypted), "2");
        call_SyncTemplate.enqueue(new Callback<ReturnValue>() {
            @Override
            public void onResponse(Call<ReturnValue> call, Response<ReturnValue> response) {
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        if (response.body().getCode() == 0) {
                            try {
                                // Every database write for this page shares one transaction, which
                                // the finally block below ends.
                                HomeFaceFragment.getDatabase(owner.fragment).beginTransaction();
                                Gson gson = new Gson();
                                // serialize the return value and parse it back as a JSON array
                                JsonArray template = gson.fromJson(gson.toJson(response.body().getReturnValue()), JsonArray.class);
                                // The entry count is stored on the task for the last-page test
                                // below; a reply of 0 entries also counts as a last page whenever
                                // page is positive.
                                owner.setPageCount(template.size());
                                Log.d("syncTemplate", owner.getPageCount() + " returned");

                                for (int i = 0; i < template.size(); i++) {
                                    final JsonObject person = template.get(i).getAsJsonObject();
                                    // Entries whose uid has no local user are only logged, so no
                                    // template is ever stored for them.
                                    if (HomeFaceFragment.getDbHelper(owner.fragment).isUserExist(HomeFaceFragment.getDatabase(owner.fragment), person.get("uid").getAsInt())) {
                                        // The branches are tested in order and the first match
                                        // wins. Example: uid 7 with deletedTemplate false, a
                                        // stored "-" and an incoming template string takes the
                                        // third branch and stores the new string, while an
                                        // incoming string equal to the stored one only logs "same
                                        // template". A missing deletedTemplate field stores "-" in
                                        // the same way as a deletion.
                                        if (person.get("deletedTemplate") == null) {
                                            Log.d("syncTemplate", person.get("uid").getAsInt() + " no template");
                                            HomeFaceFragment.getDbHelper(owner.fragment).updateTemplate(HomeFaceFragment.getDatabase(owner.fragment), "-", person.get("uid").getAsInt());
                                            // Each changed row gets added flag 0, the same value
                                            // that the last-page step passes to getTemplate when
                                            // it collects templates to load into the engine.
                                            HomeFaceFragment.getDbHelper(owner.fragment).setTemplateAdded(HomeFaceFragment.getDatabase(owner.fragment), person.get("uid").getAsInt(), 0);
                                        } else if (person.get("deletedTemplate").getAsBoolean()) {
                                            Log.d("syncTemplate", person.get("uid").getAsInt() + " template deleted");
                                            FaceEngine faceEngine = FaceEngine.getInstance();
                                            HomeFaceFragment.getEngineContext(owner.fragment);
                                            faceEngine.removeTemplate(person.get("uid").getAsInt());
                                            HomeFaceFragment.getDbHelper(owner.fragment).updateTemplate(HomeFaceFragment.getDatabase(owner.fragment), "-", person.get("uid").getAsInt());
                                            HomeFaceFragment.getDbHelper(owner.fragment).setTemplateAdded(HomeFaceFragment.getDatabase(owner.fragment), person.get("uid").getAsInt(), 0);
                                        } else if (HomeFaceFragment.getDbHelper(owner.fragment).getTemplateByUID(HomeFaceFragment.getDatabase(owner.fragment), person.get("uid").getAsInt()).equalsIgnoreCase("-")) {
                                            Log.d("syncTemplate", person.get("uid").getAsInt() + " previously no template");
                                            HomeFaceFragment.getDbHelper(owner.fragment).updateTemplate(HomeFaceFragment.getDatabase(owner.fragment), person.get("template").getAsString(), person.get("uid").getAsInt());
                                            HomeFaceFragment.getDbHelper(owner.fragment).setTemplateAdded(HomeFaceFragment.getDatabase(owner.fragment), person.get("uid").getAsInt(), 0);
                                        } else if (!person.get("template").getAsString().equalsIgnoreCase("-") && !HomeFaceFragment.getDbHelper(owner.fragment).getTemplateByUID(HomeFaceFragment.getDatabase(owner.fragment), person.get("uid").getAsInt()).equalsIgnoreCase(person.get("template").getAsString())) {
                                            Log.d("syncTemplate", person.get("uid").getAsInt() + " has new template");
                                            // remove the engine's old template before storing the new one
                                            FaceEngine faceEngine = FaceEngine.getInstance();
                                            HomeFaceFragment.getEngineContext(owner.fragment);
                                            faceEngine.removeTemplate(person.get("uid").getAsInt());
                                            HomeFaceFragment.getDbHelper(owner.fragment).updateTemplate(HomeFaceFragment.getDatabase(owner.fragment), person.get("template").getAsString(), person.get("uid").getAsInt());
                                            HomeFaceFragment.getDbHelper(owner.fragment).setTemplateAdded(HomeFaceFragment.getDatabase(owner.fragment), person.get("uid").getAsInt(), 0);
                                        } else {
                                            Log.d("syncTemplate", person.get("uid").getAsInt() + " same template");
                                        }
                                    } else {
                                        Log.d("syncTemplate", person.get("uid").getAsInt() + " not existing user");
                                    }
                                }

                                // Example: with page 50, a reply of 50 entries requests the next
                                // offset, while 12 or 0 entries end the sync here.
                                if (owner.getPageCount() < page) {
                                    // last page: load the stored templates into the engine and mark them added
                                    Log.d("syncTemplate", "finish, continue to restoreTemplate");
                                    List<Template> templates = HomeFaceFragment.getDbHelper(owner.fragment).getTemplate(HomeFaceFragment.getDatabase(owner.fragment), 0);
                                    Log.d("syncTemplate", "User with face: " + templates.size());

                                    for (int i = 0; i < templates.size(); i++) {
                                        // Stored templates are Base64 text decoded without line
                                        // wrapping, and only templates that the engine accepts get
                                        // added flag 1.
                                        byte[] templateBytes = Base64.decode(templates.get(i).getTemplate(), Base64.NO_WRAP);
                                        if (FaceEngine.getInstance().addTemplate(templates.get(i).getUID(), templateBytes)) {
                                            HomeFaceFragment.getDbHelper(owner.fragment).setTemplateAdded(HomeFaceFragment.getDatabase(owner.fragment), templates.get(i).getUID(), 1);
                                        }
                                    }
                                    owner.fragment.restoreTemplates();
                                } else {
                                    // request the next page
                                    HomeFaceFragment.TemplateSyncTask nextTask = owner.fragment.new TemplateSyncTask( );
                                    // The offset grows by pageSize and is passed, together with
                                    // pageSize, to the new task's execute.
                                    owner.currentPage += owner.pageSize;
                                    Log.d("syncTemplate", "Next Page: " + owner.currentPage);
                                    nextTask.execute(owner.currentPage, owner.pageSize);//execute next task
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                owner.fragment.restoreTemplates();
                            } finally {
                                HomeFaceFragment.getDatabase(owner.fragment).setTransactionSuccessful();
                                HomeFaceFragment.getDatabase(owner.fragment).endTransaction();
                            }
                            // Returning here stops a handled page from also reaching the
                            // restoreTemplates call at the end of onResponse.
                            return;
                        } else {
                            Log.d("syncTemplate", "no record found, continue to restoreTemplate");
                        }
                    }
                }
                // This is reached for an HTTP error, an empty body or a non-zero code, and each of
                // these ends the sync without touching the database.
                owner.fragment.restoreTemplates();
            }

            @Override
            public void onFailure(Call<ReturnValue> call, Throwable t) {
                t.printStackTrace();
                // A transport failure retries the same offset after 5000 ms on the fragment's UI
                // handler, and this repeats every 5 seconds for as long as the request keeps
                // failing.
                owner.fragment.uiHandler.postDelayed(() -> {
                    HomeFaceFragment.TemplateSyncTask nextTask = owner.fragment.new TemplateSyncTask( );
                    Log.d("syncTemplate", "Retry Page: " + owner.currentPage);
                    nextTask.execute(owner.currentPage, owner.pageSize);//execute next task
                }, 5000);
            }
        });
    }
}
