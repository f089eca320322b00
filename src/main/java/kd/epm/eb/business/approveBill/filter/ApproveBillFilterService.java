package kd.epm.eb.business.approveBill.filter;

public class ApproveBillFilterService {
}
