package kd.epm.eb.business.billimpexp;

public class BillImpExpUtils {
}
