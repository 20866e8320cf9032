package com.dalredex.lib.engine;

/**
 * Failure reported by the golf reservation service or while talking to it.
 */
public class GolfServiceException extends RuntimeException {

    public enum ErrorCode {
        CUSTOMER_AUTH_INVALID, RESOURCE_UNAVAILABLE, INVALID_REQUEST, SERVICE_ERROR,
        PROMO_CODE_INVALID, UNKNOWN
    }

    private final ErrorCode errorCode;

    public GolfServiceException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public GolfServiceException(String message, Throwable cause) {
        super(message, cause);
        this.errorCode = ErrorCode.UNKNOWN;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * @return true when the customer has to sign in (again)
     */
    public boolean isCustomerAuthErrorCode() {
        return errorCode == ErrorCode.CUSTOMER_AUTH_INVALID;
    }
}
