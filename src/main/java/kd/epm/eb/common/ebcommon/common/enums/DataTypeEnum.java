package kd.epm.eb.common.ebcommon.common.enums;

/**
 * 属性值的数据类型；oIndex 为其存储序号
 */
public enum DataTypeEnum {
    TEXTTP(0),
    NUMBERTP(1),
    DATETP(2),
    ENUMTP(3);

    private final int oIndex;

    DataTypeEnum(int oIndex) {
        this.oIndex = oIndex;
    }

    public int getOIndex() {
        return oIndex;
    }
}
