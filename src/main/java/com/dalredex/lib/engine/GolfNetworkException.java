package com.dalredex.lib.engine;

/**
 * The service could not be reached or its answer could not be received.
 */
public class GolfNetworkException extends GolfServiceException {

    public GolfNetworkException(String message, Throwable cause) {
        super(message, cause);
    }
}
