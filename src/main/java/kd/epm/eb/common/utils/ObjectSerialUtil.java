/*
 * Turns a Serializable object graph into Base64 text with Java serialization, and turns such text
 * back into an object. Null goes to null, and null or empty text comes back as null. Stream and
 * class-loading errors are rethrown as IllegalStateException.
 */
package kd.epm.eb.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

/** Java serialization of an object to a Base64 text (e.g. for the page cache), and back. */
public class ObjectSerialUtil {

    public static String toByteSerialized(Object value) {
        if (value == null) {
            return null;
        }
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
             ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // A graph that holds something not Serializable fails here with
            // NotSerializableException, which is an IOException.
            out.writeObject(value);
            out.flush();
            // Flushing first puts the object stream's buffered bytes into the array before it is
            // read.
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T deSerializedBytes(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        // Text that is not valid Base64 makes the decoder throw IllegalArgumentException, which
        // this method does not catch.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            // The cast is unchecked, so a wrong T fails only where the caller uses the result.
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
