/*
 * Controls entry to the app in three steps: it requests the runtime permissions needed for the API
 * level, asks the user to switch Bluetooth on, and then opens RegisterActivity if no device ID is
 * stored or MainActivity if one is. Each step continues in a system callback,
 * onRequestPermissionsResult or onActivityResult, matched by its request code. A refusal stops the
 * flow and shows a red notice in tvProgress, and the activity stays open.
 */
package com.nortetia.tennis.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.nortetia.tennis.R;
import com.nortetia.tennis.utils.DeviceUtils;
import com.nortetia.tennis.utils.StringUtils;

public class SplashActivity extends Activity {

    private TextView tvProgress;

    /**
     * Each request code only tells onRequestPermissionsResult and onActivityResult which request
     * returned.
     */
    private static final int REQUEST_ENABLE_BLUETOOTH = 1002;
    private static final int REQUEST_ALL_BLUETOOTH_PERMISSIONS = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_splash);
        this.tvProgress = findViewById(R.id.tv_progress);
        checkAndRequestAllBluetoothPermissions();
    }

    private void checkAndRequestAllBluetoothPermissions() {
        String[] permissions;
        // API 33 and above adds the notification permission; API 31–32 use the BLUETOOTH_SCAN and
        // BLUETOOTH_CONNECT permissions; older versions use BLUETOOTH_ADMIN. Every branch includes
        // fine location.
        if (Build.VERSION.SDK_INT >= 33) {
            permissions = new String[] {
                    Manifest.permission.POST_NOTIFICATIONS,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
            };
        }else if(Build.VERSION.SDK_INT >= 31){
            permissions = new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
            };
        }else{
            permissions = new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.BLUETOOTH_ADMIN
            };
        }
        // A single missing permission causes the whole array to be requested again; only when all
        // are granted does the flow move straight on to enabling Bluetooth.
        for(String permission: permissions){
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                // 申请所有蓝牙权限
                ActivityCompat.requestPermissions(this, permissions, REQUEST_ALL_BLUETOOTH_PERMISSIONS);
                return;
            }
        }
        checkAndEnableBluetooth();
    }

    private void checkAndEnableBluetooth() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        // A null adapter means the phone has no Bluetooth; a toast is shown and the flow ends
        // here.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "当前设备不支持蓝牙", Toast.LENGTH_LONG).show();
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Before launching the enable prompt, this checks the permission it needs on each API
            // level: BLUETOOTH_CONNECT from 31, BLUETOOTH_ADMIN below. A missing permission shows
            // the notice instead.
            if(Build.VERSION.SDK_INT >= 31) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    refreshNoticeUI("请授权蓝牙权限");
                    return;
                }
            }else {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                    refreshNoticeUI("请授权蓝牙权限");
                    return;
                }
            }
            // The user's answer arrives in onActivityResult with REQUEST_ENABLE_BLUETOOTH.
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLUETOOTH);
        } else {
            Toast.makeText(this, "蓝牙已开启，权限全部就绪", Toast.LENGTH_SHORT).show();
            // Calls the private no-argument startActivity below, which picks the next screen; it
            // is not the framework overload that takes an Intent.
            SplashActivity.this.startActivity();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_ALL_BLUETOOTH_PERMISSIONS) {
            boolean allPermissionsGranted = true;
            // A single denied entry marks the whole set as not granted; checkAndEnableBluetooth
            // checks the Bluetooth permission again before it prompts.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    break;
                }
            }

            if (allPermissionsGranted) {
                Toast.makeText(this, "所有蓝牙权限授权成功", Toast.LENGTH_SHORT).show();
                checkAndEnableBluetooth();
            } else {
                refreshNoticeUI("请授权蓝牙权限");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_ENABLE_BLUETOOTH) {
            // Only RESULT_OK counts as enabled; a cancelled prompt leaves the notice on screen.
            if (resultCode == RESULT_OK) {
                Toast.makeText(this, "蓝牙开启成功", Toast.LENGTH_SHORT).show();
                this.startActivity();
            } else {
                this.refreshNoticeUI("未开启蓝牙");
            }
        }
    }

    private void refreshNoticeUI(String notice){
            // Posts the update to the UI thread so the notice can be shown from any callback.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvProgress.setTextColor(Color.RED);
                    tvProgress.setText(notice);
                }
            });
    }


    private void startActivity(){
        Intent intent;
        // A blank or missing stored ID sends the user to registration first; finish keeps the
        // splash screen off the back stack.
        if(StringUtils.isBlank(DeviceUtils.getDeviceId(this.getApplicationContext()))){
            intent = new Intent(this, RegisterActivity.class);
        }else{
            intent = new Intent(this, MainActivity.class);
        }
        this.startActivity(intent);
        finish();
    }
}
