/*
 * Tests of the scan screen and of the main status screen, driven by a Host that plays the services
 * and the ball machine. The broker URL points at a port with nothing listening, so every check
 * here is on the Bluetooth side only. The scan test feeds three advertisers and expects just the
 * named machine, then connects it and checks the frame written, the saved name and MAC, and the
 * main screen. The other tests cover stopping a scan, the no-device alerts, and the reconnect,
 * test and change buttons against a saved machine.
 */
package com.nortetia.tennis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.nortetia.tennis.activity.MainActivity;
import com.nortetia.tennis.activity.ScanActivity;
import com.nortetia.tennis.utils.DeviceStorageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** The status screen and the ball machine's Bluetooth link, through the FastBle stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    /**
     * Two raw advertising payloads parsed by ScanRecord. Of the three advertisers in the scan
     * test, only the named one sending FFE1_ADVERT is expected in the list; a nameless device with
     * the same advert and a named device with the other advert are left out.
     */
    private static final byte[] FFE1_ADVERT = {2, 0x01, 0x06, 5, 0x16, (byte) 0xE1, (byte) 0xFF, 1, 2};
    private static final byte[] OTHER_ADVERT = {2, 0x01, 0x06, 5, 0x16, 0x0F, 0x18, 0x50, 0};

    private Host host;

    /**
     * A new Host is built for each test and closed afterwards, so no saved device, written frame
     * or service carries over.
     */
    @Before
    public void setUp() throws Exception {
        // No broker listens there: the Bluetooth side must work while MQTT is down.
        host = new Host("tcp://127.0.0.1:1");
    }

    @After
    public void tearDown() {
        host.close();
    }

    private int color(int id) {
        // This resolves a colour resource to its ARGB value, so it can be compared with a view's
        // text or background colour.
        return ContextCompat.getColor(host.app, id);
    }

    private void advertise(BluetoothDevice device, byte[] advert) {
        ShadowBluetoothLeScanner scanner = shadowOf(host.adapter().getBluetoothLeScanner());
        // The RSSI is -50 and the timestamp 0. The shadow scanner holds queued results and hands
        // them to the app's scan when one starts.
        scanner.addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(advert), -50, 0L));
    }

    private static String alert() {
        // Reads the message of the most recent alert dialog; it fails if no dialog has been shown.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void scanListsTheMachineAndConnectingItBeepsAndOpensMain() throws Exception {
        BluetoothDevice machine = host.machine("TENNIS-01");
        advertise(machine, FFE1_ADVERT);
        // This device has no name set, and the scan test expects it to stay out of the list.
        advertise(host.adapter().getRemoteDevice("11:22:33:44:55:01"), FFE1_ADVERT);
        BluetoothDevice phone = host.adapter().getRemoteDevice("11:22:33:44:55:02");
        shadowOf(phone).setName("Phone");
        advertise(phone, OTHER_ADVERT);

        ScanActivity scan = host.launch(ScanActivity.class);
        Button btnScan = scan.findViewById(R.id.btn_scan);
        btnScan.performClick();
        // Idling delivers the queued scan results to the app.
        Host.idle();
        assertEquals("停止扫描", btnScan.getText().toString());
        // While a scan runs, the button offers to stop it and has a red background.
        assertEquals(color(R.color.rect_red), ((ColorDrawable) btnScan.getBackground()).getColor());

        RecyclerView list = scan.findViewById(R.id.recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        // RecyclerView creates no rows until it is measured and laid out. An exact 480 by 800 size
        // makes room for row 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("TENNIS-01", ((TextView) row.findViewById(R.id.tv_device_name)).getText().toString());

        row.findViewById(R.id.btn_connect).performClick();
        // Tapping connect is expected to stop the scan first, which leaves no scan callback
        // registered.
        assertTrue(shadowOf(host.adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        host.settleLink();
        // Once the link is up, exactly one BEEP frame has been written, and the app has moved to
        // the main screen and saved the machine's name and MAC.
        assertEquals(List.of(Host.BEEP), host.written);
        assertEquals(MainActivity.class.getName(),
                shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
        assertEquals("TENNIS-01", DeviceStorageUtils.getSavedName(host.app));
        assertEquals(Host.MAC, DeviceStorageUtils.getSavedMac(host.app));

        // A new main screen reads the saved device and shows its name in green because the link is
        // up.
        MainActivity main = host.launch(MainActivity.class);
        TextView title = main.findViewById(R.id.tv_device_title);
        assertEquals("TENNIS-01", title.getText().toString());
        assertEquals(color(R.color.green), title.getCurrentTextColor());
    }

    @Test
    public void secondTapStopsTheScan() {
        ScanActivity scan = host.launch(ScanActivity.class);
        Button btnScan = scan.findViewById(R.id.btn_scan);
        btnScan.performClick();
        // The second tap comes before any idling, so stopping must undo the start: the start label
        // and green background return, and no callback is left.
        btnScan.performClick();
        Host.idle();
        assertEquals("开始扫描", btnScan.getText().toString());
        assertEquals(color(R.color.green), ((ColorDrawable) btnScan.getBackground()).getColor());
        assertTrue(shadowOf(host.adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void withoutDeviceTheScreenSaysSoAndTestOrReconnectAlert() {
        MainActivity main = host.launch(MainActivity.class);
        TextView title = main.findViewById(R.id.tv_device_title);
        TextView serial = main.findViewById(R.id.tv_device_no);
        assertEquals("未连接设备", title.getText().toString());
        assertEquals(color(R.color.rect_red), title.getCurrentTextColor());
        // The serial is shown in red here because no broker answers in this class.
        assertEquals(Host.SERIAL, serial.getText().toString());
        assertEquals(color(R.color.rect_red), serial.getCurrentTextColor());

        Host.click(main, R.string.btn_test_device);
        assertEquals("设备未连接", alert());
        Host.click(main, R.string.btn_reconnect_device);
        assertEquals("未连接设备", alert());
        // Neither alert path writes anything to the machine.
        assertTrue(host.written.isEmpty());
    }

    @Test
    public void reconnectTestAndChangeDeviceDriveTheSavedMachine() {
        host.machine("TENNIS-01");
        DeviceStorageUtils.saveLastDevice(host.app, "TENNIS-01", Host.MAC);
        MainActivity main = host.launch(MainActivity.class);
        TextView title = main.findViewById(R.id.tv_device_title);
        assertEquals("TENNIS-01", title.getText().toString());
        // The device is saved but not yet linked, so its name shows in red.
        assertEquals(color(R.color.rect_red), title.getCurrentTextColor());

        // Reconnect writes one BEEP and turns the title green; pressing test then writes a second
        // BEEP and shows a toast.
        Host.click(main, R.string.btn_reconnect_device);
        host.settleLink();
        assertEquals(List.of(Host.BEEP), host.written);
        assertEquals(color(R.color.green), title.getCurrentTextColor());

        Host.click(main, R.string.btn_test_device);
        Host.idle();
        assertEquals(List.of(Host.BEEP, Host.BEEP), host.written);
        assertEquals("听到滴一声代表设备已连接", ShadowToast.getTextOfLatestToast());

        Host.click(main, R.string.btn_change_device);
        Host.idle();
        // Changing the device turns the title red at once. The scan screen is expected only after
        // the looper advances 500 ms, and main then finishes.
        assertEquals(color(R.color.rect_red), title.getCurrentTextColor());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(ScanActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
