/*
 * Robolectric tests of startup, run the way the launcher runs it: the start activity comes from
 * the manifest's launch intent. They cover the runtime permission request and a partial denial,
 * the request to enable Bluetooth, and entry of a six-character serial. They also check that the
 * serial is stored in a file without its plain text, and that a restart with a stored serial goes
 * to the main screen. setUp turns Bluetooth on, so each test starts with it on and switches it off
 * only where needed. Permissions are granted only by the tests that need them.
 */
package com.nortetia.tennis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;


import com.nortetia.tennis.activity.MainActivity;
import com.nortetia.tennis.activity.RegisterActivity;
import com.nortetia.tennis.utils.DeviceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

/**
 * The app starts as the launcher starts it, asks for Bluetooth, and registers the
 * serial. The test plays the host: it answers the permission and enable-Bluetooth requests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * These are the four permissions the start screen asks for; the denial test expects exactly
     * this many in the request.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT};

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        bluetooth().setEnabled(true);
    }

    private org.robolectric.shadows.ShadowBluetoothAdapter bluetooth() {
        // This is the same system adapter the app sees, so changing its shadow's enabled state
        // changes what the app reads.
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        return shadowOf(adapter);
    }

    /** Starts the launcher activity of the manifest, as a home screen does. */
    static Activity launch(Context context) throws ClassNotFoundException {
        // Resolving the launch intent keeps the test from hard-coding the start activity's class.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> start = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, as a real launch does.
        return Robolectric.buildActivity(start, intent).setup().get();
    }

    private static String next(Activity activity) {
        // Each call removes one intent from the shadow's queue of started activities, so two calls
        // return two different starts.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static TextView progress(Activity activity) {
        return activity.findViewById(R.id.tv_progress);
    }

    @Test
    public void freshInstallWithPermissionsAndBluetoothOpensRegister() throws Exception {
        // With every permission granted and no serial stored, no request is shown and the app goes
        // straight to registration.
        shadowOf(app).grantPermissions(PERMISSIONS);
        Activity splash = launch(app);
        assertEquals(RegisterActivity.class.getName(), next(splash));
        // The start screen finishes itself, so Back does not return to it.
        assertEquals(true, splash.isFinishing());
    }

    @Test
    public void missingPermissionsAreRequestedAndDenialShowsRedNotice() throws Exception {
        Activity splash = launch(app);
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // Nothing was granted, so all four permissions are requested together.
        assertEquals(4, request.requestedPermissions.length);
        // Only the second permission is denied here. That one denial is enough for the red notice,
        // and the start screen stays open.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED,
                        PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("请授权蓝牙权限", progress(splash).getText().toString());
        assertEquals(Color.RED, progress(splash).getCurrentTextColor());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void bluetoothOffAsksToEnableItAndRefusalShowsNotice() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Bluetooth is turned off after setUp, so launching must start the system's enable request
        // for a result.
        bluetooth().setEnabled(false);
        Activity splash = launch(app);
        Intent request = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // Cancelling the enable request leaves the start screen with the Bluetooth notice instead
        // of moving on.
        shadowOf(splash).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("未开启蓝牙", progress(splash).getText().toString());

        // A new launch asks again. Accepting this time leads on to registration.
        Activity again = launch(app);
        Intent second = shadowOf(again).getNextStartedActivityForResult().intent;
        shadowOf(again).receiveResult(second, Activity.RESULT_OK, null);
        assertEquals(RegisterActivity.class.getName(), next(again));
    }

    @Test
    public void registeredSerialIsStoredEncryptedAndOpensMainAfterRestart() throws Exception {
        Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        EditText serial = register.findViewById(R.id.et_serial);
        // The surrounding spaces are expected to be trimmed, so "AB12C3" is what gets stored.
        serial.setText("  AB12C3 ");
        register.findViewById(R.id.btn_reg).performClick();
        assertEquals(MainActivity.class.getName(), next(register));
        assertEquals("AB12C3", DeviceUtils.getDeviceId(app));
        // The serial lives in external files under lovetennis/sid. The raw bytes must not contain
        // the plain serial, while getDeviceId still reads it back.
        File sid = new File(new File(app.getExternalFilesDir(null), "lovetennis"), "sid");
        assertFalse(new String(Files.readAllBytes(sid.toPath())).contains("AB12C3"));

        // Permissions are granted only now, so this restart is not held up by a request, and a
        // stored serial sends the launcher to the main screen.
        shadowOf(app).grantPermissions(PERMISSIONS);
        assertEquals(MainActivity.class.getName(), next(launch(app)));
    }

    @Test
    public void serialOfAnotherLengthIsRefused() {
        Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) register.findViewById(R.id.et_serial)).setText("12345");
        register.findViewById(R.id.btn_reg).performClick();
        assertEquals("请输入6位数设备序列号",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(register).getNextStartedActivity());
        assertNull(DeviceUtils.getDeviceId(app));
    }
}
