package kd.epm.eb.spread.template.spreadmanager.fix;

public class FixSpreadManagerHelper {

    public static Object getFloatRangeMember(String arg0, String arg1, Integer arg2, Object arg3) {
        throw new UnsupportedOperationException("getFloatRangeMember");
    }
}
