package com.pdragon.common;

/**
 * 读取应用清单中的开关
 */
public class ContantReader {
    public static boolean getAdsContantValueBool(String key, boolean defValue) {
        return UserApp.getMetaData().getBoolean(key, defValue);
    }
}
