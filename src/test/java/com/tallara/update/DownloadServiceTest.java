package com.tallara.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    @Rule
    public TemporaryFolder releases = new TemporaryFolder();
    private HttpServer server;
    private File target;

    @Before
    public void setUp() throws Exception {
        server = AppHost.serve(releases.getRoot());
        target = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "download.apk");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Intent intent(String url) {
        return new Intent(RuntimeEnvironment.getApplication(), DownloadService.class)
                .putExtra("url", url).putExtra("localPath", target.getPath());
    }

    private boolean download(String url) throws InterruptedException {
        return AppHost.runDownload(intent(url));
    }

    @Test
    public void downloadWritesTheServedApkAndStops() throws Exception {
        byte[] apk = AppHost.release(releases.getRoot(), 2, null);
        assertTrue(download("https://update.example/com.tallara.update_2.apk"));
        assertArrayEquals(apk, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void failedDownloadStopsWithNoFile() throws Exception {
        assertTrue(download("https://update.example/com.tallara.update_9.apk"));
        assertFalse(target.exists());
    }

    @Test
    public void theSystemRestartsAKilledDownloadWithItsIntent() throws Exception {
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        assertEquals(Service.START_REDELIVER_INTENT, service.onStartCommand(intent("https://update.example/none.apk"), 0, 1));
        assertTrue(AppHost.await(() -> shadowOf(service).isStoppedBySelf()));
    }
}
