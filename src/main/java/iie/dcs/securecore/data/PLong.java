/*
 * A mutable long, starting at 0, through which a call reports a value; the tests read retry counts
 * and container types from it.
 */
package iie.dcs.securecore.data;

/**
 * Out-parameter holding a number a core call reports, such as a retry count or a container type.
 */
public class PLong {
    private long mValue = 0;

    public long getValue() {
        return mValue;
    }

    public void setValue(long value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return Long.toString(mValue);
    }
}
