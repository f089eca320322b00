package kd.epm.eb.common.exception;

public class EpmBizException {
}
