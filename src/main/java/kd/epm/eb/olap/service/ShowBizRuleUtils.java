package kd.epm.eb.olap.service;

import java.util.Map;
import java.util.Set;

public class ShowBizRuleUtils {

    public static boolean hasRelationBoolean(Map<String,String> arg0, Map<String,Set<String>> arg1, boolean arg2, LeafFeature arg3) {
        throw new UnsupportedOperationException("hasRelationBoolean");
    }
}
