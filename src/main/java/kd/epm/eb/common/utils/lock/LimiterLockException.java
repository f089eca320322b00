package kd.epm.eb.common.utils.lock;

public class LimiterLockException extends RuntimeException {
}
