package kd.epm.eb.business.quote;

/**
 * Reference checks of templates: whether schemes, tasks or rules refer to them.
 */
public class QuoteCheck {

    private static final QuoteCheck INSTANCE = new QuoteCheck();

    public static QuoteCheck get() {
        return INSTANCE;
    }

    /** Whether anything refers to the templates, with what does. */
    public QuoteCheckResult checkQuoteResult(CheckQuote quote) {
        return MemberQuote.get().checkQuoteResult(quote);
    }
}
