/*
 * Scans for BLE devices with FastBle, lists those whose advertisement carries service data under a
 * fixed UUID, and asks the bound TennisService to connect to the device the user taps. The scan
 * button flips scanStatus; it either cancels the scan, or clears the list and starts a new scan.
 * onScanFinished resets the flag when the scan ends. When the service reports the device
 * connected, the listener set at binding writes the beep command and replaces this screen with
 * MainActivity.
 */
package com.nortetia.tennis.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.nortetia.tennis.R;
import com.nortetia.tennis.service.MqttServiceBinder;
import com.nortetia.tennis.service.TennisService;
import com.nortetia.tennis.utils.CommandUtils;
import com.nortetia.tennis.utils.MsgBoxUtils;
import com.nortetia.tennis.utils.ScanRecordUtils;
import com.nortetia.tennis.utils.StringUtils;
import com.nortetia.tennis.view.ScanRecyclerViewAdapter;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ScanActivity extends Activity {

    /**
     * A device is listed only if its scan record holds service data keyed by this UUID; ParcelUuid
     * compares by the wrapped UUID, so the map lookup matches the parsed keys.
     */
    private static final ParcelUuid TARGET_SERVICE_UUID =
            new ParcelUuid(UUID.fromString("0000ffe1-0000-1000-8000-00805F9B34FB"));

    private TennisService tennisService;
    private TennisServiceConnection tennisServiceConnection;

    /**
     * True while a scan runs; it decides the button's colour and label.
     */
    private boolean scanStatus = false;
    private ScanRecyclerViewAdapter recyclerViewAdapter;

    private Button btnScan;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_scan);
        // Binding is asynchronous, so tennisService stays null until onServiceConnected runs.
        this.initService();
        this.btnScan = this.findViewById(R.id.btn_scan);
        this.btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(scanStatus){
                    stopDevicesDiscovery();
                    scanStatus = false;
                }else{
                    scanStatus = true;
                    // Clears the list before each new scan, so the list shows only devices found
                    // in the current scan.
                    recyclerViewAdapter.clearAllDevices();
                    startDevicesDiscovery();
                }
                refreshScanBtnUI();
           }
        });
        RecyclerView recyclerView = this.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(this.recyclerViewAdapter=new ScanRecyclerViewAdapter(this));
        // The scan is cancelled before the connect request. This handler relies on tennisService
        // having been set by the binding callback.
        this.recyclerViewAdapter.setOnConnectClickListener((v, device) -> {
            MsgBoxUtils.toast(this, "正在连接设备，请稍等");
            this.stopDevicesDiscovery();
            this.tennisService.connectDevice(device.getMac());
        });
    }


    private void initService(){
        Intent service = new Intent(this, TennisService.class);
        this.startService(service);
        this.tennisServiceConnection = new TennisServiceConnection();
        this.bindService(service,
                this.tennisServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    private void startDevicesDiscovery(){
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
            }

            @Override
            public void onScanning(BleDevice result) {
                // Devices that report no name are skipped before their scan record is parsed.
                if(result != null && !StringUtils.isBlank(result.getName())){
                    byte[] record = result.getScanRecord();
                    Map<ParcelUuid, byte[]> serviceDataMap = ScanRecordUtils.getServiceData(record);
                    if(serviceDataMap.containsKey(TARGET_SERVICE_UUID)){
                        recyclerViewAdapter.addDevice(result);
                    }
                }
            }
            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                // Called when the scan ends; the flag and button return to the idle state.
                scanStatus = false;
                refreshScanBtnUI();
            }
        });
    }

    private void stopDevicesDiscovery(){
        BleManager.getInstance().cancelScan();
    }


    private void refreshScanBtnUI(){
        // Runs on the UI thread because scan callbacks also call it. While scanning the button is
        // red with a stop label; otherwise it is green with a start label.
        this.runOnUiThread(() -> {
            int color = ContextCompat.getColor(this, this.scanStatus? R.color.rect_red: R.color.green);
            this.btnScan.setBackgroundColor(color);
            this.btnScan.setText(this.scanStatus? "停止扫描": "开始扫描");
        });
    }

    private void startMainActivity(){
        this.startActivity(new Intent(this, MainActivity.class));
        this.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.unbindService(this.tennisServiceConnection);
        // Cancels any scan still running when the screen is destroyed.
        this.stopDevicesDiscovery();
    }

    private class TennisServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MqttServiceBinder serviceBinder = (MqttServiceBinder) service;
            tennisService = serviceBinder.getService();
            // Once the service reports a connection, the device beeps and the app moves to the
            // main screen; both the tapped-device flow and this callback depend on the binding
            // having completed.
            tennisService.setDeviceConnectedListener(() -> {
                tennisService.writeCharacteristic(CommandUtils.buildDidiCommand());
                ScanActivity.this.startMainActivity();
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

    }
}
