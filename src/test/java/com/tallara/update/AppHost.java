package com.tallara.update;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import stubs.UpdateServer;

/** What the app and its device do around the module: switch, network, update server, waiting. */
class AppHost {

    /** Sets the AppUpdate meta-data, as an app's manifest would. */
    static void updateSwitch(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putBoolean("AppUpdate", on);
    }

    static void network(int type) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Writes version vercode of this package into releases, with its log unless that is null; returns the APK's bytes. */
    static byte[] release(File releases, int vercode, String log) throws IOException {
        String name = RuntimeEnvironment.getApplication().getPackageName() + "_" + vercode;
        byte[] apk = ("APK of version " + vercode).getBytes(StandardCharsets.UTF_8);
        Files.write(new File(releases, name + ".apk").toPath(), apk);
        if (log != null) {
            Files.write(new File(releases, name + ".txt").toPath(), log.getBytes(StandardCharsets.UTF_8));
        }
        return apk;
    }

    private static ServerSocket proxy;

    /** Starts the stand-in update server on releases, trusts its certificate and points update.example at it. */
    static HttpServer serve(File releases) throws Exception {
        HttpServer server = UpdateServer.start(releases);
        if (proxy != null) {
            proxy.close();
        }
        proxy = UpdateServer.proxy(0, server.getAddress().getPort());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(UpdateServer.keyStore(new File(releases, UpdateServer.KEYSTORE)));
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        return server;
    }

    /** Runs the DownloadService that download starts, as Android would; returns whether it stopped itself. */
    static boolean runDownload(Intent download) throws InterruptedException {
        DownloadService service = Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1).get();
        return await(() -> shadowOf(service).isStoppedBySelf());
    }

    /** Runs the main looper until done, for ten seconds at most; returns done. */
    static boolean await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done.getAsBoolean();
    }
}
