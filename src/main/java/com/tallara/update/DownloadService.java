/*
 * An Android service that reads the "url" and "localPath" extras from each start intent and runs a
 * DownloadAPK task with itself as the listener. It stops itself as soon as the task reports
 * success or failure. It does not support binding, so onBind returns null.
 */
package com.tallara.update;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pdragon.common.UserApp;

public class DownloadService extends Service implements DownloadListener{
    protected static final String TAG = "DownloadService";
    private String url;
    private String localPath ;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        UserApp.LogD(TAG,"onCreate") ;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        UserApp.LogD(TAG,"onStartCommand") ;
        url = (String) intent.getExtras().get("url");
        localPath = (String) intent.getExtras().get("localPath");
        downloadApk(localPath,url) ;
        // If the process is killed before stopSelf, the system redelivers the last intent, which
        // restarts the download.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        UserApp.LogD(TAG,"onDestroy") ;
        super.onDestroy();
    }

    private void downloadApk(String localPath, String downLoadUrl) {
        DownloadAPK downloadAPK = new DownloadAPK(localPath,this) ;
        downloadAPK.execute(downLoadUrl);
    }

    @Override
    public void downLoadSuccess(String msg) {
        // stopSelf() without a start id stops the service even if later start requests are still
        // pending.
        stopSelf();
    }

    @Override
    public void downLoadFail(String msg) {
        UserApp.LogD(TAG,"error："+msg) ;
        stopSelf();
    }
}
