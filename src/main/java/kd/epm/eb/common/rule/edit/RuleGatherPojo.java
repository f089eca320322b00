package kd.epm.eb.common.rule.edit;

import java.util.List;
import java.util.Map;

public class RuleGatherPojo {
    private List<Map<String, Object>> ruleDojList;

    public List<Map<String, Object>> getRuleDojList() {
        return ruleDojList;
    }
}
