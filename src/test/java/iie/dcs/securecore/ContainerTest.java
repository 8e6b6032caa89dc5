/*
 * Checks container operations against BouncyCastle's SM2 and SM3, so signatures, encryption and
 * the digest with Z value must agree with an independent implementation, not only with the device
 * itself. Each test starts with a root key and a fresh application named "app". PIN, SM2 and
 * helpers such as point, blob, sm2KeyPair, envelope and sm2Decrypt are inherited from
 * CoreTestBase.
 */
package iie.dcs.securecore;

import iie.dcs.securecore.blob.ECCCipherBlob;
import iie.dcs.securecore.blob.ECCPublicKeyBlob;
import iie.dcs.securecore.blob.ECCSignatureBlob;
import iie.dcs.securecore.cls.IHash;
import iie.dcs.securecore.cls.ILocalApplication;
import iie.dcs.securecore.cls.ILocalContainer;
import iie.dcs.securecore.data.PLong;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.data.SMAlgorithm;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static iie.dcs.securecore.ApplicationTest.assertCode;
import static org.junit.Assert.*;

public class ContainerTest extends CoreTestBase {
    /**
     * The algorithm ID that SKF_GenECCKeyPair takes for the SM2 keys below.
     */
    static final long SM2_1 = SMAlgorithm.SGD_SM2_1.value();
    ILocalApplication app;

    @Before
    public void openApplication() throws Exception {
        // Container key operations that take the PIN need the root key first.
        assertEquals(ResultCode.SAR_OK, device.GenerateRootKey(PIN));
        app = device.SKF_CreateApplication("app");
    }

    /**
     * SM3 over the parts joined in order, giving the 32-byte digest that the device's result is
     * compared against.
     */
    static byte[] sm3(byte[]... parts) {
        SM3Digest digest = new SM3Digest();
        for (byte[] part : parts) {
            digest.update(part, 0, part.length);
        }
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }

    @Test
    public void containersAreOpenedClosedAndDeleted() throws Exception {
        ILocalContainer container = app.SKF_CreateContainer("c1");
        List<String> names = new ArrayList<>();
        assertEquals(ResultCode.SAR_OK, app.SKF_EnumContainer(names));
        assertEquals(Collections.singletonList("c1"), names);
        assertCode(ResultCode.SAR_INVALIDPARAMERR, () -> app.SKF_CreateContainer(""));
        assertSame(container, app.SKF_OpenContainer("c1"));
        // Create and open gave two holders; one close leaves the container open, so deletion is
        // refused.
        assertEquals(ResultCode.SAR_OK, container.SKF_CloseContainer());
        assertEquals(ResultCode.SAR_CONTAINERALREADYOPENED, app.SKF_DeleteContainer("c1"));

        // Closing the application also closes its containers, so the old container object's handle
        // is no longer valid.
        assertEquals(ResultCode.SAR_OK, app.SKF_CloseApplication());
        assertEquals(ResultCode.SAR_INVALIDHANDLEERR, container.SKF_GetContainerType(new PLong()));
        // The application has to be open again before the container can be deleted.
        app = device.SKF_OpenApplication("app");
        assertEquals(ResultCode.SAR_OK, app.SKF_DeleteContainer("c1"));
        assertCode(ResultCode.SAR_CONTAINERNOTEXIST, () -> app.SKF_OpenContainer("c1"));
    }

