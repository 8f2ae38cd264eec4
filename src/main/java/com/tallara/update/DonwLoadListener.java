package com.tallara.update;

/**
 * 下载结果回调
 */
interface DonwLoadListener {
    void downLoadSuccess(String msg);

    void downLoadFail(String msg);
}
