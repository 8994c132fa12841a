/*
 * Checks that the URL builders and the Retrofit API follow the backend that KioskRule starts. The
 * first test compares the ports, paths and hosts of built URLs with the rule's server URL. The
 * second sends a ping, then a user-list request whose JSON body PayloadEncryptor turns into an
 * encrypted payload, once with the right password and once with a wrong one.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.EncryptedData;
import com.ixririx.qfmaster.platformTA.taUtils.taAPI.pojo.ReturnValue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

import app.alerts.CommonUtils;
import app.api.PayloadEncryptor;
import okhttp3.HttpUrl;
import retrofit2.Response;
import support.KioskRule;

/** The network layer reaches the stub backend through the server setting. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NetworkLayerTest {
    @Rule
    public KioskRule kiosk = new KioskRule();

    @Test
    public void urlBuildersFollowTheServerSetting() {
        HttpUrl server = HttpUrl.get(kiosk.backend.url());
        HttpUrl ws = CommonUtils.createServiceUrl().addQueryParameter("sAction", "pingServer").build();
        assertEquals(server.port(), ws.port());
        assertEquals("/webService/qrmaster_webservice.php", ws.encodedPath());
        assertEquals("/webService/vms_webservice.php", CommonUtils.createVmsServiceUrl().build().encodedPath());
        assertEquals(server.resolve("api/").toString(), CommonUtils.apiBaseUrl(kiosk.app));
        // The file URL's own host is replaced by the server host, while its path is kept.
        HttpUrl file = HttpUrl.get(CommonUtils.fileUrl("https://files.example/AppVersion/applications_info.txt"));
        assertEquals(server.host(), file.host());
        assertEquals("/AppVersion/applications_info.txt", file.encodedPath());
    }

    @Test
    public void encryptedCallRoundTripsThroughTheBackend() throws Exception {
        ApiService api = new ApiServiceFactory().createApi(kiosk.app);
        assertEquals(Integer.valueOf(0), api.ping().execute().body().getCode());

        String[] encrypted = new String[1];
        // The encryptor hands its result to the callback, and the next line reads it at once, so
        // the callback has run by the time the constructor returns. A one-element array holds it
        // because the lambda can only capture effectively final locals.
        new PayloadEncryptor("{\"Username\":\"" + KioskRule.ACCESS + "\",\"Password\":\"LK-ACCESS-1234567890\"}",
                payload -> encrypted[0] = payload);
        Response<ReturnValue> reply = api.getUserList(new EncryptedData(encrypted[0])).execute();
        assertEquals(Integer.valueOf(0), reply.body().getCode());
        // The right password gives code 0 and a token in the returned map. The wrong one below
        // gives code 3.
        assertNotNull(((Map<?, ?>) reply.body().getReturnValue()).get("token"));

        new PayloadEncryptor("{\"Username\":\"" + KioskRule.ACCESS + "\",\"Password\":\"wrong\"}",
                payload -> encrypted[0] = payload);
        assertEquals(Integer.valueOf(3), api.getUserList(new EncryptedData(encrypted[0])).execute().body().getCode());
    }
}
