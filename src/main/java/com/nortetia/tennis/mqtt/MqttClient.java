/*
 * Wraps a Paho Android MQTT client for one device. It connects with fixed credentials, subscribes
 * to a per-device topic, publishes byte payloads and reports connection events and messages to an
 * MqttListener. Paho's automatic reconnect is off, so recovery happens here: a failed first
 * connect or a lost connection starts a Timer that retries 1000 ms after each failed attempt until
 * one succeeds. The reconnectTimer field is shared by the retry callbacks and by disconnect, which
 * cancels it before releasing the client.
 */
package com.nortetia.tennis.mqtt;

import android.content.Context;
import android.util.Log;

import com.nortetia.tennis.utils.DeviceUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqttClient {

    private static final String TAG = MqttClient.class.getName();

    private static final String MQTT_URL = "tcp://broker.example:1991";

    private static final String MQTT_USERNAME = "<MQTT_USERNAME>";

    private static final String MQTT_PASSWORD = "<MQTT_PASSWORD>";

    /**
     * Delay in milliseconds before each reconnect attempt. A new attempt is scheduled only after
     * the previous one has failed, so attempts are at least this far apart.
     */
    private static final int RECONNECT_INTERVAL = 1000;

    /**
     * QoS 0 means at most once delivery, so messages sent or due while the link is down are not
     * redelivered.
     */
    private static final int DEFAULT_QOS = 0;

    private static final String DEFAULT_SERVER_TOPIC = "server/device";

    private Timer reconnectTimer;

    private MqttListener mqttListener;

    private MqttAndroidClient mqttClient;

    /**
     * The client ID is "device-" plus the same device ID that names the subscribed topic.
     * Constructing only registers callbacks, and no connection is opened until connect is called.
     */
    public MqttClient(Context context, MqttListener mqttListener) {
        String deviceId = DeviceUtils.getDeviceId(context);
        String clientID = "device-" + deviceId;
        this.mqttListener = mqttListener;
        // The system property mqtt.url points the client at another broker, such as one on this machine.
        mqttClient = new MqttAndroidClient(context, System.getProperty("mqtt.url", MQTT_URL), clientID);
        mqttClient.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {

            }

            // Reports the loss first and then starts retrying; with automatic reconnect off,
            // nothing else restores the link.
            @Override
            public void connectionLost(Throwable cause) {
                mqttListener.onConnectionLost(cause);
                startReconnectTimer();
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                mqttListener.onMessageArrived(topic, message);
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {

            }
        });
    }

    /**
     * Starts the first connection. Success is only reported, while failure is reported and then
     * handed to the reconnect timer.
     */
    public void connect() {
        connect(new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                mqttListener.onConnectSuccess();
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                mqttListener.onConnectFailure(exception);
                startReconnectTimer();
            }
        });
    }

    /**
     * Shared by the first connect and every timer retry, so each attempt uses identical options.
     */
    private void connect(IMqttActionListener mqttActionListener) {
        MqttConnectOptions options = new MqttConnectOptions();
        options.setAutomaticReconnect(false);
        // A clean session means the broker keeps no subscriptions between connections, so callers
        // must subscribe again after every successful connect or reconnect.
        options.setCleanSession(true);
        options.setUserName(MQTT_USERNAME);
        options.setPassword(MQTT_PASSWORD.toCharArray());
        try {
            mqttClient.connect(options, null, mqttActionListener);
        } catch (MqttException e) {
            Log.e(TAG, e.getMessage(), e);
            // A synchronous MqttException is routed to the listener's onFailure with a null token,
            // so both failure paths lead into the same retry handling.
            mqttActionListener.onFailure(null, e);
        }
    }

    /**
     * Creates a new Timer and schedules the first attempt; later attempts reuse this Timer through
     * rescheduleReconnectCycle.
     */
    private void startReconnectTimer() {
        Log.d(TAG, "启动重连任务...");
        reconnectTimer = new Timer();
        rescheduleReconnectCycle();
    }

    /**
     * Each call schedules one one-shot attempt after RECONNECT_INTERVAL. Failure calls this method
     * again, while success reports onReconnect and cancels the timer, ending the cycle. Example:
     * two failures and then a success make three attempts, started at about 1, 2 and 3 seconds
     * plus connect time.
     */
    private void rescheduleReconnectCycle() {
        reconnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                connect(new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        mqttListener.onReconnect();
                        Log.d(TAG, "关闭重连任务...");
                        reconnectTimer.cancel();
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        rescheduleReconnectCycle();
                    }
                });
            }
        }, RECONNECT_INTERVAL);
    }

    /**
     * Builds the per-device topic; for example, device ID abc gives "device/abc".
     */
    private String buildDefaultDeviceTopic(Context context) {
        return "device/" + DeviceUtils.getDeviceId(context);
    }

    public void subscribe(Context context) {
        subscribe(buildDefaultDeviceTopic(context));
    }

    public void subscribe(String topic) {
        try {
            mqttClient.subscribe(topic, DEFAULT_QOS);
        } catch (MqttException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public void publish(byte[] message) {
        publish(DEFAULT_SERVER_TOPIC, message);
    }

    /**
     * Publishes with QoS 0 and without the retain flag. An MqttException is logged and swallowed,
     * so callers get no failure signal.
     */
    public void publish(String topic, byte[] payload) {
        try {
            mqttClient.publish(topic, payload, DEFAULT_QOS, false);
        } catch (MqttException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public boolean isConnected() {
        return mqttClient.isConnected();
    }

    /**
     * Cancels pending retries first so a timer attempt cannot reconnect a released client.
     * unregisterResources then detaches the client from the Android MQTT service before
     * disconnecting.
     */
    public void disconnect() {
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
        }
        try {
            if (mqttClient != null) {
                mqttClient.unregisterResources();
                mqttClient.disconnect();
            }
        } catch (MqttException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }
}
