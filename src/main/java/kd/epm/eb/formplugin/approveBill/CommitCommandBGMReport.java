package kd.epm.eb.formplugin.approveBill;

public class CommitCommandBGMReport {
}
