/*
 * Adds to the common ObjectSerialUtil GZip compression into Base64 text and fastjson parsing with
 * a TypeReference for generic targets.
 */
package kd.epm.eb.common.ebcommon.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

/**
 * 对象与文本之间的转换：Java 序列化后 Base64（kd.epm.eb.common.utils.ObjectSerialUtil），GZip 压缩，JSON 解析
 */
public class ObjectSerialUtil extends kd.epm.eb.common.utils.ObjectSerialUtil {

    /** GZip 压缩后 Base64 */
    public static String compress4GZip(String text) {
        // A null text gives null, while an empty text still gives the Base64 of a GZip header and
        // trailer.
        if (text == null) {
            return null;
        }
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            // The inner try closes the GZip stream first, so its trailer is flushed into bytes
            // before toByteArray reads them.
            try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
                gzip.write(text.getBytes(StandardCharsets.UTF_8));
            }
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            // IOException is rethrown unchecked, so callers need no throws clause.
            throw new IllegalArgumentException(e);
        }
    }

    public static <T> T parseObject(String json, TypeReference<T> type, Feature... features) {
        return JSON.parseObject(json, type, features);
    }
}
