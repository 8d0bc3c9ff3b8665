/*
 * Wraps an object as a JSON object with the keys type and data, for publishing over MQTT; HashMap
 * leaves the key order unspecified.
 */
package com.nortetia.tennis.utils;

import java.util.HashMap;
import java.util.Map;

public abstract class MqttUtils {

    public static String buildPayload(String type, Object object) {
        Map<String, Object> payloadMap = new HashMap<>();
        payloadMap.put("type", type);
        payloadMap.put("data", object);
        return JsonUtils.toJson(payloadMap);
    }

}
