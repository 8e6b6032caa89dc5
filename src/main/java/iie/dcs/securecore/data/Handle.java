/*
 * A mutable holder for a core handle number; it reads 0 until a call sets it, and toString prints
 * the number in decimal.
 */
package iie.dcs.securecore.data;

/**
 * Out-parameter holding the handle a core call opens.
 */
public class Handle {
    private long mHandle = 0;

    public long getHandle() {
        return mHandle;
    }

    public void setHandle(long handle) {
        mHandle = handle;
    }

    @Override
    public String toString() {
        return Long.toString(mHandle);
    }
}
