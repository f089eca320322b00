package kd.epm.eb.formplugin.sonmodel.entity;

import java.util.Map;
import java.util.Set;

/** The members a template or examine of a main model refers to: dimension number, view id, member numbers. */
public class MainSubDimsEntity {
    private long dataId;
    private String dataNumber;
    private Map<String, Map<Long, Set<String>>> refMembers;

    public void setDataId(long dataId) {
        this.dataId = dataId;
    }

    public void setDataNumber(String dataNumber) {
        this.dataNumber = dataNumber;
    }

    public void setRefMembers(Map<String, Map<Long, Set<String>>> refMembers) {
        this.refMembers = refMembers;
    }
}
