/*
 * Reads a serial number, stores it as the device ID through DeviceUtils and then replaces this
 * screen with MainActivity.
 */
package com.nortetia.tennis.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;

import com.nortetia.tennis.R;
import com.nortetia.tennis.utils.DeviceUtils;
import com.nortetia.tennis.utils.MsgBoxUtils;

import java.io.IOException;

public class RegisterActivity extends Activity {

    private static final String TAG = RegisterActivity.class.getName();

    private EditText etSerial;

    /**
     * Set while the serial is being stored, so repeated taps show a wait message; the finally
     * block clears it whether or not the write succeeds.
     */
    private transient boolean registering = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_register);
        this.etSerial = this.findViewById(R.id.et_serial);
        Button btnReg = this.findViewById(R.id.btn_reg);
        btnReg.setOnClickListener(v -> {
            if(this.registering){
                MsgBoxUtils.toast(this, "正在注册，请稍候");
            }else {
                // The input is trimmed before the length check, and only its length is checked: "
                // 123456 " becomes "123456" and passes, "12345" fails, and any six characters are
                // accepted, not only digits.
                String serial = this.etSerial.getText().toString().trim();
                if(serial.length() != 6){
                    MsgBoxUtils.alert(this, "请输入6位数设备序列号");
                }else{
                    this.registering = true;
                    try {
                        DeviceUtils.writeDeviceId(this.getApplicationContext(), serial);
                        this.startMainActivity();
                    } catch (IOException e) {
                        Log.e(TAG, String.valueOf(e.getMessage()));
                    }finally {
                        this.registering = false;
                    }
                }
            }
        });
    }

    private void startMainActivity(){
        this.startActivity(new Intent(this, MainActivity.class));
        this.finish();
    }
}
