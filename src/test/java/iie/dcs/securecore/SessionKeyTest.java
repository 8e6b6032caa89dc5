/*
 * Tests SM4 session keys on the device against BouncyCastle: keys exported under SM2, keys
 * imported through an imported encryption key pair, CBC-MAC, and SM2 key agreement between two
 * containers. A root key is made before each test, since generating an SM2 signing key in a
 * container needs it. Each test recovers the raw key on the BouncyCastle side and computes the
 * expected bytes there. It compares them with the device's output, both from one call and split
 * across update calls.
 */
package iie.dcs.securecore;

import iie.dcs.securecore.blob.BlockCipherParam;
import iie.dcs.securecore.blob.ECCCipherBlob;
import iie.dcs.securecore.blob.ECCPublicKeyBlob;
import iie.dcs.securecore.cls.ILocalAgreement;
import iie.dcs.securecore.cls.ILocalApplication;
import iie.dcs.securecore.cls.ILocalContainer;
import iie.dcs.securecore.cls.IMac;
import iie.dcs.securecore.cls.ISessionKey;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.data.SMAlgorithm;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.DefaultBufferedBlockCipher;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.Arrays;
import org.junit.Before;
import org.junit.Test;

import static iie.dcs.securecore.ApplicationTest.assertCode;
import static org.junit.Assert.*;

public class SessionKeyTest extends CoreTestBase {
    static final long ECB = SMAlgorithm.SGD_SM4_ECB.value(), CBC = SMAlgorithm.SGD_SM4_CBC.value();
    /**
     * Sixteen ASCII bytes make one SM4 block, the IV length CBC requires.
     */
    static final byte[] IV = "0123456789abcdef".getBytes();
    ILocalApplication app;

    @Before
    public void openApplication() throws Exception {
        // GenECCKeyPair encrypts the new signing private key to the root public key, so every test
        // that makes one needs the root key first.
        assertEquals(ResultCode.SAR_OK, device.GenerateRootKey(PIN));
        app = device.SKF_CreateApplication("app");
    }

    /**
     * Padding type 1 selects PKCS#7 and 0 selects none; the IV is used only by CBC and the MAC.
     */
    static BlockCipherParam param(byte[] iv, long padding) {
        BlockCipherParam param = new BlockCipherParam();
        param.setIV(iv);
        param.setPaddingType(padding);
        return param;
    }

    /** A container with a signing key pair and an imported encryption key pair; returns the latter's public key. */
    ECCPublicKeyBlob withEncryptionKey(ILocalContainer container, AsymmetricCipherKeyPair encKeyPair) throws Exception {
        // The device-made signing key is the envelope's recipient; the import opens the envelope
        // with its private half, given the PIN.
        ECCPublicKeyBlob signKey = new ECCPublicKeyBlob();
        assertEquals(ResultCode.SAR_OK, container.SKF_GenECCKeyPair(SMAlgorithm.SGD_SM2_1.value(), signKey));
        assertEquals(ResultCode.SAR_OK, container.SKF_ImportECCKeyPair(PIN, envelope(signKey, encKeyPair)));
        return blob(encKeyPair);
    }

