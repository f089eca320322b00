/*
 * Callers of a POI export, rpa "1" and report "2", with no accessors.
 */
package kd.epm.eb.common.enums;

public enum POIExportCallerEnum {
    RPA("1", "rpa"),
    REPORT("2", "report");

    private final String code;
    private final String name;

    POIExportCallerEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }
}
