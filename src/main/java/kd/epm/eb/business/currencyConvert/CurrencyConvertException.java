package kd.epm.eb.business.currencyConvert;

/**
 * A currency conversion that cannot be done; the message says why.
 */
public class CurrencyConvertException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public CurrencyConvertException(String message) {
        super(message);
    }

    public CurrencyConvertException(String message, Throwable cause) {
        super(message, cause);
    }
}
