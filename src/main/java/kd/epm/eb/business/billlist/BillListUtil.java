package kd.epm.eb.business.billlist;

public class BillListUtil {
}
