package com.dalredex.lib.engine;

/**
 * Invalid data: a request the client refuses to send, or a response it cannot read.
 */
public class GolfDataException extends GolfServiceException {

    public GolfDataException(String message) {
        super(ErrorCode.INVALID_REQUEST, message);
    }

    public GolfDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
