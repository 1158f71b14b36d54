/*
 * Supplies primitives for lease handling: URL-safe unpadded base64 with strict decoding, SHA-256
 * hashing and hex, PBKDF2 password derivation and comparison, Ed25519 verification of
 * payload.signature tokens, and window checks on lease and offline times. verify depends on unb64
 * for both token parts and on publicKey for the key layout it checks. The two validTime overloads
 * compare in seconds, while offlineTime uses MAX_OFFLINE in milliseconds.
 */
package com.taldeza.pos.erp;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.bouncycastle.math.ec.rfc8032.Ed25519;

final class LeaseCrypto {
    static final SecureRandom RNG = new SecureRandom();
    static final long MAX_OFFLINE = java.util.concurrent.TimeUnit.DAYS.toMillis(90);
    static final String PUBLIC_KEY = "MCowBQYDK2VwAyEA/zSFrxUn+T+LNoHsd3O8oq1n+Gc1KnCVTDU5ssQ1hbA=";
    static String b64(byte[] data) { return Base64.getUrlEncoder().withoutPadding().encodeToString(data); }
    /**
     * The regex rejects padding, the standard base64 alphabet and the empty string; re-encoding
     * rejects strings that decode but are not the canonical form of their bytes.
     */
    static byte[] unb64(String value) { if (!value.matches("[A-Za-z0-9_-]+")) throw new IllegalArgumentException("Invalid encoding"); byte[] data = Base64.getUrlDecoder().decode(value); if (!b64(data).equals(value)) throw new IllegalArgumentException("Noncanonical encoding"); return data; }
    static byte[] random(int bytes) { byte[] output = new byte[bytes]; RNG.nextBytes(output); return output; }
    static byte[] hash(byte[] value) throws Exception { return MessageDigest.getInstance("SHA-256").digest(value); }
    static String hex(byte[] value) { StringBuilder output = new StringBuilder(); for (byte item : value) output.append(String.format(Locale.ROOT, "%02x", item & 255)); return output.toString(); }
    /**
     * Identities are lowercased with the root locale before hashing, so differently cased
     * identities map to the same account key.
     */
    static String account(String salt, String identity) throws Exception { return "account:" + hex(hash((salt + "\n" + identity.toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8))); }
    static byte[] derive(String password, byte[] salt) throws Exception {
        // The salt must be exactly 32 bytes and the password 1 to 1024 characters.
        if (salt.length != 32 || password.isEmpty() || password.length() > 1024) throw new IllegalArgumentException("Invalid credentials");
        PBEKeySpec specification = new PBEKeySpec(password.toCharArray(), salt, 210000, 256);
        // The finally block clears the password copy held by the spec even when key generation
        // throws.
        try { SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256"); return factory.generateSecret(specification).getEncoded(); }
        finally { specification.clearPassword(); }
    }
    static boolean passwordMatches(String password, String saltHex, String expectedHex) throws Exception {
        // Both the salt and the expected key are decoded as URL-safe base64 despite their
        // parameter names; a key of a different length simply fails the comparison.
        byte[] actual = derive(password, unb64(saltHex)); byte[] expected = unb64(expectedHex);
        return MessageDigest.isEqual(actual, expected);
    }
    static byte[] verify(String token, byte[] publicKey) throws Exception {
        // The length cap limits work before any decoding; split with -1 keeps empty parts, so
        // "abc." yields an empty signature that unb64 rejects.
        if (token == null || token.length() > 16384) throw new SecurityException("Invalid lease");
        String[] parts = token.split("\\.", -1); if (parts.length != 2) throw new SecurityException("Invalid lease");
        byte[] payload = unb64(parts[0]); byte[] signature = unb64(parts[1]);
        if (signature.length != 64) throw new SecurityException("Invalid signature");
        // The key must be 44 bytes: the fixed 12-byte prefix decoded here followed by the 32-byte
        // raw Ed25519 key.
        byte[] spki = Base64.getDecoder().decode("MCowBQYDK2VwAyEA"); if (publicKey.length != 44 || !Arrays.equals(spki, Arrays.copyOf(publicKey, 12))) throw new SecurityException("Invalid Ed25519 key");
        byte[] encodedPublic = Arrays.copyOfRange(publicKey, 12, 44);
        // The encoded point is fully validated before the signature is checked, and any failure
        // surfaces as the same SecurityException.
        if (!Ed25519.validatePublicKeyFull(encodedPublic, 0) || !Ed25519.verify(signature, 0, encodedPublic, 0, payload, 0, payload.length)) throw new SecurityException("License signature invalid");
        return payload;
    }
    static byte[] publicKey() { return Base64.getDecoder().decode(PUBLIC_KEY); }
    static boolean validTime(long issued, long expires, long now) { return validTime(issued, expires, now, 7); }
    /**
     * For example, anchor 1000, trustedRead 2000 and time 3000 pass if 3000-1000 is at most 90
     * days in milliseconds; a time earlier than trustedRead fails.
     */
    static boolean offlineTime(long anchor, long trustedRead, long time) { return anchor > 0 && trustedRead >= anchor && time >= trustedRead && time - anchor <= MAX_OFFLINE; }
    /**
     * Only 7, 30 or 90 days are allowed; the lease may last at most max×86400 seconds, now may be
     * up to 60 seconds before issued, and now must be strictly before expires.
     */
    static boolean validTime(long issued, long expires, long now, int max) { return (max == 7 || max == 30 || max == 90) && issued > 0 && expires > issued && expires - issued <= max * 86400L && now >= issued - 60 && now < expires; }
}
