/*
 * Single callback that TennisService invokes once notifications from the device are enabled.
 */
package com.nortetia.tennis.listener;

public interface DeviceConnectedListener {

    void onConnected();
}
