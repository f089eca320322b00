/*
 * A thin service that hands saves to QuoteSave's singleton and runs deletes directly on
 * eb_member_quote.
 */
package kd.epm.eb.business.service;

import java.util.Collection;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.quote.QuoteSave;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;

/**
 * 成员引用服务（预算应用的服务，经 DispatchServiceHelper 调用）：保存、删除资源对成员的引用记录
 * （实体 eb_member_quote：resource = 资源类型编码，resourceid = 资源 id）
 */
public class MemberQuoteService {

    /** 保存引用：每个资源原有的引用记录换成给出的记录 */
    public void save(List<MemberQuoteDao> quotes) {
        QuoteSave.get().save(quotes);
    }

    /** 删除这些资源（类型为 MemberQuoteResourceEnum 的编码）的引用记录 */
    public void delete(String resourceType, Collection<Long> resourceIds) {
        // Null or empty ids return early, so no delete with an empty in-filter is issued.
        if (resourceIds == null || resourceIds.isEmpty()) {
            return;
        }
        // resourceType must be a decimal integer string, for example "3" matches resource 3;
        // anything else makes Integer.valueOf throw NumberFormatException.
        DeleteServiceHelper.delete("eb_member_quote", new QFilter[]{new QFilter("resource", "=", Integer.valueOf(resourceType))
                .and("resourceid", "in", resourceIds)});
    }
}
