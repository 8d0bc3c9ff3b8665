/*
 * Stand-in for the FastBle library (com.clj.fastble), which no package registry serves: only the
 * members that this app calls, written from its callers over Android's own Bluetooth LE API.
 */
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

/** Hears a scan; every call comes on the main thread. */
public abstract class BleScanCallback {

    public abstract void onScanStarted(boolean success);

    /** Each device found, once per scan. */
    public abstract void onScanning(BleDevice bleDevice);

    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
