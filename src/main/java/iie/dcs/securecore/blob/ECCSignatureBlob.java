/*
 * Carries an SM2 signature's r and s as separate arrays, each starting zero-filled at 64 bytes;
 * isValid accepts any non-null arrays no longer than that.
 */
package iie.dcs.securecore.blob;

/**
 * SKF's ECCSIGNATUREBLOB: r and s, each up to 64 bytes.
 */
public class ECCSignatureBlob {
    private byte[] mR = new byte[ECCPublicKeyBlob.COORDINATE_LENGTH];
    private byte[] mS = new byte[ECCPublicKeyBlob.COORDINATE_LENGTH];

    public byte[] getR() {
        return mR;
    }

    public void setR(byte[] r) {
        mR = r;
    }

    public byte[] getS() {
        return mS;
    }

    public void setS(byte[] s) {
        mS = s;
    }

    public boolean isValid() {
        return ECCPublicKeyBlob.fits(mR, ECCPublicKeyBlob.COORDINATE_LENGTH) && ECCPublicKeyBlob.fits(mS, ECCPublicKeyBlob.COORDINATE_LENGTH);
    }
}
