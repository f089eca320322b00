package kd.epm.eb.common.reportprocess.entity.domain;

public class ReportProcess {
}
