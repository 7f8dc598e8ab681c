/*
 * Carries a billing failure to Unity as an int code plus a message. Failures from the billing
 * service keep the service's own response code and get a message that starts with it. Failures
 * raised in this package use the ErrorCode values, starting at 1001. Every factory ends in the
 * private constructor, so both kinds of code share one int field.
 */
package net.renroria.billing;

import com.android.billingclient.api.BillingResult;

/**
 * An error that reaches Unity as a code and a message. Errors from the billing service carry its
 * response code; the ones raised here carry an ErrorCode.
 */
public class BillingError {

    public enum ErrorCode {
        UNKNOWN_ERROR(1001),
        PURCHASE_PENDING(1002);

        private final int code;

        ErrorCode(int code) {
            this.code = code;
        }
    }

    /**
     * Either a billing response code or an ErrorCode's value; the int alone does not say which
     * kind it is.
     */
    private final int errorCode;
    private final String message;

    public BillingError(ErrorCode errorCode, String message) {
        this(errorCode.code, message);
    }

    private BillingError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public static BillingError unknownError(String message) {
        return new BillingError(ErrorCode.UNKNOWN_ERROR, message);
    }

    public static BillingError errorFromBillingResult(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        return new BillingError(responseCode, createErrorMessage(responseCode, billingResult.getDebugMessage()));
    }

    public static BillingError internalError(int errorCode, String message) {
        return new BillingError(errorCode, message);
    }

    /**
     * Example: code 7 with debug text "owned" gives "Response code: 7. owned". The trim drops the
     * trailing space when the debug text is blank.
     */
    public static String createErrorMessage(int responseCode, String message) {
        return ("Response code: " + responseCode + ". " + message).trim();
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
