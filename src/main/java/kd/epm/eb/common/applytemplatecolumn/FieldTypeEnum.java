/*
 * Lists the two field kinds of grid columns, each with its lowercase code.
 */
package kd.epm.eb.common.applytemplatecolumn;

public enum FieldTypeEnum {
    EnumField("enumfield"),
    TextField("textfield");

    private final String number;

    FieldTypeEnum(String number) {
        this.number = number;
    }
}
