/*
 * Stand-in for the FastBle library (com.clj.fastble), which no package registry serves: only the
 * members that this app calls, written from its callers over Android's own Bluetooth LE API.
 */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/** Hears a write, packet by packet; every call comes on the main thread. */
public abstract class BleWriteCallback {

    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
