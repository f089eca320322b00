package kd.epm.eb.spread.template.spreadmanager.fix;

import java.util.Set;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

public class FixSpreadManagerHelper {

    public static Set<IDimensionMember> getFloatRangeMember(String arg0, String arg1, Integer arg2, Object arg3) {
        throw new UnsupportedOperationException("getFloatRangeMember");
    }
}
