package com.tallara.update;

/**
 * 下载结果回调
 */
interface DownloadListener {
    void downLoadSuccess(String msg);

    void downLoadFail(String msg);
}
