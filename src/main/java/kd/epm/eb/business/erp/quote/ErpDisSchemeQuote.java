package kd.epm.eb.business.erp.quote;

public class ErpDisSchemeQuote {
}
