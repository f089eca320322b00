package kd.epm.eb.business.currencyConvert;

public class CurrencyConvertServiceImpl {

    private static final CurrencyConvertServiceImpl INSTANCE = new CurrencyConvertServiceImpl();

    public static CurrencyConvertServiceImpl getInstance() {
        return INSTANCE;
    }
}
