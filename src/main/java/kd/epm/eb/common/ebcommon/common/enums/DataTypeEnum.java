/*
 * Mirrors two constants of the common DataTypeEnum by name.
 */
package kd.epm.eb.common.ebcommon.common.enums;

/**
 * 属性值的数据类型；oIndex 为成员的 datatype（即 kd.epm.eb.common.enums.DataTypeEnum）
 */
public enum DataTypeEnum {
    DATETP,
    ENUMTP;

    /**
     * A name absent from the common enum makes valueOf throw IllegalArgumentException.
     */
    public String getOIndex() {
        return kd.epm.eb.common.enums.DataTypeEnum.valueOf(name()).getOIndex();
    }
}
