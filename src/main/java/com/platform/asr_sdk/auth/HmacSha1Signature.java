/*
 * Computes raw HMAC-SHA1 bytes through javax.crypto, turning its checked security exceptions into
 * an unchecked IllegalStateException.
 */
package com.platform.asr_sdk.auth;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacSha1Signature {
    private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";

    /**
     * The HMAC-SHA1 of data (UTF-8) under key (UTF-8).
     */
    public static byte[] calculateRFC2104HMAC(String data, String key) {
        try {
            // A new Mac per call, so concurrent calls share no state.
            Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), HMAC_SHA1_ALGORITHM));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
