/*
 * A checked exception with no state of its own. Each constructor passes its message and cause
 * unchanged to Exception, so callers must catch or declare it.
 */
package com.nortetia.tennis.exception;

public class HttpRequestException extends Exception{

    private static final long serialVersionUID = -3844618036577290661L;

    public HttpRequestException() {
        super();
    }

    public HttpRequestException(String message) {
        super(message);
    }

    public HttpRequestException(String message, Throwable cause) {
        super(message, cause);
    }

    public HttpRequestException(Throwable cause) {
        super(cause);
    }
}
