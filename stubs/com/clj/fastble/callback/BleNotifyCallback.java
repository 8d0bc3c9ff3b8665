/*
 * Stand-in for the FastBle library (com.clj.fastble), which no package registry serves: only the
 * members that this app calls, written from its callers over Android's own Bluetooth LE API.
 */
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/** Hears the notifications of one characteristic; every call comes on the main thread. */
public abstract class BleNotifyCallback {

    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
