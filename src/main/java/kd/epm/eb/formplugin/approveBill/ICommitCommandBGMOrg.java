package kd.epm.eb.formplugin.approveBill;

public interface ICommitCommandBGMOrg {
}
