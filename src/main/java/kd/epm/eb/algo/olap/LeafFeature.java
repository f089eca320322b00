package kd.epm.eb.algo.olap;

/**
 * Which members of a dimension a rule runs on: leaves only, non-leaves only, or all.
 */
public enum LeafFeature {
    LEAF,
    NOTLEAF,
    ALL;

    public String getNumber() {
        return name();
    }

    /** The value of a stored number; ALL when the number is empty or unknown. */
    public static LeafFeature of(String number) {
        if (number != null) {
            for (LeafFeature value : values()) {
                if (value.name().equalsIgnoreCase(number.trim())) {
                    return value;
                }
            }
        }
        return ALL;
    }
}
