package com.pdragon.common;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.WindowManager;

/**
 * 网络类型、刘海屏适配和统计事件。
 * onEvent is a stand-in for the analytics service, which can't be had here: it only logs the event.
 */
public class BaseActivityHelper {
    private static final String TAG = "BaseActivityHelper";

    /**
     * @return 当前网络：wifi、mobile等，无网络时为none
     */
    public static String getNetworkTypeStatic() {
        ConnectivityManager cm = (ConnectivityManager) UserApp.curApp().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    public static void setDisplayCutoutMode(Activity act, int mode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = act.getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = mode;
            act.getWindow().setAttributes(lp);
        }
    }

    public static void onEvent(Context ctx, String eventId, String label) {
        UserApp.LogD(TAG, "event " + eventId + ": " + label);
    }
}
