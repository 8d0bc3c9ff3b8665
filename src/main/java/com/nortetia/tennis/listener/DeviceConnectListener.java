/*
 * Callback contract with one method for a connection success and one for a disconnection.
 */
package com.nortetia.tennis.listener;

public interface DeviceConnectListener {
    void onConnectSuccess();

    void onDisconnected();
}
