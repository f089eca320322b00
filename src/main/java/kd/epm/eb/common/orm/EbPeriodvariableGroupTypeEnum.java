/*
 * Gives each group type its stored codes: YEAR gets "1" and "2", and PERIOD gets "3" and "4".
 */
package kd.epm.eb.common.orm;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 期间变量的分组类型（eb_periodvariable.grouptype）与其取值
 */
public enum EbPeriodvariableGroupTypeEnum {
    YEAR("1", "2"),
    PERIOD("3", "4");

    private final List<String> valueStringList;

    EbPeriodvariableGroupTypeEnum(String... values) {
        // The list is unmodifiable, so add or remove on it throws UnsupportedOperationException.
        this.valueStringList = Collections.unmodifiableList(Arrays.asList(values));
    }

    public List<String> getValueStringList() {
        return valueStringList;
    }
}
