package com.tallara.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.pdragon.common.utils.EncryptUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    @Rule
    public TemporaryFolder releases = new TemporaryFolder();
    private Activity activity;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.setupActivity(Activity.class);
        AppHost.updateSwitch(true);
        AppHost.network(ConnectivityManager.TYPE_WIFI);
        server = AppHost.serve(releases.getRoot());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private File savedBean() {
        return new File(activity.getFilesDir(), "dobest_update_bean.config");
    }

    /** Checks for an update and waits for the server's answer, if it asked; returns the DownloadService started, if any. */
    private Intent checkUpdate() throws Exception {
        int before = ShadowLog.getLogsForTag(UpdateManager.TAG).size();
        new UpdateManager(activity).checkUpdate();
        AppHost.await(() -> {
            String logs = ShadowLog.getLogsForTag(UpdateManager.TAG).stream().skip(before)
                    .map(log -> log.msg).collect(Collectors.joining("\n"));
            return !logs.contains("开始请求升级配置文件") || logs.contains("配置文件返回值");
        });
        return shadowOf(activity.getApplication()).getNextStartedService();
    }

    @Test
    public void checkUpdateDownloadsTheNewerReleaseThatALaterDialogShows() throws Exception {
        AppHost.release(releases.getRoot(), 2, "Faster start");
        UpdateManager.getInstance(activity).checkUpdate();
        assertTrue(AppHost.await(() -> shadowOf(activity.getApplication()).peekNextStartedService() != null));
        Intent download = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        assertEquals("https://update.example/com.tallara.update_2.apk", download.getStringExtra("url"));
        assertTrue(download.getStringExtra("localPath").endsWith(File.separator + "com.tallara.update_2.apk"));
        assertTrue(savedBean().isFile());
        assertTrue(AppHost.runDownload(download));
        new UpdateManager(activity).showUpdateDialog();
        assertTrue(ShadowDialog.getLatestDialog() instanceof UpdateAct);
    }

    @Test
    public void checkUpdateDownloadsNothingWithoutSwitchWifiNewerReleaseLogOrAWholeAnswer() throws Exception {
        assertNull("no newer release", checkUpdate());
        AppHost.release(releases.getRoot(), 2, null);
        assertNull("release without its log", checkUpdate());
        AppHost.release(releases.getRoot(), 3, "Faster start");
        AppHost.network(ConnectivityManager.TYPE_MOBILE);
        assertNull("not on Wi-Fi", checkUpdate());
        AppHost.network(ConnectivityManager.TYPE_WIFI);
        server.removeContext("/UpdateServer/getUpdateInfo.do");
        server.createContext("/UpdateServer/getUpdateInfo.do", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("{\"update\":1,\"vercode\":".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        assertNull("truncated answer", checkUpdate());
        AppHost.updateSwitch(false);
        assertNull("switch off", checkUpdate());
        assertFalse(savedBean().exists());
    }

    private void saveUpdate(int vercode, String md5) throws Exception {
        File apk = releases.newFile();
        Files.write(apk.toPath(), "APK".getBytes(StandardCharsets.UTF_8));
        UpdateBean bean = new UpdateBean();
        bean.setVercode(vercode);
        bean.setFile_path(apk.getPath());
        bean.setFile_md5(md5 != null ? md5 : EncryptUtil.getFileMD5String(apk.getPath()));
        bean.setShow_count(1);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(savedBean()))) {
            out.writeObject(bean);
        }
    }

    @Test
    public void showUpdateDialogShowsASavedUpdateUpToShowCountADay() throws Exception {
        saveUpdate(2, null);
        new UpdateManager(activity).showUpdateDialog();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof UpdateAct && shown.isShowing());
        shown.dismiss();
        new UpdateManager(activity).showUpdateDialog();
        assertSame("count reached", shown, ShadowDialog.getLatestDialog());
    }

    @Test
    public void showUpdateDialogShowsNothingForAWrongFileOrNoNewerVersion() throws Exception {
        saveUpdate(2, "0123456789abcdef0123456789abcdef");
        new UpdateManager(activity).showUpdateDialog();
        assertNull("MD5 differs", ShadowDialog.getLatestDialog());
        saveUpdate(1, null);
        new UpdateManager(activity).showUpdateDialog();
        assertNull("not newer", ShadowDialog.getLatestDialog());
    }
}