    @Test
    public void exportedKeyEncryptsAsBouncyCastleSm4Cbc() throws Exception {
        ILocalContainer container = app.SKF_CreateContainer("c1");
        AsymmetricCipherKeyPair own = sm2KeyPair();
        ECCCipherBlob wrapped = new ECCCipherBlob();
        // The device makes a random 16-byte key, fills wrapped with that key SM2-encrypted to own,
        // and keeps the key behind the returned handle.
        ISessionKey sessionKey = container.SKF_ECCExportSessionKey(CBC, blob(own), wrapped);
        byte[] key = sm2Decrypt(own, wrapped);
        BufferedBlockCipher expected = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SM4Engine()));
        expected.init(true, new ParametersWithIV(new KeyParameter(key), IV));
        byte[] plain = "twenty bytes of text".getBytes();
        byte[] cipher = new byte[32];
        // 20 bytes pad to 32. processBytes writes the first 16 and returns 16, so doFinal writes
        // the padded last block at offset 16.
        expected.doFinal(cipher, expected.processBytes(plain, 0, plain.length, cipher, 0));

        // CBC without an IV is a parameter error.
        assertEquals(ResultCode.SAR_INVALIDPARAMERR, sessionKey.SKF_EncryptInit(param(null, 1)));
        assertEquals(ResultCode.SAR_OK, sessionKey.SKF_EncryptInit(param(IV, 1)));
        assertArrayEquals(cipher, sessionKey.SKF_Encrypt(plain));
        // doFinal in the one-shot Encrypt resets the cipher to its IV, so the same key encrypts
        // again in parts with the same result. Split 7 + 13, the first update returns nothing and
        // the second returns one block; Final then pads the last 4 bytes.
        byte[] first = sessionKey.SKF_EncryptUpdate(Arrays.copyOf(plain, 7));
        byte[] second = sessionKey.SKF_EncryptUpdate(Arrays.copyOfRange(plain, 7, 20));
        assertArrayEquals(cipher, Arrays.concatenate(first, second, sessionKey.SKF_EncryptFinal()));

        assertEquals(ResultCode.SAR_OK, sessionKey.SKF_DecryptInit(param(IV, 1)));
        assertArrayEquals(plain, sessionKey.SKF_Decrypt(cipher));
        // On decryption the last block is held back until Final, which strips the padding; only
        // the concatenation is compared.
        first = sessionKey.SKF_DecryptUpdate(Arrays.copyOf(cipher, 16));
        second = sessionKey.SKF_DecryptUpdate(Arrays.copyOfRange(cipher, 16, 32));
        assertArrayEquals(plain, Arrays.concatenate(first, second, sessionKey.SKF_DecryptFinal()));

        // Exporting again overwrites wrapped with a different key. This ECB key is only
        // round-tripped, so it needs no IV.
        ISessionKey ecbKey = container.SKF_ECCExportSessionKey(ECB, blob(own), wrapped);
        assertEquals(ResultCode.SAR_OK, ecbKey.SKF_EncryptInit(param(null, 1)));
        assertEquals(ResultCode.SAR_OK, ecbKey.SKF_DecryptInit(param(null, 1)));
        assertArrayEquals(plain, ecbKey.SKF_Decrypt(ecbKey.SKF_Encrypt(plain)));
    }

    @Test
    public void importedKeyDecryptsBouncyCastleCipherText() throws Exception {
        ILocalContainer container = app.SKF_CreateContainer("c1");
        ECCPublicKeyBlob encKey = withEncryptionKey(container, sm2KeyPair());
        byte[] key = new byte[16];
        RANDOM.nextBytes(key);
        // The key is wrapped with BouncyCastle to the imported encryption public key. The device
        // opens it with the private key it keeps under its data key.
        byte[] wrapped = sm2Encrypt(encKey, key);
        // 113 = 65 bytes of C1 (0x04, X, Y) + 32 bytes of SM3 hash + 16 bytes of key.
        assertEquals(113, wrapped.length);
        ISessionKey sessionKey = container.SKF_ImportSessionKey(PIN, ECB, wrapped);

        // No padding is needed because plain is exactly one block, so processBytes alone emits its
        // 16 bytes.
        BufferedBlockCipher expected = new DefaultBufferedBlockCipher(new SM4Engine());
        expected.init(true, new KeyParameter(key));
        byte[] plain = "sixteen bytes!!!".getBytes(), cipher = new byte[16];
        expected.processBytes(plain, 0, 16, cipher, 0);
        assertEquals(ResultCode.SAR_OK, sessionKey.SKF_DecryptInit(param(null, 0)));
        assertArrayEquals(plain, sessionKey.SKF_Decrypt(cipher));
        // Cutting one byte off the 113 makes the input a parameter error instead of a key.
        assertCode(ResultCode.SAR_INVALIDPARAMERR, () -> container.SKF_ImportSessionKey(PIN, ECB, Arrays.copyOf(wrapped, 112)));
    }

    @Test
    public void macEqualsBouncyCastleSm4CbcMac() throws Exception {
        ILocalContainer container = app.SKF_CreateContainer("c1");
        AsymmetricCipherKeyPair own = sm2KeyPair();
        ECCCipherBlob wrapped = new ECCCipherBlob();
        ISessionKey sessionKey = container.SKF_ECCExportSessionKey(CBC, blob(own), wrapped);
        // A 128-bit size keeps the whole last CBC block. The 32-byte text is two whole blocks, so
        // nothing is padded and padding type 0 below agrees.
        CBCBlockCipherMac expected = new CBCBlockCipherMac(new SM4Engine(), 128);
        expected.init(new ParametersWithIV(new KeyParameter(sm2Decrypt(own, wrapped)), IV));
        byte[] data = "thirty-two bytes of data to mac!".getBytes(), mac = new byte[16];
        expected.update(data, 0, data.length);
        expected.doFinal(mac, 0);

        assertCode(ResultCode.SAR_INVALIDPARAMERR, () -> sessionKey.SKF_MacInit(param(null, 0)));
        assertArrayEquals(mac, sessionKey.SKF_MacInit(param(IV, 0)).SKF_Mac(data));
        // Each MacInit opens a fresh MAC that starts from the IV again, so a 5 + 27 byte split
        // gives the same value.
        IMac parts = sessionKey.SKF_MacInit(param(IV, 0));
        assertEquals(ResultCode.SAR_OK, parts.SKF_MacUpdate(Arrays.copyOf(data, 5)));
        assertEquals(ResultCode.SAR_OK, parts.SKF_MacUpdate(Arrays.copyOfRange(data, 5, 32)));
        assertArrayEquals(mac, parts.SKF_MacFinal());

        IMac open = sessionKey.SKF_MacInit(param(IV, 0));
        // Closing the container is expected to invalidate what was opened under it, so the MAC
        // opened before the close fails with an invalid-handle code.
        assertEquals(ResultCode.SAR_OK, container.SKF_CloseContainer());
        assertEquals(ResultCode.SAR_INVALIDHANDLEERR, open.SKF_MacUpdate(data));
    }

    @Test
    public void agreementGivesBothSidesTheSameKey() throws Exception {
        ILocalContainer sponsor = app.SKF_CreateContainer("sponsor"), responder = app.SKF_CreateContainer("responder");
        // Both sides need an encryption key pair, because the exchange combines it with each
        // side's temporary key.
        ECCPublicKeyBlob sponsorKey = withEncryptionKey(sponsor, sm2KeyPair());
        ECCPublicKeyBlob responderKey = withEncryptionKey(responder, sm2KeyPair());
        byte[] sponsorID = "alice".getBytes(), responderID = "bob".getBytes();

        ECCPublicKeyBlob sponsorTemp = new ECCPublicKeyBlob(), responderTemp = new ECCPublicKeyBlob();
        // First the sponsor makes a temporary key pair: its public half goes out in sponsorTemp
        // and the rest stays behind the agreement handle.
        ILocalAgreement agreement = sponsor.SKF_GenerateAgreementDataWithECC(ECB, sponsorTemp, sponsorID);
        // This step needs sponsorTemp from the previous call. The responder derives its key from
        // the sponsor's keys and both IDs, and returns its own temporary public key in
        // responderTemp.
        ISessionKey responderSessionKey = responder.SKF_GenerateAgreementDataAndKeyWithECC(PIN, ECB, sponsorKey, sponsorTemp, responderTemp, responderID, sponsorID);
        // The sponsor finishes with responderTemp from the previous call and the responder's key
        // and ID.
        ISessionKey sponsorSessionKey = agreement.SKF_GenerateKeyWithECC(PIN, responderKey, responderTemp, responderID);

        assertEquals(ResultCode.SAR_OK, sponsorSessionKey.SKF_EncryptInit(param(null, 1)));
        assertEquals(ResultCode.SAR_OK, responderSessionKey.SKF_DecryptInit(param(null, 1)));
        // The responder decrypts what the sponsor encrypted, which shows both hold the same key.
        assertArrayEquals("agreed".getBytes(), responderSessionKey.SKF_Decrypt(sponsorSessionKey.SKF_Encrypt("agreed".getBytes())));
        assertCode(ResultCode.SAR_INDATALENERR, () -> sponsor.SKF_GenerateAgreementDataWithECC(ECB, sponsorTemp, new byte[33]));
    }
}
