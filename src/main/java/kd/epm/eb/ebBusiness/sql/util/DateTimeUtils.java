package kd.epm.eb.ebBusiness.sql.util;

public class DateTimeUtils {
}
