/*
 * Shows the registered device ID and the current device's name, and lets the user test, reconnect
 * or change that device through TennisService, which onCreate both starts and binds. When the
 * binding completes, TennisServiceConnection stores the service and installs listeners: an MQTT
 * listener that colours the device-ID text green or red as the broker link changes, and device
 * listeners that recolour the title. The click handlers check tennisService for null because a
 * click can arrive before the binding callback has set it.
 */
package com.nortetia.tennis.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.nortetia.tennis.R;
import com.nortetia.tennis.mqtt.MqttListener;
import com.nortetia.tennis.service.MqttServiceBinder;
import com.nortetia.tennis.service.TennisService;
import com.nortetia.tennis.utils.CommandUtils;
import com.nortetia.tennis.utils.DeviceUtils;
import com.nortetia.tennis.utils.MsgBoxUtils;
import com.nortetia.tennis.utils.StringUtils;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MainActivity extends Activity{

    private static final String TAG = MainActivity.class.getName();

    /**
     * Null until onServiceConnected runs; all three click handlers check it before use.
     */
    private TennisService tennisService;
    private TennisServiceConnection mqttServiceConnection;
    private TextView tvDeviceTitle;

    /**
     * Its text colour also acts as the MQTT connection indicator, set by mqttNotice.
     */
    private TextView tvDeviceNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main);
        this.tvDeviceTitle = findViewById(R.id.tv_device_title);
        this.tvDeviceNo = findViewById(R.id.tv_device_no);
        this.tvDeviceNo.setText(DeviceUtils.getDeviceId(this));
        this.initService();
    }

    private void initService(){
        // Starting the service before binding makes it a started service, so unbindService in
        // onDestroy does not by itself stop it; BIND_AUTO_CREATE creates it if it is not yet
        // running.
        Intent service = new Intent(this, TennisService.class);
        this.startService(service);
        this.mqttServiceConnection = new TennisServiceConnection();
        this.bindService(service,
                this.mqttServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    public void changeDevice(View view){
        if (this.tennisService != null) {
            this.tennisService.disconnectDevice();
        }
        // A main-looper handler runs the navigation on the UI thread 500 ms after the disconnect
        // request; finish removes this screen from the back stack.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            this.startActivity(new Intent(this, ScanActivity.class));
            this.finish();
        }, 500L);
    }

    public void testDeviceConnect(View view){
        // The beep command is written only when a device link is live; with no service yet or no
        // link, an alert is shown instead.
        if(this.tennisService != null
                &&this.tennisService.isDeviceConnected()){
            this.tennisService.writeCharacteristic(CommandUtils.buildDidiCommand());
            MsgBoxUtils.toast(this, "听到滴一声代表设备已连接");
        }else{
            MsgBoxUtils.alert(this, "设备未连接");
        }
    }


    public void reconnectDevice(View view){
        // Reconnecting needs a remembered device name; a blank name means nothing was ever
        // connected, so the user is alerted.
        if(this.tennisService != null
                && !StringUtils.isBlank(this.tennisService.getDeviceName())){
            this.runOnUiThread(() -> MsgBoxUtils.toast(this.getApplicationContext(), "正在尝试重连，请稍候"));
            // Replaces the connected listener from onServiceConnected with one that also writes
            // the beep command, so a successful reconnect both recolours the title and makes the
            // device beep. It is set before reconnectDevice so it is in place when the link comes
            // up.
            this.tennisService.setDeviceConnectedListener(() -> {
                this.refreshDeviceConnectState();
                this.tennisService.writeCharacteristic(CommandUtils.buildDidiCommand());
            });
            this.tennisService.reconnectDevice();
        }else{
            MsgBoxUtils.alert(this, "未连接设备");
        }

    }

    /**
     * Reads tennisService without a null check, so it must only be called after
     * onServiceConnected; green means connected, red means not connected.
     */
    private void refreshDeviceConnectState(){
        int color = ContextCompat.getColor(this,
                this.tennisService.isDeviceConnected()? R.color.green: R.color.rect_red);
        this.tvDeviceTitle.setTextColor(color);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases this activity's binding; the service keeps running because it was also started.
        this.unbindService(this.mqttServiceConnection);
    }

    private class TennisServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MqttServiceBinder serviceBinder = (MqttServiceBinder) service;
            tennisService = serviceBinder.getService();
            // Success and reconnect turn the ID text green; a failed connect or a lost connection
            // turns it red. Incoming messages are only logged.
            tennisService.setMqttListener(new MqttListener() {
                @Override
                public void onConnectSuccess() {
                    mqttNotice(true);
                }

                @Override
                public void onConnectFailure(Throwable exception) {
                    mqttNotice(false);
                }

                @Override
                public void onConnectionLost(Throwable cause) {
                    mqttNotice(false);
                }

                @Override
                public void onReconnect() {
                    mqttNotice(true);
                }

                @Override
                public void onMessageArrived(String topic, MqttMessage message) {
                    Log.i(TAG, message.toString());
                }

            });
            tennisService.setDeviceConnectedListener(() -> refreshDeviceConnectState());
            tennisService.setDeviceDisconnectListener(() -> refreshDeviceConnectState());
            // Pushes the service's current MQTT state, device name and link colour once, so the
            // screen is correct without waiting for a listener to fire.
            MainActivity.this.runOnUiThread(() -> {
                mqttNotice(tennisService.isMqttConnected());
                if (StringUtils.isBlank(tennisService.getDeviceName())) {
                    tvDeviceTitle.setText("未连接设备");
                } else {
                    tvDeviceTitle.setText(tennisService.getDeviceName());
                }
                refreshDeviceConnectState();
            });
        }

        /**
         * Does nothing, so tennisService keeps its last reference.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        private void mqttNotice(boolean connected){
            // Posting through runOnUiThread lets MQTT callbacks call this from any thread.
            MainActivity.this.runOnUiThread(() -> {
                int color = ContextCompat.getColor(MainActivity.this,
                        connected? R.color.green: R.color.rect_red);
                tvDeviceNo.setTextColor(color);
            });
        }
    }
}
