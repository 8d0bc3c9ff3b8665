/*
 * Reads raw advertising data as a series of length-prefixed records, where each length byte counts
 * the type byte plus the payload after it. One reader returns the payload of the first
 * manufacturer-specific record. The other collects every service-data record, keyed by its 16-bit
 * UUID expanded onto the Bluetooth base UUID. bytesToHex renders the byte results as text.
 */
package com.nortetia.tennis.utils;

import android.os.ParcelUuid;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 解析 BLE 扫描广播（advertisement）的字节数据，提取出我们需要的信息：
 * 制造商厂商信息（Manufacturer Specific Data）
 * 服务数据（Service Data）
 */
public abstract class ScanRecordUtils {
    /**
     * Returns the bytes after the type byte, so 04 FF 12 34 56 gives 12 34 56. A zero length byte
     * ends the search and returns null.
     */
    public static byte[] getManufacturerData(byte[] scanRecord) {
        if (scanRecord == null || scanRecord.length == 0) {
            return null;
        }

        for (int index = 0; index < scanRecord.length; ) {
            int length = scanRecord[index] & 0xff;
            if (length == 0) {
                return null;
            }

            byte type = scanRecord[index + 1];
            // FF: Manufacturer Specific Data
            if ((type & 0xff) == 0xff) {
                return Arrays.copyOfRange(scanRecord, index + 2, index + length + 1);
            }

            index += (1 + length);
            if (index + 1 >= scanRecord.length) {
                break;
            }
        }

        return null;
    }

    /**
     * Returns an empty map, never null. Each record must end inside the array, and a later record
     * with the same UUID replaces an earlier one.
     */
    public static Map<ParcelUuid, byte[]> getServiceData(byte[] scanRecord) {
        Map<ParcelUuid, byte[]> result = new HashMap<>();

        if (scanRecord == null || scanRecord.length < 4) {
            return result;
        }

        int index = 0;

        while (index < scanRecord.length) {
            int length = scanRecord[index] & 0xff;
            if (length == 0) {
                break;
            }

            if (index + length >= scanRecord.length) {
                break;
            }

            int type = scanRecord[index + 1] & 0xff;

            // 0x16 = Service Data
            if (type == 0x16 && length >= 4) {
                // The 16-bit UUID is little-endian, so the bytes 0D 18 give 0x180D; the service
                // data starts after these two bytes.
                int uuid16 = ((scanRecord[index + 3] & 0xff) << 8)
                        | (scanRecord[index + 2] & 0xff);

                byte[] serviceData = Arrays.copyOfRange(scanRecord, index + 4, index + length + 1);

                ParcelUuid uuid = generateUuidFrom16Bit(uuid16);
                result.put(uuid, serviceData);
            }

            index += length + 1;
        }

        return result;
    }

    private static ParcelUuid generateUuidFrom16Bit(int uuid16) {
        UUID baseUuid = UUID.fromString("00000000-0000-1000-8000-00805F9B34FB");
        // Puts the 16-bit value into bits 32 to 47 of the high half, so 0x180D gives
        // 0000180D-0000-1000-8000-00805F9B34FB.
        long msb = baseUuid.getMostSignificantBits() | ((uuid16 & 0xFFFFL) << 32);
        UUID fullUuid = new UUID(msb, baseUuid.getLeastSignificantBits());
        return new ParcelUuid(fullUuid);
    }

    /**
     * Gives the same output as DesUtils.parseByte2HexStr, except that null or empty input returns
     * an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            String hex = Integer.toHexString(b & 0xFF);
            if (hex.length() == 1) sb.append('0');
            sb.append(hex);
        }
        return sb.toString().toUpperCase();
    }
}
