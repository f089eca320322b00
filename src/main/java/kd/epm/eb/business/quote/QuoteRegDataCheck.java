/*
 * Checks business rules: it takes MemberQuote's result and adds the control registrations of the
 * model whose rule is one of the checked ids. Those registrations are listed as one extra line
 * after any references found, and their presence alone makes hasQuote true.
 */
package kd.epm.eb.business.quote;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reference checks of business rules: the reference records, and the control registrations
 * (eb_bgcontrolbizreg: model, rule) that use the rules.
 */
public class QuoteRegDataCheck {

    private static final QuoteRegDataCheck INSTANCE = new QuoteRegDataCheck();

    public static QuoteRegDataCheck get() {
        return INSTANCE;
    }

    /** Whether anything refers to the rules, with what does. */
    public QuoteCheckResult checkQuoteResult(CheckQuote quote) {
        QuoteCheckResult result = MemberQuote.get().checkQuoteResult(quote);
        Set<String> registrations = new LinkedHashSet<>();
        // With no ids the registration query is skipped and MemberQuote's result is returned as it
        // is.
        if (!quote.getIds().isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query("eb_bgcontrolbizreg", "number,name",
                    new QFilter[]{new QFilter("model", "=", quote.getModelId()).and("rule", "in", quote.getIds())})) {
                registrations.add(row.getString("number") + " " + row.getString("name"));
            }
        }
        if (registrations.isEmpty()) {
            return result;
        }
        String line = ResManager.loadKDString("控制登记", "QuoteRegDataCheck_0", "epm-eb-business") + ": " + String.join(", ", registrations);
        // When MemberQuote found nothing, its empty message is dropped so that the registration
        // line stands alone; otherwise the line goes after it on a new line.
        String msg = result.isHasQuote() ? result.getMsg() + "\n" + line : line;
        return new QuoteCheckResult(true, msg);
    }
}
