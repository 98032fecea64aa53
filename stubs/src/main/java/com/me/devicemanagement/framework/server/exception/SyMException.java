// Stand-in for the host framework's checked exception: an error code, an error key (the message,
// often a message key) and extra error information.
package com.me.devicemanagement.framework.server.exception;

public class SyMException extends Exception {
    private final int errorCode;
    private final String errorKey;
    private final Object errorInfo;

    public SyMException(int errorCode, Exception cause) {
        super(cause == null ? null : cause.getMessage(), cause);
        this.errorCode = errorCode;
        this.errorKey = null;
        this.errorInfo = null;
    }

    public SyMException(int errorCode, String errorKey, Object errorInfo) {
        super(errorKey);
        this.errorCode = errorCode;
        this.errorKey = errorKey;
        this.errorInfo = errorInfo;
    }

    public int getErrorCode() { return errorCode; }
    public Object getErrorInfo() { return errorInfo; }
    public String getErrorKey() { return errorKey; }
}
