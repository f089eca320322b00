package kd.epm.eb.common.var;

public class ReportVarUtil {
}
