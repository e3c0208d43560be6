package io.swagger.client;

/**
 * Failed API call: an HTTP status of 300 or more (the code is the status, the message the
 * response body), a missing parameter, or a response body that could not be read.
 */
public class ApiException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * HTTP status of the failed call; 0 when the exception wraps a cause instead.
     */
    private int code = 0;

    /**
     * The code stays 0, which tells callers that no HTTP status caused this.
     */
    public ApiException(Throwable cause) {
        super(cause);
    }

    /**
     * The message is the response body, or the reason phrase when the body was empty.
     */
    public ApiException(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * Get the HTTP status code.
     *
     * @return HTTP status code, or 0 if the exception was not caused by an HTTP answer
     */
    public int getCode() {
        return code;
    }
}
