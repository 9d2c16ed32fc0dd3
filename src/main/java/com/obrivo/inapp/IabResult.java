package com.obrivo.inapp;

/**
 * Outcome of a billing operation: the service's response code (0 is OK, 1 user canceled) or one of
 * IabHelper's own negative codes, with a message.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() { return mResponse; }
    public String getMessage() { return mMessage; }
    public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
    public boolean isFailure() { return !isSuccess(); }
    public boolean isCanceled() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED; }

    public String toString() { return "IabResult: " + mMessage + " (response " + mResponse + ")"; }
}
