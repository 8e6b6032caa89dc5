/*
 * Bundles the three parts of an imported key pair: the wrapped private key, its public key blob
 * and the cipher blob carrying the wrapping key. The setters keep the caller's objects as given.
 */
package iie.dcs.securecore.blob;

/**
 * SKF's ENVELOPEDKEYBLOB: an encryption private key, SM4-encrypted under a key that the cipher
 * blob carries to the container's signing key, with its public key.
 */
public class EnvelopedKeyBlob {
    private byte[] mEncryptedPriKey = new byte[ECCPublicKeyBlob.COORDINATE_LENGTH];
    private ECCPublicKeyBlob mPubKey = new ECCPublicKeyBlob();
    private ECCCipherBlob mECCCipherBlob = new ECCCipherBlob();

    public byte[] getEncryptedPriKey() {
        return mEncryptedPriKey;
    }

    public void setEncryptedPriKey(byte[] encryptedPriKey) {
        mEncryptedPriKey = encryptedPriKey;
    }

    public ECCPublicKeyBlob getPubKey() {
        return mPubKey;
    }

    public void setPubKey(ECCPublicKeyBlob pubKey) {
        mPubKey = pubKey;
    }

    public ECCCipherBlob getECCCipherBlob() {
        return mECCCipherBlob;
    }

    public void setECCCipherBlob(ECCCipherBlob eccCipherBlob) {
        mECCCipherBlob = eccCipherBlob;
    }

    public boolean isValid() {
        // Valid only when every part is valid: the encrypted key fits in 64 bytes, a null public
        // key or cipher blob fails instead of throwing, and each nested blob runs its own isValid.
        return ECCPublicKeyBlob.fits(mEncryptedPriKey, ECCPublicKeyBlob.COORDINATE_LENGTH) && ECCPublicKeyBlob.isValid(mPubKey)
                && mECCCipherBlob != null && mECCCipherBlob.isValid();
    }
}
