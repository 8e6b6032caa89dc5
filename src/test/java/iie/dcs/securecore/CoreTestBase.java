/*
 * Shared fixture for the core's tests: each test gets the singleton device, initialised against
 * the Robolectric application first and disconnected last, plus BouncyCastle helpers that act as
 * the remote party. blob and point move SM2 public keys between BouncyCastle and the blob classes.
 * sm2Encrypt and sm2Decrypt use the C1 || C3 || C2 layout, which the cipher blob splits into X, Y,
 * hash and cipher. envelope combines them to wrap a private key for import.
 */
package iie.dcs.securecore;

import android.app.Application;

import iie.dcs.securecore.blob.ECCCipherBlob;
import iie.dcs.securecore.blob.ECCPublicKeyBlob;
import iie.dcs.securecore.blob.EnvelopedKeyBlob;
import iie.dcs.securecore.cls.ILocalDevice;
import iie.dcs.securecore.data.ResultCode;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.security.SecureRandom;

import static org.junit.Assert.assertEquals;

/** Every test starts behind the licence check: Initialize is called and refused. */
@RunWith(RobolectricTestRunner.class)
public abstract class CoreTestBase {
    static final String PIN = "12345678";
    static final ECDomainParameters SM2 = new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"));
    static final SecureRandom RANDOM = new SecureRandom();
    /**
     * getInstance gives one object for every test, so anything it holds in memory outlives a
     * single test unless Initialize resets it.
     */
    final ILocalDevice device = SecureCoreDevice.getInstance();
    Application context;

    @Before
    public void initialize() {
        context = RuntimeEnvironment.getApplication();
        // SAR_FAIL is the expected result, yet the tests go on to make keys and applications, so a
        // refused check still leaves the device usable.
        assertEquals(ResultCode.SAR_FAIL, device.Initialize(context));
    }

    @After
    public void disconnect() {
        device.SKF_DisconnectDev();
    }

    static AsymmetricCipherKeyPair sm2KeyPair() {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(SM2, RANDOM));
        return generator.generateKeyPair();
    }

    static ECPoint point(ECCPublicKeyBlob blob) {
        return SM2.getCurve().createPoint(new BigInteger(1, blob.getXCoordinate()), new BigInteger(1, blob.getYCoordinate()));
    }

    /** The blob of a key pair's public key, through its byte form. */
    static ECCPublicKeyBlob blob(AsymmetricCipherKeyPair keyPair) {
        ECPoint q = ((ECPublicKeyParameters) keyPair.getPublic()).getQ().normalize();
        byte[] bytes = new byte[ECCPublicKeyBlob.BLOB_LENGTH];
        // Setting byte 1 to 1 writes 256 = 0x0100 as a little-endian 32-bit length, the same
        // header the core's eccBlob writes.
        bytes[1] = 1; // 256 bits
        // Each 32-byte coordinate is right-aligned in a 64-byte field. X sits in bytes 4..67, so
        // it starts at 68 - 32 = 36; Y sits in 68..131, so it starts at 132 - 32 = 100.
        System.arraycopy(q.getAffineXCoord().getEncoded(), 0, bytes, 36, 32);
        System.arraycopy(q.getAffineYCoord().getEncoded(), 0, bytes, 100, 32);
        ECCPublicKeyBlob blob = new ECCPublicKeyBlob();
        blob.readFromByteArray(bytes);
        return blob;
    }

    /** BouncyCastle's SM2 encryption, C1 || C3 || C2. */
    static byte[] sm2Encrypt(ECCPublicKeyBlob pubKey, byte[] plain) throws Exception {
        // The mode must match the core's engines. BouncyCastle's default is C1C2C3, whose order
        // would fail the hash check on the other side.
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(point(pubKey), SM2), RANDOM));
        return engine.processBlock(plain, 0, plain.length);
    }

    static byte[] sm2Decrypt(AsymmetricCipherKeyPair keyPair, ECCCipherBlob blob) throws Exception {
        // The leading 0x04 restores the uncompressed C1 point. This needs both coordinates to be
        // exactly 32 bytes, as the core's fillCipherBlob slices them.
        byte[] cipher = Arrays.concatenate(new byte[][]{{4}, blob.getXCoordinate(), blob.getYCoordinate(), blob.getHash(), blob.getCipher()});
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, keyPair.getPrivate());
        return engine.processBlock(cipher, 0, cipher.length);
    }

    /** What a remote party sends: encKeyPair's private key, enveloped to signPubKey. */
    static EnvelopedKeyBlob envelope(ECCPublicKeyBlob signPubKey, AsymmetricCipherKeyPair encKeyPair) throws Exception {
        byte[] key = new byte[16];
        RANDOM.nextBytes(key);
        // d padded to 32 bytes is exactly two SM4 blocks, so two raw ECB block calls need no
        // padding. This is the way the core's ImportECCKeyPair decrypts it.
        byte[] d = BigIntegers.asUnsignedByteArray(32, ((ECPrivateKeyParameters) encKeyPair.getPrivate()).getD());
        SM4Engine sm4 = new SM4Engine();
        sm4.init(true, new KeyParameter(key));
        byte[] encrypted = new byte[32];
        sm4.processBlock(d, 0, encrypted, 0);
        sm4.processBlock(d, 16, encrypted, 16);
        // For a 16-byte key the output is 113 bytes: 0x04, X at 1..32, Y at 33..64, the SM3 hash
        // at 65..96 and the 16-byte C2 from 97.
        byte[] cipher = sm2Encrypt(signPubKey, key);
        ECCCipherBlob cipherBlob = new ECCCipherBlob();
        cipherBlob.setXCoordinate(Arrays.copyOfRange(cipher, 1, 33));
        cipherBlob.setYCoordinate(Arrays.copyOfRange(cipher, 33, 65));
        cipherBlob.setHash(Arrays.copyOfRange(cipher, 65, 97));
        cipherBlob.setCipher(Arrays.copyOfRange(cipher, 97, cipher.length));
        EnvelopedKeyBlob envelope = new EnvelopedKeyBlob();
        envelope.setEncryptedPriKey(encrypted);
        envelope.setPubKey(blob(encKeyPair));
        envelope.setECCCipherBlob(cipherBlob);
        return envelope;
    }
}
