// Stand-in for the Bellemex SDK's WSInternalBrowserException: an in-app browser error with its code and detail.
package com.bellemex.internal.browser;

public class WSInternalBrowserException extends Exception {
    private ErrorCode errorCode;
    private String detailMessage;

    public WSInternalBrowserException(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public void setDetailMessage(String detailMessage) {
        this.detailMessage = detailMessage;
    }

    @Override
    public String getMessage() {
        return detailMessage == null ? errorCode.name() : errorCode.name() + ": " + detailMessage;
    }

    public enum ErrorCode {
        INITIALIZATION_ERROR
    }
}
