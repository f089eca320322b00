package kd.epm.eb.common.utils.base;

/** A failed check; the message fills the "{}" places of its template with the arguments. */
public class AssertException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AssertException(String template, Object... args) {
        super(StrUtils.format(template, args));
    }
}
