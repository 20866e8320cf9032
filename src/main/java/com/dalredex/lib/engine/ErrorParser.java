/*
 * Maps the service's ErrorCode text to a GolfServiceException, or to GolfPromoCodeException for a
 * rejected promo code; the service's Message is kept as the exception message. The exception is
 * returned, not thrown, so the caller throws it.
 */
package com.dalredex.lib.engine;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;

/**
 * Turns an error body (format: see {@link ResponseParser}) into the exception to throw.
 */
public class ErrorParser implements ResponseParser<GolfServiceException> {

    @Override
    public GolfServiceException parse(InputStream in) throws JSONException {
        JSONObject json = ParseUtil.readObject(in);
        String code = ParseUtil.string(json, "ErrorCode");
        String message = ParseUtil.string(json, "Message");
        // The promo code case gets its own subclass, so callers can catch it apart from other
        // errors.
        if ("PromoCodeInvalid".equals(code)) {
            return new GolfPromoCodeException(message);
        }
        GolfServiceException.ErrorCode errorCode;
        if ("CustomerAuthInvalid".equals(code)) {
            errorCode = GolfServiceException.ErrorCode.CUSTOMER_AUTH_INVALID;
        } else if ("ResourceUnavailable".equals(code)) {
            errorCode = GolfServiceException.ErrorCode.RESOURCE_UNAVAILABLE;
        } else if ("InvalidRequest".equals(code)) {
            errorCode = GolfServiceException.ErrorCode.INVALID_REQUEST;
        } else if ("ServiceError".equals(code)) {
            errorCode = GolfServiceException.ErrorCode.SERVICE_ERROR;
        } else {
            errorCode = GolfServiceException.ErrorCode.UNKNOWN;
        }
        return new GolfServiceException(errorCode, message);
    }
}
