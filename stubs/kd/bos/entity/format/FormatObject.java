// Stand-in for the host platform: a user's formats of values.
package kd.bos.entity.format;

import java.io.Serializable;

public class FormatObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private final CurrencyFormat currencyFormat = new CurrencyFormat();

    public CurrencyFormat getCurrencyFormat() {
        return currencyFormat;
    }
}
