// Stand-in for the host platform: a user's currency format: symbol and decimals.
package kd.bos.entity.format;

import java.io.Serializable;

public class CurrencyFormat implements Serializable {
    private static final long serialVersionUID = 1L;

    private String currencySymbols = "";
    private int minimumFractionDigits = 2;

    public String getCurrencySymbols() {
        return currencySymbols;
    }

    public void setCurrencySymbols(String currencySymbols) {
        this.currencySymbols = currencySymbols;
    }

    public int getMinimumFractionDigits() {
        return minimumFractionDigits;
    }

    public void setMinimumFractionDigits(int minimumFractionDigits) {
        this.minimumFractionDigits = minimumFractionDigits;
    }
}
