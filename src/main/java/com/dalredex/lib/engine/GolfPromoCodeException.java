package com.dalredex.lib.engine;

/**
 * The service rejected a promo code; the message is the service's own text for the customer.
 */
public class GolfPromoCodeException extends GolfServiceException {

    public GolfPromoCodeException(String message) {
        super(ErrorCode.PROMO_CODE_INVALID, message);
    }
}
