package kd.epm.eb.common.pojo;

import java.util.Set;

public class BatchModifyPojo {
    private Set<Long> idLongSet;
    private String keyString;

    public Set<Long> getIdLongSet() {
        return idLongSet;
    }

    public String getKeyString() {
        return keyString;
    }

    public void setKeyString(String keyString) {
        this.keyString = keyString;
    }

    public void setIdLongSet(Set<Long> idLongSet) {
        this.idLongSet = idLongSet;
    }
}
