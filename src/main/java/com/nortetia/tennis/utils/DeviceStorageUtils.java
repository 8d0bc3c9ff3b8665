/*
 * Stores the name and MAC address of the most recently used BLE device in a private
 * SharedPreferences file and reads them back. Both values are written together, and an empty MAC
 * means no device is saved.
 */
package com.nortetia.tennis.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class DeviceStorageUtils {
    private static final String SP_NAME = "ble_last_device";
    private static final String KEY_MAC = "device_mac";
    private static final String KEY_NAME = "device_name";

    /**
     * A null or empty MAC leaves the stored values unchanged, and a blank name is stored as 未知设备.
     * apply writes to disk in the background, but later reads in this process see the new values
     * at once.
     */
    public static void saveLastDevice(Context context, String name, String mac) {
        if (mac == null || mac.isEmpty()) {
            return;
        }
        if (StringUtils.isBlank(name)) {
            System.out.println(mac);
        }
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_NAME, StringUtils.isBlank(name) ? "未知设备" : name)
                .putString(KEY_MAC, mac)
                .apply();
    }

    public static String getSavedMac(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // Returns an empty string, never null, when nothing is saved; hasDevice relies on this.
        return sp.getString(KEY_MAC, "");
    }

    public static String getSavedName(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        return sp.getString(KEY_NAME, "");
    }

    public static boolean hasDevice(Context context) {
        return !getSavedMac(context).isEmpty();
    }

    public static void clear(Context context) {
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply();
    }
}
