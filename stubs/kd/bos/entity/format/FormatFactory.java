// Stand-in for the host platform: makes the java.text formats of a kind of value for a user's formats.
package kd.bos.entity.format;

import java.text.DecimalFormat;
import java.text.Format;

public final class FormatFactory {
    private FormatFactory() {
    }

    /** The factory of a kind of format; the stand-in knows the currency format. */
    public static FormatFactory get(FormatTypes type) {
        if (type != FormatTypes.Currency) {
            throw new IllegalArgumentException("format " + type);
        }
        return new FormatFactory();
    }

    /** A currency format: the symbol, grouped digits, the user's number of decimals. */
    public Format getFormat(FormatObject formats) {
        CurrencyFormat currency = formats.getCurrencyFormat();
        DecimalFormat format = new DecimalFormat("#,##0");
        format.setPositivePrefix(currency.getCurrencySymbols() == null ? "" : currency.getCurrencySymbols());
        format.setNegativePrefix("-" + format.getPositivePrefix());
        format.setMinimumFractionDigits(currency.getMinimumFractionDigits());
        format.setMaximumFractionDigits(Math.max(currency.getMinimumFractionDigits(), 2));
        return format;
    }
}
