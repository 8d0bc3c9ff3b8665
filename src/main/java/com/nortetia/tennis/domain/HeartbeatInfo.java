/*
 * Plain holder for the fields of a heartbeat. It has setters and no getters, and the heartbeat
 * JSON checked in MqttBridgeTest carries these same four field names as its keys.
 */
package com.nortetia.tennis.domain;

public class HeartbeatInfo {

    private String deviceNo;

    private String androidVersion;

    private int appVersionCode;

    private String appVersionName;

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public void setAndroidVersion(String androidVersion) {
        this.androidVersion = androidVersion;
    }

    public void setAppVersionCode(int appVersionCode) {
        this.appVersionCode = appVersionCode;
    }

    public void setAppVersionName(String appVersionName) {
        this.appVersionName = appVersionName;
    }
}
