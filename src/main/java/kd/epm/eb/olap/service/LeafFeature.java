package kd.epm.eb.olap.service;

/** Which members of a rule's left side a rule runs on: leaves only, non-leaves only, or all. */
public enum LeafFeature {

    LEAF("LEAF", "叶子"), ALL("ALL", "全部"), NOTLEAF("NOTLEAF", "非叶子");

    private final String number;
    private final String featureName;

    LeafFeature(String number, String featureName) {
        this.number = number;
        this.featureName = featureName;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return featureName;
    }

    /** The feature of a number (or constant name); ALL when blank or unknown. */
    public static LeafFeature of(String number) {
        if (number != null) {
            for (LeafFeature f : values()) {
                if (f.number.equalsIgnoreCase(number.trim()) || f.name().equalsIgnoreCase(number.trim())) {
                    return f;
                }
            }
        }
        return ALL;
    }
}
