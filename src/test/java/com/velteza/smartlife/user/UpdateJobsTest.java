/*
 * Covers the app-update job and the local H5 bundle against the stub server. packageInfo exposes
 * the package manager's mutable PackageInfo for this app, so tests can set or read the version the
 * app reports. The H5 tests inspect the htmls folder under the app's files dir and wait for
 * UserPrefs' last H5 update time. The update test lists a newer version on the server and follows
 * the dialog to the install intent.
 */
package com.velteza.smartlife.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.liulishuo.filedownloader.services.FileDownloadService;
import com.velteza.smartlife.user.dialog.UpdateDialog;
import com.velteza.smartlife.user.ui.HomeActivity;
import com.velteza.smartlife.user.ui.LoginMainActivity;
import com.velteza.smartlife.user.utils.UserPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.StubServer;

/** The app update (check, dialog, APK download) and the local H5 bundle (install from assets, update). */
public class UpdateJobsTest extends AppTest {

    /**
     * The returned object is the one the package manager answers from, so changes to it are what
     * the app under test sees.
     */
    private static PackageInfo packageInfo() {
        return shadowOf(SmartApplication.application.getPackageManager())
                .getInternalMutablePackageInfo(SmartApplication.application.getPackageName());
    }

    @Test
    public void h5BundleInstallsFromAssetsThenUpdates() throws Exception {
        // Sets the reported version name before startup, so the H5 check runs with a known app
        // version.
        packageInfo().versionName = "1.0";
        File h5 = Files.createTempDirectory("h5").toFile();
        new File(h5, "html").mkdirs();
        Files.write(new File(h5, "html/estate_notice.html").toPath(), "<p>notice</p>".getBytes(StandardCharsets.UTF_8));
        // The property points the stub server at a folder with one changed page; the server is
        // restarted on its old port so the app's configured address still works, and the property
        // is cleared in finally so later tests get the default bundle.
        System.setProperty("stubserver.h5", h5.getPath());
        try {
            StubServer.stop();
            server = StubServer.start(android.net.Uri.parse(server.baseUrl()).getPort());
            Robolectric.buildActivity(LoginMainActivity.class, launcher()).setup();
            File dir = new File(SmartApplication.application.getFilesDir(), "htmls");
            // Startup must unpack the bundle from assets: the tag file, the index page, a page and
            // a script all exist and are non-empty.
            assertTrue(new File(dir, "tag.dat").exists());
            assertTrue(new File(dir, "index.html").length() > 0);
            assertTrue(new File(dir, "html/address.html").length() > 0);
            assertTrue(new File(dir, "js/bridge.js").length() > 0);
            File page = new File(dir, "html/estate_notice.html");
            // Once the last-update time is recorded, the page must hold the server's content
            // instead of the asset copy.
            waitFor(() -> !UserPrefs.getInstance().getLastUpdateH5Time().isEmpty());
            assertEquals("<p>notice</p>", new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8));
        } finally {
            System.clearProperty("stubserver.h5");
        }
    }

    @Test
    public void updateCheckDownloadsTheApk() throws Exception {
        File apk = File.createTempFile("smart", ".apk");
        Files.write(apk.toPath(), new byte[50000]);
        // The listed version ends in versionCode + 1, so it reads as newer; for example, with
        // versionCode 7 the string is 1.0.0.8.
        server.addVersion("1.0.0." + (packageInfo().versionCode + 1), false, "修复问题", apk);
        signIn("13800000001", "123456");
        // FileDownloader's download service runs in another process on a device; here it is bound in this one.
        Intent service = new Intent(SmartApplication.application, FileDownloadService.SeparateProcessService.class);
        // Registering the service's binder for that component makes a bindService call from the
        // app receive it in this process.
        shadowOf(SmartApplication.application).setComponentNameAndServiceForBindService(service.getComponent(),
                Robolectric.buildService(FileDownloadService.SeparateProcessService.class, service).create().get().onBind(service));
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        final Dialog[] d = new Dialog[1];
        // All shown dialogs are scanned on each poll, since others may be open too; the last
        // UpdateDialog found is kept.
        waitFor(() -> {
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                if (shown instanceof UpdateDialog) {
                    d[0] = shown;
                }
            }
            return d[0] != null;
        });
        d[0].findViewById(R.id.iv_update).performClick();
        final Intent[] view = new Intent[1];
        // getNextStartedActivity removes each intent it returns, so started activities that are
        // not VIEW are consumed and passed over until the install intent appears.
        waitWithClock(() -> (view[0] = shadowOf(c.get()).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(view[0].getAction()));
        File got = new File(view[0].getData().getPath());
        assertEquals("application/vnd.android.package-archive", view[0].getType());
        // The downloaded file has the full 50000 bytes that were served, so the download finished
        // before the install intent was sent.
        assertEquals(50000, got.length());
        c.destroy();
    }

    @Test
    public void h5BundleInstallsOfflineAndUpdatesOnReconnect() throws Exception {
        signIn("13800000001", "123456");
        ConnectivityManager cm = (ConnectivityManager) SmartApplication.application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        // Without a network, startup cannot reach the server; clearing isLogin keeps the start
        // screen from going straight to home.
        shadowOf(cm).setActiveNetworkInfo(null);
        UserPrefs.getInstance().put("isLogin", "");
        Robolectric.buildActivity(LoginMainActivity.class, launcher()).setup();
        File tag = new File(SmartApplication.application.getFilesDir(), "htmls/tag.dat");
        assertTrue(tag.exists());
        // Offline, the bundle is still unpacked from assets, but no update time is recorded.
        assertEquals("", UserPrefs.getInstance().getLastUpdateH5Time());
        UserPrefs.getInstance().put("isLogin", "isLogin");
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(cm).setActiveNetworkInfo(connected);
        // The network is restored and the connectivity broadcast is sent from the home screen;
        // after that, the update time must appear.
        c.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> !UserPrefs.getInstance().getLastUpdateH5Time().isEmpty());
        c.destroy();
    }
}
