/*
 * Serializable batch plan holding its rows, a model id and its own id.
 */
package kd.epm.eb.common.rule.edit;

import java.io.Serializable;
import java.util.List;

public class RuleBatchPlanPojo implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList;
    private Long modelIdLong;
    /**
     * idLong and modelIdLong have getters only; nothing in this class assigns them, so a newly
     * constructed plan returns null for both.
     */
    private Long idLong;

    public List<RuleBatchPlanRowPojo> getRuleBatchPlanRowPojoList() {
        return ruleBatchPlanRowPojoList;
    }

    public RuleBatchPlanPojo setRuleBatchPlanRowPojoList(List<RuleBatchPlanRowPojo> ruleBatchPlanRowPojoList) {
        this.ruleBatchPlanRowPojoList = ruleBatchPlanRowPojoList;
        return this;
    }

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public Long getIdLong() {
        return idLong;
    }
}
