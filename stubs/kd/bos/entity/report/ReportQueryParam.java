// Stand-in for the host platform: ReportQueryParam.
package kd.bos.entity.report;

public class ReportQueryParam {
}
