/*
 * Stand-in for the binding of the native secure core and its coop servers, neither of which can
 * be had. It does the core's work in Java with BouncyCastle (SM2 on sm2p256v1, SM3, SM4, RSA) and
 * keeps its store in one file under the data directory, with an escrow of every root key beside it
 * standing for the coop server. DevAuth, the licence check, always refuses and contacts nothing.
 */
package iie.dcs.securecore;

import iie.dcs.securecore.blob.BlockCipherParam;
import iie.dcs.securecore.blob.ECCCipherBlob;
import iie.dcs.securecore.blob.ECCPublicKeyBlob;
import iie.dcs.securecore.blob.ECCSignatureBlob;
import iie.dcs.securecore.blob.EnvelopedKeyBlob;
import iie.dcs.securecore.blob.RSAPublicKeyBlob;
import iie.dcs.securecore.data.ByteArray;
import iie.dcs.securecore.data.ElementType;
import iie.dcs.securecore.data.FileAttribute;
import iie.dcs.securecore.data.Handle;
import iie.dcs.securecore.data.PINInfo;
import iie.dcs.securecore.data.PLong;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.securecore.data.SMAlgorithm;
import iie.dcs.utils.LogUtils;
import iie.dcs.utils.StringUtils;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.DefaultBufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.agreement.SM2KeyExchange;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.params.SM2KeyExchangePrivateParameters;
import org.bouncycastle.crypto.params.SM2KeyExchangePublicParameters;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PrivateKeyInfoFactory;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static iie.dcs.securecore.data.ResultCode.*;

public class CoreLib {
    private static final String TAG = "SC-CORE";
    private static final String STORE_FILE = "securecore.store";
    private static final String ESCROW_FILE = "securecore.escrow";
    private static final byte[] DEFAULT_ID = "1234567812345678".getBytes(StandardCharsets.US_ASCII);
    private static final ECDomainParameters DOMAIN = new ECDomainParameters(GMNamedCurves.getByName("sm2p256v1"));
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long OK = SAR_OK.value();

    private static CoreLib sInstance = null;

    public static synchronized CoreLib getInstance() {
        if (sInstance == null) {
            sInstance = new CoreLib();
        }
        return sInstance;
    }

    // ---- the store, saved whole after each change

    private static class RootKey implements Serializable {
        byte[] pubKey;            // uncompressed SM2 point
        byte[] salt;
        byte[] encryptedPriKey;   // SM4 under a key derived from the PIN
        byte[] encryptedDataKey;  // SM2 to pubKey
    }

    private static class KeyPair implements Serializable {
        final boolean rsa;
        final byte[] pubKey;      // ECC: uncompressed point; RSA: null, the PKCS#8 key holds it
        final byte[] priKey;      // ECC: encrypted as its use needs; RSA: PKCS#8

        KeyPair(boolean rsa, byte[] pubKey, byte[] priKey) {
            this.rsa = rsa;
            this.pubKey = pubKey;
            this.priKey = priKey;
        }
    }

    private static class Container implements Serializable {
        KeyPair sign, enc;
        byte[] signCert, encCert;
    }

    private static class AppFile implements Serializable {
        long size, readRights, writeRights;
        byte[] content;           // SM4 under the data key; null while all zeros
    }

    private static class App implements Serializable {
        String[] pinHash = new String[2];  // index is the PIN type: 0 admin, 1 user
        long[] maxRetry = new long[2];
        long[] remainRetry = new long[2];
        boolean[] defaultPin = {true, true};
        transient int verified;            // bit per PIN type
        Map<String, AppFile> files = new LinkedHashMap<>();
        Map<String, Container> containers = new LinkedHashMap<>();
    }

    private static class Store implements Serializable {
        RootKey root;
        byte[] devAuthKey;
        Map<String, App> apps = new LinkedHashMap<>();
    }

    // ---- open objects

    private static class Open {
        final ElementType type;
        final Object object;

        Open(ElementType type, Object object) {
            this.type = type;
            this.object = object;
        }
    }

    private static class SessionKey {
        final long algId;
        final byte[] key;
        BufferedBlockCipher encryptor, decryptor;

        SessionKey(long algId, byte[] key) {
            this.algId = algId;
            this.key = key;
        }
    }

    private static class Agreement {
        final Container container;
        final AsymmetricCipherKeyPair tempKeyPair;
        final byte[] id;
        final long algId;

        Agreement(Container container, AsymmetricCipherKeyPair tempKeyPair, byte[] id, long algId) {
            this.container = container;
            this.tempKeyPair = tempKeyPair;
            this.id = id;
            this.algId = algId;
        }
    }

    private static class CoreException extends Exception {
        final long code;

        CoreException(ResultCode code) {
            this.code = code.value();
        }
    }

    private interface Call {
        long run() throws Exception;
    }

    private String mDataDir = null;
    private Store mStore = null;
    private Map<String, RootKey> mEscrow = new HashMap<>();
    private byte[] mDataKey = null;
    private final Map<Long, Open> mHandles = new HashMap<>();
    private long mNextHandle = 0;
    private List<InetSocketAddress> mServerList = null;

    private CoreLib() {
    }

    private static long run(Call call) {
        try {
            return call.run();
        } catch (CoreException ex) {
            return ex.code;
        } catch (InvalidCipherTextException ex) {
            return SAR_INDATAERR.value();
        } catch (DataLengthException ex) {
            return SAR_INDATALENERR.value();
        } catch (IllegalArgumentException | ClassCastException ex) {
            return SAR_INVALIDPARAMERR.value();
        } catch (Exception ex) {
            LogUtils.e(TAG, "core call failed: " + ex);
            return SAR_FAIL.value();
        }
    }

    private static CoreException fail(ResultCode code) {
        return new CoreException(code);
    }

    private Store store() throws CoreException {
        if (mStore == null) {
            throw fail(SAR_NOTINITIALIZEERR);
        }
        return mStore;
    }

