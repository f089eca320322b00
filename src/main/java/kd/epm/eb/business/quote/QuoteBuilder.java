package kd.epm.eb.business.quote;

import java.util.Collections;
import java.util.Set;

import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;

/**
 * Builds reference checks.
 */
public class QuoteBuilder {

    private QuoteBuilder() {
    }

    /** A check of members of a dimension. */
    public static CheckQuote build(Long modelId, Long dimensionId, Set<Long> memberIds) {
        return new CheckQuote(modelId, dimensionId, memberIds, MemberTypeEnum.MEMBER);
    }

    /** A check of objects of a type. */
    public static CheckQuote build(Long modelId, Long dimensionId, Set<Long> ids, MemberTypeEnum type) {
        return new CheckQuote(modelId, dimensionId, ids, type);
    }

    /** A check of one object (a view, view group, dimension or dataset); a view is also the view looked in. */
    public static CheckQuote build(Long modelId, Long dimensionId, Long id, MemberTypeEnum type) {
        CheckQuote quote = new CheckQuote(modelId, dimensionId, Collections.singleton(id), type);
        if (type == MemberTypeEnum.VIEW) {
            quote.setViewId(id);
        }
        return quote;
    }

    /** A check of objects of a type in a view. */
    public static CheckQuote build(Long modelId, Long dimensionId, Long viewId, Set<Long> ids, MemberTypeEnum type) {
        CheckQuote quote = new CheckQuote(modelId, dimensionId, ids, type);
        quote.setViewId(viewId);
        return quote;
    }
}
