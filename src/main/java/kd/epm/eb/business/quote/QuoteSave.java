/*
 * Rebuilds reference records for a batch of quotes in three steps: it gathers each quote's
 * resource, grouped by resource type, and builds one row per member id; then it deletes the stored
 * rows of every gathered resource; then it saves the new rows. Deleting before saving keeps the
 * new rows from being removed along with the old ones.
 */
package kd.epm.eb.business.quote;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;

/**
 * Saves reference records (eb_member_quote): the records of each resource (its type, resource, and
 * its id, resourceid) are replaced by the given ones, one record per referenced member; a template's
 * records name it by its number and name (quotenumber, quotename).
 */
public class QuoteSave {

    private static final QuoteSave INSTANCE = new QuoteSave();

    public static QuoteSave get() {
        return INSTANCE;
    }

    public void save(List<MemberQuoteDao> quotes) {
        // A null or empty list returns at once, leaving the stored records untouched.
        if (quotes == null || quotes.isEmpty()) {
            return;
        }
        Map<Integer, Set<Long>> resources = new LinkedHashMap<>();
        List<DynamicObject> rows = new ArrayList<>();
        for (MemberQuoteDao quote : quotes) {
            Integer resource = Integer.valueOf(quote.getResourceType().getType());
            // The resource is recorded before the member-id check, so a quote whose member ids are
            // null still has its resource's stored records deleted and gets none back; a template
            // quote with no members, for example, clears that template's references.
            resources.computeIfAbsent(resource, type -> new LinkedHashSet<>()).add(quote.getResourceId());
            Map<Long, Long> views = quote.getMemberViewMap();
            if (quote.getMemberIds() == null) {
                continue;
            }
            // Only template quotes look up a number and name; if no template row matches, queryOne
            // gives null and the rows leave quotenumber and quotename unset.
            DynamicObject template = quote.getResourceType() != MemberQuoteResourceEnum.Template ? null
                    : QueryServiceHelper.queryOne("eb_templateentity", "number,name", new QFilter("id", "=", quote.getResourceId()).toArray());
            for (Long memberId : quote.getMemberIds()) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(MemberQuote.QUOTE);
                row.set("model", quote.getModelId());
                row.set("dimension", quote.getDimensionId());
                row.set("dataset", quote.getDatasetId());
                row.set("resource", resource);
                row.set("resourceid", quote.getResourceId());
                row.set("memberid", memberId);
                // A member missing from the view map, or a null map, stores a null view.
                row.set("view", views == null ? null : views.get(memberId));
                row.set("membertype", quote.getMemberType().name());
                if (template != null) {
                    row.set("quotenumber", template.getString("number"));
                    row.set("quotename", template.getString("name"));
                }
                rows.add(row);
            }
        }
        for (Map.Entry<Integer, Set<Long>> resource : resources.entrySet()) {
            // One delete per resource type, covering all ids gathered for that type.
            DeleteServiceHelper.delete(MemberQuote.QUOTE, new QFilter[]{new QFilter("resource", "=", resource.getKey()),
                    new QFilter("resourceid", "in", resource.getValue())});
        }
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }
}
