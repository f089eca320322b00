/*
 * Has one pattern, FLOAT, whose code "float" is private.
 */
package kd.epm.eb.common.entity.memberF7;

public enum F7PatternEnum {
    FLOAT("float");

    private final String number;

    F7PatternEnum(String number) {
        this.number = number;
    }
}
