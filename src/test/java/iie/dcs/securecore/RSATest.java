/*
 * Tests the device's RSA calls against the JDK and BouncyCastle. They cover key generation and
 * PKCS#1 v1.5 signing, export of an SM4 session key wrapped to an RSA public key, and import of an
 * RSA key pair wrapped to the container's signing key. Each test opens a fresh application and
 * container. rsa, publicKey and sm4Ecb play the remote side, and their results are compared byte
 * for byte with the device's output.
 */
package iie.dcs.securecore;

import iie.dcs.securecore.blob.RSAPublicKeyBlob;
import iie.dcs.securecore.cls.ILocalContainer;
import iie.dcs.securecore.cls.ISessionKey;
import iie.dcs.securecore.data.PLong;
import iie.dcs.securecore.data.ResultCode;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.junit.Before;
import org.junit.Test;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

import static iie.dcs.securecore.SessionKeyTest.ECB;
import static iie.dcs.securecore.SessionKeyTest.param;
import static org.junit.Assert.*;

public class RSATest extends CoreTestBase {
    ILocalContainer container;

    @Before
    public void openContainer() throws Exception {
        // No root key is made here, unlike SessionKeyTest, because the RSA calls tested do not
        // need one.
        container = device.SKF_CreateApplication("app").SKF_CreateContainer("rsa");
    }

    static byte[] rsa(int mode, Key key, byte[] data) throws Exception {
        // In DECRYPT_MODE with a public key this cipher strips PKCS#1 type 1 padding, which is how
        // a signature is opened below.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, key);
        return cipher.doFinal(data);
    }

    static RSAPublicKey publicKey(RSAPublicKeyBlob blob) throws Exception {
        return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(1, blob.getModulus()), new BigInteger(1, blob.getPublicExponent())));
    }

    static KeyPair rsaKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    static byte[] sm4Ecb(byte[] key, byte[] data) throws Exception {
        // Given the bare engine, this cipher runs ECB with PKCS#7 padding, which is padding type 1
        // on the device.
        BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine());
        cipher.init(true, new KeyParameter(key));
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int length = cipher.processBytes(data, 0, data.length, out, 0);
        // getOutputSize can exceed what is written, so the result is cut to the bytes processBytes
        // and doFinal produced; for example, 'plain' (5 bytes) becomes one 16-byte block.
        return Arrays.copyOf(out, length + cipher.doFinal(out, length));
    }

    @Test
    public void signaturesVerifyOnTheDeviceAndWithTheJdk() throws Exception {
        RSAPublicKeyBlob blob = new RSAPublicKeyBlob();
        assertEquals(ResultCode.SAR_OK, container.SKF_GenRSAKeyPair(2048, blob));
        PLong type = new PLong();
        assertEquals(ResultCode.SAR_OK, container.SKF_GetContainerType(type));
        // Type 1 is an RSA container; 0 is empty and 2 is ECC.
        assertEquals(1, type.getValue());

        byte[] data = "data to sign".getBytes();
        byte[] signature = container.SKF_RSASignData(data);
        assertEquals(ResultCode.SAR_OK, device.SKF_RSAVerify(blob, data, signature));
        // The signature is over the data itself, not a hash of it, so opening it with the public
        // key gives the data back.
        assertArrayEquals(data, rsa(Cipher.DECRYPT_MODE, publicKey(blob), signature));
        // Flipping the lowest bit of one byte must break verification; any code other than SAR_OK
        // passes.
        data[0] ^= 1;
        assertNotEquals(ResultCode.SAR_OK, device.SKF_RSAVerify(blob, data, signature));
    }

    @Test
    public void exportedSessionKeyIsWrappedToTheGivenKey() throws Exception {
        KeyPair own = rsaKeyPair();
        RSAPublicKeyBlob blob = new RSAPublicKeyBlob();
        blob.setBitLen(1024);
        blob.setModulus(BigIntegers.asUnsignedByteArray(((RSAPublicKey) own.getPublic()).getModulus()));
        blob.setPublicExponent(BigIntegers.asUnsignedByteArray(((RSAPublicKey) own.getPublic()).getPublicExponent()));
        // The buffer is larger than the 128-byte wrapped key of a 1024-bit modulus; only its first
        // 128 bytes are read back.
        byte[] data = new byte[256];
        ISessionKey sessionKey = container.SKF_RSAExportSessionKey(ECB, blob, data);
        byte[] key = rsa(Cipher.DECRYPT_MODE, own.getPrivate(), Arrays.copyOf(data, 128));
        assertEquals(16, key.length);

        assertEquals(ResultCode.SAR_OK, sessionKey.SKF_EncryptInit(param(null, 1)));
        assertArrayEquals(sm4Ecb(key, "plain".getBytes()), sessionKey.SKF_Encrypt("plain".getBytes()));
    }

    @Test
    public void importedKeyPairBecomesTheEncryptionKeyPair() throws Exception {
        RSAPublicKeyBlob signKey = new RSAPublicKeyBlob();
        assertEquals(ResultCode.SAR_OK, container.SKF_GenRSAKeyPair(1024, signKey));
        KeyPair imported = rsaKeyPair();
        byte[] key = new byte[16];
        RANDOM.nextBytes(key);
        byte[] wrappedKey = rsa(Cipher.ENCRYPT_MODE, publicKey(signKey), key);
        // getEncoded of a JDK RSA private key returns its PKCS#8 form, which is the form the
        // import decrypts and parses.
        byte[] encryptedData = sm4Ecb(key, imported.getPrivate().getEncoded());
        assertEquals(ResultCode.SAR_OBJERR, container.SKF_ImportRSAKeyPair(ECB, null, encryptedData));
        assertEquals(ResultCode.SAR_OK, container.SKF_ImportRSAKeyPair(ECB, wrappedKey, encryptedData));

        byte[] exported = container.SKF_ExportPublicKey(false);
        // The blob holds 4 bytes of algorithm, 4 of bit length, a 256-byte modulus field and a
        // 4-byte exponent field, each right-aligned. A 1024-bit modulus therefore sits at 136..263
        // behind 128 zero bytes, which BigInteger(1, ...) ignores.
        assertEquals(((RSAPublicKey) imported.getPublic()).getModulus(), new BigInteger(1, Arrays.copyOfRange(exported, 8, 264)));
        // 65537 is the public exponent the JDK generator uses by default.
        assertEquals(BigInteger.valueOf(65537), new BigInteger(1, Arrays.copyOfRange(exported, 264, 268)));
    }
}
