/*
 * Holds the tuning parameters for a rule execution run as a plain mutable bean, each with a
 * default value. It has no behaviour of its own: every getter returns its field and every setter
 * overwrites it without checks, so any range rule, such as the one noted for customShrekPage, is
 * up to the caller. A freshly built instance therefore carries exactly the defaults below until a
 * setter changes them.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute.domain;

/**
 * 规则执行参数配置
 */
public class ExecuteRuleConfig {

    /**
     * No initializer, so a new instance starts at 0 here, unlike the other limits, which all start
     * at a non-zero default.
     */
    private int orgPageSize;


    /**
     * 分页条数
     */
    private int pageSize = 10000000;

    /**
     * 检查执行执行线程阈值
     */
    private int checkCancelSize = 3;

    /**
     * 方案中并行
     */
    private boolean caseToExecution = false;

    /**
     * 最大执行时长
     */
    private int maxExecuteTime = 30;

    /**
     * 返回结果收集模式
     */
    private boolean collectResult = false;

    /**
     * 模板范围开关
     */
    private boolean templateScopeOpen = false;

    /**
     * Defaults to one million; the setter accepts any int, including zero or negatives.
     */
    private int memberCalcLimit = 1000000;

    /**
     * 大于0
     */
    private int customShrekPage = 1;

    /**
     * 默认1000000
     */
    private int rightCheckCart = 1000000;

    /**
     * 默认0
     */
    private int shrekPageType = 0;
    /**
     * 默认1000000
     */
    private int customShrekCartPage = 1000000;

    /**
     * Defaults to 1000 and, like every field here, is neither bounded nor validated.
     */
    private int algomaxpage = 1000;

    /**
     * Defaults to 10; the name suggests minutes, but nothing in this class enforces or converts a
     * unit.
     */
    private int algopagemaxminute = 10;

    /**
     * olap计算优化器开关
     */
    private Boolean olapCalcOpt = true;


    /**
     * 使用任务引擎
     */
    private Boolean useTaskEngine = false;


    public int getOrgPageSize() {
        return orgPageSize;
    }

    public void setOrgPageSize(int orgPageSize) {
        this.orgPageSize = orgPageSize;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getCheckCancelSize() {
        return checkCancelSize;
    }

    public void setCheckCancelSize(int checkCancelSize) {
        this.checkCancelSize = checkCancelSize;
    }


    /**
     * The boolean getter below uses a get prefix rather than is, unlike isCollectResult and
     * isTemplateScopeOpen, so frameworks that bind by naming convention treat it differently.
     */
    public void setCaseToExecution(boolean caseToExecution) {
        this.caseToExecution = caseToExecution;
    }

    public boolean getCaseToExecution() {
        return caseToExecution;
    }

    public int getMaxExecuteTime() {
        return maxExecuteTime;
    }

    public void setMaxExecuteTime(int maxExecuteTime) {
        this.maxExecuteTime = maxExecuteTime;
    }

    public boolean isCollectResult() {
        return collectResult;
    }

    public void setCollectResult(boolean collectResult) {
        this.collectResult = collectResult;
    }

    public int getCustomShrekPage() {
        return customShrekPage;
    }

    public void setCustomShrekPage(int customShrekPage) {
        this.customShrekPage = customShrekPage;
    }

    public int getRightCheckCart() {
        return rightCheckCart;
    }

    public void setRightCheckCart(int rightCheckCart) {
        this.rightCheckCart = rightCheckCart;
    }

    public int getShrekPageType() {
        return shrekPageType;
    }

    public void setShrekPageType(int shrekPageType) {
        this.shrekPageType = shrekPageType;
    }

    public int getCustomShrekCartPage() {
        return customShrekCartPage;
    }

    public void setCustomShrekCartPage(int customShrekCartPage) {
        this.customShrekCartPage = customShrekCartPage;
    }

    public boolean isTemplateScopeOpen() {
        return templateScopeOpen;
    }

    public void setTemplateScopeOpen(boolean templateScopeOpen) {
        this.templateScopeOpen = templateScopeOpen;
    }

    public int getMemberCalcLimit() {
        return memberCalcLimit;
    }

    public void setMemberCalcLimit(int memberCalcLimit) {
        this.memberCalcLimit = memberCalcLimit;
    }

    public int getAlgomaxpage() {
        return algomaxpage;
    }

    public void setAlgomaxpage(int algomaxpage) {
        this.algomaxpage = algomaxpage;
    }

    public int getAlgopagemaxminute() {
        return algopagemaxminute;
    }

    public void setAlgopagemaxminute(int algopagemaxminute) {
        this.algopagemaxminute = algopagemaxminute;
    }

    /**
     * This flag and useTaskEngine are boxed Booleans: they default to true and false but can be
     * set to null, and a caller that unboxes the result would then throw NullPointerException.
     */
    public Boolean getOlapCalcOpt() {
        return olapCalcOpt;
    }

    public void setOlapCalcOpt(Boolean olapCalcOpt) {
        this.olapCalcOpt = olapCalcOpt;
    }

    public Boolean getUseTaskEngine() {
        return useTaskEngine;
    }

    public void setUseTaskEngine(Boolean useTaskEngine) {
        this.useTaskEngine = useTaskEngine;
    }
}
