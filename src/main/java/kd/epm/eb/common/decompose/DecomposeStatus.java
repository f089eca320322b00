/*
 * Names two decomposition states, with the codes "0" and "1" and display names.
 */
package kd.epm.eb.common.decompose;

public enum DecomposeStatus {
    NOT_DECOMPOSED("0", "未分解"),
    DECOMPOSED("1", "已分解");

    private final String code;
    private final String name;

    DecomposeStatus(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Turns the int into decimal text and compares it with each code. For example, 1 gives the
     * DECOMPOSED name, while 2 matches no code and gives "" rather than null.
     */
    public static String getTextByValue(int value) {
        for (DecomposeStatus e : values()) {
            if (e.code.equals(String.valueOf(value))) {
                return e.name;
            }
        }
        return "";
    }
}
