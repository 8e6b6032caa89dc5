/*
 * Holds a block cipher's IV and padding choice; isValid accepts a missing IV, an IV of at most 32
 * bytes, and padding 0 or 1 only.
 */
package iie.dcs.securecore.blob;

/**
 * SKF's BLOCKCIPHERPARAM: an IV of up to 32 bytes, and the padding, 0 for none or 1 for PKCS#5.
 */
public class BlockCipherParam {
    private byte[] mIV = null;
    private long mPaddingType = 0;

    public byte[] getIV() {
        return mIV;
    }

    public void setIV(byte[] iv) {
        mIV = iv;
    }

    public long getPaddingType() {
        return mPaddingType;
    }

    public void setPaddingType(long paddingType) {
        mPaddingType = paddingType;
    }

    /**
     * For example, a 16-byte IV with padding 1 passes, while padding 2 or a 33-byte IV fails.
     */
    public boolean isValid() {
        return (mIV == null || mIV.length <= 32) && (mPaddingType == 0 || mPaddingType == 1);
    }
}
