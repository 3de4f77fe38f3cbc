package me.quameren.shotiq.hub;

import java.util.Arrays;

import org.bouncycastle.math.ec.rfc8032.Ed25519;

/**
 * Verifies the trusted-time signature: Ed25519 over the raw payload, with the pinned key given as
 * an X.509 SPKI (the 12-byte Ed25519 algorithm header followed by the 32-byte key).
 */
final class MarketplaceTimeSignature {
    private static final byte[] ED25519_SPKI_PREFIX = {0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00};
    private MarketplaceTimeSignature() {}
    static boolean verify(byte[] spki, byte[] payload, byte[] signature) {
        if (spki == null || payload == null || signature == null || signature.length != 64 || spki.length != ED25519_SPKI_PREFIX.length + 32 || !Arrays.equals(Arrays.copyOf(spki, ED25519_SPKI_PREFIX.length), ED25519_SPKI_PREFIX)) return false;
        try { return Ed25519.verify(signature, 0, spki, ED25519_SPKI_PREFIX.length, payload, 0, payload.length); } catch (RuntimeException invalidKey) { return false; }
    }
}
