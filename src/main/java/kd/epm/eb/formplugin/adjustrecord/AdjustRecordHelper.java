package kd.epm.eb.formplugin.adjustrecord;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.MembersKey;

/** The adjust records of report cells: what was changed in a cell, kept per report. */
public class AdjustRecordHelper {

    /** The key of a cell: its member of each dimension, in the dimensions' order. */
    public static MembersKey getMembersKey(Map<String, String> memberMap, List<Dimension> dimensions) {
        Object[] members = new Object[dimensions.size()];
        for (int i = 0; i < members.length; i++) {
            members[i] = memberMap.get(dimensions.get(i).getNumber());
        }
        return new MembersKey(members);
    }
}
