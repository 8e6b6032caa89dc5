/*
 * Carries one SM2 cipher text as four byte arrays that callers fill or read through plain getters
 * and setters; each setter keeps the caller's array itself, so later writes to that array show
 * through here.
 */
package iie.dcs.securecore.blob;

/**
 * SKF's ECCCIPHERBLOB: the SM2 cipher text as C1's X and Y, C3 as HASH and C2 as Cipher.
 */
public class ECCCipherBlob {
    /**
     * Every field starts zero-filled at its full size, so a fresh blob already passes isValid.
     */
    private byte[] mXCoordinate = new byte[ECCPublicKeyBlob.COORDINATE_LENGTH];
    private byte[] mYCoordinate = new byte[ECCPublicKeyBlob.COORDINATE_LENGTH];
    private byte[] mHash = new byte[32];
    private byte[] mCipher = new byte[0];

    public byte[] getXCoordinate() {
        return mXCoordinate;
    }

    public void setXCoordinate(byte[] xCoordinate) {
        mXCoordinate = xCoordinate;
    }

    public byte[] getYCoordinate() {
        return mYCoordinate;
    }

    public void setYCoordinate(byte[] yCoordinate) {
        mYCoordinate = yCoordinate;
    }

    public byte[] getHash() {
        return mHash;
    }

    public void setHash(byte[] hash) {
        mHash = hash;
    }

    public byte[] getCipher() {
        return mCipher;
    }

    public void setCipher(byte[] cipher) {
        mCipher = cipher;
    }

    /**
     * Coordinates may be shorter than 64 bytes, the hash must be exactly 32, and any non-null
     * cipher, even an empty one, is accepted.
     */
    public boolean isValid() {
        return ECCPublicKeyBlob.fits(mXCoordinate, ECCPublicKeyBlob.COORDINATE_LENGTH) && ECCPublicKeyBlob.fits(mYCoordinate, ECCPublicKeyBlob.COORDINATE_LENGTH)
                && mHash != null && mHash.length == 32 && mCipher != null;
    }
}
