/*
 * Keeps the raw result code; the message shows it in hex, and callers compare getErrorCode() with
 * a ResultCode's value().
 */
package iie.dcs.securecore.excep;

/**
 * Thrown by the calls that return an object or data in place of a result code; carries the code.
 */
public class SecureCoreException extends Exception {
    private final long mErrorCode;

    public SecureCoreException(long errorCode) {
        super("secure core error 0x" + Long.toHexString(errorCode));
        mErrorCode = errorCode;
    }

    public long getErrorCode() {
        return mErrorCode;
    }
}
