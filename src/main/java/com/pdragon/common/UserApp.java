package com.pdragon.common;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * 应用的Application：日志、本地参数、包信息
 */
public class UserApp extends Application {
    private static UserApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static UserApp curApp() {
        return instance;
    }

    public static void LogD(String tag, String msg) {
        Log.d(tag, msg);
    }

    private static SharedPreferences getSharePref(Context ctx) {
        return ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
    }

    public static String getSharePrefParamValue(Context ctx, String key, String defValue) {
        return getSharePref(ctx).getString(key, defValue);
    }

    public static void setSharePrefParamValue(Context ctx, String key, String value) {
        getSharePref(ctx).edit().putString(key, value).apply();
    }

    public String getSharePrefParamValue(String key, String defValue) {
        return getSharePrefParamValue(this, key, defValue);
    }

    public void setSharePrefParamValue(String key, String value) {
        setSharePrefParamValue(this, key, value);
    }

    public static int getVersionCode(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getAppPkgName(Context ctx) {
        return ctx.getPackageName();
    }

    public static String getAppChannelStatic() {
        return getMetaData().getString("CHANNEL", "");
    }

    /**
     * @return 应用清单中的meta-data，没有时为空
     */
    static Bundle getMetaData() {
        try {
            Bundle metaData = instance.getPackageManager()
                    .getApplicationInfo(instance.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? Bundle.EMPTY : metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return Bundle.EMPTY;
        }
    }
}
