/*
 * Test fixture that plays the Android host around the app. The constructor points the app at a
 * broker through the mqtt.url property, stores the serial and turns Bluetooth on. It then creates
 * MqttService and TennisService and maps their binders, so the app's bindService calls reach these
 * instances. launch builds an activity and forwards any service starts it asked for. machine
 * installs a GATT interceptor that builds the FFF0 service and records every frame written to
 * FFF2. A Host must be built before launch is used, and closed after each test to destroy both
 * services and clear the property.
 */
package com.nortetia.tennis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.nortetia.tennis.service.TennisService;
import com.nortetia.tennis.utils.DeviceUtils;
import com.nortetia.tennis.utils.ScanRecordUtils;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part around the app: creates and binds its services as Android would, and
 * plays the ball machine on the Bluetooth side through Robolectric's shadows.
 */
final class Host {
    /**
     * The six-character serial stored as the device id; the tests build their MQTT topics and
     * client id from it.
     */
    static final String SERIAL = "AB12C3";
    static final String MAC = "11:22:33:44:55:66";
    /**
     * The frame, in hex, that the app writes when a link comes up and when the test button is
     * pressed.
     */
    static final String BEEP = "AA6600000000000000A5";
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    /**
     * The standard Client Characteristic Configuration descriptor, placed on FFF1 so that
     * notifications can be turned on.
     */
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<MqttService> mqttService;
    final ServiceController<TennisService> tennisService;
    /** Every frame the app wrote to FFF2, in hex, in order. */
    final List<String> written = new ArrayList<>();
    /**
     * Set only by the interceptor in machine, so report can run only after the app has opened a
     * link.
     */
    BluetoothGatt gatt;

    Host(String brokerUrl) throws Exception {
        // The property is set before the services are created and is cleared in close, so it does
        // not leak into the next test.
        System.setProperty("mqtt.url", brokerUrl);
        // Storing the serial first makes the app treat the device as registered on every screen
        // this Host launches.
        DeviceUtils.writeDeviceId(app, SERIAL);
        shadowOf(adapter()).setEnabled(true);
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Each service is created before it is bound, the order Android uses, so onBind sees a
        // created service.
        mqttService = Robolectric.buildService(MqttService.class).create();
        bind(mqttService.get(), MqttService.class);
        tennisService = Robolectric.buildService(TennisService.class).create();
        bind(tennisService.get(), TennisService.class);
        idle();
    }

    private void bind(Service service, Class<?> type) {
        Intent intent = new Intent(app, type);
        // The mapping is keyed on an intent for this service's class, so the app's bindService
        // with that intent gets this service's own binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service.onBind(intent));
    }

    /** Builds an activity, hands on the service starts asked for, and lets the bindings land. */
    <T extends Activity> T launch(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().get();
        // This drains the queue of started services. Each intent goes to the matching controller
        // with start id 1, and any class other than MqttService is sent to TennisService.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            String name = started.getComponent().getClassName();
            (name.equals(MqttService.class.getName()) ? mqttService : tennisService).withIntent(started).startCommand(0, 1);
        }
        // Idling lets the posted onServiceConnected callbacks and the start commands take effect.
        idle();
        return activity;
    }

    BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** The ball machine: FFF0 with FFF1 to notify and FFF2 to write; it accepts each link. */
    BluetoothDevice machine(String name) {
        // The device is the remote device at MAC. The interceptor runs each time the app opens a
        // GATT connection to it, so every link is accepted.
        BluetoothDevice device = adapter().getRemoteDevice(MAC);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            notify.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
                @Override
                public boolean setValue(byte[] value) {
                    written.add(ScanRecordUtils.bytesToHex(value));
                    return super.setValue(value);
                }
            };
            service.addCharacteristic(notify);
            service.addCharacteristic(write);
            ShadowBluetoothGatt shadow = shadowOf(newGatt);
            shadow.addDiscoverableService(service);
            // Without this, the app's request to enable notification on FFF1 would not be allowed
            // by the shadow.
            shadow.allowCharacteristicNotification(notify);
            // The manager is told the device is connected for GATT before the connection callback
            // fires.
            shadowOf((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE))
                    .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
            shadow.notifyConnection(MAC);
        });
        return device;
    }

    /** Lets the link come up, then the app's notify request that follows it 1 s later. */
    void settleLink() {
        // idle runs the work due now; advancing the clock 1000 ms then runs the app's delayed
        // notify request.
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
    }

    /** The machine reports through FFF1. */
    void report(byte... data) {
        // The report is handed to the app's own GATT callback as a change on FFF1, then the looper
        // is idled so the app handles it.
        BluetoothGattCharacteristic notify = gatt.getService(SERVICE).getCharacteristic(NOTIFY);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, data);
        idle();
    }

    /** Presses the button that shows this label on the activity's screen. */
    static void click(Activity activity, int label) {
        // Only the direct children of the layout root are searched. The first button whose text
        // equals the label is clicked, and an AssertionError is thrown if none matches.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof Button && activity.getString(label).contentEquals(((Button) child).getText())) {
                child.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + activity.getString(label));
    }

    static void idle() {
        // This runs only the tasks that are already due; delayed ones need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; MQTT answers come from other threads. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The condition is polled every 20 ms for up to 15 s. The main looper is idled each round
        // so that callbacks posted from MQTT threads can run.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    void close() {
        // Both services are destroyed and the property cleared. A final idle runs anything their
        // teardown posted.
        tennisService.destroy();
        mqttService.destroy();
        System.clearProperty("mqtt.url");
        idle();
    }
}
