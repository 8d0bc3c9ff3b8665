/*
 * Runs the app's static helpers under Robolectric, so Android classes such as Bitmap, ParcelUuid,
 * dialogs and toasts work without a device. Each test method feeds fixed inputs to one group of
 * helpers and compares the results with exact strings, bytes or flags. No method depends on
 * another having run. The last method writes and then deletes a file in the app's files directory,
 * and saves and then clears the stored device.
 */
package com.nortetia.tennis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.ParcelUuid;

import com.google.gson.JsonArray;
import com.nortetia.tennis.exception.JsonException;
import com.nortetia.tennis.utils.CommandUtils;
import com.nortetia.tennis.utils.DateUtils;
import com.nortetia.tennis.utils.DesUtils;
import com.nortetia.tennis.utils.DeviceStorageUtils;
import com.nortetia.tennis.utils.IOUtils;
import com.nortetia.tennis.utils.JsonUtils;
import com.nortetia.tennis.utils.MsgBoxUtils;
import com.nortetia.tennis.utils.ScanRecordUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Command frames, advertisement parsing and the helpers. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * Target type for the JSON readers and toJson: one package-private int field that the
     * assertions read directly.
     */
    public static class Point {
        int x;
    }

    @Test
    public void commandFramesCarryTheirCodeAndClampLevels() {
        // Each frame is ten bytes written as twenty uppercase hex digits, opening with AA and
        // closing with A5. The second byte names the command, and the bytes after it carry the
        // arguments, zero-filled.
        assertEquals("AA6600000000000000A5", CommandUtils.buildDidiCommand());
        // Speed 1, and speed 0 at level -1, both give the byte 0x30, while speed 99 at level 9
        // gives 0xFC (252). Out-of-range inputs therefore come back into range before they are
        // encoded.
        assertEquals("AA6330000000000000A5", CommandUtils.buildSpeedCommand(1));
        assertEquals("AA6330000000000000A5", CommandUtils.buildSpeedCommand(0, -1));
        assertEquals("AA63FC000000000000A5", CommandUtils.buildSpeedCommand(99, 9));
        // A higher frequency gives a smaller byte: 1 encodes as 0x58 (88) and 20 as 0x12 (18).
        assertEquals("AA6158000000000000A5", CommandUtils.buildFrequencyCommand(1));
        assertEquals("AA6112000000000000A5", CommandUtils.buildFrequencyCommand(20));
        // The first argument byte gives the direction (00 for zero, 01 for positive, 02 for
        // negative) and the next byte gives the size, so 15 and -15 both carry 0x0F.
        assertEquals("AA6200000000000000A5", CommandUtils.buildRotateCommand(0));
        assertEquals("AA62010F0000000000A5", CommandUtils.buildRotateCommand(15));
        assertEquals("AA62020F0000000000A5", CommandUtils.buildRotateCommand(-15));
        // Each angle is scaled by 100 into two bytes: 1.5 becomes 0x0096 (150) and 2.25 becomes
        // 0x00E1 (225).
        assertEquals("AA6C009600E1000000A5", CommandUtils.buildAngleCommand(1.5, 2.25));
        // 5 gives 04 and -1 gives 01, so the argument is bounded on both sides.
        assertEquals("AA6A04000000000000A5", CommandUtils.buildStartServeCommand(5));
        assertEquals("AA6A01000000000000A5", CommandUtils.buildStartServeCommand(-1));
        assertEquals("AA6B00000000000000A5", CommandUtils.buildStopServeCommand());
        assertEquals("AA7301000000000000A5", CommandUtils.buildMiniShakeCommand(true));
        // The no-argument form matches false and writes 00.
        assertEquals("AA7300000000000000A5", CommandUtils.buildMiniShakeCommand());
    }

    @Test
    public void advertisementYieldsManufacturerAndServiceData() {
        // The record follows the standard advertisement layout. Each structure is a length byte
        // counting the type and data, then the type: 0x01 for flags, 0xFF for manufacturer data,
        // and 0x16 for service data led by a little-endian 16-bit UUID (E1 FF reads as 0xFFE1).
        // The trailing zero ends the record.
        byte[] record = {2, 0x01, 0x06, 5, (byte) 0xFF, 0x4C, 0x00, 0x01, 0x02,
                5, 0x16, (byte) 0xE1, (byte) 0xFF, (byte) 0xAB, (byte) 0xCD, 0, 0};
        assertArrayEquals(new byte[]{0x4C, 0x00, 0x01, 0x02}, ScanRecordUtils.getManufacturerData(record));
        Map<ParcelUuid, byte[]> serviceData = ScanRecordUtils.getServiceData(record);
        // A 16-bit UUID is looked up in its full form on the Bluetooth base UUID, so the key must
        // be written out that way.
        ParcelUuid ffe1 = new ParcelUuid(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
        assertEquals(1, serviceData.size());
        assertEquals("ABCD", ScanRecordUtils.bytesToHex(serviceData.get(ffe1)));
        // Hex output is uppercase with two digits per byte, keeping leading zeros such as 0A.
        assertEquals("0AFF", ScanRecordUtils.bytesToHex(new byte[]{0x0A, (byte) 0xFF}));

        // The service-data structure claims nine bytes where only four follow, so the test expects
        // no entry rather than a read past the end.
        byte[] truncated = {2, 0x01, 0x06, 9, 0x16, (byte) 0xE1, (byte) 0xFF, 1};
        assertTrue(ScanRecordUtils.getServiceData(truncated).isEmpty());
        // A zero length byte ends parsing, so a record with no manufacturer structure gives null,
        // not an empty array.
        assertNull(ScanRecordUtils.getManufacturerData(new byte[]{2, 0x01, 0x06, 0}));
        assertEquals("", ScanRecordUtils.bytesToHex(null));
    }

    @Test
    public void datesDesAndJsonRoundTrip() throws Exception {
        // The value is parsed with the default date-and-time pattern, then written back out
        // through the date, time and year-month patterns. The year-month pattern has no separator.
        Date saturday = DateUtils.parseWithDefaultPattern("2026-12-12 20:30:00");
        assertEquals("2026-12-12", DateUtils.formatWithDatePattern(saturday));
        assertEquals("20:30:00", DateUtils.formatWithTimePattern(saturday));
        assertEquals("202612", DateUtils.formatWithMonthPattern(saturday));
        // Weekday names come back in Chinese. The next call checks the step from Saturday (星期六) to
        // Sunday (星期日).
        assertEquals("星期六", DateUtils.getWeekOfDate(saturday));
        assertEquals("星期日", DateUtils.getWeekOfDate(DateUtils.parseWithDatePattern("2026-12-13")));
        // Text that does not match the date pattern throws IllegalArgumentException instead of
        // returning null.
        assertThrows(IllegalArgumentException.class, () -> DateUtils.parseWithDatePattern("12/12/2026"));

        String secret = DesUtils.encrypt("AB12C3", StandardCharsets.UTF_8, "12345678");
        // Sixteen hex digits are eight bytes, which is one DES block and enough to hold the
        // six-byte input.
        assertTrue(secret.matches("[0-9A-F]{16}"));
        assertEquals("AB12C3", DesUtils.decrypt(secret, StandardCharsets.UTF_8, "12345678"));
        // Decrypting with a different key must throw, not return altered text.
        assertThrows(Exception.class, () -> DesUtils.decrypt(secret, StandardCharsets.UTF_8, "87654321"));

        assertEquals(3, JsonUtils.readJsonValue("{\"x\":3}").get("x").getAsInt());
        assertEquals(4, JsonUtils.readForObject("{\"x\":4}", Point.class).x);
        JsonArray array = JsonUtils.readJsonValue("{\"a\":[{\"x\":1},{\"x\":2}]}").getAsJsonArray("a");
        List<Point> points = JsonUtils.readForList(array, Point.class);
        assertEquals(2, points.get(1).x);
        // toJson writes compact output with no spaces, so a read followed by a write reproduces
        // the input exactly.
        assertEquals("{\"x\":5}", JsonUtils.toJson(JsonUtils.readForObject("{\"x\":5}", Point.class)));
        // A top-level array is refused with the app's JsonException, so readJsonValue accepts only
        // objects.
        assertThrows(JsonException.class, () -> JsonUtils.readJsonValue("[1]"));
    }

    @Test
    public void filesDialogsAndSavedDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "a.txt");
        Files.write(file.toPath(), "abc".getBytes());
        // The extension keeps its dot, and a name without a dot gives an empty string.
        assertEquals(".txt", IOUtils.getFileExtension(file.getName()));
        assertEquals("", IOUtils.getFileExtension("sid"));
        // The result is the file's MD5 digest in uppercase hex, here the well-known digest of abc.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", IOUtils.getFileMd5(file));
        Files.write(file.toPath(), "27".getBytes());
        // Rewriting the file changes the result, so the digest comes from the file's current bytes
        // on each call.
        assertEquals("02E74F10E0327AD868D138F2B4FDD6F0", IOUtils.getFileMd5(file));
        assertTrue(IOUtils.isFileExists(file.getPath()));
        assertTrue(IOUtils.deleteFile(file.getPath()));
        assertFalse(IOUtils.isFileExists(file.getPath()));
        // A blank path counts as missing.
        assertFalse(IOUtils.isFileExists(" "));
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        // Only a non-empty JPEG byte array is checked. Quality 100 is the top of Bitmap's 0 to 100
        // range.
        assertTrue(IOUtils.compressJpegImage(bitmap, 100).length > 0);

        boolean[] confirmed = {false};
        // A one-element array lets the lambda set a flag that the test reads afterwards.
        MsgBoxUtils.confirm(app, "确定吗", (dialog, which) -> confirmed[0] = true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定吗", shadowOf(dialog).getMessage().toString());
        // The positive button's click must reach the listener given to confirm. The flag is read
        // after Host.idle().
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(confirmed[0]);
        MsgBoxUtils.toast(app, "好");
        assertEquals("好", ShadowToast.getTextOfLatestToast());

        // An empty MAC does not count as a saved device, so hasDevice stays false even though a
        // name was given.
        DeviceStorageUtils.saveLastDevice(app, "TENNIS-01", "");
        assertFalse(DeviceStorageUtils.hasDevice(app));
        // A blank name is stored as 未知设备 ("unknown device"), while the MAC is kept as given.
        DeviceStorageUtils.saveLastDevice(app, " ", "11:22:33:44:55:66");
        assertEquals("未知设备", DeviceStorageUtils.getSavedName(app));
        assertEquals("11:22:33:44:55:66", DeviceStorageUtils.getSavedMac(app));
        DeviceStorageUtils.clear(app);
        assertFalse(DeviceStorageUtils.hasDevice(app));
    }
}
