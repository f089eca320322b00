package kd.epm.eb.business.erp.quote;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * What distribution schemes refer to (entity eb_erp_disschemequote: scheme, model, strategy,
 * view, bizid): the templates, dimensions and views a scheme distributes may not be deleted.
 */
public class ErpDisSchemeQuote {

    public static final String ENTITY = "eb_erp_disschemequote";

    private ErpDisSchemeQuote() {
    }

    /** Whether a scheme of the model distributes members of the view. */
    public static boolean queryViewQuote(Long modelId, Long viewId) {
        return QueryServiceHelper.exists(ENTITY, new QFilter[]{new QFilter("model", "=", modelId).and("view", "=", viewId)});
    }

    /**
     * Object id to the schemes that refer to it, for the objects of one strategy ("template",
     * "dimension"); a view id of 0 means any view.
     */
    public static Map<Long, Set<Long>> queryQuote(Long modelId, String strategy, Long viewId, Collection<Long> bizIds) {
        Map<Long, Set<Long>> quotes = new HashMap<>(16);
        if (bizIds == null || bizIds.isEmpty()) {
            return quotes;
        }
        QFilter filter = new QFilter("model", "=", modelId).and("strategy", "=", strategy).and("bizid", "in", bizIds);
        if (viewId != null && viewId != 0L) {
            filter.and("view", "=", viewId);
        }
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "scheme,bizid", new QFilter[]{filter})) {
            quotes.computeIfAbsent(row.getLong("bizid"), k -> new LinkedHashSet<>()).add(row.getLong("scheme"));
        }
        return quotes;
    }
}
