package kd.epm.eb.common.examine.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;

/** Texts of the examine check reports. */
public class ExamineReportUtils {

    /**
     * The dimension range of a check result as it reads: "dimension name: member name" for each
     * dimension of the range (dimension number to member number), joined by "; ". A dimension or
     * member that the model no longer has shows its number.
     */
    public static String getDimRangeString(Map<String, String> rangeMap, IModelCacheHelper modelCacheHelper) {
        List<String> parts = new ArrayList<>(rangeMap.size());
        for (Map.Entry<String, String> entry : rangeMap.entrySet()) {
            Dimension dimension = modelCacheHelper.getDimension(entry.getKey());
            Member member = dimension == null ? null : dimension.getMember(entry.getValue());
            parts.add((dimension == null ? entry.getKey() : dimension.getName()) + ": "
                    + (member == null ? entry.getValue() : member.getName()));
        }
        return String.join("; ", parts);
    }
}
