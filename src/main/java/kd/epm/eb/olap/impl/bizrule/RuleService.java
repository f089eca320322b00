package kd.epm.eb.olap.impl.bizrule;

import java.util.LinkedHashSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

public class RuleService {

    private Set<Long> directRuleByTempId = new LinkedHashSet<>();
    private List<RuleDto> ruleDtos2UserScope = new ArrayList<>();

    public void deleteRuleFromCacheByModel(Long arg0) {
        throw new UnsupportedOperationException("deleteRuleFromCacheByModel");
    }

    public Set<Long> getDirectRuleByTempId(Long arg0) {
        throw new UnsupportedOperationException("getDirectRuleByTempId");
    }

    private static final RuleService INSTANCE = new RuleService();

    public static RuleService getInstance() {
        return INSTANCE;
    }

    public List<RuleDto> getRuleDtos2UserScope(QFilter arg0) {
        throw new UnsupportedOperationException("getRuleDtos2UserScope");
    }

    public List<RuleDto> listRule(Object arg0, boolean arg1, List<Long> arg2) {
        throw new UnsupportedOperationException("listRule");
    }
}
