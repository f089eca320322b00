/*
 * Packs and unpacks texts through one shared instance. unCompress reads a Base64 text of gzipped
 * UTF-8 JSON into an object of the given type, while the deflater and inflater methods are a
 * matching pair over raw zlib bytes. Each I/O failure is rethrown as an unchecked
 * IllegalStateException, and readAll gathers a stream's bytes for both readers.
 */
package kd.epm.eb.common.utils.compress;

import java.io.InputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import com.alibaba.fastjson.JSON;

/** Packed texts: JSON gzipped in Base64, and texts deflated to bytes. */
public class CompressUtils {
    private static final CompressUtils INSTANCE = new CompressUtils();

    public static CompressUtils get() {
        return INSTANCE;
    }

    /** The object of a Base64 text of gzipped JSON. */
    public <T> T unCompress(String text, Class<T> type) {
        // Null or empty text yields null rather than a decode error.
        if (text == null || text.isEmpty()) {
            return null;
        }
        // The Base64 decoding happens outside the catch, so malformed text fails with
        // IllegalArgumentException, not the wrapped IOException.
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8), type);
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public byte[] compressByDeflater(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the deflater stream at the end of the try writes the last compressed block, so
        // the bytes are taken only after it.
        try (DeflaterOutputStream out = new DeflaterOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return bytes.toByteArray();
    }

    public String unCompressByInflater(byte[] data) {
        try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(data))) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // read waits for at least one byte or the end of the stream, so a result of zero or less
        // ends the loop only at the end of data.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
