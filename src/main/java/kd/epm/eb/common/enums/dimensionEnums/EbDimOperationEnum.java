package kd.epm.eb.common.enums.dimensionEnums;

public enum EbDimOperationEnum {
    ALL("all", "all", "btn_add,btn_addchild,btn_edit,btn_delete,btn_copy,btn_paste,btn_enable,btn_disable,btn_import,btn_export,btn_moveup,btn_movedown");

    private final String code;
    private final String name;
    private final String keys;

    EbDimOperationEnum(String code, String name, String keys) {
        this.code = code;
        this.name = name;
        this.keys = keys;
    }

    public String[] getOperateKeys() {
        return keys.split(",");
    }

    /** The operations on the members of a dimension's tree. */
    public static String[] getOperateKeys(String entityNumber) {
        return ALL.getOperateKeys();
    }
}
