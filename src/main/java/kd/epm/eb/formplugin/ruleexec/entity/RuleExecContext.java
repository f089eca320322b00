/*
 * Holds the state shared by one business-rule run: a model cache, the chosen view per dimension, a
 * member property cache, the members chosen for each variable, the run configuration and the
 * successor members per dimension. These six references are final and are set once in the
 * constructor. The selected execution ranges, the year member map and the push flag are filled in
 * later through setters, so they stay null or false until a caller sets them. The getters return
 * the stored maps themselves rather than copies, so a change made through one getter is seen by
 * every holder of the same context.
 */
package kd.epm.eb.formplugin.ruleexec.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.template.TemplateMemberModel;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteRuleConfig;

/**
 * @Description: 业务规则运行上下文信息
 */
public class RuleExecContext {

    //模型缓存
    private final IModelCacheHelper modelCache;

    //维度:当前选择的视图
    private final Map<String, Long> viewMap;

    /**
     * Member property cache given at construction; there is no setter, so it cannot be replaced
     * later.
     */
    private final MemberPropCache memberPropCache;

    //变量所选择成员信息
    private final Map<String, Map<String, Set<String>>> varValues;

    //执行规则配置
    private final ExecuteRuleConfig execConfig;

    //维度下的成员后继映射关系
    private final Map<String, Set<String>> offSuccessorMap;

    //是否推送规则执行消息
    private boolean pushRuleExecution;

    //选中执行范围
    private Map<String, Set<String>> selExecRange;
    //选中执行叶子范围
    private Map<String, Set<String>> selLeafExecRange;

    //临时静态表模型
    private Map<Long, TemplateMemberModel> templateModelMap = new HashMap<>(16);
    
    //预算方案日期横维度成员（编码+名称）
    private Map<String, String> bpMemberYearMap;
    
    /**
     * Stores the six arguments as given, with no null checks, and they stay fixed for the
     * context's lifetime.
     */
    public RuleExecContext(IModelCacheHelper modelCache,
                           Map<String, Long> viewMap,
                           MemberPropCache memberPropCache,
                           Map<String, Map<String, Set<String>>> varValues,
                           ExecuteRuleConfig execConfig,
                           Map<String, Set<String>> offSuccessorMap) {
        this.modelCache = modelCache;
        this.viewMap = viewMap;
        this.memberPropCache = memberPropCache;
        this.varValues = varValues;
        this.execConfig = execConfig;
        this.offSuccessorMap = offSuccessorMap;
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public MemberPropCache getMemberPropCache() {
        return memberPropCache;
    }

    public Map<String, Map<String, Set<String>>> getVarValues() {
        return varValues;
    }

    public ExecuteRuleConfig getExecConfig() {
        return execConfig;
    }

    public Map<String, Set<String>> getOffSuccessorMap() {
        return offSuccessorMap;
    }

    public void setPushRuleExecution(boolean pushRuleExecution) {
        this.pushRuleExecution = pushRuleExecution;
    }

    public boolean isPushRuleExecution() {
        return pushRuleExecution;
    }

    /**
     * Returns the live map, which starts empty with initial capacity 16, so entries put into it
     * are kept by this context.
     */
    public Map<Long, TemplateMemberModel> getTemplateModelMap() {
        return templateModelMap;
    }

    /**
     * Replaces the whole map; if the argument is null, the getter returns null from then on.
     */
    public void setTemplateModelMap(Map<Long, TemplateMemberModel> templateModelMap) {
        this.templateModelMap = templateModelMap;
    }

    /**
     * Null until setSelExecRange is called, because the constructor leaves it unset.
     */
    public Map<String, Set<String>> getSelExecRange() {
        return selExecRange;
    }

    public void setSelExecRange(Map<String, Set<String>> selExecRange) {
        this.selExecRange = selExecRange;
    }

    /**
     * Null until setSelLeafExecRange is called, and it is set separately from the full selected
     * range.
     */
    public Map<String, Set<String>> getSelLeafExecRange() {
        return selLeafExecRange;
    }

    public void setSelLeafExecRange(Map<String, Set<String>> selLeafExecRange) {
        this.selLeafExecRange = selLeafExecRange;
    }

	/**
	 * Null until setBpMemberYearMap is called.
	 */
	public Map<String, String> getBpMemberYearMap() {
		return bpMemberYearMap;
	}

	public void setBpMemberYearMap(Map<String, String> bpMemberYearMap) {
		this.bpMemberYearMap = bpMemberYearMap;
	}
    
}
