package kd.epm.eb.business.approvetype;

public class ApproveTypeServiceHelper {
}
