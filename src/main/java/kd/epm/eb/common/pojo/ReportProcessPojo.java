package kd.epm.eb.common.pojo;

public class ReportProcessPojo {
}
