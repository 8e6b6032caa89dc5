/*
 * A mutable holder that a call fills with bytes; it starts null, and toString gives lower-case
 * hex, or an empty string while null.
 */
package iie.dcs.securecore.data;

import iie.dcs.utils.StringUtils;

/**
 * Out-parameter holding the bytes a core call returns.
 */
public class ByteArray {
    private byte[] mByteArray = null;

    public byte[] getByteArray() {
        return mByteArray;
    }

    public void setByteArray(byte[] byteArray) {
        mByteArray = byteArray;
    }

    @Override
    public String toString() {
        return StringUtils.bytesToHexString(mByteArray);
    }
}
