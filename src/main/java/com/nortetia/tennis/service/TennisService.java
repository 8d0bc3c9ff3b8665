/*
 * Runs as a foreground Android service that bridges an MQTT broker and one Bluetooth LE device.
 * MQTT messages of type cmd are split into hex commands and written to the device's write
 * characteristic. Device notifications carrying a serve score or an error code are published on
 * the app/<id> topic, along with device status after connect, disconnect, Bluetooth turning off or
 * a device query. On each MQTT connect or reconnect the service subscribes and ensures one
 * heartbeat task runs. The last device's name and MAC are saved, and bound clients reach the
 * instance through MqttServiceBinder to register listeners.
 */
package com.nortetia.tennis.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.google.gson.JsonObject;
import com.nortetia.tennis.R;
import com.nortetia.tennis.activity.SplashActivity;
import com.nortetia.tennis.constant.AppConstants;
import com.nortetia.tennis.exception.JsonException;
import com.nortetia.tennis.listener.DeviceConnectedListener;
import com.nortetia.tennis.listener.DeviceDisconnectListener;
import com.nortetia.tennis.mqtt.MqttClient;
import com.nortetia.tennis.mqtt.MqttListener;
import com.nortetia.tennis.task.HeartbeatTask;
import com.nortetia.tennis.utils.CollectionUtils;
import com.nortetia.tennis.utils.CommandUtils;
import com.nortetia.tennis.utils.DeviceStorageUtils;
import com.nortetia.tennis.utils.DeviceUtils;
import com.nortetia.tennis.utils.JsonUtils;
import com.nortetia.tennis.utils.MqttUtils;
import com.nortetia.tennis.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public class TennisService extends Service {

    private static final String TAG = TennisService.class.getName();

    /**
     * Service holding both characteristics below; the notify characteristic carries device reports
     * and the write characteristic receives commands.
     */
    private static final String SERVICE_UUID = "0000fff0-0000-1000-8000-00805f9b34fb";

    private static final String NOTIFY_CHAR_UUID = "0000fff1-0000-1000-8000-00805f9b34fb";

    private static final String WRITE_CHAR_UUID = "0000fff2-0000-1000-8000-00805f9b34fb";

    /**
     * Zero-length array used only as a monitor in startHeartbeatTask.
     */
    private static final byte[] LOCK = new byte[0];

    /**
     * Device of the current or most recent connection attempt. It is null until connectDevice
     * runs, and that null gates writes, status checks and the Bluetooth-on reconnect.
     */
    private BleDevice device;

    private HeartbeatTask heartbeatTask;

    private MqttClient mqttClient;

    /**
     * Optional outer listener set by a bound client; each MQTT event is forwarded to it before the
     * service's own handling.
     */
    private MqttListener mqttListener;

    private DeviceConnectedListener deviceConnectedListener;

    private DeviceDisconnectListener deviceDisconnectListener;

    /**
     * Each bind gets a new binder, but every binder points at this one service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new MqttServiceBinder(this);
    }

    /**
     * BleManager must be initialized before any connect. The MQTT client is created and connected
     * here, so this happens once per service lifetime, and the receiver registered last is
     * unregistered in onDestroy.
     */
    @Override
    public void onCreate() {
        initBluetooth();
        initMqttClient();
        // 注册蓝牙状态监听
        registerBluetoothStateReceiver();
    }

    /**
     * Configures FastBle with up to 10 automatic reconnects 3000 ms apart, writes split into
     * 20-byte packets, a 10000 ms connect timeout and a 5000 ms timeout per operation.
     */
    private void initBluetooth() {
        BleManager.getInstance().init(getApplication());
        BleManager.getInstance().enableLog(true)
                .setReConnectCount(10, 3000)
                .setSplitWriteNum(20)
                .setConnectOverTime(10000)
                .setOperateTimeout(5000);
    }

    public void registerBluetoothStateReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothStateReceiver, intentFilter);
    }

    /**
     * Promotes the service to the foreground with notification ID 1001 on every start; reusing the
     * ID means repeated starts update one notification instead of adding more.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(1001, buildNotification());
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The channel ID and the builder's channel are both the package name, and on older releases
     * the builder has no channel. Tapping the notification opens SplashActivity through an
     * immutable PendingIntent.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), getPackageName());
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // android 8.0以上需要特殊处理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(getPackageName(), AppConstants.APP_DIR,
                    NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId(getPackageName());
        }
        return builder.setContentTitle("正在接收指令")
                .setContentText("请勿关闭该通知，否则将无法控制设备")
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.logo)
                .setOngoing(true)
                .setAutoCancel(false)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, SplashActivity.class),
                        PendingIntent.FLAG_IMMUTABLE))
                .build();
    }

    /**
     * Wraps the Android device for the given MAC so FastBle can connect without a scan;
     * getRemoteDevice throws IllegalArgumentException for a malformed address. The result arrives
     * in bleGattCallback.
     */
    public void connectDevice(String address) {
        BluetoothDevice bluetoothDevice = BleManager.getInstance().getBluetoothAdapter().getRemoteDevice(address);
        device = new BleDevice(bluetoothDevice, 0, null, 0L);
        // 连接设备
        BleManager.getInstance().connect(device, bleGattCallback);
    }

    /**
     * Uses the MAC saved after the last successful connection and does nothing if none is stored.
     */
    public void reconnectDevice() {
        String mac = getDeviceMac();
        if (StringUtils.isBlank(mac)) {
            return;
        }
        connectDevice(mac);
    }

    public void disconnectDevice() {
        if (device != null) {
            BleManager.getInstance().disconnect(device);
        }
    }

    /**
     * Converts the hex text to bytes and writes it to the write characteristic, with results only
     * logged by bleWriteCallback. A null device skips the write, and invalid hex throws from
     * hexToBytes before any write.
     */
    public void writeCharacteristic(String data) {
        if (device == null) {
            return;
        }
        BleManager.getInstance().write(device, SERVICE_UUID, WRITE_CHAR_UUID, hexToBytes(data), bleWriteCallback);
    }

    /**
     * Worked example: " 0X1f0 " trims and lowercases to "0x1f0", loses the prefix to give "1f0",
     * is padded from odd length to "01f0" and returns {0x01, (byte) 0xF0}. Null or empty input
     * returns an empty array, but whitespace-only input or a bare "0x" leaves an empty string that
     * fails the pattern and throws.
     */
    private byte[] hexToBytes(String hexString) {
        if (hexString == null || hexString.isEmpty()) {
            return new byte[0]; // 返回空数组
        }

        // 1. 统一小写 + 去除空格
        hexString = hexString.trim().toLowerCase();

        // 2. 移除可能的 "0x" 或 "0X" 前缀
        if (hexString.startsWith("0x")) {
            hexString = hexString.substring(2);
        }

        // 3. 校验字符串合法性
        if (!hexString.matches("[0-9a-f]+")) {
            throw new IllegalArgumentException("字符串包含无效的十六进制字符: " + hexString);
        }

        // 4. 如果长度为奇数，前面补0
        if (hexString.length() % 2 != 0) {
            hexString = "0" + hexString;
        }

        // 5. 转换为字节数组
        int byteLength = hexString.length() / 2;
        byte[] bytes = new byte[byteLength];

        for (int i = 0; i < byteLength; i++) {
            int j = i * 2;
            // Parses each two-character pair in base 16 as a value from 0 to 255 and casts it to
            // byte, so values above 127 become negative; for example, "f0" becomes -16.
            bytes[i] = (byte) Integer.parseInt(hexString.substring(j, j + 2), 16);
        }

        return bytes;
    }

    public boolean isMqttConnected() {
        return mqttClient != null && mqttClient.isConnected();
    }

    /**
     * Returns true only if every check passes: a device was set, Bluetooth is on, FastBle reports
     * the device connected, and the system's GATT connection list contains the same MAC.
     */
    public boolean isDeviceConnected() {
        if (device == null) {
            return false;
        }
        if (!BleManager.getInstance().isBlueEnable()) {
            return false;
        }
        if (!BleManager.getInstance().isConnected(device)) {
            return false;
        }
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null) {
            return false;
        }
        for (BluetoothDevice bluetoothDevice : manager.getConnectedDevices(BluetoothGatt.GATT)) {
            if (device.getMac().equals(bluetoothDevice.getAddress())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reacts to adapter power changes. Turning on reconnects to the saved MAC, but only if a
     * device was set earlier in this service's life. Turning off notifies the disconnect listener
     * and publishes the now-disconnected status.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (blueState == BluetoothAdapter.STATE_ON && device != null) {
                    connectDevice(getDeviceMac());
                }
                if (blueState == BluetoothAdapter.STATE_OFF) {
                    if (deviceDisconnectListener != null) {
                        deviceDisconnectListener.onDisconnect();
                    }
                    sendDeviceInfoToApp();
                }
            }
        }
    };

    private void initMqttClient() {
        // Every callback forwards to mqttListener first when one is set, then does the service's
        // own work.
        mqttClient = new MqttClient(getApplication(), new MqttListener() {
            @Override
            public void onConnectSuccess() {
                if (mqttListener != null) {
                    mqttListener.onConnectSuccess();
                }
                // The subscription must be repeated on each connect because sessions are clean,
                // and startHeartbeatTask ignores the call while the heartbeat task is still alive.
                mqttClient.subscribe(getApplicationContext());
                startHeartbeatTask();
            }

            @Override
            public void onConnectFailure(Throwable cause) {
                Log.e(TAG, String.valueOf(cause.getMessage()));
                if (mqttListener != null) {
                    mqttListener.onConnectFailure(cause);
                }
            }

            @Override
            public void onConnectionLost(Throwable cause) {
                Log.e(TAG, String.valueOf(cause.getMessage()));
                if (mqttListener != null) {
                    mqttListener.onConnectionLost(cause);
                }
            }

            @Override
            public void onReconnect() {
                if (mqttListener != null) {
                    mqttListener.onReconnect();
                }
                mqttClient.subscribe(getApplicationContext());
                startHeartbeatTask();
            }

            // Forwarding happens before the checks, so the outer listener sees every message even
            // when the device is offline or the payload is not valid JSON.
            @Override
            public void onMessageArrived(String topic, MqttMessage message) {
                if (mqttListener != null) {
                    mqttListener.onMessageArrived(topic, message);
                }

                if (message == null) {
                    return;
                }

                // Commands are dropped, not queued, while the device is not connected.
                if (!isDeviceConnected()) {
                    return;
                }

                JsonObject json;
                try {
                    json = JsonUtils.readJsonValue(new String(message.getPayload()));
                } catch (JsonException e) {
                    Log.e(TAG, e.getMessage());
                    return;
                }
                // A missing type becomes an empty string, which matches neither branch, so the
                // message is ignored.
                String type = json.has("type") ? json.get("type").getAsString() : "";

                // 收到命令，写入设备
                if (type.equals("cmd") && json.has("data")) {
                    // Example: {"type":"cmd","data":"A1B2,C3D4"} writes A1B2, waits 50 ms, writes
                    // C3D4, waits 50 ms, then writes the command from
                    // CommandUtils.buildDidiCommand.
                    String data = json.get("data").getAsString();
                    String[] commands = data.split(",");
                    if (!CollectionUtils.isNullOrEmpty(commands)) {
                        for (String command : commands) {
                            writeCharacteristic(command);
                            try {
                                // The 50 ms pause spaces the write requests apart and blocks this
                                // MQTT callback thread for the whole batch.
                                TimeUnit.MILLISECONDS.sleep(50);
                            } catch (InterruptedException ignored) {
                            }
                        }
                        // 追加滴滴滴指令
                        writeCharacteristic(CommandUtils.buildDidiCommand());
                    }
                } else if (type.equals("device")) {
                    // A device query is answered with the saved name and the live connection
                    // status.
                    sendDeviceInfoToApp();
                }
            }
        });
        // Connecting starts only after the client and its listener exist, so every connection
        // event has a handler.
        mqttClient.connect();
    }

    /**
     * Builds the payload with MqttUtils.buildPayload under type device; for example, after
     * Bluetooth turns off it carries the stored name and connected false.
     */
    private void sendDeviceInfoToApp() {
        Map<String, Object> params = new HashMap<>();
        params.put("name", getDeviceName());
        params.put("connected", isDeviceConnected());
        sendNotifyToApp(MqttUtils.buildPayload("device", params));
    }

    /**
     * Publishes to app/<device ID> using the platform default charset for the message bytes.
     */
    private void sendNotifyToApp(String message) {
        String topic = "app/" + DeviceUtils.getDeviceId(getApplicationContext());
        mqttClient.publish(topic, message.getBytes());
    }

    /**
     * Double-checked start: the unlocked check skips the lock in the common case, and the recheck
     * under LOCK stops two concurrent connect callbacks from both starting a task.
     */
    private void startHeartbeatTask() {
        if (heartbeatTask != null && heartbeatTask.isAlive()) {
            return;
        }
        synchronized (LOCK) {
            if (heartbeatTask == null || !heartbeatTask.isAlive()) {
                heartbeatTask = new HeartbeatTask(getApplication(), mqttClient);
                heartbeatTask.start();
            }
        }
    }

    /**
     * Registered when the device connects; the connected listener is told only after notifications
     * are enabled, not on the link itself.
     */
    BleNotifyCallback bleNotifyCallback = new BleNotifyCallback() {

        @Override
        public void onNotifySuccess() {
            if (deviceConnectedListener != null) {
                deviceConnectedListener.onConnected();
            }
        }

        @Override
        public void onNotifyFailure(BleException exception) {

        }

        @Override
        public void onCharacteristicChanged(byte[] data) {
            // Anything shorter than three bytes cannot hold a type byte and a one-byte value, so
            // it is ignored.
            if (data == null || data.length < 3) {
                return;
            }
            // Byte 1 selects the report type and the bytes from index 2 carry its value. Masking
            // with 0xFF reads a byte as 0 to 255, so a score byte 0xC8 gives 200, not -56.
            int head = data[1] & 0xFF;
            // 设备上报数据
            switch (head) {
                case 0x10:
                    int score = data[2] & 0xFF;
                    sendNotifyToApp(MqttUtils.buildPayload("serve", score));
                    break;
                case 0x5E:
                    // 错误码占两个字节（低位在前）
                    if (data.length < 4) {
                        break;
                    }
                    // Example: data[2]=0x34 and data[3]=0x12 give 0x1234, which is 4660. Report
                    // types other than the two cases are ignored.
                    int errorCode = ((data[3] & 0xFF) << 8) | (data[2] & 0xFF);
                    sendNotifyToApp(MqttUtils.buildPayload("error", errorCode));
                    break;
            }
        }
    };

    BleGattCallback bleGattCallback = new BleGattCallback() {
        @Override
        public void onStartConnect() {

        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {

        }

        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            // Enabling notify and publishing the status wait 1000 ms on the main thread after
            // connecting, and the notify call uses the device field set by connectDevice.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                BleManager.getInstance().notify(device,
                        SERVICE_UUID,
                        NOTIFY_CHAR_UUID,
                        bleNotifyCallback);
                sendDeviceInfoToApp();
            }, 1000);
            // Only named devices are saved, so a device with a blank name is never remembered for
            // reconnectDevice or getDeviceName.
            if (!StringUtils.isBlank(bleDevice.getName())) {
                DeviceStorageUtils.saveLastDevice(getApplicationContext(), bleDevice.getName(), bleDevice.getMac());
            }
        }

        // Runs for either value of isActiveDisConnected; each disconnect notifies the listener and
        // publishes the status.
        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
            if (deviceDisconnectListener != null) {
                deviceDisconnectListener.onDisconnect();
            }
            sendDeviceInfoToApp();
        }
    };

    BleWriteCallback bleWriteCallback = new BleWriteCallback() {

        @Override
        public void onWriteSuccess(int current, int total, byte[] justWrite) {
            Log.i(TAG, "写入成功...");
        }

        @Override
        public void onWriteFailure(BleException exception) {
            Log.i(TAG, "写入失败...");
        }
    };

    /**
     * Interrupts the heartbeat task before disconnecting MQTT, which also cancels pending retries.
     * FastBle is disconnected and destroyed only if a device was ever set.
     */
    @Override
    public void onDestroy() {
        if (heartbeatTask != null) {
            heartbeatTask.interrupt();
        }
        if (mqttClient != null) {
            mqttClient.disconnect();
        }
        if (device != null) {
            BleManager.getInstance().disconnect(device);
            BleManager.getInstance().destroy();
        }
        unregisterReceiver(bluetoothStateReceiver);
    }

    /**
     * Replaces any earlier listener; passing null stops forwarding.
     */
    public void setMqttListener(MqttListener mqttListener) {
        this.mqttListener = mqttListener;
    }

    /**
     * Name and MAC come from storage written in onConnectSuccess, not from the live connection.
     */
    public String getDeviceName() {
        return DeviceStorageUtils.getSavedName(getApplicationContext());
    }

    public String getDeviceMac() {
        return DeviceStorageUtils.getSavedMac(getApplicationContext());
    }

    public void setDeviceConnectedListener(DeviceConnectedListener deviceConnectedListener) {
        this.deviceConnectedListener = deviceConnectedListener;
    }

    public void setDeviceDisconnectListener(DeviceDisconnectListener deviceDisconnectListener) {
        this.deviceDisconnectListener = deviceDisconnectListener;
    }
}
