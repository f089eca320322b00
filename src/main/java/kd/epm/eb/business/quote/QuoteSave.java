package kd.epm.eb.business.quote;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;

/**
 * Saves reference records (eb_member_quote): the records of each resource are replaced by the
 * given ones, one record per referenced member.
 */
public class QuoteSave {

    private static final QuoteSave INSTANCE = new QuoteSave();

    public static QuoteSave get() {
        return INSTANCE;
    }

    public void save(List<MemberQuoteDao> quotes) {
        if (quotes == null || quotes.isEmpty()) {
            return;
        }
        Set<Long> resources = new LinkedHashSet<>();
        List<DynamicObject> rows = new ArrayList<>();
        for (MemberQuoteDao quote : quotes) {
            resources.add(quote.getResourceId());
            Map<Long, Long> views = quote.getMemberViewMap();
            if (quote.getMemberIds() == null) {
                continue;
            }
            for (Long memberId : quote.getMemberIds()) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(MemberQuote.QUOTE);
                row.set("dimension", quote.getDimensionId());
                row.set("dataset", quote.getDatasetId());
                row.set("resourceid", quote.getResourceId());
                row.set("memberid", memberId);
                row.set("view", views == null ? null : views.get(memberId));
                row.set("membertype", MemberTypeEnum.MEMBER.name());
                rows.add(row);
            }
        }
        DeleteServiceHelper.delete(MemberQuote.QUOTE, new QFilter[]{new QFilter("resourceid", "in", resources)});
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }
}
