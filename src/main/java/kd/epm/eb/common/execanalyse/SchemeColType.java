/*
 * Four column kinds, each holding a lowercase code in a private field.
 */
package kd.epm.eb.common.execanalyse;

public enum SchemeColType {
    PRESET("preset"),
    DEFCol("defcol"),
    FORMULA("formula"),
    NUMCOL("numcol");

    private final String number;

    SchemeColType(String number) {
        this.number = number;
    }
}
