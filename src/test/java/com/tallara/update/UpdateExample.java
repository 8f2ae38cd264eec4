package com.tallara.update;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.pdragon.common.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** The module run as an app runs it, Robolectric playing the device: mvn -q test -Dtest=UpdateExample */
@RunWith(RobolectricTestRunner.class)
public class UpdateExample {

    @Test
    public void run() throws Exception {
        AppHost.updateSwitch(true);
        AppHost.network(ConnectivityManager.TYPE_WIFI);
        File releases = Files.createTempDirectory("releases").toFile();
        AppHost.release(releases, 2, "Faster start\\nNew levels");
        HttpServer server = AppHost.serve(releases);
        System.out.println("Update server on port " + server.getAddress().getPort() + " serves version 2 from " + releases);
        try {
            Activity activity = Robolectric.setupActivity(Activity.class);
            UpdateManager.getInstance(activity).checkUpdate();
            System.out.println("checkUpdate() asked for an update");
            if (!AppHost.await(() -> shadowOf(activity.getApplication()).peekNextStartedService() != null)) {
                System.out.println("No download was started");
                return;
            }
            Intent download = shadowOf(activity.getApplication()).getNextStartedService();
            System.out.println("DownloadService started: url " + download.getStringExtra("url") + ", localPath " + download.getStringExtra("localPath"));
            AppHost.runDownload(download);
            File apk = new File(download.getStringExtra("localPath"));
            System.out.println(apk.isFile() ? "Downloaded " + apk.length() + " bytes" : "The download wrote no file");

            UpdateManager.getInstance(activity).showUpdateDialog();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog == null) {
                System.out.println("showUpdateDialog() showed no dialog");
                return;
            }
            System.out.println("Dialog title: " + ((TextView) dialog.findViewById(R.id.dbt_update_title)).getText());
            System.out.println("Dialog log: " + ((TextView) dialog.findViewById(R.id.dbt_update_content)).getText());
            System.out.println("Dialog button: " + ((TextView) dialog.findViewById(R.id.dbt_update_id_ok)).getText());
            dialog.findViewById(R.id.dbt_update_id_ok).performClick();
            Intent installer = shadowOf(activity).getNextStartedActivity();
            System.out.println(installer == null ? "Confirm started no installer"
                    : "Installer: action " + installer.getAction() + ", data " + installer.getData() + ", type " + installer.getType());
        } finally {
            server.stop(0);
        }
    }
}
