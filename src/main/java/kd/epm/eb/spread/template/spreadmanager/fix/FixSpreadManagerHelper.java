package kd.epm.eb.spread.template.spreadmanager.fix;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

/** The floating entries of the areas of a fixed report. */
public class FixSpreadManagerHelper {

    /**
     * The range members (with their scopes and exclusions) of a floating dimension in the float
     * range floatSeq of the area (its index: the area's first cell, or its whole range).
     */
    public static Set<IDimensionMember> getFloatRangeMember(String dimNumber, String areaIndex, Integer floatSeq, Object spreadManager) {
        Set<IDimensionMember> members = new LinkedHashSet<>();
        if (!(spreadManager instanceof FixSpreadManager) || areaIndex == null) {
            return members;
        }
        for (Map.Entry<String, Map<String, Map<Integer, List<IRowColDimensionEntry>>>> area
                : ((FixSpreadManager) spreadManager).getAreaFloatDimEntryMap(false).entrySet()) {
            if (!area.getKey().equals(areaIndex) && !area.getKey().startsWith(areaIndex + ":")) {
                continue;
            }
            Map<Integer, List<IRowColDimensionEntry>> bySeq = area.getValue().get(dimNumber);
            List<IRowColDimensionEntry> entries = bySeq == null ? null : bySeq.get(floatSeq == null ? 0 : floatSeq);
            if (entries != null) {
                entries.forEach(entry -> members.addAll(entry.getMembers()));
            }
        }
        return members;
    }
}
