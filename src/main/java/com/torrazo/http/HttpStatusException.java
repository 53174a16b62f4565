/*
 * Carries the HTTP status code with the message, so callers can test for a 101 Switching Protocols
 * response.
 */
package com.torrazo.http;

import org.apache.http.HttpException;
import org.apache.http.HttpStatus;

public class HttpStatusException extends HttpException {
    int statusCode;

    public HttpStatusException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public Boolean isSwitchingProtocols() {
        return statusCode == HttpStatus.SC_SWITCHING_PROTOCOLS ;
    }
}
