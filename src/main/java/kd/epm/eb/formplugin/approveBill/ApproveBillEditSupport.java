package kd.epm.eb.formplugin.approveBill;

public interface ApproveBillEditSupport {
}
