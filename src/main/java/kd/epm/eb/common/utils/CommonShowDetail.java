package kd.epm.eb.common.utils;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.utils.compress.NewGzipUtils;

/** Details shown in a detail form, passed through the page cache as packed JSON. */
public class CommonShowDetail {

    public static String compressDetail(Object details) {
        return NewGzipUtils.compressToBase64(SerializationUtils.toJsonString(details));
    }

    /** The JSON of the details. */
    public static String unCompressDetail(String packed) {
        return NewGzipUtils.unCompressFormBase64(packed);
    }
}
