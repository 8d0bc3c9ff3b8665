/*
 * Runs a Moquette broker in this process on a free local port, with a paho client as the remote
 * app subscribed to server/device and app/SERIAL. The app's TennisService is expected to connect
 * as device-SERIAL, subscribe to device/SERIAL, publish heartbeats to server/device and publish
 * machine events to app/SERIAL. The broker's interceptor counts subscriptions to the device topic,
 * so a resubscribe after a reconnect can be seen. Messages heard on the paho thread go into a
 * queue, which next drains while idling the main looper. The tests cover start-up with no broker,
 * a lost broker, shutdown, commands and reports crossing to Bluetooth, Bluetooth switching, and
 * the foreground notification.
 */
package com.nortetia.tennis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Build;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nortetia.tennis.activity.MainActivity;
import com.nortetia.tennis.activity.SplashActivity;
import com.nortetia.tennis.utils.DeviceStorageUtils;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptSubscribeMessage;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * TennisService bridges the ball machine to a real MQTT broker on this machine. The
 * test plays the server and the remote app with a plain paho client.
 */
@RunWith(RobolectricTestRunner.class)
public class MqttBridgeTest {

    private static final String APP_TOPIC = "app/" + Host.SERIAL;
    private static final String DEVICE_TOPIC = "device/" + Host.SERIAL;

