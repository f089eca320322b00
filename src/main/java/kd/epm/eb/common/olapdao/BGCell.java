package kd.epm.eb.common.olapdao;

import java.util.Map;

public class BGCell {
    private Object value;
    private Map<String,String> memberMap;
    private long updateTime;
    private boolean mi;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Map<String,String> getMemberMap() {
        return memberMap;
    }

    public void setMemberMap(Map<String,String> memberMap) {
        this.memberMap = memberMap;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public boolean isMi() {
        return mi;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
}
