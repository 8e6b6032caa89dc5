/*
 * Filled in one step by set; after one wrong try with the creation PIN the tests read max 10 and
 * remaining 9, and default turns false after a change.
 */
package iie.dcs.securecore.data;

/**
 * A PIN's retry limit, the retries left, and whether it is still the PIN set at creation.
 */
public class PINInfo {
    private long mMaxRetryCount = 0;
    private long mRemainRetryCount = 0;
    private boolean mDefaultPin = false;

    public void set(long maxRetryCount, long remainRetryCount, boolean defaultPin) {
        mMaxRetryCount = maxRetryCount;
        mRemainRetryCount = remainRetryCount;
        mDefaultPin = defaultPin;
    }

    public long getMaxRetryCount() {
        return mMaxRetryCount;
    }

    public long getRemainRetryCount() {
        return mRemainRetryCount;
    }

    public boolean isDefaultPin() {
        return mDefaultPin;
    }

    @Override
    public String toString() {
        // In that case it prints max=10, remain=9, default=true.
        return "max=" + mMaxRetryCount + ", remain=" + mRemainRetryCount + ", default=" + mDefaultPin;
    }
}
