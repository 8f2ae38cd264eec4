/*
 * Downloads the file at the URL passed to execute() on a background thread, writes it to a local
 * path, and reports the outcome through a DownloadListener. doInBackground opens a GET connection
 * with a 5-second connect timeout and creates the target file and any missing parent directories.
 * It then copies the response in 4096-byte chunks and publishes a percentage after each chunk.
 * After the copy it calls downLoadSuccess, and any IOException goes to downLoadFail with its
 * message. The task result is always null.
 */
package com.tallara.update;

import android.os.AsyncTask;

import com.pdragon.common.UserApp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

class DownloadAPK extends AsyncTask<String, Integer, String>{
    private static final String TAG = "DownloadAPK AsyncTask";
    private DownloadListener downloadListener;
    private String localPath;
    /**
     * Set inside doInBackground; it holds the File for localPath once a download has started.
     */
    private File file ;

    public DownloadAPK(String localPath, DownloadListener downloadListener) {
        this.localPath = localPath;
        this.downloadListener = downloadListener;
    }

    @Override
    protected String doInBackground(String... url) {
        UserApp.LogD(TAG,"下载地址:"+url[0]) ;
        BufferedInputStream is = null;
        FileOutputStream fos = null;
        try {
            // Only the first argument is used; any further URLs passed to execute() are ignored.
            URL uri = new URL(url[0]);
            HttpURLConnection connection = (HttpURLConnection) uri.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            //获取文件大小
            int lengthOfFile = connection.getContentLength();

            // 使用字节流获取数据并存储于缓冲器中
            is = new BufferedInputStream(connection.getInputStream());

            // 判断本地路径是否存在
            file = new File(localPath);

            // An existing file is kept here, but FileOutputStream then truncates it, so old
            // contents are overwritten rather than appended to.
            if (!file.exists()){
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                file.createNewFile();
            }
            // 输出至文件
            fos = new FileOutputStream(file);
            long total = 0;

            byte data[] = new byte[4096];
            int count;
            while ((count = is.read(data)) != -1) {
                // 将进度发布给主线程
                total += count;
                // The total is a long, so the multiplication by 100 is done in long arithmetic;
                // for example, 2048 of 8192 bytes read gives 25.
                publishProgress((int) (total * 100 / lengthOfFile));
                fos.write(data, 0, count);
                fos.flush();
            }
            fos.flush();
            UserApp.LogD(TAG,"保存地址:" + localPath);
            // Listener callbacks run on the background thread, not the UI thread.
            downloadListener.downLoadSuccess("下载成功");
        } catch (IOException e) {
            e.printStackTrace();
            downloadListener.downLoadFail(e.getMessage());
        }finally {

            // Output is closed before input, and each close failure is reported through
            // downLoadFail separately, even after downLoadSuccess has already been called.
            if (fos!=null){
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    downloadListener.downLoadFail(e.getMessage());
                }
            }

            if (is!=null){
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    downloadListener.downLoadFail(e.getMessage());
                }
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
    }
}
