package com.torrazo.richclient.session;

import com.torrazo.richclient.communications.ServerError;

/**
 * Thrown when a request to the server fails or the server answers with an
 * error.
 */
public class ServerException extends ServerError {

    public ServerException(String message) {
        super(message, null, 0);
    }

    public ServerException(String message, Throwable cause) {
        super(message, cause, 0);
    }

    public ServerException(String message, int errorCode) {
        super(message, null, errorCode);
    }

    public int getErrorCode() {
        return getCode();
    }
}
