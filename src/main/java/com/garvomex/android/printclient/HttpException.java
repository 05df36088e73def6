package com.garvomex.android.printclient;

import java.io.IOException;

/**
 * A request that the server answered with a status other than 2xx.
 */
public class HttpException extends IOException {
    private final int statusCode;

    public HttpException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
