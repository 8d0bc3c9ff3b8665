/*
 * Stand-in for the FastBle library (com.clj.fastble), which no package registry serves: only the
 * members that this app calls, written from its callers over Android's own Bluetooth LE API.
 */
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

/** A device as a scan found it, or as the app names it by its MAC. */
public class BleDevice {

    private final BluetoothDevice device;

    private final int rssi;

    private final byte[] scanRecord;

    private final long timestampNanos;

    public BleDevice(BluetoothDevice device, int rssi, byte[] scanRecord, long timestampNanos) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        this.timestampNanos = timestampNanos;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        return device.getName();
    }

    public String getMac() {
        return device.getAddress();
    }

    /** The advertisement's raw bytes, or null for a device that was not scanned. */
    public byte[] getScanRecord() {
        return scanRecord;
    }
}
