package com.velteza.smartlife.user;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.util.ArrayMap;

import com.alibaba.fastjson.JSONObject;
import com.velteza.smartlife.user.net.HttpClient;
import com.velteza.smartlife.user.utils.CommonUtils;
import com.velteza.smartlife.user.utils.UserPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.concurrent.Callable;

import rx.functions.Action1;
import stubserver.StubServer;

/**
 * Base of the job tests: the stub server at the app's own server_url setting, fresh from its seed for every
 * test, and a wait that runs the main looper while answers come in from the network threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected StubServer server;

    @Before
    public void startServer() {
        // a device with its shared storage mounted, as the app's camera, chat and download paths expect
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = StubServer.start(Uri.parse(SmartApplication.application.getString(R.string.server_url)).getPort());
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Signs in through the server's login as the login screen does on success (prefs, isLogin). */
    protected static JSONObject signIn(String mobile, String password) throws Exception {
        final JSONObject[] answer = new JSONObject[1];
        ArrayMap<String, String> par = SmartApplication.params;
        par.put("methodName", "/familyMemberRest/login");
        par.put("mobile", mobile);
        par.put("password", password);
        HttpClient.http(par, new Action1<JSONObject>() {
            @Override
            public void call(JSONObject response) {
                answer[0] = response;
            }
        });
        waitFor(() -> answer[0] != null);
        assertTrue(answer[0].toJSONString(), answer[0].getBooleanValue("result"));
        CommonUtils.saveJsontoSp(answer[0].getJSONObject("content"));
        UserPrefs.getInstance().put("family", "false");
        UserPrefs.getInstance().put("isLogin", "isLogin");
        return answer[0].getJSONObject("content");
    }
}
