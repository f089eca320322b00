/*
 * Two user kinds whose getCode returns "user" or "usergroup".
 */
package kd.epm.eb.common.templateperm;

public enum UserTypeEnum {
    USER("user"),
    USERGROUP("usergroup");

    private final String number;

    UserTypeEnum(String number) {
        this.number = number;
    }

    public String getCode() {
        return number;
    }
}
