/*
 * Stand-in for the FastBle library (com.clj.fastble), which no package registry serves: only the
 * members that this app calls, written from its callers over Android's own Bluetooth LE API.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Scans, keeps one GATT link a device, and sends each link's requests one at a time. Every
 * callback reaches the app on the main thread.
 */
public class BleManager {

    private static final String TAG = "BleManager";

    private static final UUID CLIENT_CHARACTERISTIC_CONFIG =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final BleManager INSTANCE = new BleManager();

    private Application context;
    private Handler handler;
    private boolean log;
    private int reConnectCount;
    private long reConnectInterval;
    private int splitWriteNum = 20;
    private long connectOverTime = 10000;
    private int operateTimeout = 5000;

    private ScanCallback scanCallback;
    private BleScanCallback bleScanCallback;
    private final Map<String, BleDevice> scanned = new LinkedHashMap<>();

    private final Map<String, Link> links = new HashMap<>();

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        this.context = application;
        this.handler = new Handler(Looper.getMainLooper());
    }

    public BleManager enableLog(boolean enable) {
        this.log = enable;
        return this;
    }

    /** A failed connection attempt is tried again count times, interval ms apart. */
    public BleManager setReConnectCount(int count, long interval) {
        this.reConnectCount = count;
        this.reConnectInterval = interval;
        return this;
    }

    public BleManager setSplitWriteNum(int num) {
        this.splitWriteNum = num;
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        this.connectOverTime = time;
        return this;
    }

    public BleManager setOperateTimeout(int timeout) {
        this.operateTimeout = timeout;
        return this;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    public boolean isBlueEnable() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        return adapter != null && adapter.isEnabled();
    }

    private BluetoothLeScanner getScanner() {
        return isBlueEnable() ? getBluetoothAdapter().getBluetoothLeScanner() : null;
    }

    /**
     * Unlike FastBle, whose scan stops by itself after its scan timeout and then reports
     * onScanFinished, this stub keeps scanning until cancelScan is called. Only cancelScan reports
     * the devices found.
     */
    public void scan(BleScanCallback callback) {
        BluetoothLeScanner scanner = getScanner();
        if (scanner == null || scanCallback != null) {
            callback.onScanStarted(false);
            return;
        }
        scanned.clear();
        bleScanCallback = callback;
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                handler.post(() -> found(this, result));
            }
        };
        callback.onScanStarted(true);
        scanner.startScan(scanCallback);
    }

    private void found(ScanCallback from, ScanResult result) {
        String mac = result.getDevice().getAddress();
        if (from != scanCallback || scanned.containsKey(mac)) {
            return;
        }
        ScanRecord record = result.getScanRecord();
        BleDevice device = new BleDevice(result.getDevice(), result.getRssi(),
                record == null ? null : record.getBytes(), result.getTimestampNanos());
        scanned.put(mac, device);
        bleScanCallback.onScanning(device);
    }

    public void cancelScan() {
        if (scanCallback == null) {
            return;
        }
        BluetoothLeScanner scanner = getScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
        BleScanCallback callback = bleScanCallback;
        scanCallback = null;
        bleScanCallback = null;
        callback.onScanFinished(new ArrayList<>(scanned.values()));
    }

    public void connect(BleDevice bleDevice, BleGattCallback callback) {
        Link old = links.remove(bleDevice.getMac());
        if (old != null) {
            old.close();
        }
        Link link = new Link(bleDevice, callback);
        links.put(bleDevice.getMac(), link);
        callback.onStartConnect();
        link.open();
    }

    public void disconnect(BleDevice bleDevice) {
        Link link = links.get(bleDevice.getMac());
        if (link == null) {
            return;
        }
        link.active = true;
        if (link.connected) {
            // The link's answer, STATE_DISCONNECTED, reports onDisConnected.
            link.gatt.disconnect();
        } else {
            links.remove(bleDevice.getMac());
            link.close();
        }
    }

    public boolean isConnected(BleDevice bleDevice) {
        Link link = links.get(bleDevice.getMac());
        return link != null && link.connected;
    }

    public void notify(BleDevice bleDevice, String serviceUuid, String notifyUuid, BleNotifyCallback callback) {
        Link link = links.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = link == null ? null : link.find(serviceUuid, notifyUuid);
        if (characteristic == null) {
            callback.onNotifyFailure(new BleException("No characteristic " + notifyUuid));
            return;
        }
        link.enqueue(new Request() {
            @Override
            public boolean send(BluetoothGatt gatt) {
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                if (descriptor == null || !gatt.setCharacteristicNotification(characteristic, true)) {
                    return false;
                }
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                return gatt.writeDescriptor(descriptor);
            }

            @Override
            public void answer(boolean success) {
                if (success) {
                    link.notifyCallbacks.put(characteristic.getUuid(), callback);
                    callback.onNotifySuccess();
                } else {
                    callback.onNotifyFailure(new BleException("Notify of " + notifyUuid + " failed"));
                }
            }
        });
    }

    public void write(BleDevice bleDevice, String serviceUuid, String writeUuid, byte[] data, BleWriteCallback callback) {
        Link link = links.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = link == null ? null : link.find(serviceUuid, writeUuid);
        if (characteristic == null || data == null || data.length == 0) {
            callback.onWriteFailure(new BleException("Nothing to write to " + writeUuid));
            return;
        }
        int total = (data.length + splitWriteNum - 1) / splitWriteNum;
        link.enqueue(new Request() {
            private int current;
            private byte[] packet;

            @Override
            public boolean send(BluetoothGatt gatt) {
                packet = Arrays.copyOfRange(data, current * splitWriteNum,
                        Math.min(data.length, (current + 1) * splitWriteNum));
                characteristic.setValue(packet);
                return gatt.writeCharacteristic(characteristic);
            }

            @Override
            public void answer(boolean success) {
                if (!success) {
                    callback.onWriteFailure(new BleException("Write to " + writeUuid + " failed"));
                    return;
                }
                current++;
                callback.onWriteSuccess(current, total, packet);
                if (current < total) {
                    link.requests.addFirst(this);
                }
            }
        });
    }

    public void destroy() {
        for (Link link : links.values()) {
            link.close();
        }
        links.clear();
    }

    private void log(String message) {
        if (log) {
            Log.d(TAG, message);
        }
    }

    /** One GATT request and what is done with its answer. */
    private interface Request {
        /** False when the link refused the request: it is then answered as failed. */
        boolean send(BluetoothGatt gatt);

        void answer(boolean success);
    }

    /** The GATT link to one device; its callbacks are handed to the main thread. */
    private class Link extends BluetoothGattCallback {
        private final BleDevice device;
        private final BleGattCallback callback;
        private final Deque<Request> requests = new ArrayDeque<>();
        private final Map<UUID, BleNotifyCallback> notifyCallbacks = new HashMap<>();
        private final Runnable overTime = () -> attemptFailed(BluetoothGatt.GATT_FAILURE);
        private final Runnable operateOverTime = () -> answer(false);
        private BluetoothGatt gatt;
        private Request current;
        private int retriesLeft = reConnectCount;
        private boolean connected;
        private boolean active;
        private boolean closed;

        Link(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        void open() {
            if (closed) {
                return;
            }
            log("connecting " + device.getMac());
            gatt = device.getDevice().connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
            handler.postDelayed(overTime, connectOverTime);
        }

        void attemptFailed(int status) {
            handler.removeCallbacks(overTime);
            gatt.close();
            if (retriesLeft-- > 0) {
                handler.postDelayed(this::open, reConnectInterval);
            } else {
                links.remove(device.getMac(), this);
                closed = true;
                callback.onConnectFail(device, new BleException("Connecting " + device.getMac() + " failed: " + status));
            }
        }

        void close() {
            closed = true;
            handler.removeCallbacks(overTime);
            handler.removeCallbacks(operateOverTime);
            requests.clear();
            if (gatt != null) {
                gatt.close();
            }
        }

        BluetoothGattCharacteristic find(String serviceUuid, String characteristicUuid) {
            BluetoothGattService service = connected ? gatt.getService(UUID.fromString(serviceUuid)) : null;
            return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
        }

        void enqueue(Request request) {
            requests.add(request);
            next();
        }

        private void next() {
            while (current == null && !requests.isEmpty() && !closed) {
                Request request = requests.poll();
                if (request.send(gatt)) {
                    current = request;
                    handler.postDelayed(operateOverTime, operateTimeout);
                } else {
                    request.answer(false);
                }
            }
        }

        private void answer(boolean success) {
            handler.removeCallbacks(operateOverTime);
            Request request = current;
            current = null;
            if (request != null) {
                request.answer(success);
            }
            next();
        }

        private void stateChanged(BluetoothGatt from, int status, int newState) {
            if (from != gatt || closed) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                if (!gatt.discoverServices()) {
                    attemptFailed(status);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (connected) {
                    connected = false;
                    links.remove(device.getMac(), this);
                    close();
                    callback.onDisConnected(active, device, gatt, status);
                } else {
                    attemptFailed(status);
                }
            }
        }

        private void servicesDiscovered(BluetoothGatt from, int status) {
            if (from != gatt || closed || connected) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                attemptFailed(status);
                return;
            }
            handler.removeCallbacks(overTime);
            connected = true;
            log("connected " + device.getMac());
            callback.onConnectSuccess(device, gatt, status);
        }

        private void changed(BluetoothGattCharacteristic characteristic, byte[] value) {
            byte[] data = value == null ? null : value.clone();
            handler.post(() -> {
                BleNotifyCallback notifyCallback = notifyCallbacks.get(characteristic.getUuid());
                if (notifyCallback != null && !closed) {
                    notifyCallback.onCharacteristicChanged(data);
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            handler.post(() -> stateChanged(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            handler.post(() -> servicesDiscovered(gatt, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            handler.post(() -> answer(status == BluetoothGatt.GATT_SUCCESS));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            handler.post(() -> answer(status == BluetoothGatt.GATT_SUCCESS));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            changed(characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            changed(characteristic, value);
        }
    }
}
