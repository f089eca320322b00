/*
 * Turns a Serializable object into a Base64 text of its gzipped Java serialization and back;
 * compress and unCompress are short names for the same pair, and null input, or empty text, gives
 * null.
 */
package kd.epm.eb.common.utils.compress;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Objects to a short text and back: Java serialization, gzip, Base64 (e.g. for the page cache). */
public class NewGzipUtils {

    public static String compressToBase64(Object value) {
        if (value == null) {
            return null;
        }
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            // The inner stream is closed before the bytes are read, which writes the gzip trailer;
            // reading inside it would give an incomplete stream.
            try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes))) {
                out.writeObject(value);
            }
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T unCompressFormBase64(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(
                new ByteArrayInputStream(Base64.getDecoder().decode(text))))) {
            // The cast is unchecked, so a wrong target type fails only where the caller uses the
            // result, with ClassCastException.
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static String compress(Object value) {
        return compressToBase64(value);
    }

    public static <T> T unCompress(String text) {
        return unCompressFormBase64(text);
    }
}
