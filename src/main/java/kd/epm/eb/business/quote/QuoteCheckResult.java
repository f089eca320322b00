package kd.epm.eb.business.quote;

/**
 * The answer of a reference check: whether anything refers to the checked objects, and the text
 * that lists what does.
 */
public class QuoteCheckResult {

    private final boolean hasQuote;
    private final String msg;

    public QuoteCheckResult(boolean hasQuote, String msg) {
        this.hasQuote = hasQuote;
        this.msg = msg;
    }

    public boolean isHasQuote() {
        return hasQuote;
    }

    public String getMsg() {
        return msg;
    }
}
