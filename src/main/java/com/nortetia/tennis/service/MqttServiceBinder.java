/*
 * Binder that TennisService.onBind returns, giving bound clients the running service instance
 * directly.
 */
package com.nortetia.tennis.service;

import android.os.Binder;

public class MqttServiceBinder extends Binder {

    private final TennisService service;

    public MqttServiceBinder(TennisService service) {
        this.service = service;
    }

    public TennisService getService() {
        return service;
    }
}
