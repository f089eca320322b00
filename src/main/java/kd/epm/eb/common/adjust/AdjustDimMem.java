package kd.epm.eb.common.adjust;

import java.util.Map;

public class AdjustDimMem {
    private Map<String, String> dimMemMap;

    public Map<String, String> getDimMemMap() {
        return dimMemMap;
    }
}
