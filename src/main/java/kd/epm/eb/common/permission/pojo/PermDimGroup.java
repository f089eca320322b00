/*
 * Describes one combination of dimensions that permissions may be granted on: its short-number
 * string, its dimensions as basedata, a display name and the dimension numbers.
 */
package kd.epm.eb.common.permission.pojo;

import java.util.List;

import kd.epm.eb.common.pojo.BasedataPojo;

public class PermDimGroup {
    private String dimShortNumStr;
    private List<BasedataPojo> dimGroup;
    private String name;
    private List<String> dimNums;

    public PermDimGroup(String dimShortNumStr, List<BasedataPojo> dimGroup, String name, List<String> dimNums) {
        this.dimShortNumStr = dimShortNumStr;
        this.dimGroup = dimGroup;
        this.name = name;
        this.dimNums = dimNums;
    }

    public String getDimShortNumStr() {
        return dimShortNumStr;
    }

    public List<BasedataPojo> getDimGroup() {
        return dimGroup;
    }

    public String getName() {
        return name;
    }

    /**
     * PermDimCheck compares these numbers as a set, so their order and any duplicates do not
     * matter to it.
     */
    public List<String> getDimNums() {
        return dimNums;
    }
}
