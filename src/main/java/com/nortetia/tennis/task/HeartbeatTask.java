/*
 * Runs as its own thread and, until interrupted, publishes a heartbeat through the given MQTT
 * client every 30 seconds. Each cycle puts the device number, Android release and app version into
 * a HeartbeatInfo, wraps it as a payload of type heartbeat and publishes the payload's bytes.
 * Stopping goes through interrupt(), which clears the loop and wakes the thread from its wait.
 */
package com.nortetia.tennis.task;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.nortetia.tennis.domain.HeartbeatInfo;
import com.nortetia.tennis.mqtt.MqttClient;
import com.nortetia.tennis.utils.AppUtils;
import com.nortetia.tennis.utils.DeviceUtils;
import com.nortetia.tennis.utils.MqttUtils;

import java.util.concurrent.TimeUnit;

public class HeartbeatTask extends Thread {
    private static final String TAG = HeartbeatTask.class.getName();
    private static final int HEARTBEAT_INTERVAL = 30;
    private static final String PAYLOAD_TYPE_HEARTBEAT = "heartbeat";

    protected transient boolean stop = false;

    private final Context context;
    private final MqttClient mqttClient;

    public HeartbeatTask(Context context, MqttClient mqttClient) {
        super.setName(this.getClass().getSimpleName());
        this.context = context;
        this.mqttClient = mqttClient;
    }

    @Override
    public void run() {
        Log.e(TAG, "心跳任务启动...");
        while (!stop) {
            this.doHeartbeat();
            this.sleep(HEARTBEAT_INTERVAL);
        }
    }

    private void doHeartbeat() {
        HeartbeatInfo info = new HeartbeatInfo();
        info.setDeviceNo(DeviceUtils.getDeviceId(context));
        info.setAndroidVersion(Build.VERSION.RELEASE);
        info.setAppVersionCode(AppUtils.getVersionCode(context));
        info.setAppVersionName(AppUtils.getVersionName(context));
        String payload = MqttUtils.buildPayload(PAYLOAD_TYPE_HEARTBEAT, info);
        mqttClient.publish(payload.getBytes());
    }

    /**
     * This has the same name as the static Thread.sleep but is a separate private method. An
     * interrupt ends the wait early and is only logged, so run() decides whether to go on by
     * checking stop again.
     */
    private void sleep(int seconds) {
        try {
            TimeUnit.SECONDS.sleep(seconds);
        } catch (InterruptedException e) {
            Log.e(TAG, "Sleep interrupted.");
        }
    }

    @Override
    public void interrupt() {
        // The flag is set before the thread is woken. When sleep returns early, the loop condition
        // already sees stop and exits without sending another heartbeat.
        this.stop = true;
        super.interrupt();
    }
}
