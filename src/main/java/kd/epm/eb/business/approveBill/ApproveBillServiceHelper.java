package kd.epm.eb.business.approveBill;

public class ApproveBillServiceHelper {
}