    /**
     * The paho callback thread adds to this and the test thread polls it, hence a blocking queue.
     * Each entry is a topic and its payload.
     */
    private final BlockingQueue<String[]> heard = new LinkedBlockingQueue<>();
    /** How often the app has subscribed to its device topic. */
    private final AtomicInteger subscriptions = new AtomicInteger();
    private String url;
    private Server broker;
    private MqttClient remote;
    private Host host;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Binding port 0 obtains a free port. The socket is closed at once so the broker can take
        // that port later.
        try (ServerSocket socket = new ServerSocket(0)) {
            url = "tcp://127.0.0.1:" + socket.getLocalPort();
        }
    }

    @After
    public void tearDown() throws Exception {
        // The host goes first so the app stops before the broker does. Null checks cover tests
        // that never started the broker or built a host.
        if (host != null) {
            host.close();
        }
        if (remote != null) {
            remote.disconnectForcibly(1000);
            remote.close();
        }
        if (broker != null) {
            broker.stopServer();
        }
    }

    private void startBroker() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("host", "127.0.0.1");
        properties.setProperty("port", url.substring(url.lastIndexOf(':') + 1));
        properties.setProperty("allow_anonymous", "true");
        // With persistence off, a restarted broker keeps no subscriptions, so the app must
        // subscribe again, and the counter sees that as a second subscription.
        properties.setProperty("persistence_enabled", "false");
        broker = new Server();
        broker.startServer(new MemoryConfig(properties), List.of(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "subscriptions";
            }

            @Override
            public void onSubscribe(InterceptSubscribeMessage message) {
                // Only a filter exactly equal to the device topic counts; other subscriptions are
                // ignored.
                if (message.getTopicFilter().equals(DEVICE_TOPIC)) {
                    subscriptions.incrementAndGet();
                }
            }

            // Left empty, so a session loop error neither fails the test nor stops the broker.
            @Override
            public void onSessionLoopError(Throwable error) {
            }
        }));
        // The client is built once and reconnected on each broker start. It subscribes again every
        // time because a restarted broker has forgotten its subscriptions.
        if (remote == null) {
            remote = new MqttClient(url, "remote-app", new MemoryPersistence());
            remote.setCallback(new org.eclipse.paho.client.mqttv3.MqttCallback() {
                @Override
                public void connectionLost(Throwable cause) {
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    heard.add(new String[]{topic, new String(message.getPayload())});
                }

                @Override
                public void deliveryComplete(org.eclipse.paho.client.mqttv3.IMqttDeliveryToken token) {
                }
            });
        }
        remote.connect();
        remote.subscribe(new String[]{"server/device", APP_TOPIC});
    }

    /** Broker up, then the app's main screen, then the MQTT link. */
    private void startBridge() throws Exception {
        // The broker starts first so the app's first attempt can succeed. A green serial shows the
        // app is connected, and one subscription shows it is listening.
        startBroker();
        host = new Host(url);
        main = host.launch(MainActivity.class);
        awaitSerialColor(R.color.green);
        awaitSubscriptions(1);
    }

    private void awaitSubscriptions(int count) throws InterruptedException {
        Host.await("subscription " + count, () -> subscriptions.get() == count);
    }

    private void awaitSerialColor(int color) throws InterruptedException {
        TextView serial = main.findViewById(R.id.tv_device_no);
        int expected = ContextCompat.getColor(host.app, color);
        // The serial's colour follows the MQTT link: green while connected and red while not.
        Host.await("serial colour", () -> serial.getCurrentTextColor() == expected);
    }

    /** The next message the server or the remote app hears on that topic. */
    private JsonObject next(String topic) throws InterruptedException {
        // Messages on other topics are taken off the queue and dropped, so a later call cannot
        // find them. The looper is idled each round so the app's posted work runs.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Host.idle();
            String[] message = heard.poll(20, TimeUnit.MILLISECONDS);
            if (message != null && message[0].equals(topic)) {
                return JsonParser.parseString(message[1]).getAsJsonObject();
            }
        }
        throw new AssertionError("nothing heard on " + topic);
    }

    private void send(String payload) throws Exception {
        // Sent with QoS 0 and not retained.
        remote.publish(DEVICE_TOPIC, payload.getBytes(), 0, false);
    }

    private void connectMachine() throws Exception {
        host.machine("TENNIS-01");
        // The machine is saved and then reconnected. The first message on the app topic after the
        // link must be device info with connected set to true.
        DeviceStorageUtils.saveLastDevice(host.app, "TENNIS-01", Host.MAC);
        Host.click(main, R.string.btn_reconnect_device);
        host.settleLink();
        assertDeviceInfo(next(APP_TOPIC), true);
    }

    private static void assertDeviceInfo(JsonObject message, boolean connected) {
        assertEquals("device", message.get("type").getAsString());
        assertEquals("TENNIS-01", message.getAsJsonObject("data").get("name").getAsString());
        assertEquals(connected, message.getAsJsonObject("data").get("connected").getAsBoolean());
    }

    private void assertHeartbeat() throws InterruptedException {
        JsonObject heartbeat = next("server/device");
        assertEquals("heartbeat", heartbeat.get("type").getAsString());
        JsonObject data = heartbeat.getAsJsonObject("data");
        assertEquals(Host.SERIAL, data.get("deviceNo").getAsString());
        assertEquals(Build.VERSION.RELEASE, data.get("androidVersion").getAsString());
        // The test build is expected to report version code 1 and version name "1.0".
        assertEquals(1, data.get("appVersionCode").getAsInt());
        assertEquals("1.0", data.get("appVersionName").getAsString());
    }

    private void awaitMessageArrived(String payload) throws InterruptedException {
        // Delivery is shown by a MainActivity log whose message equals the payload exactly.
        Host.await("message " + payload, () -> ShadowLog.getLogsForTag(MainActivity.class.getName())
                .stream().anyMatch(log -> payload.equals(log.msg)));
    }

    @Test
    public void connectsAsTheDeviceAndSendsHeartbeat() throws Exception {
        startBridge();
        assertHeartbeat();
        assertTrue(broker.listConnectedClients().stream()
                .anyMatch(client -> client.getClientID().equals("device-" + Host.SERIAL)));
    }

    @Test
    public void brokerDownAtStartOrLostIsRetriedUntilItComesBack() throws Exception {
        // No broker is running yet on this free port, so the first attempt fails. Any log from
        // TennisService is taken as the sign of that attempt.
        host = new Host(url);
        main = host.launch(MainActivity.class);
        Host.await("a failed attempt", () -> !ShadowLog.getLogsForTag(
                "com.nortetia.tennis.service.TennisService").isEmpty());
        awaitSerialColor(R.color.rect_red);
        // Starting the broker later must let the app's retry connect, subscribe and send a
        // heartbeat without any help.
        startBroker();
        awaitSerialColor(R.color.green);
        awaitSubscriptions(1);
        assertHeartbeat();
        send("{\"type\":\"ping\"}");
        awaitMessageArrived("{\"type\":\"ping\"}");

        // Stopping the broker turns the serial red. After the restart, the count reaches 2 because
        // the counter is never reset between broker starts.
        broker.stopServer();
        awaitSerialColor(R.color.rect_red);
        Host.await("the remote app to notice", () -> !remote.isConnected());
        startBroker();
        awaitSerialColor(R.color.green);
        awaitSubscriptions(2);
        send("{\"type\":\"pong\"}");
        awaitMessageArrived("{\"type\":\"pong\"}");
    }

    /** A retry after the service is gone would crash the app, as an uncaught exception does on Android. */
    @Test
    public void destroyedServiceStopsRetrying() throws Exception {
        host = new Host(url);
        main = host.launch(MainActivity.class);
        awaitSerialColor(R.color.rect_red);
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // For 3 s after close, uncaught exceptions on any thread are collected instead of ending
        // the run. The finally block restores the previous handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crashes.add(error));
        try {
            host.close();
            host = null;
            for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; ) {
                Host.idle();
                Thread.sleep(20);
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(List.of(), crashes);
    }

    @Test
    public void commandsDeviceRequestsAndReportsCrossTheBridge() throws Exception {
        startBridge();
        connectMachine();

        // Two frames travel in one command, joined by a comma. The four expected writes are the
        // BEEP from linking, these two frames in order, then one more BEEP.
        String speed = "AA6330000000000000A5";
        String frequency = "AA6158000000000000A5";
        send("{\"type\":\"cmd\",\"data\":\"" + speed + "," + frequency + "\"}");
        Host.await("three frames", () -> host.written.size() == 4);
        assertEquals(List.of(Host.BEEP, speed, frequency, Host.BEEP), host.written);

        // A device request is answered on the app topic with device info.
        send("{\"type\":\"device\"}");
        assertDeviceInfo(next(APP_TOPIC), true);

        // A report of 0x55 0x10 then 7 is expected to arrive as a serve message carrying 7.
        host.report((byte) 0x55, (byte) 0x10, (byte) 7);
        JsonObject serve = next(APP_TOPIC);
        assertEquals("serve", serve.get("type").getAsString());
        assertEquals(7, serve.get("data").getAsInt());

        // The two shorter reports must put nothing on the app topic, since the next message there
        // has to be the error. The error's two data bytes read low byte first: 0x34 then 0x12 give
        // 0x1234, which is 4660.
        host.report((byte) 0x55, (byte) 0x10);
        host.report((byte) 0x55, (byte) 0x5E, (byte) 0x34);
        host.report((byte) 0x55, (byte) 0x5E, (byte) 0x34, (byte) 0x12);
        JsonObject error = next(APP_TOPIC);
        assertEquals("error", error.get("type").getAsString());
        assertEquals(0x1234, error.get("data").getAsInt());
    }

    @Test
    public void commandWhileNoDeviceIsConnectedWritesNothing() throws Exception {
        startBridge();
        // No machine is linked. Waiting for the log proves the command arrived before the check
        // that nothing was written.
        String command = "{\"type\":\"cmd\",\"data\":\"AA6B00000000000000A5\"}";
        send(command);
        awaitMessageArrived(command);
        Host.idle();
        assertTrue(host.written.isEmpty());
    }

    /** The system turns Bluetooth off or on and says so. */
    private void switchBluetooth(boolean on) {
        // The shadow adapter's state is set before the broadcast, so the app reads the new state
        // when it handles ACTION_STATE_CHANGED.
        shadowOf(host.adapter()).setEnabled(on);
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE,
                on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
    }

    @Test
    public void bluetoothOffSendsDeviceInfoAndOnAgainReconnects() throws Exception {
        startBridge();
        connectMachine();
        TextView title = main.findViewById(R.id.tv_device_title);

        switchBluetooth(false);
        Host.idle();
        // With Bluetooth off, the title turns red and device info goes out with connected set to
        // false.
        assertEquals(ContextCompat.getColor(host.app, R.color.rect_red), title.getCurrentTextColor());
        assertDeviceInfo(next(APP_TOPIC), false);

        switchBluetooth(true);
        // With Bluetooth back on, the app relinks on its own, and the next device info reports
        // connected as true.
        host.settleLink();
        assertEquals(ContextCompat.getColor(host.app, R.color.green), title.getCurrentTextColor());
        assertDeviceInfo(next(APP_TOPIC), true);
    }

    @Test
    public void startedServiceShowsNotificationThatOpensSplash() throws Exception {
        startBridge();
        // The started service's foreground notification has a fixed title, and its content intent
        // opens SplashActivity.
        Notification notification = shadowOf(host.tennisService.get()).getLastForegroundNotification();
        assertEquals("正在接收指令", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(SplashActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
