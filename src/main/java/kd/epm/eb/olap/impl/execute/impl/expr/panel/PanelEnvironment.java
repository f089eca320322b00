package kd.epm.eb.olap.impl.execute.impl.expr.panel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

public class PanelEnvironment {

    private Map<String,Object> funcValueMap = new LinkedHashMap<>();
    private Map<String,RuleFunction> functionMap = new LinkedHashMap<>();
    private Long leftDataSetId;
    private Map<String,Set<String>> leftMemberCollect = new LinkedHashMap<>();
    private IModelCacheHelper modelCache;
    private RuleDto ruleDto;
    private String ruleKey;
    private Map<String,ReportShowBizRuleMemberBo> ruleMemberMap = new LinkedHashMap<>();
    private Map<String,Object> showInPageFuncValueMap = new LinkedHashMap<>();
    private Map<String,Long> viewMap = new LinkedHashMap<>();

    public void setFuncValueMap(Map<String,Object> arg0) {
        this.funcValueMap = arg0;
    }

    public void setFunctionMap(Map<String,RuleFunction> arg0) {
        this.functionMap = arg0;
    }

    public void setLeftDataSetId(Long arg0) {
        this.leftDataSetId = arg0;
    }

    public void setLeftMemberCollect(Map<String,Set<String>> arg0) {
        this.leftMemberCollect = arg0;
    }

    public void setModelCache(IModelCacheHelper arg0) {
        this.modelCache = arg0;
    }

    public void setRuleDto(RuleDto arg0) {
        this.ruleDto = arg0;
    }

    public void setRuleKey(String arg0) {
        this.ruleKey = arg0;
    }

    public void setRuleMemberMap(Map<String,ReportShowBizRuleMemberBo> arg0) {
        this.ruleMemberMap = arg0;
    }

    public void setShowInPageFuncValueMap(Map<String,Object> arg0) {
        this.showInPageFuncValueMap = arg0;
    }

    public void setViewMap(Map<String,Long> arg0) {
        this.viewMap = arg0;
    }
}
