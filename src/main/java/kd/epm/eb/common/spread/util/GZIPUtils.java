/*
 * Compresses text with gzip, carries the result as standard Base64, and reverses that.
 * zipAndBase64 encodes the text as UTF-8 before compressing. unZipAndBase64 decodes the Base64,
 * ungzips it through uncompress and reads the bytes as UTF-8. I/O failures are rethrown as
 * UncheckedIOException.
 */
package kd.epm.eb.common.spread.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

/** Gzip compression of strings, carried as Base64 text. */
public final class GZIPUtils {

    private GZIPUtils() {
    }

    /** Gzips the UTF-8 text and returns it as Base64; null and empty stay as they are. */
    public static String zipAndBase64(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The try block closes the gzip stream before the bytes are taken below. Closing writes
        // the gzip trailer, and without it the output could not be uncompressed.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /** The reverse of zipAndBase64. */
    public static String unZipAndBase64(String base64) {
        if (base64 == null || base64.isEmpty()) {
            return base64;
        }
        // Text that is not valid Base64 makes the decoder throw IllegalArgumentException. Bytes
        // that are not gzip make uncompress throw UncheckedIOException.
        return new String(uncompress(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    /** Ungzips the bytes. */
    public static byte[] uncompress(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return bytes;
        }
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            // Reads until the gzip stream ends, so the whole uncompressed content is held in
            // memory.
            return IOUtils.toByteArray(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
