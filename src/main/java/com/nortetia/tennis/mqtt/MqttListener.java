/*
 * Receives MqttClient connection events and incoming messages. TennisService implements it and
 * forwards each event to an optional outer listener.
 */
package com.nortetia.tennis.mqtt;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public interface MqttListener {

    void onConnectSuccess();

    void onConnectFailure(Throwable cause);

    void onConnectionLost(Throwable cause);

    void onReconnect();

    void onMessageArrived(String topic, MqttMessage message);
}
