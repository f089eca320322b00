package kd.epm.eb.common.lazytree.versionCopy;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.params.ParamServiceHelper;

/** Paging of a version copy: how much data one run copies, and the pages of members that keep within it. */
public final class VersionCopyUtils {

    /** System parameter: cube values copied in one run. */
    private static final String DATA_CNT_PARAM = "versioncopy_datacnt";
    private static final long DEFAULT_DATA_CNT = 1000000L;

    private VersionCopyUtils() {
    }

    /** The number of values one run copies (system parameter, 1,000,000 by default). */
    public static Long getConfigDataCnt() {
        String value = ParamServiceHelper.queryParam(DATA_CNT_PARAM, null);
        try {
            return value == null || value.trim().isEmpty() ? DEFAULT_DATA_CNT : Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return DEFAULT_DATA_CNT;
        }
    }

    /**
     * Groups the members of the paging dimension, each given with its count of values, in order,
     * into pages whose counts add up to at most the limit; a member over the limit gets a page of its own.
     */
    public static List<List<String>> getDistinctPageList(List<Pair<String, Long>> counts, Long limit) {
        List<List<String>> pages = new ArrayList<>();
        List<String> page = new ArrayList<>();
        long sum = 0;
        long max = limit == null || limit <= 0 ? Long.MAX_VALUE : limit;
        for (Pair<String, Long> count : counts) {
            long n = count.getRight() == null ? 0 : count.getRight();
            if (!page.isEmpty() && sum + n > max) {
                pages.add(page);
                page = new ArrayList<>();
                sum = 0;
            }
            page.add(count.getLeft());
            sum += n;
        }
        if (!page.isEmpty()) {
            pages.add(page);
        }
        return pages;
    }

    /**
     * The name shown for a member condition: the member's name in the dimension (and view, when
     * given); the condition's own name (or number) when the member is not found.
     */
    public static String getMemberConditionName(Dimension dimension, Long viewId, MemberCondition condition) {
        if (condition == null) {
            return "";
        }
        Member member = null;
        if (dimension != null && condition.getNumber() != null) {
            member = viewId != null && viewId != 0L ? dimension.getMember(viewId, condition.getNumber())
                    : dimension.getMember(condition.getNumber());
        }
        if (member != null && member.getName() != null) {
            return member.getName();
        }
        return condition.getName() != null ? condition.getName() : condition.getNumber();
    }
}
