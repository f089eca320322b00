/*
 * Holds the inputs for rendering a formula tree into panel pieces through IExpress.toPanel.
 * Callers fill it through setters. In the shown code only ruleMemberMap is read back, by
 * MdxMemberExpr.toPanel, which looks up each member by its panelKey and falls back to the raw
 * reference when nothing is found. The map fields start as empty LinkedHashMaps, and each setter
 * stores the caller's map itself.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.panel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.olapdao.AnalysisContext;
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
    /**
     * Keys must be built with MdxMemberExpr.panelKey, not the raw reference, or every lookup
     * misses and the panel shows the reference instead of the figure. A null map makes
     * MdxMemberExpr.toPanel throw NullPointerException.
     */
    private Map<String,ReportShowBizRuleMemberBo> ruleMemberMap = new LinkedHashMap<>();
    private Map<String,Object> showInPageFuncValueMap = new LinkedHashMap<>();
    private Map<String,Long> viewMap = new LinkedHashMap<>();

    public void setFuncValueMap(Map<String,Object> funcValueMap) {
        this.funcValueMap = funcValueMap;
    }

    public void setFunctionMap(Map<String,RuleFunction> functionMap) {
        this.functionMap = functionMap;
    }

    public void setLeftDataSetId(Long leftDataSetId) {
        this.leftDataSetId = leftDataSetId;
    }

    public void setLeftMemberCollect(Map<String,Set<String>> leftMemberCollect) {
        this.leftMemberCollect = leftMemberCollect;
    }

    public void setModelCache(IModelCacheHelper modelCache) {
        this.modelCache = modelCache;
    }

    public void setRuleDto(RuleDto ruleDto) {
        this.ruleDto = ruleDto;
    }

    public void setRuleKey(String ruleKey) {
        this.ruleKey = ruleKey;
    }

    /**
     * The map is stored by reference, so later changes the caller makes show up in panels rendered
     * afterwards.
     */
    public void setRuleMemberMap(Map<String,ReportShowBizRuleMemberBo> ruleMemberMap) {
        this.ruleMemberMap = ruleMemberMap;
    }

    public void setShowInPageFuncValueMap(Map<String,Object> showInPageFuncValueMap) {
        this.showInPageFuncValueMap = showInPageFuncValueMap;
    }

    public void setViewMap(Map<String,Long> viewMap) {
        this.viewMap = viewMap;
    }

    /** The analysis canvas box whose cubes the panels' figures come from (null: the data sets'). */
    private AnalysisContext analysisContext;

    public void setAnalysisContext(AnalysisContext analysisContext) {
        this.analysisContext = analysisContext;
    }

    /** The rule's members on the cell shown, by their reference. */
    public Map<String, ReportShowBizRuleMemberBo> getRuleMemberMap() {
        // Returns the live map; entries put into it here are seen by later toPanel calls.
        return ruleMemberMap;
    }
}
