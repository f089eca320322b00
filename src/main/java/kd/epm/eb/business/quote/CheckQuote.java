package kd.epm.eb.business.quote;

public class CheckQuote {
}
