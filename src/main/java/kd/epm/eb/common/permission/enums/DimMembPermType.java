/*
 * Names the kinds of permission a dimension member can carry, each a single bit of a one-byte
 * permission value, with its group and checkbox key. hasPerm and setPermValue read and write those
 * bits, and getPermTypeListByGroup picks the kinds of one group.
 */
package kd.epm.eb.common.permission.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * 维度成员权限的种类。一个成员的权限值为一个字节，每种权限占一位；boxKey 为权限表中该权限的复选框
 */
public enum DimMembPermType {
    READ((byte) 0x01, "read_box", PermGroupEnum.DATA),
    WRITE((byte) 0x02, "write_box", PermGroupEnum.DATA),
    /** 数据权限下级成员同样适用 */
    DATAPERMEXTENDS((byte) 0x04, "datapermextends_box", PermGroupEnum.DATA),
    /** 可把权限授予他人 */
    GIVE((byte) 0x08, "give_box", PermGroupEnum.MANAGE),
    MANAGER((byte) 0x10, "manager_box", PermGroupEnum.MANAGE);

    private final byte mask;
    private final String boxKey;
    private final PermGroupEnum group;

    DimMembPermType(byte mask, String boxKey, PermGroupEnum group) {
        this.mask = mask;
        this.boxKey = boxKey;
        this.group = group;
    }

    public String getBoxKey() {
        return boxKey;
    }

    /** 是否为数据权限 */
    public boolean isDataPerm() {
        return group == PermGroupEnum.DATA;
    }

    /** 权限值中是否有本权限 */
    public boolean hasPerm(byte permValue) {
        // Nonzero when the bit is set: with WRITE (0x02), a value of 0x03 gives 0x02 and so true,
        // while 0x05 gives 0 and so false.
        return (permValue & mask) != 0;
    }

    /** 在权限值中设上或去掉本权限，返回新值 */
    public byte setPermValue(byte permValue, boolean has) {
        // Only this kind's bit changes: READ on 0x06 with has true gives 0x07, and WRITE on 0x07
        // with has false gives 0x05.
        return (byte) (has ? permValue | mask : permValue & ~mask);
    }

    /** 某组的权限种类（新的可改列表） */
    public static List<DimMembPermType> getPermTypeListByGroup(PermGroupEnum group) {
        // A new list each call, in declaration order: DATA gives READ, WRITE, DATAPERMEXTENDS;
        // MANAGE gives GIVE, MANAGER.
        List<DimMembPermType> list = new ArrayList<>();
        for (DimMembPermType type : values()) {
            if (type.group == group) {
                list.add(type);
            }
        }
        return list;
    }
}
