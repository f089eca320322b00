package kd.epm.eb.common.utils;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.utils.compress.NewGzipUtils;

/** Details shown in a detail form, passed through the page cache as packed JSON. */
public class CommonShowDetail implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The tables of the detail by key. */
    private final Map<String, CommonShowDetailEntry> entryMap = new LinkedHashMap<>();
    /** The caption of each table by key. */
    private final Map<String, String> aliasMap = new LinkedHashMap<>();

    public Map<String, CommonShowDetailEntry> getEntryMap() {
        return entryMap;
    }

    public Map<String, String> getAliasMap() {
        return aliasMap;
    }

    public static String compressDetail(Object details) {
        return NewGzipUtils.compressToBase64(SerializationUtils.toJsonString(details));
    }

    /** The JSON of the details. */
    public static String unCompressDetail(String packed) {
        return NewGzipUtils.unCompressFormBase64(packed);
    }
}
