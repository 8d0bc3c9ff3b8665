/*
 * An unchecked exception with no state of its own. TennisService catches it around
 * JsonUtils.readJsonValue and drops the MQTT message when it is thrown.
 */
package com.nortetia.tennis.exception;

public class JsonException extends RuntimeException {

    private static final long serialVersionUID = -3844618036577290661L;

    public JsonException() {
        super();
    }

    public JsonException(String message) {
        super(message);
    }

    public JsonException(String message, Throwable cause) {
        super(message, cause);
    }

    public JsonException(Throwable cause) {
        super(cause);
    }
}
