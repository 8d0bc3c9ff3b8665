/*
 * Stand-in for the FastBle library (com.clj.fastble), which no package registry serves: only the
 * members that this app calls, written from its callers over Android's own Bluetooth LE API.
 */
package com.clj.fastble.exception;

/** Why a Bluetooth LE operation failed. */
public class BleException extends Exception {

    private static final long serialVersionUID = 1L;

    public BleException(String message) {
        super(message);
    }
}
