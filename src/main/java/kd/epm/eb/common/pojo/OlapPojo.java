package kd.epm.eb.common.pojo;

import java.util.Map;

public class OlapPojo {
    private Long modelIdLong;
    private Map<String, String> dimensionAndMemberNumberMap;
    private boolean leafMemberBoolean;
    private boolean refFuncFlag;

    public void setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
    }

    public void setDimensionAndMemberNumberMap(Map<String, String> dimensionAndMemberNumberMap) {
        this.dimensionAndMemberNumberMap = dimensionAndMemberNumberMap;
    }

    public void setLeafMemberBoolean(boolean leafMemberBoolean) {
        this.leafMemberBoolean = leafMemberBoolean;
    }

    public void setRefFuncFlag(boolean refFuncFlag) {
        this.refFuncFlag = refFuncFlag;
    }
}
