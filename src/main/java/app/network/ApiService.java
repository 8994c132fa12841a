package app.network;

import com.ixririx.qfmaster.platformTA.taUtils.taAPI.object.StatusLog;
import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.AccessRecord;
import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.EncryptedData;
import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.EnrollDetails;
import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.ReturnValue;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The backend's Retrofit API. Every call is a POST to "api/&lt;name&gt;"; objects go in the body,
 * mobile id (mid), login token (tok) and the other plain values go in the query. A reply's
 * {@link ReturnValue#code} of 0 means success.
 */
public interface ApiService {

    @POST("loginTa")
    Call<ReturnValue> loginTa(@Body EncryptedData body);

    @POST("checkValidUser")
    Call<ReturnValue> checkValidUser(@Body EncryptedData body);

    @POST("insertStatusLog")
    Call<ReturnValue> insertStatusLog(@Body StatusLog statusLog, @Query("tok") String tok);

    @POST("getSetting")
    Call<ReturnValue> getSetting(@Query("mid") String mid, @Query("tok") String tok);

    default Call<ReturnValue> verifyLogin(String mid, String tok) {
        return getSetting(mid, tok);
    }

    @POST("getUser")
    Call<ReturnValue> getUser(@Query("mid") String mid, @Query("tok") String tok, @Query("type") String type);

    default Call<ReturnValue> getUserList(String mid, String tok, String type) {
        return getUser(mid, tok, type);
    }

    /** Refreshes the login token from {Username = mobile id, Password = login key}. */
    @POST("refreshToken")
    Call<ReturnValue> getUserList(@Body EncryptedData body);

    @POST("enrollFace")
    Call<ReturnValue> enrollFace(@Body EnrollDetails details, @Query("tok") String tok, @Query("type") String type);

    /** The body is a QFSetting of the TA or access platform. */
    @POST("updateSetting")
    Call<ReturnValue> updateSetting(@Body Object setting, @Query("mid") String mid, @Query("tok") String tok);

    @POST("updateVersion")
    Call<ReturnValue> updateVersion(@Body EncryptedData body);

    @POST("updateLoginStatus")
    Call<ReturnValue> updateLoginStatus(@Body EncryptedData body);

    @POST("postTransaction")
    Call<ReturnValue> postTransaction(@Body EncryptedData body);

    default Call<ReturnValue> postEncrypted(EncryptedData body) {
        return postTransaction(body);
    }

    default Call<ReturnValue> uploadTransaction(EncryptedData body) {
        return postTransaction(body);
    }

    @POST("getTemplates")
    Call<ReturnValue> getTemplates(@Body EncryptedData body, @Query("type") String type);

    @POST("restoreTemplates")
    Call<ReturnValue> restoreTemplates(@Body EncryptedData body, @Query("type") String type);

    @POST("ping")
    Call<ReturnValue> ping();

    @POST("getWorkCode")
    Call<ReturnValue> getWorkCode(@Body EncryptedData body);

    @POST("checkPermission")
    Call<ReturnValue> checkPermission(@Body EncryptedData body);

    @POST("getUserAccessDetails")
    Call<ReturnValue> getUserAccessDetails(@Query("accessGroupID") int accessGroupID, @Query("mid") String mid, @Query("tok") String tok);

    @POST("logout")
    Call<ReturnValue> logout(@Query("mid") String mid, @Query("tok") String tok);

    /** Access records filtered by date range and door, 100 per page from viewLimitOffset. */
    @POST("getAccessRecords")
    Call<ReturnValue> getAccessRecords(@Body AccessRecord filter, @Query("mid") String mid, @Query("tok") String tok);

    @POST("getHolidays")
    Call<ReturnValue> getHolidays(@Query("year") String year, @Query("tok") String tok);

    @POST("register")
    Call<ReturnValue> register(@Body EncryptedData body);

    @POST("syncData")
    Call<ReturnValue> syncData(@Body EncryptedData body, @Query("type") String type);
}
