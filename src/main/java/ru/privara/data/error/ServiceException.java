/*
 * Carries either an HttpClient code, with "Service error" and the code as its message, or the
 * service's own text with code 0, so a getCode() of 0 marks a message-only failure.
 */
package ru.privara.data.error;

/**
 * A failed call to the forecast service: either a numeric code from HttpClient (5: a status other
 * than 200, 8: unknown host, 9: other I/O, 10: timeout) or the service's own error message.
 */
public class ServiceException extends Exception {
    private final int code;

    public ServiceException(int code) {
        super("Service error " + code);
        this.code = code;
    }

    public ServiceException(String message) {
        super(message);
        this.code = 0;
    }

    public final int getCode() {
        return code;
    }
}
