/*
 * Lists the sources a custom dimension can import members from, each keyed by an entity number and
 * paired with a group entity number. getDefinedSourceEnum maps an entity number back to its
 * source.
 */
package kd.epm.eb.common.enums.dimensionEnums;

public enum DefinedImpSourceEnum {
    assistant("bos_assistantdata_detail", "assistant", "bos_assistantdatagroup"),
    /**
     * Country has no group entity, so getGroupEntityNum returns an empty string for it.
     */
    country("bd_country", "country", "");

    private final String code;
    private final String name;
    private final String groupEntityNum;

    DefinedImpSourceEnum(String code, String name, String groupEntityNum) {
        this.code = code;
        this.name = name;
        this.groupEntityNum = groupEntityNum;
    }

    public String getEntityNum() {
        return code;
    }

    public String getGroupEntityNum() {
        return groupEntityNum;
    }

    static DefinedImpSourceEnum of(String code) {
        for (DefinedImpSourceEnum e : values()) {
            // The match is exact and case-sensitive; an unknown or null entity number yields null.
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Returns the same entity number as getEntityNum.
     */
    public String getEntitytNum() {
        return code;
    }

    public static DefinedImpSourceEnum getDefinedSourceEnum(String entityNum) {
        return of(entityNum);
    }

    /** Whether the source's data are kept per organisation. */
    public static boolean isOrgFilter(String entityNum) {
        // Only bos_assistantdata_detail answers true; bd_country, unknown and null numbers answer
        // false.
        return assistant.code.equals(entityNum);
    }
}
