package kd.epm.eb.common.pojo;

import java.util.Set;

/**
 * Pairs a set of ids with a key string; each setter returns this, so both can be set in one
 * chained expression.
 */
public class BatchModifyPojo {
    /**
     * Null until setIdLongSet is called; no default set is created.
     */
    private Set<Long> idLongSet;
    private String keyString;

    public Set<Long> getIdLongSet() {
        return idLongSet;
    }

    public String getKeyString() {
        return keyString;
    }

    public BatchModifyPojo setKeyString(String keyString) {
        this.keyString = keyString;
        return this;
    }

    public BatchModifyPojo setIdLongSet(Set<Long> idLongSet) {
        this.idLongSet = idLongSet;
        return this;
    }
}
