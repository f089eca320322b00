package kd.epm.eb.common.approveBill.Entity;

/**
 * 预算（EB）应用的报表提交信息
 */
public class ApproveBillSubMitInfoEB extends ApproveBillSubMitInfo {
}
