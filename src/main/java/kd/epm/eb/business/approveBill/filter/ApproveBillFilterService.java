package kd.epm.eb.business.approveBill.filter;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;

/**
 * The filter of the approve bill list for one query type and tab: among the model's candidate
 * bills, all of them ("0"), those the user created ("1"), or those the user handles ("2").
 */
public class ApproveBillFilterService {

    static final String ALL = "0";
    static final String MINE = "1";
    static final String TO_HANDLE = "2";

    private final String qryType;
    private final String tabType;

    ApproveBillFilterService(String qryType, String tabType) {
        this.qryType = qryType == null ? ALL : qryType;
        this.tabType = tabType;
    }

    /** The bills of the candidates that this query shows. */
    public QFilter getQFilter(Long modelId, List<String> billIds) {
        QFilter filter = new QFilter("id", "in", billIds.stream().map(Long::valueOf).toArray());
        filter.and("modelid", "=", modelId);
        long userId = RequestContext.get().getCurrUserId();
        if (MINE.equals(qryType)) {
            filter.and("creater", "=", userId);
        } else if (TO_HANDLE.equals(qryType) || "pending".equals(tabType) && !ALL.equals(qryType)) {
            filter.and("handlers", "=", userId);
        }
        return filter;
    }
}
