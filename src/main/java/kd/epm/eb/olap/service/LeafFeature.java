package kd.epm.eb.olap.service;

public enum LeafFeature {

    LEAF, ALL, NOTLEAF;

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public static LeafFeature of(String arg0) {
        throw new UnsupportedOperationException("of");
    }
}
