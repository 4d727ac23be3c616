/*
 * Helpers that turn base64 text, optionally wrapped as a data URL, into bytes or into an estimate
 * of the decoded byte count. Both decode and decodeSize first strip any data-URL header via
 * normalize.
 */
package id.devcode.common.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class Base64Utils {

    public static String normalize(String base64) {
        if (base64 == null) {
            return null;
        }

        String raw = base64.trim();
        int comma = raw.indexOf(',');

        // Only a "data:" prefix followed by a comma drops the header, so
        // "data:image/png;base64,AAAA" keeps "AAAA", while plain text that contains a comma is
        // kept whole.
        if (raw.startsWith("data:") && comma > -1) {
            raw = raw.substring(comma + 1);
        }

        return raw;
    }

    public static byte[] decode(String base64) {
        try {
            if (base64 == null || base64.isEmpty()) {
                return new byte[0];
            }
            return Base64.getDecoder().decode(normalize(base64).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid base64 string", e);
        }
    }

    public static long decodeSize(String base64) {
        if (base64 == null || base64.isEmpty()) {
            return 0;
        }

        String normalized = normalize(base64);

        // base64 is about 4/3 of the original size
        long estimatedDecoded = normalized.length() * 3L / 4L;

        // padding
        int padding = 0;
        if (normalized.endsWith("==")) {
            padding = 2;
        } else if (normalized.endsWith("=")) {
            padding = 1;
        }

        // Example: 12 characters ending in "==" give 12*3/4 = 9, minus 2 for padding = 7 bytes.
        return Math.max(0, estimatedDecoded - padding);
    }
}
