package com.pdragon.common.utils;

/**
 * 类型转换：取不到数字时返回默认值
 */
public class TypeUtil {
    public static int ObjectToInt(Object obj) {
        return ObjectToIntDef(obj, 0);
    }

    public static int ObjectToIntDef(Object obj, int def) {
        try {
            return Integer.parseInt(String.valueOf(obj).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static long ObjectToLongDef(Object obj, long def) {
        try {
            return Long.parseLong(String.valueOf(obj).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