    @Test
    public void containerTypeAndCertificates() throws Exception {
        ILocalContainer container = app.SKF_CreateContainer("c1");
        PLong type = new PLong();
        assertEquals(ResultCode.SAR_OK, container.SKF_GetContainerType(type));
        assertEquals(0, type.getValue());
        assertEquals(ResultCode.SAR_OK, container.SKF_GenECCKeyPair(SM2_1, new ECCPublicKeyBlob()));
        assertEquals(ResultCode.SAR_OK, container.SKF_GetContainerType(type));
        assertEquals(2, type.getValue());

        assertCode(ResultCode.SAR_CERTNOTFOUNTERR, () -> container.SKF_ExportCertificate(true));
        // The signing and encryption certificates are kept apart, and each is returned unchanged.
        assertEquals(ResultCode.SAR_OK, container.SKF_ImportCertificate(true, new byte[]{1, 2}));
        assertEquals(ResultCode.SAR_OK, container.SKF_ImportCertificate(false, new byte[]{3}));
        assertArrayEquals(new byte[]{1, 2}, container.SKF_ExportCertificate(true));
        assertArrayEquals(new byte[]{3}, container.SKF_ExportCertificate(false));
    }

    @Test
    public void signaturesVerifyOnTheDeviceAndWithBouncyCastle() throws Exception {
        ILocalContainer container = app.SKF_CreateContainer("c1");
        ECCPublicKeyBlob pubKey = new ECCPublicKeyBlob();
        assertEquals(ResultCode.SAR_OK, container.SKF_GenECCKeyPair(SM2_1, pubKey));
        // Generating a key pair fills only the signing slot; the encryption slot stays empty until
        // a key pair is imported.
        assertEquals(ResultCode.SAR_OK, container.SKF_CheckKeyPairExistence(true));
        assertEquals(ResultCode.SAR_KEYNOTFOUNTERR, container.SKF_CheckKeyPairExistence(false));
        ECCPublicKeyBlob exported = new ECCPublicKeyBlob();
        assertTrue(exported.readFromByteArray(container.SKF_ExportPublicKey(true)));
        // The exported bytes parse as the same point that generation wrote into pubKey.
        assertEquals(point(pubKey), point(exported));

        byte[] hash = sm3("hash".getBytes());
        ECCSignatureBlob signature = new ECCSignatureBlob();
        assertEquals(ResultCode.SAR_OK, container.SKF_ECCSignData(PIN, hash, signature));
        // The signature covers the given 32-byte digest directly, so flipping one bit of that
        // digest makes verification fail.
        assertEquals(ResultCode.SAR_OK, device.SKF_ECCVerify(pubKey, hash, signature));
        hash[0] ^= 1;
        assertNotEquals(ResultCode.SAR_OK, device.SKF_ECCVerify(pubKey, hash, signature));
        assertEquals(ResultCode.SAR_DATAKEYERR, container.SKF_ECCSignData("87654321", hash, signature));
        assertEquals(ResultCode.SAR_INVALIDPARAMERR, container.SKF_ECCSignData(PIN, new byte[31], signature));

        byte[] message = "message".getBytes();
        assertEquals(ResultCode.SAR_OK, container.SKF_ECCHashAndSignData(PIN, message, signature));
        assertEquals(ResultCode.SAR_OK, device.SKF_ECCHashAndVerify(pubKey, message, signature));
        // Given no ID, SM2Signer uses its default user ID when it builds Z, so this check passes
        // only if the device hashed with that same ID; PlainDSAEncoding reads the signature as r
        // then s, 32 bytes each.
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
        signer.init(false, new ECPublicKeyParameters(point(pubKey), SM2));
        signer.update(message, 0, message.length);
        assertTrue(signer.verifySignature(Arrays.concatenate(signature.getR(), signature.getS())));
        assertNotEquals(ResultCode.SAR_OK, device.SKF_ECCHashAndVerify(pubKey, "messagf".getBytes(), signature));
        // Flipping the last byte of s must break the signature.
        signature.getS()[31] ^= 1;
        assertNotEquals(ResultCode.SAR_OK, device.SKF_ECCHashAndVerify(pubKey, message, signature));
    }

