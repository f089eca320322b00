/*
 * Enumerates eight ways to show a member, combining name, short name, long name, number and long
 * number, each with its lowercase code.
 */
package kd.epm.eb.common.applybill;

public enum MemberShowType {
    LONG_NAME_NUMBER("long_name_number"),
    NAME("name"),
    NAME_NUMBER("name_number"),
    SIMPNAME("simpname"),
    SIMPNAME_NUMBER("simpname_number"),
    LONG_NAME("long_name"),
    NUMBER("number"),
    LONG_NUMBER("long_number");

    private final String number;

    MemberShowType(String number) {
        this.number = number;
    }
}
