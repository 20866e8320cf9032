package com.dalredex.lib.engine;

/**
 * Failure inside the client itself, such as building a request body.
 */
public class GolfInternalException extends GolfServiceException {

    public GolfInternalException(String message, Throwable cause) {
        super(message, cause);
    }
}