    @Test
    public void signKeyPairDecryptsWhatIsEncryptedToIt() throws Exception {
        ILocalContainer container = app.SKF_CreateContainer("c1");
        ECCPublicKeyBlob pubKey = new ECCPublicKeyBlob();
        assertEquals(ResultCode.SAR_OK, container.SKF_GenECCKeyPair(SM2_1, pubKey));
        ECCCipherBlob cipher = new ECCCipherBlob();
        assertEquals(ResultCode.SAR_OK, device.SKF_ExtECCEncrypt(pubKey, "secret".getBytes(), cipher));
        // Data encrypted to the signing public key is recovered by the signing private key under
        // the PIN.
        assertArrayEquals("secret".getBytes(), container.SKF_ECCDecryptBySignKeyPair(PIN, cipher));
    }

    @Test
    public void importedEncryptionKeyPairDecrypts() throws Exception {
        ILocalContainer container = app.SKF_CreateContainer("c1");
        ECCPublicKeyBlob signKey = new ECCPublicKeyBlob();
        assertEquals(ResultCode.SAR_OK, container.SKF_GenECCKeyPair(SM2_1, signKey));
        AsymmetricCipherKeyPair encKeyPair = sm2KeyPair();
        // envelope wraps the new encryption private key for the signing key just generated, and
        // the import places it in the encryption slot.
        assertEquals(ResultCode.SAR_OK, container.SKF_ImportECCKeyPair(PIN, envelope(signKey, encKeyPair)));
        ECCPublicKeyBlob encKey = new ECCPublicKeyBlob();
        assertTrue(encKey.readFromByteArray(container.SKF_ExportPublicKey(false)));
        // Exporting the encryption slot gives back the imported public point.
        assertEquals(((ECPublicKeyParameters) encKeyPair.getPublic()).getQ(), point(encKey));

        ECCCipherBlob cipher = new ECCCipherBlob();
        assertEquals(ResultCode.SAR_OK, device.SKF_ExtECCEncrypt(encKey, "secret".getBytes(), cipher));
        assertArrayEquals("secret".getBytes(), container.SKF_ECCDecrypt(PIN, cipher));
        // BouncyCastle decrypts the same blob with the private key, so the device's cipher blob
        // can also be read outside the device.
        assertArrayEquals("secret".getBytes(), sm2Decrypt(encKeyPair, cipher));
    }

    @Test
    public void digestsEqualBouncyCastleSm3() throws Exception {
        byte[] data = "abcdefgh".getBytes();
        long sm3 = SMAlgorithm.SGD_SM3.value();
        // The one-shot digest and the split digest must both equal BouncyCastle's SM3 of
        // "abcdefgh".
        assertArrayEquals(sm3(data), device.SKF_DigestInit(sm3, null, null).SKF_Digest(data));
        IHash hash = device.SKF_DigestInit(sm3, null, null);
        assertEquals(ResultCode.SAR_OK, hash.SKF_DigestUpdate("abc".getBytes()));
        assertEquals(ResultCode.SAR_OK, hash.SKF_DigestUpdate("defgh".getBytes()));
        assertArrayEquals(sm3(data), hash.SKF_DigestFinal());

        AsymmetricCipherKeyPair keyPair = sm2KeyPair();
        ECCPublicKeyBlob pubKey = blob(keyPair);
        byte[] id = "alice".getBytes();
        ECPoint g = SM2.getG(), q = point(pubKey);
        // Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA), where ENTL is the ID's bit length
        // in 2 bytes. "alice" is 5 bytes, so ENTL is 40, written as 0 then 40; this form holds
        // only for IDs under 32 bytes.
        byte[] z = sm3(new byte[]{0, (byte) (id.length * 8)}, id, SM2.getCurve().getA().getEncoded(), SM2.getCurve().getB().getEncoded(),
                g.getAffineXCoord().getEncoded(), g.getAffineYCoord().getEncoded(), q.getAffineXCoord().getEncoded(), q.getAffineYCoord().getEncoded());
        // With a key and an ID, the device digests Z followed by the data.
        assertArrayEquals(sm3(z, data), device.SKF_DigestInit(sm3, pubKey, id).SKF_Digest(data));
        assertCode(ResultCode.SAR_INVALIDPARAMERR, () -> device.SKF_DigestInit(sm3, pubKey, new byte[33]));
    }
}
