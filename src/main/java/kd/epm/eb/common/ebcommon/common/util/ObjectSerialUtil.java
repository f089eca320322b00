package kd.epm.eb.common.ebcommon.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

/**
 * 对象与文本之间的转换：Java 序列化后 Base64，GZip 压缩，JSON 解析
 */
public class ObjectSerialUtil {

    /** Java 序列化后 Base64；null 为 null */
    public static String toByteSerialized(Object value) {
        if (value == null) {
            return null;
        }
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
             ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
            out.flush();
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** toByteSerialized 的逆；空文本为 null */
    @SuppressWarnings("unchecked")
    public static <T> T deSerializedBytes(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** GZip 压缩后 Base64 */
    public static String compress4GZip(String text) {
        if (text == null) {
            return null;
        }
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
                gzip.write(text.getBytes(StandardCharsets.UTF_8));
            }
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static <T> T parseObject(String json, TypeReference<T> type, Feature... features) {
        return JSON.parseObject(json, type, features);
    }
}
