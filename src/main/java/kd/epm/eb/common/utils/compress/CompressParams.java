package kd.epm.eb.common.utils.compress;

import java.io.Serializable;

/** Which properties of tree nodes are kept when a tree is packed, and which of them are packed as ids. */
public class CompressParams implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String[] properties;
    private final String[] compressProperties;

    private CompressParams(String[] properties, String[] compressProperties) {
        this.properties = properties;
        this.compressProperties = compressProperties;
    }

    public static CompressParams asDefault(String[] properties, String[] compressProperties) {
        return new CompressParams(properties.clone(), compressProperties.clone());
    }

    public String[] getProperties() {
        return properties.clone();
    }

    public String[] getCompressProperties() {
        return compressProperties.clone();
    }
}
