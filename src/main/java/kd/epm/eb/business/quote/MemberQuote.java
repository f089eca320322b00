/*
 * Answers the reference checks described by CheckQuote. ids widens the checked ids with member
 * descendants, query reads the matching reference records minus the excluded kinds of resource,
 * and result groups those records by resource name into a message, with the model's report
 * processes added for members when asked. checkDataQuote returns only the referred ids. An empty
 * id set queries nothing and gives a result with hasQuote false and an empty message.
 */
package kd.epm.eb.business.quote;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;

/**
 * Reference checks on the reference records (entity eb_member_quote: model, dimension, dataset,
 * view, memberid, membernumber, membertype = type name, resource = resource code, resourceid,
 * quotenumber, quotename), and, when asked for, on the reports made for the members.
 */
public class MemberQuote {

    static final String QUOTE = "eb_member_quote";

    private static final MemberQuote INSTANCE = new MemberQuote();

    public static MemberQuote get() {
        return INSTANCE;
    }

    /** Whether anything refers to the objects, with what does. */
    public QuoteCheckResult checkQuoteResult(CheckQuote quote) {
        // Report processes are searched when either checkReport or dataCheck is set.
        return result(quote, quote.isCheckReport() || quote.isDataCheck());
    }

    /** Like checkQuoteResult, and the reports made for the members count too. */
    public QuoteCheckResult checkQuoteDataResult(CheckQuote quote) {
        return result(quote, true);
    }

    /** The objects (of the checked ones) that something refers to. */
    public Set<Long> checkDataQuote(CheckQuote quote) {
        Set<Long> referred = new LinkedHashSet<>();
        // With checkChild set, the ids include descendants, so the returned set may hold
        // descendant ids that the caller did not pass.
        for (DynamicObject row : query(quote, ids(quote))) {
            referred.add(row.getLong("memberid"));
        }
        return referred;
    }

    private QuoteCheckResult result(CheckQuote quote, boolean withReports) {
        Set<Long> ids = ids(quote);
        Map<String, Set<String>> byResource = new LinkedHashMap<>();
        for (DynamicObject row : query(quote, ids)) {
            MemberQuoteResourceEnum resource = MemberQuoteResourceEnum.getEnumByIndex(row.getInt("resource"));
            // A resource code with no enum falls under the MemberQuote_0 text instead of being
            // dropped.
            String name = resource == null ? ResManager.loadKDString("其他", "MemberQuote_0", "epm-eb-business") : resource.getName();
            String quoteName = row.getString("quotename");
            // Each resource name keeps a set of "number name" entries in first-seen order, so a
            // referrer recorded twice is listed once; a null quotename leaves the number alone.
            byResource.computeIfAbsent(name, k -> new LinkedHashSet<>())
                    .add(row.getString("quotenumber") + (quoteName == null ? "" : " " + quoteName));
        }
        // Reports are searched only for members and a non-empty id set; a report process matches
        // when its entity, period, version or datatype is one of the ids within the model.
        if (withReports && quote.getType() == MemberTypeEnum.MEMBER && !ids.isEmpty()) {
            QFilter filter = new QFilter("model", "=", quote.getModelId()).and(new QFilter("entity", "in", ids)
                    .or("period", "in", ids).or("version", "in", ids).or("datatype", "in", ids));
            for (DynamicObject report : QueryServiceHelper.query("eb_reportprocess", "id,template.number,template.name", new QFilter[]{filter})) {
                byResource.computeIfAbsent(ResManager.loadKDString("报表", "MemberQuote_1", "epm-eb-business"), k -> new LinkedHashSet<>())
                        .add(report.getString("template.number") + " " + report.getString("template.name"));
            }
        }
        if (byResource.isEmpty()) {
            return new QuoteCheckResult(false, "");
        }
        List<String> lines = new ArrayList<>();
        // The message has one line per resource name, e.g. "Rule: R01 Budget, R02", with the lines
        // joined by newlines.
        byResource.forEach((resource, quotes) -> lines.add(resource + ": " + String.join(", ", quotes)));
        return new QuoteCheckResult(true, String.join("\n", lines));
    }

    private List<DynamicObject> query(CheckQuote quote, Set<Long> ids) {
        List<DynamicObject> rows = new ArrayList<>();
        // An empty id set returns no rows without running any query.
        if (ids.isEmpty()) {
            return rows;
        }
        // membertype is stored as the enum's name, so the filter compares name() and not a code.
        QFilter filter = new QFilter("model", "=", quote.getModelId()).and("membertype", "=", quote.getType().name())
                .and("memberid", "in", ids);
        // A null or 0 dimension searches every dimension of the model.
        if (quote.getDimensionId() != null && quote.getDimensionId() != 0L) {
            filter.and("dimension", "=", quote.getDimensionId());
        }
        // The view filter applies only when onlyCurrView is set and a view id is set; viewId
        // defaults to 0.
        if (quote.isOnlyCurrView() && quote.getViewId() != 0L) {
            filter.and("view", "=", quote.getViewId());
        }
        // A datasetId of 0 (the default) means any dataset.
        if (quote.getDatasetId() != 0L) {
            filter.and("dataset", "=", quote.getDatasetId());
        }
        for (DynamicObject row : QueryServiceHelper.query(QUOTE, "memberid,resource,resourceid,quotenumber,quotename",
                new QFilter[]{filter}, "resource,quotenumber")) {
            MemberQuoteResourceEnum resource = MemberQuoteResourceEnum.getEnumByIndex(row.getInt("resource"));
            // Rows with an unknown resource code are always kept, since excludes can hold only
            // enum values.
            if (resource == null || !quote.getExcludes().contains(resource)) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** The checked ids, with the members' descendants when asked for. */
    private Set<Long> ids(CheckQuote quote) {
        Set<Long> ids = new LinkedHashSet<>(quote.getIds());
        // Descendants are added only for MEMBER checks with checkChild set and a dimension id; in
        // every other case a copy of the ids is returned.
        if (!quote.isCheckChild() || quote.getType() != MemberTypeEnum.MEMBER || quote.getDimensionId() == null) {
            return ids;
        }
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(quote.getModelId());
        Dimension dimension = cache.getDimension(quote.getDimensionId());
        if (dimension == null) {
            return ids;
        }
        for (Long id : quote.getIds()) {
            // Each member is looked up in the check's view (0 by default); an id not found adds no
            // children but stays in the set.
            Member member = cache.getMember(dimension.getNumber(), quote.getViewId(), id);
            if (member != null) {
                for (Member child : cache.getChildren(member, true)) {
                    ids.add(child.getId());
                }
            }
        }
        return ids;
    }
}
