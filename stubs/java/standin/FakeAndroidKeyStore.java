/*
 * Stand-in for the Android Keystore ("AndroidKeyStore" JCA provider), which Robolectric lacks.
 * Software only: EC keys made by the JVM's own EC provider from the KeyGenParameterSpec (alias,
 * curve), each kept with a self-signed X.509 certificate under its alias, as the real keystore
 * does. Test code (and the start command) call install() inside each Robolectric sandbox; the app
 * never installs it.
 */
package standin;

import android.security.keystore.KeyGenParameterSpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FakeAndroidKeyStore extends Provider {
    private static final Map<String, KeyStore.PrivateKeyEntry> KEYS = new ConcurrentHashMap<>();

    private FakeAndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "software stand-in for the Android Keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.EC", Generator.class.getName());
    }

    /**
     * Registers a fresh, empty keystore in this sandbox, replacing one an earlier sandbox left.
     * Added last, as on a device, so plain "EC" and "SHA256withECDSA" requests stay with the
     * platform providers.
     */
    public static void install() {
        Security.removeProvider("AndroidKeyStore");
        KEYS.clear();
        Security.addProvider(new FakeAndroidKeyStore());
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override public void initialize(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("AndroidKeyStore keys need a KeyGenParameterSpec");
        }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec expected");
            spec = (KeyGenParameterSpec) params;
        }

        /**
         * Only the alias and the algorithm parameter spec are read from the KeyGenParameterSpec,
         * so purposes, digests, validity dates and user-authentication settings are ignored here,
         * whereas the Android Keystore enforces them. The private key returned is also an ordinary
         * software key whose encoding can be read, unlike a keystore-backed key.
         */
        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
                AlgorithmParameterSpec curve = spec.getAlgorithmParameterSpec();
                ec.initialize(curve != null ? curve : new ECGenParameterSpec("secp256r1"));
                KeyPair pair = ec.generateKeyPair();
                KEYS.put(spec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[] {selfSigned(pair)}));
                return pair;
            } catch (GeneralSecurityException e) {
                throw new ProviderException(e);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { KeyStore.PrivateKeyEntry e = KEYS.get(alias); return e == null ? null : e.getPrivateKey(); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { KeyStore.PrivateKeyEntry e = KEYS.get(alias); return e == null ? null : e.getCertificateChain(); }
        @Override public Certificate engineGetCertificate(String alias) { KeyStore.PrivateKeyEntry e = KEYS.get(alias); return e == null ? null : e.getCertificate(); }
        /**
         * This gives the current time on every call, whereas the Android Keystore reports when the
         * entry was created.
         */
        @Override public Date engineGetCreationDate(String alias) { return KEYS.containsKey(alias) ? new Date() : null; }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) { return KEYS.get(alias); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            if (!(key instanceof PrivateKey) || chain == null || chain.length == 0) throw new KeyStoreException("a private key with its certificate chain is expected");
            KEYS.put(alias, new KeyStore.PrivateKeyEntry((PrivateKey) key, chain));
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException { throw new KeyStoreException("not supported"); }
        /**
         * Trusted-certificate entries are refused here, and engineIsCertificateEntry always
         * answers false, whereas the Android Keystore can store and report certificate-only
         * entries.
         */
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException { throw new KeyStoreException("not supported"); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(new ArrayList<>(KEYS.keySet())); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, KeyStore.PrivateKeyEntry> e : KEYS.entrySet()) if (e.getValue().getCertificate().equals(cert)) return e.getKey();
            return null;
        }
        /**
         * Both methods ignore their arguments and do nothing. The Android Keystore instead throws
         * when it is given an input stream to load from or an output stream to store into.
         */
        @Override public void engineStore(OutputStream stream, char[] password) {}
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }

    /** A v1 certificate for CN=fake, valid 1970..2048, signed with the key pair's own private key. */
    private static Certificate selfSigned(KeyPair pair) throws GeneralSecurityException {
        byte[] ecdsaWithSha256 = tlv(0x30, tlv(0x06, new byte[] {0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 0x04, 0x03, 0x02}));
        byte[] commonName = tlv(0x06, new byte[] {0x55, 0x04, 0x03});
        byte[] name = tlv(0x30, tlv(0x31, tlv(0x30, commonName, tlv(0x0c, "fake".getBytes(StandardCharsets.UTF_8)))));
        byte[] validity = tlv(0x30, tlv(0x17, "700101000000Z".getBytes(StandardCharsets.US_ASCII)), tlv(0x17, "480101000000Z".getBytes(StandardCharsets.US_ASCII)));
        byte[] body = tlv(0x30, tlv(0x02, new byte[] {1}), ecdsaWithSha256, name, validity, name, pair.getPublic().getEncoded());
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(pair.getPrivate());
        signer.update(body);
        byte[] signature = signer.sign();
        byte[] bitString = new byte[signature.length + 1];
        System.arraycopy(signature, 0, bitString, 1, signature.length);
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(tlv(0x30, body, ecdsaWithSha256, tlv(0x03, bitString))));
    }

    /** One DER tag-length-value with the parts as its value. */
    private static byte[] tlv(int tag, byte[]... parts) {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        for (byte[] part : parts) value.writeBytes(part);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int n = value.size();
        if (n >= 0x100) { out.write(0x82); out.write(n >> 8); out.write(n & 0xff); }
        else if (n >= 0x80) { out.write(0x81); out.write(n); }
        else out.write(n);
        out.writeBytes(value.toByteArray());
        return out.toByteArray();
    }
}
