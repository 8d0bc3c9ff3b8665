/*
 * Single callback that TennisService invokes when the device link drops or Bluetooth turns off.
 */
package com.nortetia.tennis.listener;

public interface DeviceDisconnectListener {

    void onDisconnect();
}
