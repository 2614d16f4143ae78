/*
 * Converts between a UUID and its text form for object keys: uuidToBase64 writes both halves
 * big-endian into 16 bytes and encodes them, and uuidFromBase64 reverses that.
 */
package kafka.utils;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.UUID;

/**
 * UUIDs as the URL-safe base64 of their 16 bytes, without padding.
 */
public class CoreUtils {
    public static UUID uuidFromBase64(String str) {
        // Fewer than 16 decoded bytes make getLong throw.
        ByteBuffer buffer = ByteBuffer.wrap(Base64.getUrlDecoder().decode(str));
        return new UUID(buffer.getLong(), buffer.getLong());
    }

    public static String uuidToBase64(UUID uuid) {
        ByteBuffer buffer = ByteBuffer.allocate(16);
        buffer.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        // Without padding, 16 bytes encode to 22 characters, and the URL alphabet uses - and _ in
        // place of + and /, so no slash can split the key.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(buffer.array());
    }
}
