/*
 * Names two integration directions, input and output, each with the code "1" or "2" and a display
 * name. getCode and getVal both return the code.
 */
package kd.epm.eb.common.dataintegration;

public enum DataIntegrationType {
    INPUT("1", "集成输入"),
    OUTPUT("2", "集成输出");

    private final String code;
    private final String name;

    DataIntegrationType(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    /**
     * Scans the constants in order and compares each code with the value. For example, "2" gives
     * OUTPUT, while an unknown code or a null value gives null.
     */
    public static DataIntegrationType getTypeByVal(String value) {
        for (DataIntegrationType e : values()) {
            if (e.code.equals(value)) {
                return e;
            }
        }
        return null;
    }

    public String getVal() {
        return code;
    }
}
