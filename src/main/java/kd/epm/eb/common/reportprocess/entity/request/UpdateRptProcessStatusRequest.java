package kd.epm.eb.common.reportprocess.entity.request;

public class UpdateRptProcessStatusRequest {
}
