package com.torrazo.richclient.communications;

/**
 * An error reported by, or met while talking to, the server; the code is the
 * server's error code (0 when there is none).
 */
public class ServerError extends RuntimeException {

    private final int code;

    public ServerError(String message, Throwable cause, int code) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
