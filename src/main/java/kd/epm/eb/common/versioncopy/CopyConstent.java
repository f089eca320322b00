package kd.epm.eb.common.versioncopy;

public class CopyConstent {
    public static final String CHECK_LOCK_DIM = "CHECK_LOCK_DIM";
    public static final String f7_key = "f7_key";
    public static final String DEFAULT_DIM = "DEFAULT_DIM";
}
