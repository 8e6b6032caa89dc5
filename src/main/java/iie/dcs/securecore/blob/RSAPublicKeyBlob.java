/*
 * Holds an RSA public key's bit length, modulus and exponent, each set independently by the
 * caller, and checks only their sizes.
 */
package iie.dcs.securecore.blob;

/**
 * SKF's RSAPUBLICKEYBLOB. Its byte form is AlgID and BitLen as 4 bytes little-endian each, the
 * modulus right-aligned in 256 bytes and the exponent in 4.
 */
public class RSAPublicKeyBlob {
    private static final int MODULUS_LENGTH = 256;
    private static final int EXPONENT_LENGTH = 4;

    private long mBitLen = 0;
    private byte[] mModulus = new byte[MODULUS_LENGTH];
    private byte[] mPublicExponent = new byte[EXPONENT_LENGTH];

    public void setBitLen(long bitLen) {
        mBitLen = bitLen;
    }

    public byte[] getModulus() {
        return mModulus;
    }

    public void setModulus(byte[] modulus) {
        mModulus = modulus;
    }

    public byte[] getPublicExponent() {
        return mPublicExponent;
    }

    public void setPublicExponent(byte[] publicExponent) {
        mPublicExponent = publicExponent;
    }

    public boolean isValid() {
        // Limits are a modulus of up to 256 bytes, an exponent of up to 4, and a BitLen of up to 8
        // * 256 = 2048; shorter arrays pass and null ones fail.
        return ECCPublicKeyBlob.fits(mModulus, MODULUS_LENGTH) && ECCPublicKeyBlob.fits(mPublicExponent, EXPONENT_LENGTH) && mBitLen <= 8 * MODULUS_LENGTH;
    }
}
