package kd.epm.eb.common.adjust;

import java.util.Map;

public class AdjustDimMem {
    private Map<String, String> dimMemMap;

    private Long viewId;

    public AdjustDimMem(Long viewId, Map<String, String> dimMemMap) {
        this.viewId = viewId;
        this.dimMemMap = dimMemMap;
    }

    public Map<String, String> getDimMemMap() {
        return dimMemMap;
    }
}
