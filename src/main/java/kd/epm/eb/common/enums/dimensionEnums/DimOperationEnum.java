package kd.epm.eb.common.enums.dimensionEnums;

public enum DimOperationEnum {
    ALL("all", "all", "btn_addmember,btn_delmember,btn_upmove,btn_downmove,btn_cut,btn_paste,btn_enable,btn_disable");

    private final String code;
    private final String name;
    private final String keys;

    DimOperationEnum(String code, String name, String keys) {
        this.code = code;
        this.name = name;
        this.keys = keys;
    }

    public String[] getOperateKeys() {
        return keys.split(",");
    }

    /** The member buttons of the page (BaseDimensionManager's); "noButton" (a view that is not an analysis view) has none. */
    public static String[] getOperateKeys(Long modelId, String entityNumber) {
        return "noButton".equals(entityNumber) ? new String[0] : ALL.getOperateKeys();
    }
}
