package kd.epm.eb.spread.template.spreadmanager.fix;

import java.util.Set;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

public class FixSpreadManagerHelper {

    public static Set<IDimensionMember> getFloatRangeMember(String dimNumber, String areaIndex, Integer floatSeq, Object spreadManager) {
        throw new UnsupportedOperationException("getFloatRangeMember");
    }
}
