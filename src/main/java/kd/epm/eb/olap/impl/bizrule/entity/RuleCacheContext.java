package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.LinkedHashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RuleCacheContext {

    private Map<String,Set<String>> offSuccessorMap = new LinkedHashMap<>();
    private List<RuleDto> ruleDtoList = new ArrayList<>();

    public Map<String,Set<String>> getOffSuccessorMap() {
        return offSuccessorMap;
    }

    public List<RuleDto> getRuleDtoList() {
        return ruleDtoList;
    }
}
