/*
 * Two iteration break kinds, child loop "1" and all loop "2", with no accessors.
 */
package kd.epm.eb.common.enums;

public enum IterateBreakType {
    CHILDLOOP("1", "childloop"),
    ALLLOOP("2", "allloop");

    private final String code;
    private final String name;

    IterateBreakType(String code, String name) {
        this.code = code;
        this.name = name;
    }
}
