package kd.epm.eb.common.utils.ApproveBill;

public class BasicInfoHelper {
}
