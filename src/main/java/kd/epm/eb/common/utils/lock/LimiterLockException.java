package kd.epm.eb.common.utils.lock;

/** Thrown when a limited action has no free slot. */
public class LimiterLockException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public LimiterLockException(String message) {
        super(message);
    }
}
