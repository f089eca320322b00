package kd.epm.eb.common.utils.base;

public class AssertException extends RuntimeException {
}
