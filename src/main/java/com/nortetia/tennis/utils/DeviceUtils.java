/*
 * Keeps a device identifier as one hex line of DES ciphertext in a file named sid under the app's
 * external files directory, and reads it back. Writing encrypts with a fixed key through DesUtils
 * and reading decrypts with the same key, so both sides must use it.
 */
package com.nortetia.tennis.utils;

import android.content.Context;
import android.util.Log;

import com.nortetia.tennis.constant.AppConstants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class DeviceUtils {
    private static final String TAG = DeviceUtils.class.getName();

    private static final String SKEY = "changeme";
    private static final String SID_FILE = "sid";

    /**
     * Returns null when the file is missing, when the decrypted id is blank, or when any step
     * throws. An empty file makes readLine return null, which fails during decryption and ends in
     * the catch.
     */
    public static synchronized String getDeviceId(Context context) {
        BufferedReader reader = null;

        try {
            File file = getSidFile(context);
            if (!file.exists()) {
                return null;
            }

            reader = new BufferedReader(new FileReader(file));
            String encrypted = reader.readLine();

            String deviceId = DesUtils.decrypt(encrypted, StandardCharsets.UTF_8, SKEY);
            if (StringUtils.isBlank(deviceId)) {
                return null;
            }

            return deviceId;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        } finally {
            IOUtils.closeResource(reader);
        }
    }

    /**
     * A blank id returns null without touching the file. Otherwise the file is overwritten, not
     * appended to, and any IOException is logged and rethrown.
     */
    public static String writeDeviceId(Context context, String deviceId) throws IOException {
        if (StringUtils.isBlank(deviceId)) {
            return null;
        }

        BufferedWriter writer = null;

        try {
            writer = new BufferedWriter(new FileWriter(getSidFile(context)));
            writer.write(DesUtils.encrypt(deviceId, StandardCharsets.UTF_8, SKEY));
            writer.flush();
            return deviceId;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            throw e;
        } finally {
            IOUtils.closeResource(writer);
        }
    }

    /**
     * Creates the directory when needed so that the writer can open the file inside it.
     */
    private static File getSidFile(Context context) {
        File dir = new File(context.getExternalFilesDir(null), AppConstants.APP_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, SID_FILE);
    }

}
