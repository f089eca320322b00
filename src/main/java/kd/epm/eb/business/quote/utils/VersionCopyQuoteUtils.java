package kd.epm.eb.business.quote.utils;

public class VersionCopyQuoteUtils {
}