    private Object read(String name) throws Exception {
        File file = new File(mDataDir, name);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        }
    }

    private void save() throws Exception {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(mDataDir, STORE_FILE)))) {
            out.writeObject(mStore);
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(mDataDir, ESCROW_FILE)))) {
            out.writeObject(mEscrow);
        }
    }

    private long open(ElementType type, Object object, Handle handle) {
        mHandles.put(++mNextHandle, new Open(type, object));
        handle.setHandle(mNextHandle);
        return OK;
    }

    @SuppressWarnings("unchecked")
    private <T> T get(long handle, ElementType type) throws CoreException {
        Open open = mHandles.get(handle);
        if (open == null || open.type != type) {
            throw fail(SAR_INVALIDHANDLEERR);
        }
        return (T) open.object;
    }

    private byte[] dataKey() throws CoreException {
        if (mDataKey == null) {
            throw fail(SAR_DATAKEYERR);
        }
        return mDataKey;
    }

    // ---- crypto helpers

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static byte[] sm3(byte[]... parts) {
        SM3Digest digest = new SM3Digest();
        for (byte[] part : parts) {
            digest.update(part, 0, part.length);
        }
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }

    /** Z of GM/T 0003: SM3 of the ID's bit length, the ID, the curve, G and the public key. */
    private static byte[] z(byte[] id, ECPoint q) {
        ECPoint g = DOMAIN.getG().normalize();
        q = q.normalize();
        byte[] entl = {(byte) (id.length * 8 >> 8), (byte) (id.length * 8)};
        ECFieldElement[] fields = {DOMAIN.getCurve().getA(), DOMAIN.getCurve().getB(), g.getAffineXCoord(), g.getAffineYCoord(), q.getAffineXCoord(), q.getAffineYCoord()};
        byte[][] parts = new byte[fields.length + 2][];
        parts[0] = entl;
        parts[1] = id;
        for (int i = 0; i < fields.length; i++) {
            parts[i + 2] = fields[i].getEncoded();
        }
        return sm3(parts);
    }

    private static BufferedBlockCipher blockCipher(BlockCipher engine, boolean padding) {
        return padding ? new PaddedBufferedBlockCipher(engine, new PKCS7Padding()) : new DefaultBufferedBlockCipher(engine);
    }

    private static byte[] process(BufferedBlockCipher cipher, byte[] data, boolean last) throws InvalidCipherTextException {
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int length = cipher.processBytes(data, 0, data.length, out, 0);
        if (last) {
            length += cipher.doFinal(out, length);
        }
        return Arrays.copyOf(out, length);
    }

    /** SM4-ECB, with PKCS#7 padding or none. */
    private static byte[] sm4(boolean encrypt, byte[] key, boolean padding, byte[] data) throws InvalidCipherTextException {
        BufferedBlockCipher cipher = blockCipher(new SM4Engine(), padding);
        cipher.init(encrypt, new KeyParameter(key));
        return process(cipher, data, true);
    }

    private static byte[] pinKey(String pin, byte[] salt) {
        return Arrays.copyOf(sm3(salt, pin.getBytes(StandardCharsets.UTF_8)), 16);
    }

    private static String pinHash(String pin) {
        return StringUtils.bytesToHexString(sm3(pin.getBytes(StandardCharsets.UTF_8)));
    }

    private static AsymmetricCipherKeyPair generateECCKeyPair() {
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(DOMAIN, RANDOM));
        return generator.generateKeyPair();
    }

    private static ECPoint publicPoint(AsymmetricCipherKeyPair keyPair) {
        return ((ECPublicKeyParameters) keyPair.getPublic()).getQ();
    }

    private static BigInteger privateValue(AsymmetricCipherKeyPair keyPair) {
        return ((ECPrivateKeyParameters) keyPair.getPrivate()).getD();
    }

    private static byte[] bytes32(BigInteger value) {
        return BigIntegers.asUnsignedByteArray(32, value);
    }

    private static ECPoint point(byte[] encoded) {
        return DOMAIN.getCurve().decodePoint(encoded);
    }

    private static ECPoint point(ECCPublicKeyBlob blob) {
        return DOMAIN.getCurve().validatePoint(new BigInteger(1, blob.getXCoordinate()), new BigInteger(1, blob.getYCoordinate()));
    }

    private static ECPublicKeyParameters publicKey(ECCPublicKeyBlob blob) {
        return new ECPublicKeyParameters(point(blob), DOMAIN);
    }

    private static void littleEndian(byte[] out, int offset, long value) {
        for (int i = 0; i < 4; i++) {
            out[offset + i] = (byte) (value >> 8 * i);
        }
    }

    /** Copies value into out so that it ends at end: right-aligned in its field. */
    private static void alignRight(byte[] out, int end, byte[] value) {
        System.arraycopy(value, 0, out, end - value.length, value.length);
    }

    /** The ECCPUBLICKEYBLOB byte form of a point. */
    private static byte[] eccBlob(ECPoint q) {
        q = q.normalize();
        byte[] blob = new byte[ECCPublicKeyBlob.BLOB_LENGTH];
        littleEndian(blob, 0, 256);
        alignRight(blob, 68, q.getAffineXCoord().getEncoded());
        alignRight(blob, 132, q.getAffineYCoord().getEncoded());
        return blob;
    }

    /** The ECCPUBLICKEYBLOB or RSAPUBLICKEYBLOB byte form of a key pair's public key. */
    private static byte[] publicBlob(KeyPair keyPair) throws Exception {
        if (!keyPair.rsa) {
            return eccBlob(point(keyPair.pubKey));
        }
        RSAPrivateCrtKeyParameters key = rsaPrivateKey(keyPair);
        byte[] blob = new byte[268];
        littleEndian(blob, 0, SMAlgorithm.SGD_RSA.value());
        littleEndian(blob, 4, key.getModulus().bitLength());
        alignRight(blob, 264, BigIntegers.asUnsignedByteArray(key.getModulus()));
        alignRight(blob, 268, BigIntegers.asUnsignedByteArray(key.getPublicExponent()));
        return blob;
    }

    /** SM2 encryption, C1 || C3 || C2 with C1 uncompressed. */
    private static byte[] sm2Encrypt(ECPoint q, byte[] plain) throws InvalidCipherTextException {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(q, DOMAIN), RANDOM));
        return engine.processBlock(plain, 0, plain.length);
    }

    private static byte[] sm2Decrypt(BigInteger d, byte[] cipher) throws InvalidCipherTextException {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, new ECPrivateKeyParameters(d, DOMAIN));
        return engine.processBlock(cipher, 0, cipher.length);
    }

    private static byte[] sm2Cipher(ECCCipherBlob blob) {
        return Arrays.concatenate(new byte[][]{{4}, bytes32(new BigInteger(1, blob.getXCoordinate())),
                bytes32(new BigInteger(1, blob.getYCoordinate())), blob.getHash(), blob.getCipher()});
    }

    private static void fillCipherBlob(byte[] cipher, ECCCipherBlob blob) {
        blob.setXCoordinate(Arrays.copyOfRange(cipher, 1, 33));
        blob.setYCoordinate(Arrays.copyOfRange(cipher, 33, 65));
        blob.setHash(Arrays.copyOfRange(cipher, 65, 97));
        blob.setCipher(Arrays.copyOfRange(cipher, 97, cipher.length));
    }

    /** SM2 signature of e, the value already hashed. */
    private static void sign(BigInteger d, byte[] hash, ECCSignatureBlob signature) {
        BigInteger n = DOMAIN.getN();
        BigInteger e = new BigInteger(1, hash);
        while (true) {
            BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), RANDOM);
            BigInteger r = e.add(DOMAIN.getG().multiply(k).normalize().getAffineXCoord().toBigInteger()).mod(n);
            if (r.signum() == 0 || r.add(k).equals(n)) {
                continue;
            }
            BigInteger s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
            if (s.signum() != 0) {
                signature.setR(bytes32(r));
                signature.setS(bytes32(s));
                return;
            }
        }
    }

    private static long verify(ECPoint q, byte[] hash, ECCSignatureBlob signature) {
        BigInteger n = DOMAIN.getN();
        BigInteger r = new BigInteger(1, signature.getR());
        BigInteger s = new BigInteger(1, signature.getS());
        BigInteger t = r.add(s).mod(n);
        if (r.signum() == 0 || r.compareTo(n) >= 0 || s.signum() == 0 || s.compareTo(n) >= 0 || t.signum() == 0) {
            return SAR_HASHNOTEQUALERR.value();
        }
        BigInteger x = ECAlgorithms.sumOfTwoMultiplies(DOMAIN.getG(), s, q, t).normalize().getAffineXCoord().toBigInteger();
        return new BigInteger(1, hash).add(x).mod(n).equals(r) ? OK : SAR_HASHNOTEQUALERR.value();
    }

    private static RSAPrivateCrtKeyParameters rsaPrivateKey(KeyPair keyPair) throws Exception {
        return (RSAPrivateCrtKeyParameters) PrivateKeyFactory.createKey(keyPair.priKey);
    }

    private static byte[] rsa(boolean encrypt, org.bouncycastle.crypto.CipherParameters key, byte[] data) throws InvalidCipherTextException {
        PKCS1Encoding engine = new PKCS1Encoding(new RSABlindedEngine());
        engine.init(encrypt, key);
        return engine.processBlock(data, 0, data.length);
    }

    // ---- keys under the root key and the data key

    private RootKey rootKey() throws CoreException {
        RootKey root = store().root;
        if (root == null) {
            throw fail(SAR_KEYNOTFOUNTERR);
        }
        return root;
    }

    /** Opens a root key's private key with the PIN, checking it against the public key. */
    private static BigInteger rootPrivateKey(RootKey root, String pin) throws Exception {
        BigInteger d = new BigInteger(1, sm4(false, pinKey(pin, root.salt), false, root.encryptedPriKey));
        if (d.signum() == 0 || d.compareTo(DOMAIN.getN()) >= 0 || !DOMAIN.getG().multiply(d).equals(point(root.pubKey))) {
            throw fail(SAR_PININCORRECT);
        }
        return d;
    }

    private static String keyID(RootKey root) {
        return StringUtils.bytesToHexString(sm3(root.pubKey));
    }

    private static void lockRootKey(RootKey root, String pin, BigInteger d) throws InvalidCipherTextException {
        root.salt = random(16);
        root.encryptedPriKey = sm4(true, pinKey(pin, root.salt), false, bytes32(d));
    }

    private KeyPair keyPair(Container container, boolean signFlag) throws CoreException {
        KeyPair keyPair = signFlag ? container.sign : container.enc;
        if (keyPair == null) {
            throw fail(SAR_KEYNOTFOUNTERR);
        }
        return keyPair;
    }

    private KeyPair eccKeyPair(Container container, boolean signFlag) throws CoreException {
        KeyPair keyPair = keyPair(container, signFlag);
        if (keyPair.rsa) {
            throw fail(SAR_KEYNOTFOUNTERR);
        }
        return keyPair;
    }

    /** The signing private key, SM2-encrypted under the root key, which the PIN opens. */
    private BigInteger signPrivateKey(Container container, String pin) throws Exception {
        KeyPair keyPair = eccKeyPair(container, true);
        return new BigInteger(1, sm2Decrypt(rootPrivateKey(rootKey(), pin), keyPair.priKey));
    }

    /** The encryption private key, SM4-encrypted under the data key, which must be held. */
    private BigInteger encryptionPrivateKey(Container container) throws Exception {
        KeyPair keyPair = eccKeyPair(container, false);
        return new BigInteger(1, sm4(false, dataKey(), false, keyPair.priKey));
    }

    // ---- device

    public long Initialize(String dataDir, String logDir) {
        return run(() -> {
            mDataDir = dataDir;
            if (!new File(dataDir).isDirectory() && !new File(dataDir).mkdirs()) {
                return SAR_FAIL.value();
            }
            Store store = (Store) read(STORE_FILE);
            @SuppressWarnings("unchecked")
            Map<String, RootKey> escrow = (Map<String, RootKey>) read(ESCROW_FILE);
            mStore = store != null ? store : new Store();
            mEscrow = escrow != null ? escrow : new HashMap<String, RootKey>();
            mHandles.clear();
            EraseDataEncryptionKey();
            return OK;
        });
    }

    /**
     * The list is kept but nothing in this stub reads it, so no call here contacts a server; the
     * native core this stands in for works with its coop servers.
     */
    public long SetServerList(List<InetSocketAddress> list) {
        mServerList = list;
        return OK;
    }

    /** The licence check against the app's ID and secret. This stand-in always refuses. */
    public long DevAuth(String appID, String appSecret, String deviceID) {
        return SAR_FAIL.value();
    }

    public long CheckCallingAppDirectory(String appName) {
        return run(() -> {
            store();
            File dir = new File(mDataDir, appName);
            return dir.isDirectory() || dir.mkdirs() ? OK : SAR_FAIL.value();
        });
    }

    public long CheckRootKeyExistence() {
        return run(() -> {
            rootKey();
            return OK;
        });
    }

    public long GenerateRootKey(String pin) {
        return run(() -> {
            store();
            AsymmetricCipherKeyPair keyPair = generateECCKeyPair();
            RootKey root = new RootKey();
            root.pubKey = publicPoint(keyPair).getEncoded(false);
            lockRootKey(root, pin, privateValue(keyPair));
            root.encryptedDataKey = sm2Encrypt(publicPoint(keyPair), random(16));
            mStore.root = root;
            mEscrow.put(keyID(root), root);
            EraseDataEncryptionKey();
            save();
            return OK;
        });
    }

    public String GetRootKeyID() {
        return mStore == null || mStore.root == null ? "" : keyID(mStore.root);
    }

    public long ChangeRootKeyPIN(String oldPin, String newPin) {
        return run(() -> {
            RootKey root = rootKey();
            lockRootKey(root, newPin, rootPrivateKey(root, oldPin));
            mEscrow.put(keyID(root), root);
            save();
            return OK;
        });
    }

    /**
     * The key comes from the escrow file kept beside the store, which GenerateRootKey and
     * ChangeRootKeyPIN fill, rather than from a coop server; the match is on the hex of SM3 of the
     * public key, lower-cased.
     */
    public long RecoveryRootKey(String pin, String keyID) {
        return run(() -> {
            store();
            RootKey root = mEscrow.get(keyID.toLowerCase());
            if (root == null) {
                return SAR_KEYNOTFOUNTERR.value();
            }
            rootPrivateKey(root, pin);
            mStore.root = root;
            EraseDataEncryptionKey();
            save();
            return OK;
        });
    }

    public long CheckDataEncryptionKeyStatus() {
        return mDataKey != null ? OK : SAR_DATAKEYERR.value();
    }

    public long RecoveryDataEncryptionKey(String pin) {
        return run(() -> {
            RootKey root = rootKey();
            mDataKey = sm2Decrypt(rootPrivateKey(root, pin), root.encryptedDataKey);
            return OK;
        });
    }

    public long EraseDataEncryptionKey() {
        if (mDataKey != null) {
            java.util.Arrays.fill(mDataKey, (byte) 0);
            mDataKey = null;
        }
        return OK;
    }

    public long GenRandom(byte[] random) {
        RANDOM.nextBytes(random);
        return OK;
    }

    public long ChangeDevAuthKey(byte[] keyValue) {
        return run(() -> {
            if (keyValue.length != 16) {
                return SAR_INVALIDPARAMERR.value();
            }
            store().devAuthKey = keyValue.clone();
            save();
            return OK;
        });
    }

    public long CloseHandle(long type, long handle) {
        Open open = mHandles.get(handle);
        if (open == null || open.type.value() != type) {
            return SAR_INVALIDHANDLEERR.value();
        }
        mHandles.remove(handle);
        return OK;
    }

    public long Finalize() {
        return run(() -> {
            if (mStore != null) {
                save();
            }
            mHandles.clear();
            return EraseDataEncryptionKey();
        });
    }

    /** Handle 0 is the root key, whatever signFlag says. */
    public long ExportPublicKey(long handle, boolean signFlag, ByteArray blob) {
        return run(() -> {
            blob.setByteArray(handle == 0 ? eccBlob(point(rootKey().pubKey))
                    : publicBlob(keyPair(get(handle, ElementType.Container), signFlag)));
            return OK;
        });
    }

    public long ExtECCEncrypt(ECCPublicKeyBlob pubKey, byte[] plain, ECCCipherBlob cipher) {
        return run(() -> {
            fillCipherBlob(sm2Encrypt(point(pubKey), plain), cipher);
            return OK;
        });
    }

    /** Handle 0 is the root key; else the container's signing key. Both are opened by the PIN. */
    public long ECCDecryptBySignKeyPair(long handle, String pin, ECCCipherBlob cipher, ByteArray plain) {
        return run(() -> {
            BigInteger d = handle == 0 ? rootPrivateKey(rootKey(), pin) : signPrivateKey(get(handle, ElementType.Container), pin);
            plain.setByteArray(sm2Decrypt(d, sm2Cipher(cipher)));
            return OK;
        });
    }

    // ---- applications, PINs and files

    public long CreateApplication(String name, String adminPin, long adminRetry, String userPin, long userRetry, long rights, Handle handle) {
        return run(() -> {
            if (store().apps.containsKey(name)) {
                return SAR_APPLICATIONEXISTS.value();
            }
            App app = new App();
            app.pinHash = new String[]{pinHash(adminPin), pinHash(userPin)};
            app.maxRetry = new long[]{adminRetry, userRetry};
            app.remainRetry = app.maxRetry.clone();
            mStore.apps.put(name, app);
            save();
            return open(ElementType.Application, app, handle);
        });
    }

    public long OpenApplication(String name, Handle handle) {
        return run(() -> {
            App app = store().apps.get(name);
            return app == null ? SAR_APPLICATIONNOTEXIST.value() : open(ElementType.Application, app, handle);
        });
    }

    public long DeleteApplication(String name) {
        return run(() -> {
            if (store().apps.remove(name) == null) {
                return SAR_APPLICATIONNOTEXIST.value();
            }
            save();
            return OK;
        });
    }

    /** Lists the applications under prefix + "/", without it. */
    public long EnumApplications(String prefix, List<String> list) {
        return run(() -> {
            for (String name : store().apps.keySet()) {
                if (name.startsWith(prefix + "/")) {
                    list.add(name.substring(prefix.length() + 1));
                }
            }
            return OK;
        });
    }

    private static int pinType(long pinType) throws CoreException {
        if (pinType != 0 && pinType != 1) {
            throw fail(SAR_INVALIDPARAMERR);
        }
        return (int) pinType;
    }

    /** Checks a PIN, counting its retries down on a wrong one; reports the retries left. */
    private long checkPin(App app, int type, String pin, PLong retryCount) throws Exception {
        if (app.remainRetry[type] > 0) {
            if (app.pinHash[type].equals(pinHash(pin))) {
                app.remainRetry[type] = app.maxRetry[type];
                app.verified |= 1 << type;
            } else {
                app.remainRetry[type]--;
            }
            save();
        }
        retryCount.setValue(app.remainRetry[type]);
        if (app.remainRetry[type] == 0) {
            return SAR_PINLOCKED.value();
        }
        return app.remainRetry[type] == app.maxRetry[type] ? OK : SAR_PININCORRECT.value();
    }

    public long VerifyPIN(long handle, long pinType, String pin, PLong retryCount) {
        return run(() -> checkPin(get(handle, ElementType.Application), pinType(pinType), pin, retryCount));
    }

    public long ChangePIN(long handle, long pinType, String oldPin, String newPin, PLong retryCount) {
        return run(() -> {
            App app = get(handle, ElementType.Application);
            int type = pinType(pinType);
            long ret = checkPin(app, type, oldPin, retryCount);
            if (ret == OK) {
                app.pinHash[type] = pinHash(newPin);
                app.defaultPin[type] = false;
                save();
            }
            return ret;
        });
    }

    public long GetPINInfo(long handle, long pinType, PINInfo pinInfo) {
        return run(() -> {
            App app = get(handle, ElementType.Application);
            int type = pinType(pinType);
            pinInfo.set(app.maxRetry[type], app.remainRetry[type], app.defaultPin[type]);
            return OK;
        });
    }

    /** Resets the user PIN once the admin PIN is verified. */
    public long UnlockPIN(long handle, String adminPin, String newUserPin, PLong retryCount) {
        return run(() -> {
            App app = get(handle, ElementType.Application);
            long ret = checkPin(app, 0, adminPin, retryCount);
            if (ret == OK) {
                app.pinHash[1] = pinHash(newUserPin);
                app.remainRetry[1] = app.maxRetry[1];
                app.defaultPin[1] = false;
                save();
            }
            return ret;
        });
    }

    public long ClearSecureState(long handle) {
        return run(() -> {
            ((App) get(handle, ElementType.Application)).verified = 0;
            return OK;
        });
    }

    private AppFile file(long handle, String name) throws CoreException {
        AppFile file = ((App) get(handle, ElementType.Application)).files.get(name);
        if (file == null) {
            throw fail(SAR_FILENOTEXIST);
        }
        return file;
    }

    private static byte[] content(AppFile file, byte[] dataKey) throws InvalidCipherTextException {
        return file.content == null ? new byte[(int) file.size] : sm4(false, dataKey, true, file.content);
    }

    public long CreateFile(long handle, String name, long size, long readRights, long writeRights) {
        return run(() -> {
            App app = get(handle, ElementType.Application);
            if (app.files.containsKey(name)) {
                return SAR_FILEALREADYEXIST.value();
            }
            if (size <= 0 || size > Integer.MAX_VALUE) {
                return SAR_INVALIDPARAMERR.value();
            }
            AppFile file = new AppFile();
            file.size = size;
            file.readRights = readRights;
            file.writeRights = writeRights;
            app.files.put(name, file);
            save();
            return OK;
        });
    }

    public long DeleteFile(long handle, String name) {
        return run(() -> {
            if (((App) get(handle, ElementType.Application)).files.remove(name) == null) {
                return SAR_FILENOTEXIST.value();
            }
            save();
            return OK;
        });
    }

    public long EnumFiles(long handle, List<String> list) {
        return run(() -> {
            list.addAll(((App) get(handle, ElementType.Application)).files.keySet());
            return OK;
        });
    }

    public long GetFileInfo(long handle, String name, FileAttribute info) {
        return run(() -> {
            AppFile file = file(handle, name);
            info.set(name, file.size, file.readRights, file.writeRights);
            return OK;
        });
    }

    /** Reads up to size bytes from offset, stopping at the end of the file. */
    public long ReadFile(long handle, String name, long offset, long size, ByteArray data) {
        return run(() -> {
            AppFile file = file(handle, name);
            if (offset < 0 || offset > file.size || size < 0) {
                return SAR_INDATALENERR.value();
            }
            byte[] content = content(file, dataKey());
            data.setByteArray(Arrays.copyOfRange(content, (int) offset, (int) Math.min(file.size, offset + size)));
            return OK;
        });
    }

    public long WriteFile(long handle, String name, long offset, byte[] data, long size) {
        return run(() -> {
            AppFile file = file(handle, name);
            if (offset < 0 || size < 0 || size > data.length || offset + size > file.size) {
                return SAR_INDATALENERR.value();
            }
            byte[] dataKey = dataKey();
            byte[] content = content(file, dataKey);
            System.arraycopy(data, 0, content, (int) offset, (int) size);
            file.content = sm4(true, dataKey, true, content);
            save();
            return OK;
        });
    }

    // ---- containers and ECC

    public long CreateContainer(long handle, String name, Handle containerHandle) {
        return run(() -> {
            App app = get(handle, ElementType.Application);
            if (app.containers.containsKey(name)) {
                return SAR_CONTAINEREXISTS.value();
            }
            Container container = new Container();
            app.containers.put(name, container);
            save();
            return open(ElementType.Container, container, containerHandle);
        });
    }

    public long OpenContainer(long handle, String name, Handle containerHandle) {
        return run(() -> {
            Container container = ((App) get(handle, ElementType.Application)).containers.get(name);
            return container == null ? SAR_CONTAINERNOTEXIST.value() : open(ElementType.Container, container, containerHandle);
        });
    }

    public long DeleteContainer(long handle, String name) {
        return run(() -> {
            if (((App) get(handle, ElementType.Application)).containers.remove(name) == null) {
                return SAR_CONTAINERNOTEXIST.value();
            }
            save();
            return OK;
        });
    }

    public long EnumContainers(long handle, List<String> list) {
        return run(() -> {
            list.addAll(((App) get(handle, ElementType.Application)).containers.keySet());
            return OK;
        });
    }

    /** 0 empty, 1 RSA, 2 ECC. */
    public long GetContainerType(long handle, PLong type) {
        return run(() -> {
            Container container = get(handle, ElementType.Container);
            KeyPair keyPair = container.sign != null ? container.sign : container.enc;
            type.setValue(keyPair == null ? 0 : keyPair.rsa ? 1 : 2);
            return OK;
        });
    }

    public long ImportCertificate(long handle, boolean signFlag, byte[] cert) {
        return run(() -> {
            Container container = get(handle, ElementType.Container);
            if (signFlag) {
                container.signCert = cert.clone();
            } else {
                container.encCert = cert.clone();
            }
            save();
            return OK;
        });
    }

    public long ExportCertificate(long handle, boolean signFlag, ByteArray cert) {
        return run(() -> {
            Container container = get(handle, ElementType.Container);
            byte[] value = signFlag ? container.signCert : container.encCert;
            if (value == null) {
                return SAR_CERTNOTFOUNTERR.value();
            }
            cert.setByteArray(value.clone());
            return OK;
        });
    }

    public long CheckKeyPairExistence(long handle, boolean signFlag) {
        return run(() -> {
            keyPair(get(handle, ElementType.Container), signFlag);
            return OK;
        });
    }

    /** A signing key pair, its private key kept SM2-encrypted under the root public key. */
    public long GenECCKeyPair(long handle, long algId, ECCPublicKeyBlob pubKey) {
        return run(() -> {
            Container container = get(handle, ElementType.Container);
            if (algId != SMAlgorithm.SGD_SM2_1.value()) {
                return SAR_NOTSUPPORTYETERR.value();
            }
            ECPoint rootPoint = point(rootKey().pubKey);
            AsymmetricCipherKeyPair keyPair = generateECCKeyPair();
            container.sign = new KeyPair(false, publicPoint(keyPair).getEncoded(false), sm2Encrypt(rootPoint, bytes32(privateValue(keyPair))));
            save();
            pubKey.readFromByteArray(eccBlob(publicPoint(keyPair)));
            return OK;
        });
    }

    public long ECCSignData(long handle, String pin, byte[] hash, ECCSignatureBlob signature) {
        return run(() -> {
            sign(signPrivateKey(get(handle, ElementType.Container), pin), hash, signature);
            return OK;
        });
    }

    /** Signs SM3(Z || data), Z made with the default user ID. */
    public long ECCHashAndSignData(long handle, String pin, byte[] data, ECCSignatureBlob signature) {
        return run(() -> {
            Container container = get(handle, ElementType.Container);
            BigInteger d = signPrivateKey(container, pin);
            sign(d, sm3(z(DEFAULT_ID, point(container.sign.pubKey)), data), signature);
            return OK;
        });
    }

    public long ECCVerify(ECCPublicKeyBlob pubKey, byte[] hash, ECCSignatureBlob signature) {
        return run(() -> verify(point(pubKey), hash, signature));
    }

    public long ECCHashAndVerify(ECCPublicKeyBlob pubKey, byte[] data, ECCSignatureBlob signature) {
        return run(() -> {
            ECPoint q = point(pubKey);
            return verify(q, sm3(z(DEFAULT_ID, q), data), signature);
        });
    }

    public long ECCDecrypt(long handle, ECCCipherBlob cipher, ByteArray plain) {
        return run(() -> {
            plain.setByteArray(sm2Decrypt(encryptionPrivateKey(get(handle, ElementType.Container)), sm2Cipher(cipher)));
            return OK;
        });
    }

    /**
     * Opens the envelope with the signing private key: its cipher blob gives an SM4 key, which
     * decrypts the encryption private key. That key pair is kept under the data key.
     */
    public long ImportECCKeyPair(long handle, String pin, EnvelopedKeyBlob envelope) {
        return run(() -> {
            Container container = get(handle, ElementType.Container);
            byte[] key = sm2Decrypt(signPrivateKey(container, pin), sm2Cipher(envelope.getECCCipherBlob()));
            BigInteger d = new BigInteger(1, sm4(false, key, false, envelope.getEncryptedPriKey()));
            container.enc = new KeyPair(false, point(envelope.getPubKey()).getEncoded(false), sm4(true, dataKey(), false, bytes32(d)));
            save();
            return OK;
        });
    }

    // ---- hashes

    public long DigestInit(long algId, ECCPublicKeyBlob pubKey, byte[] id, Handle handle) {
        return run(() -> {
            if (algId != SMAlgorithm.SGD_SM3.value()) {
                return SAR_NOTSUPPORTYETERR.value();
            }
            SM3Digest digest = new SM3Digest();
            if (pubKey != null && id != null) {
                digest.update(z(id, point(pubKey)), 0, 32);
            }
            return open(ElementType.Hash, digest, handle);
        });
    }

    public long Digest(long handle, byte[] data, ByteArray hash) {
        return run(() -> {
            long ret = DigestUpdate(handle, data);
            return ret == OK ? DigestFinal(handle, hash) : ret;
        });
    }

    public long DigestUpdate(long handle, byte[] data) {
        return run(() -> {
            ((SM3Digest) get(handle, ElementType.Hash)).update(data, 0, data.length);
            return OK;
        });
    }

    public long DigestFinal(long handle, ByteArray hash) {
        return run(() -> {
            byte[] out = new byte[32];
            ((SM3Digest) get(handle, ElementType.Hash)).doFinal(out, 0);
            hash.setByteArray(out);
            return OK;
        });
    }

    // ---- session keys, MACs and agreement

    private long openSessionKey(long algId, byte[] key, Handle handle) throws CoreException {
        checkSessionAlgorithm(algId);
        return open(ElementType.SessionKey, new SessionKey(algId, key), handle);
    }

    private static void checkSessionAlgorithm(long algId) throws CoreException {
        if (algId != SMAlgorithm.SGD_SM4_ECB.value() && algId != SMAlgorithm.SGD_SM4_CBC.value()) {
            throw fail(SAR_NOTSUPPORTYETERR);
        }
    }

    /** SM4 in the key's mode; CBC takes the 16-byte IV of the parameter. */
    private static BufferedBlockCipher sessionCipher(boolean encrypt, SessionKey key, BlockCipherParam param) throws CoreException {
        BlockCipher engine = new SM4Engine();
        org.bouncycastle.crypto.CipherParameters keyParam = new KeyParameter(key.key);
        if (key.algId == SMAlgorithm.SGD_SM4_CBC.value()) {
            if (param.getIV() == null || param.getIV().length != 16) {
                throw fail(SAR_INVALIDPARAMERR);
            }
            engine = CBCBlockCipher.newInstance(engine);
            keyParam = new ParametersWithIV(keyParam, param.getIV());
        }
        BufferedBlockCipher cipher = blockCipher(engine, param.getPaddingType() == 1);
        cipher.init(encrypt, keyParam);
        return cipher;
    }

    private long initCipher(long handle, boolean encrypt, BlockCipherParam param) {
        return run(() -> {
            SessionKey key = get(handle, ElementType.SessionKey);
            BufferedBlockCipher cipher = sessionCipher(encrypt, key, param);
            if (encrypt) {
                key.encryptor = cipher;
            } else {
                key.decryptor = cipher;
            }
            return OK;
        });
    }

    /** Runs data through the initialised cipher; last finishes it. */
    private long crypt(long handle, boolean encrypt, byte[] data, boolean last, ByteArray out) {
        return run(() -> {
            SessionKey key = get(handle, ElementType.SessionKey);
            BufferedBlockCipher cipher = encrypt ? key.encryptor : key.decryptor;
            if (cipher == null) {
                return SAR_NOTINITIALIZEERR.value();
            }
            out.setByteArray(process(cipher, data, last));
            return OK;
        });
    }

    /** A new session key, SM2-encrypted to the given public key. */
    public long ECCExportSessionKey(long handle, long algId, ECCPublicKeyBlob pubKey, ECCCipherBlob cipher, Handle keyHandle) {
        return run(() -> {
            get(handle, ElementType.Container);
            checkSessionAlgorithm(algId);
            byte[] key = random(16);
            fillCipherBlob(sm2Encrypt(point(pubKey), key), cipher);
            return openSessionKey(algId, key, keyHandle);
        });
    }

    /** The wrapped key is 04 || X || Y || HASH || C, opened with the encryption private key. */
    public long ImportSessionKey(long handle, long algId, byte[] wrappedKey, Handle keyHandle) {
        return run(() -> {
            checkSessionAlgorithm(algId);
            byte[] key = sm2Decrypt(encryptionPrivateKey(get(handle, ElementType.Container)), wrappedKey);
            if (key.length != 16) {
                return SAR_INDATAERR.value();
            }
            return openSessionKey(algId, key, keyHandle);
        });
    }

    public long EncryptInit(long handle, BlockCipherParam param) {
        return initCipher(handle, true, param);
    }

    public long Encrypt(long handle, byte[] data, ByteArray cipher) {
        return crypt(handle, true, data, true, cipher);
    }

    public long EncryptUpdate(long handle, byte[] data, ByteArray cipher) {
        return crypt(handle, true, data, false, cipher);
    }

    public long EncryptFinal(long handle, ByteArray cipher) {
        return crypt(handle, true, new byte[0], true, cipher);
    }

    public long DecryptInit(long handle, BlockCipherParam param) {
        return initCipher(handle, false, param);
    }

    public long Decrypt(long handle, byte[] data, ByteArray plain) {
        return crypt(handle, false, data, true, plain);
    }

    public long DecryptUpdate(long handle, byte[] data, ByteArray plain) {
        return crypt(handle, false, data, false, plain);
    }

    public long DecryptFinal(long handle, ByteArray plain) {
        return crypt(handle, false, new byte[0], true, plain);
    }

    /** SM4 CBC-MAC of the session key, with the parameter's IV and padding. */
    public long MacInit(long handle, BlockCipherParam param, Handle macHandle) {
        return run(() -> {
            SessionKey key = get(handle, ElementType.SessionKey);
            Mac mac = new CBCBlockCipherMac(new SM4Engine(), 128, param.getPaddingType() == 1 ? new PKCS7Padding() : null);
            mac.init(new ParametersWithIV(new KeyParameter(key.key), param.getIV()));
            return open(ElementType.Mac, mac, macHandle);
        });
    }

    public long Mac(long handle, byte[] data, ByteArray mac) {
        return run(() -> {
            long ret = MacUpdate(handle, data);
            return ret == OK ? MacFinal(handle, mac) : ret;
        });
    }

    public long MacUpdate(long handle, byte[] data) {
        return run(() -> {
            ((Mac) get(handle, ElementType.Mac)).update(data, 0, data.length);
            return OK;
        });
    }

    public long MacFinal(long handle, ByteArray mac) {
        return run(() -> {
            byte[] out = new byte[16];
            ((Mac) get(handle, ElementType.Mac)).doFinal(out, 0);
            mac.setByteArray(out);
            return OK;
        });
    }

    /** SM2 key exchange of GM/T 0003 with the encryption key pair and a temporary one. */
    private static byte[] exchange(boolean sponsor, BigInteger d, AsymmetricCipherKeyPair temp, byte[] id,
                                   ECCPublicKeyBlob peerKey, ECCPublicKeyBlob peerTempKey, byte[] peerID) {
        SM2KeyExchange exchange = new SM2KeyExchange();
        exchange.init(new ParametersWithID(new SM2KeyExchangePrivateParameters(sponsor, new ECPrivateKeyParameters(d, DOMAIN),
                (ECPrivateKeyParameters) temp.getPrivate()), id));
        return exchange.calculateKey(128, new ParametersWithID(new SM2KeyExchangePublicParameters(publicKey(peerKey), publicKey(peerTempKey)), peerID));
    }

    /** The sponsor's side: a temporary key pair, whose public key is returned. */
    public long GenerateAgreementDataWithECC(long handle, long algId, ECCPublicKeyBlob tempPubKey, byte[] id, Handle agreementHandle) {
        return run(() -> {
            Container container = get(handle, ElementType.Container);
            checkSessionAlgorithm(algId);
            AsymmetricCipherKeyPair temp = generateECCKeyPair();
            tempPubKey.readFromByteArray(eccBlob(publicPoint(temp)));
            return open(ElementType.Agreement, new Agreement(container, temp, id.clone(), algId), agreementHandle);
        });
    }

    /** The responder's side: its temporary public key goes out in tempPubKey, and the key is made. */
    public long GenerateAgreementDataAndKeyWithECC(long handle, long algId, ECCPublicKeyBlob sponsorPubKey, ECCPublicKeyBlob sponsorTempPubKey,
                                                   ECCPublicKeyBlob tempPubKey, byte[] id, byte[] sponsorID, Handle keyHandle) {
        return run(() -> {
            checkSessionAlgorithm(algId);
            BigInteger d = encryptionPrivateKey(get(handle, ElementType.Container));
            AsymmetricCipherKeyPair temp = generateECCKeyPair();
            byte[] key = exchange(false, d, temp, id, sponsorPubKey, sponsorTempPubKey, sponsorID);
            tempPubKey.readFromByteArray(eccBlob(publicPoint(temp)));
            return openSessionKey(algId, key, keyHandle);
        });
    }

    /** The sponsor's key, from the responder's public keys. */
    public long GenerateKeyWithECC(long handle, ECCPublicKeyBlob pubKey, ECCPublicKeyBlob tempPubKey, byte[] id, Handle keyHandle) {
        return run(() -> {
            Agreement agreement = get(handle, ElementType.Agreement);
            BigInteger d = encryptionPrivateKey(agreement.container);
            byte[] key = exchange(true, d, agreement.tempKeyPair, agreement.id, pubKey, tempPubKey, id);
            return openSessionKey(agreement.algId, key, keyHandle);
        });
    }

    // ---- RSA

    /** A signing key pair of 1024 or 2048 bits, exponent 65537. */
    public long GenRSAKeyPair(long handle, long bits, RSAPublicKeyBlob pubKey) {
        return run(() -> {
            Container container = get(handle, ElementType.Container);
            if (bits != 1024 && bits != 2048) {
                return SAR_INVALIDPARAMERR.value();
            }
            RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
            generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), RANDOM, (int) bits, 100));
            RSAPrivateCrtKeyParameters key = (RSAPrivateCrtKeyParameters) generator.generateKeyPair().getPrivate();
            container.sign = new KeyPair(true, null, PrivateKeyInfoFactory.createPrivateKeyInfo(key).getEncoded());
            save();
            pubKey.setBitLen(bits);
            pubKey.setModulus(BigIntegers.asUnsignedByteArray(key.getModulus()));
            pubKey.setPublicExponent(BigIntegers.asUnsignedByteArray(key.getPublicExponent()));
            return OK;
        });
    }

    private static RSAKeyParameters rsaPublicKey(RSAPublicKeyBlob blob) {
        return new RSAKeyParameters(false, new BigInteger(1, blob.getModulus()), new BigInteger(1, blob.getPublicExponent()));
    }

    private RSAPrivateCrtKeyParameters rsaSignKey(long handle) throws Exception {
        KeyPair keyPair = keyPair(get(handle, ElementType.Container), true);
        if (!keyPair.rsa) {
            throw fail(SAR_KEYNOTFOUNTERR);
        }
        return rsaPrivateKey(keyPair);
    }

    /** PKCS#1 v1.5 signature over the data as given. */
    public long RSASignData(long handle, byte[] data, ByteArray signature) {
        return run(() -> {
            signature.setByteArray(rsa(true, rsaSignKey(handle), data));
            return OK;
        });
    }

    public long RSAVerify(RSAPublicKeyBlob pubKey, byte[] data, byte[] signature) {
        return run(() -> Arrays.constantTimeAreEqual(rsa(false, rsaPublicKey(pubKey), signature), data) ? OK : SAR_HASHNOTEQUALERR.value());
    }

    /** A new session key, PKCS#1 v1.5-encrypted to the given public key into data. */
    public long RSAExportSessionKey(long handle, long algId, RSAPublicKeyBlob pubKey, byte[] data, Handle keyHandle) {
        return run(() -> {
            get(handle, ElementType.Container);
            checkSessionAlgorithm(algId);
            byte[] key = random(16);
            byte[] wrapped = rsa(true, new ParametersWithRandom(rsaPublicKey(pubKey), RANDOM), key);
            if (data.length < wrapped.length) {
                return SAR_BUFFERTOOSMALL.value();
            }
            System.arraycopy(wrapped, 0, data, 0, wrapped.length);
            return openSessionKey(algId, key, keyHandle);
        });
    }

    /**
     * wrappedKey is an SM4 key encrypted to the container's RSA signing key; encryptedData the
     * PKCS#8 private key under it (symAlgId, PKCS#5 padding, a zero IV for CBC). It becomes the
     * encryption key pair.
     */
    public long ImportRSAKeyPair(long handle, long symAlgId, byte[] wrappedKey, byte[] encryptedData) {
        return run(() -> {
            Container container = get(handle, ElementType.Container);
            checkSessionAlgorithm(symAlgId);
            SessionKey key = new SessionKey(symAlgId, rsa(false, rsaSignKey(handle), wrappedKey));
            BlockCipherParam param = new BlockCipherParam();
            param.setIV(new byte[16]);
            param.setPaddingType(1);
            KeyPair keyPair = new KeyPair(true, null, process(sessionCipher(false, key, param), encryptedData, true));
            rsaPrivateKey(keyPair);
            container.enc = keyPair;
            save();
            return OK;
        });
    }
}
