/*
 * Turns the members a template model names into reference quotes held by one template resource.
 * Each dimension key in the template's quote members is looked up in the model cache. The named
 * members are then resolved through that dimension's view, or view 0 when the template sets none,
 * giving one quote whose member ids all map to that view. Dimensions unknown to the cache, or with
 * no names or no resolved members, give no quote, and the result is never null.
 */
package kd.epm.eb.business.quote.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.spread.template.ITemplateModel;

/**
 * The members a template refers to, as reference records of the template: one per dimension,
 * with the members (by the template's views) the template names.
 */
public class QuoteTemplateBuilder {

    /**
     * Single shared instance; the class holds no other fields.
     */
    private static final QuoteTemplateBuilder INSTANCE = new QuoteTemplateBuilder();

    public static QuoteTemplateBuilder get() {
        return INSTANCE;
    }

    public List<MemberQuoteDao> build(Long modelId, Long datasetId, ITemplateModel templateModel, Long resourceId, IModelCacheHelper modelCache) {
        List<MemberQuoteDao> quotes = new ArrayList<>();
        Map<String, Collection<String>> members = templateModel.retrieveQuoteMembers();
        // Null quote members give an empty list, not null.
        if (members == null) {
            return quotes;
        }
        // A missing view map is treated as empty, so every dimension falls back to view 0 below.
        Map<String, Long> views = templateModel.getDimemsionViews() == null ? new HashMap<>() : templateModel.getDimemsionViews();
        for (Map.Entry<String, Collection<String>> entry : members.entrySet()) {
            Dimension dimension = modelCache.getDimension(entry.getKey());
            if (dimension == null || entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            // 0L is used when the template sets no view for this dimension and is passed to the
            // cache as it is.
            Long viewId = views.getOrDefault(entry.getKey(), 0L);
            List<Long> memberIds = new ArrayList<>();
            Map<Long, Long> memberViews = new HashMap<>();
            for (Member member : modelCache.getMembers(entry.getKey(), viewId, entry.getValue())) {
                memberIds.add(member.getId());
                // Every member of one dimension gets the same view id.
                memberViews.put(member.getId(), viewId);
            }
            if (memberIds.isEmpty()) {
                continue;
            }
            MemberQuoteDao quote = new MemberQuoteDao(modelId, datasetId, dimension.getId(), memberIds,
                    MemberQuoteResourceEnum.Template, resourceId);
            // Member views go in through getMemberViewMap; QuoteSave reads that map to set each
            // row's view.
            quote.getMemberViewMap().putAll(memberViews);
            quotes.add(quote);
        }
        return quotes;
    }
}
