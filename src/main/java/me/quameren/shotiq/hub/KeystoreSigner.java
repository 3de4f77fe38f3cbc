/*
 * Every public method first makes sure the key exists, then opens the Keystore again to sign with
 * the private key or to read the public key. The same SPKI bytes produce both the base64url public
 * key and the hex key id.
 */
package me.quameren.shotiq.hub;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;

/**
 * The device signing key: one EC P-256 key in the Android Keystore, made on first use. The key
 * id is the SHA-256 hex of its X.509 SPKI, as the Marketplace registration derives it.
 */
public class KeystoreSigner {
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String ALIAS = "shotiq_device_signing_ec_p256";

    public void ensureKeyExists() throws Exception {
        // The class-wide lock makes the alias check and generation one step across instances, so
        // two threads in this process cannot both generate a key.
        synchronized (KeystoreSigner.class) {
            if (keyStore().containsAlias(ALIAS)) return;
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE);
            // The key can only sign, with SHA-256 digests, on the secp256r1 curve.
            generator.initialize(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build());
            generator.generateKeyPair();
        }
    }

    /** DER-encoded SHA256withECDSA signature over data. */
    public byte[] signSha256WithEcdsa(byte[] data) throws Exception {
        ensureKeyExists();
        Signature signature = Signature.getInstance("SHA256withECDSA");
        // Keystore keys take no password, so null is passed.
        signature.initSign((PrivateKey) keyStore().getKey(ALIAS, null));
        signature.update(data);
        return signature.sign();
    }

    public String getPublicKeySpkiBase64Url() throws Exception {
        return MarketplaceAnchorProtocol.b64(spki());
    }

    public String getKeyId() throws Exception {
        return HashUtil.sha256HexOfBytes(spki());
    }

    private byte[] spki() throws Exception {
        ensureKeyExists();
        // The public key comes from the certificate the Keystore stores with the pair. getEncoded
        // returns its X.509 SubjectPublicKeyInfo DER bytes.
        return keyStore().getCertificate(ALIAS).getPublicKey().getEncoded();
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore store = KeyStore.getInstance(KEYSTORE);
        // The AndroidKeyStore must be loaded with null before use. A new instance is made on each
        // call.
        store.load(null);
        return store;
    }
}
