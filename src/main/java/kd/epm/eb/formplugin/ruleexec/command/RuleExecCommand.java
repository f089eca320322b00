/*
 * Runs a rule case: an ordered list of business rules, each of which writes data over a
 * multidimensional member range. doExecute marks the task log as executing, rejects cases whose
 * update status forbids a run, and calls execCase, which runs each row through executeOneRule;
 * rules already logged under a resumed case log are skipped. For each rule, executeOneRule narrows
 * the range through analyzeExecRange, analyzeRealExecRange, filterSelRangeAndRealExecRange and
 * filterScope, parses the formula, and then deletes data, sends pages to multidimensional
 * calculation, or pages work to the algo engine through pageExec, locally or as distributed tasks.
 * Offset successors collected along the way run last, in dependency order. detailLog,
 * allRefOffsetRule and judgeTime are shared across rules, so one instance serves one case run;
 * setRuleCase and setTaskLogId must be called before doExecute.
 */
package kd.epm.eb.formplugin.ruleexec.command;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.business.bizrule.RuleExecutionService;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.status.DetailRuleExecStatusEnum;
import kd.epm.eb.common.enums.status.ReportRuleExecStatusEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.report.ruleexec.RuleCaseExecExceptionHelper;
import kd.epm.eb.common.report.ruleexec.exception.RuleCaseExecCancelException;
import kd.epm.eb.common.report.ruleexec.exception.RuleCaseUpdateStatusException;
import kd.epm.eb.common.report.ruleexec.exception.RuleRangeNoLeafException;
import kd.epm.eb.common.report.ruleexec.exception.TooMuchNumberException;
import kd.epm.eb.common.rule.bizRuleGroup.RuleDefinedConfig;
import kd.epm.eb.common.rule.bizRuleGroup.ShrekPageTypeConfig;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.taskdistributed.TaskConstants;
import kd.epm.eb.common.taskdistributed.TaskService;
import kd.epm.eb.common.taskdistributed.model.MasterTask;
import kd.epm.eb.common.taskdistributed.model.TaskResult;
import kd.epm.eb.common.taskdistributed.model.TaskType;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.ruleexec.entity.RuleCase;
import kd.epm.eb.formplugin.ruleexec.entity.RuleExecContext;
import kd.epm.eb.formplugin.ruleexec.entity.RuleRow;
import kd.epm.eb.formplugin.ruleexec.enums.CaseUpdateStatusEnum;
import kd.epm.eb.formplugin.ruleexec.enums.RuleExecCaseTypeEnum;
import kd.epm.eb.formplugin.ruleexec.service.RuleExecLogService;
import kd.epm.eb.formplugin.ruleexec.task.RuleTaskParam;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteRuleConfig;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleCacheContext;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.NumberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.WordExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.impl.utils.rule.RuleOptimizeUtil;
import kd.epm.eb.olap.service.CheckRuleSimpleUtils;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.biztemplate.CalcBizTemplate;
import kd.epm.eb.olap.service.enums.CheckResult;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.utils.PageUtil;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.tuple.Triple;

/**
 * @Description : 业务规则执行类
 */
public class RuleExecCommand extends AbstractTask {

    private static final Log log = LogFactory.getLog(ReportRuleExecCommand.class);

    /**
     * Source of the rows, model and business model ids, update status and user-selected ranges;
     * doExecute does nothing while it is null.
     */
    protected RuleCase ruleCase;

    /**
     * Id of the main execution log; it is the parent of every detail log and the target of status,
     * progress and cancellation checks. doExecute does nothing while it is null.
     */
    protected Long taskLogId;

    /**
     * Id of an earlier case log for a resumed run; rules whose numbers already have detail entries
     * under it are skipped. If it is null, every row runs.
     */
    protected Long continueLogId;

    /**
     * When true, the multidimensional path always asks for changed cells, and changes from
     * published rules are pushed to the rule chain. The flag is also copied into each distributed
     * task parameter.
     */
    protected Boolean releaseRulePushExecution = false;

    public void setRuleCase(RuleCase ruleCase) {
        this.ruleCase = ruleCase;
    }

    public void setTaskLogId(Long taskLogId) {
        this.taskLogId = taskLogId;
    }

    public void setContinueLogId(Long continueLogId) {
        this.continueLogId = continueLogId;
    }

    public Boolean getReleaseRulePushExecution() {
        return releaseRulePushExecution;
    }

    public void setReleaseRulePushExecution(Boolean releaseRulePushExecution) {
        this.releaseRulePushExecution = releaseRulePushExecution;
    }

    // 当前规则日志
    private StringBuilder detailLog = new StringBuilder();


    /**
     * The scheduler hook has no body; the run is driven through doExecute after the fields are
     * set.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

    }

    /**
     * Passes the stored continue-log id, so a run set up for resumption skips the rules already
     * finished under that log.
     */
    public void doExecute() {
        doExecute(continueLogId);
    }

    /**
     * Maps each outcome to a final log status: a cancellation becomes cancel-end; a disallowed
     * case status becomes failed, with the status name in the message; any other exception becomes
     * failed, with the stack trace. The success status is written on a pool thread, while every
     * failure status is written on this thread before it returns.
     */
    public void doExecute(Long caseLogId) {
        if (ruleCase == null || taskLogId == null) {
            return;
        }
        try {
            // Throws RuleCaseExecCancelException if the task was already cancelled, so a cancelled
            // task never reaches the executing status.
            RuleCaseExecExceptionHelper.getInstance().judgeTaskCancel(taskLogId);
            // 1、更新日志状态为执行中
            log.info("--execute updateExecuteFileStatus");
            updateExecLogStatus(taskLogId, null, ReportRuleExecStatusEnum.EXEC_ING.getCode());
            log.info("--execute judgeCaseUpdate");
            // 2、校验当前方案状态是否允许执行规则
            if (ruleCase.getStatus() != CaseUpdateStatusEnum.NONE &&
                    ruleCase.getStatus() != CaseUpdateStatusEnum.UPDATE_END) {
                // Only NONE and UPDATE_END allow a run; the exception is caught below and recorded
                // as a failure that names the current status.
                throw new RuleCaseUpdateStatusException(ruleCase.getStatus().getName());
            }
            // 3、开始一步步执行规则
            log.info("--execute execCase");
            execCase(caseLogId);
            log.info("--execute execCase end");
            // The success update runs asynchronously on the shared pool, so this thread goes on at
            // once to the final cancellation check.
            EpmThreadPools.CommPools.execute(() -> updateExecLogStatus(taskLogId, ResManager.loadKDString("执行成功", "RuleCase_27", "epm-eb-formplugin"), ReportRuleExecStatusEnum.EXEC_END.getCode()));
            // A cancellation found here is still caught below and written as cancel-end on this
            // thread.
            RuleCaseExecExceptionHelper.getInstance().judgeTaskCancel(taskLogId);
        } catch (RuleCaseExecCancelException executeCancelException) {
            log.info("--execute executeCancelException");
            log.error(executeCancelException);
            updateExecLogStatus(taskLogId, null, ReportRuleExecStatusEnum.EXEC_CANCEL_END.getCode());
        } catch (RuleCaseUpdateStatusException ruleCaseUpdateStatusException) {
            // 当前方案状态不允许执行
            log.info("--execute cancel ruleCase's status is " + ruleCase.getStatus().getName());
            log.error(ruleCaseUpdateStatusException);
            updateExecLogStatus(taskLogId, ResManager.loadResFormat("规则方案状态为%1，不允许执行。", "RuleCase_28", "epm-eb-formplugin", ruleCase.getStatus().getName()),
                    ReportRuleExecStatusEnum.EXEC_FAIL.getCode());
        } catch (Exception e) {
            log.info("--execute error");
            log.error(e);
            // Only the first 2000 characters of the stack trace are stored as the log message.
            updateExecLogStatus(taskLogId, StringUtils.substring(ExceptionUtils.getStackTrace(e), 0, 2000),
                    ReportRuleExecStatusEnum.EXEC_FAIL.getCode());
        }
    }

    /**
     * Ids, as strings, of offset successors reported for published rules during this run. execCase
     * runs them after the main rows, and updateProcess adds their count to the progress total.
     */
    private Set<String> allRefOffsetRule = new HashSet<>(16);

    public void setAllRefOffsetRule(Set<String> allRefOffsetRule) {
        this.allRefOffsetRule = allRefOffsetRule;
    }

    /**
     * Runs the rows in case order, then the collected offset successors. Every rule shares one
     * RuleExecContext built from the model cache, views, property cache, variable values and
     * parameters, so each of these is loaded once per case.
     */
    public void execCase(Long caseLogId) {
        // 有序执行各规则
        List<RuleRow> rowList = ruleCase.getRowList();
        // For rule-type cases that do not allow disabled rules, one unpublished rule (status
        // false) aborts the whole case before any rule runs.
        if (RuleExecCaseTypeEnum.RULE.getCode().equals(ruleCase.getType())
                && !ruleCase.getAllowDisable()
                && rowList.stream().anyMatch(e -> !e.getRuleDto().getStatus())) {
            throw new KDBizException(ResManager.loadKDString("存在未发布的业务规则", "RuleCase_74", "epm-eb-formplugin"));
        }
        // The cached rule context supplies the offset successor map used by every rule and the
        // full rule list needed to rebuild offset rules by id.
        RuleCacheContext context = RuleCacheService.getInstance().listRuleFromLocalCache(ruleCase.getBizModelId());
        Map<String, Set<String>> offSuccessorMap = context.getOffSuccessorMap();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(ruleCase.getModelId());
        Map<String, Long> viewMap = modelCache.getViewsByBusModel(ruleCase.getBizModelId());
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(ruleCase.getModelId());
        Map<String, Map<String, Set<String>>> varValues = ReportVarUtil.getVarValuesByRule(ProcessTypeEnum.RULE.getIndex(), ruleCase.getModelId());
        ExecuteRuleConfig execConfig = getConfig(ruleCase.getModelId());
        Set<String> logExecutedRules = Sets.newHashSet();
        // In a resumed run, each bizrule value of the earlier log's detail entries is gathered as
        // a rule number to skip.
        if (caseLogId != null) {
            QFilter filter = new QFilter("mainlog", "=", caseLogId);
            DynamicObjectCollection logDets = QueryServiceHelper.query("eb_rulecaselogdetaill", "bizrule", filter.toArray());
            logExecutedRules = logDets.stream().map(e -> e.getString("bizrule")).collect(Collectors.toSet());
        }
        RuleExecContext ruleExecContext = new RuleExecContext(modelCache, viewMap, memberPropCache, varValues, execConfig, offSuccessorMap);
        // Both the selected range and its leaf-only form are kept; filterSelRangeAndRealExecRange
        // picks one per rule, depending on whether the rule's metric aggregates.
        ruleExecContext.setSelExecRange(ruleCase.getSelExecRange());
        ruleExecContext.setSelLeafExecRange(ruleCase.getSelLeafExecRange());
        ruleExecContext.setBpMemberYearMap(modelCache.getBpMemberYearMap());
        // 预先查询各规则定义中的多维分页配置
        Map<Long, ShrekPageTypeConfig> ruleShrekPageTypeConfigMap = getRuleShrekPageTypeConfigMap(rowList);
        // One-based position shared by the main rows and the later offset rules. It orders the
        // detail logs and drives the progress ratio.
        int index = 1;
        // 按照方案中的顺序执行
        for (RuleRow ruleRow : rowList) {
            // A skipped rule still gets a detail entry marked finished, so that the numbering of
            // detail logs lines up with the case rows.
            if (logExecutedRules.contains(ruleRow.getRuleDto().getNumber())) {
                log.info("--跳过规则：" + ruleRow.getRuleDto().getNumber());
                Long detailLogId = RuleExecLogService.getInstance().createDetailLog(taskLogId, ruleRow, index, detailLog.toString());
                RuleExecLogService.getInstance().updateDetailLogStatus(detailLogId, DetailRuleExecStatusEnum.EXEC_END, detailLog.toString());
                index++;
                continue;
            }
            ShrekPageTypeConfig shrekPageTypeConfig = ruleShrekPageTypeConfigMap.get(ruleRow.getRuleDto().getId());
            // A page configuration in the rule definition takes precedence over the model-level
            // paging parameters inside getPages.
            if (shrekPageTypeConfig != null) {
                ruleRow.setShrekPageTypeConfig(shrekPageTypeConfig);
            }
            executeOneRule(ruleRow, index, ruleExecContext);
            index++;
        }
        // executeOneRule fills the set only for published rules that have offset successors, so
        // this stage runs only when at least one such rule was executed.
        if (!allRefOffsetRule.isEmpty()) {
            log.info("--execute offsetRule");
            // 存在抵消依赖
            List<RuleDto> ruleDtoList = context.getRuleDtoList();
            Map<Long, RuleDto> ruleDtoMap = ruleDtoList.stream().collect(Collectors.toMap(RuleDto::getId, v -> v));
            // 依赖关系图
            MutableGraph<GraphNode> totalGraph = RuleGraphService.getInstance().getDagGraphByBizmodel(ruleCase.getBizModelId());
            Set<GraphNode> nodeSet = new HashSet<>(16);
            for (String ruleId : allRefOffsetRule) {
                nodeSet.add(new GraphNode(Long.parseLong(ruleId), ""));
            }
            // 子依赖图 点为标记的抵消依赖及其后继依赖
            MutableGraph<GraphNode> childGraph = Graphs.inducedSubgraph(totalGraph, nodeSet);
            // Each round runs the nodes that getZeroNodes returns for the current subgraph and
            // then removes them, so the next round sees the rules that depended on them. The loop
            // ends when the subgraph is empty.
            while (!childGraph.nodes().isEmpty()) {
                Set<GraphNode> zeroNodes = RuleGraphService.getInstance().getZeroNodes(childGraph);
                for (GraphNode zeroNode : zeroNodes) {
                    RuleDto ruleDto = ruleDtoMap.get(zeroNode.getNodeId());
                    // 抵消依赖强制收集数据
                    ruleExecContext.getExecConfig().setCollectResult(true);
                    ruleExecContext.setPushRuleExecution(true);
                    executeOneRule(new RuleRow(ruleDto), index, ruleExecContext);
                    index++;
                    childGraph.removeNode(zeroNode);
                }
            }
        }
    }

    private Map<Long, ShrekPageTypeConfig> getRuleShrekPageTypeConfigMap(List<RuleRow> rowList) {
        if (CollectionUtils.isEmpty(rowList)) {
            return Collections.emptyMap();
        }
        Map<Long, ShrekPageTypeConfig> ruleShrekPageTypeConfigMap = new HashMap<>(rowList.size());
        Set<Long> ruleIds = rowList.stream().map(e -> e.getRuleDto().getId()).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("id", "in", ruleIds);
        DynamicObjectCollection ruleDynList = QueryServiceHelper.query("eb_bizruleset", "id,definedconfig", qFilter.toArray());
        if (CollectionUtils.isNotEmpty(ruleDynList)) {
            for (DynamicObject ruleDyn : ruleDynList) {
                String definedConfigStr = ruleDyn.getString("definedconfig");
                if (StringUtils.isEmpty(definedConfigStr)) {
                    continue;
                }
                RuleDefinedConfig ruleDefinedConfig = SerializationUtils.fromJsonString(definedConfigStr, RuleDefinedConfig.class);
                ShrekPageTypeConfig shrekPageTypeConfig = ruleDefinedConfig.getShrekPageTypeConfig();
                if (shrekPageTypeConfig == null) {
                    continue;
                }
                ruleShrekPageTypeConfigMap.put(ruleDyn.getLong("id"), shrekPageTypeConfig);
            }
        }
        return ruleShrekPageTypeConfigMap;
    }

    /**
     * Runs one rule and records the outcome in its detail log. A RuleRangeNoLeafException marks
     * the rule finished and lets the case go on. TooMuchNumberException and every other exception
     * mark it failed and propagate, which ends the case in doExecute. Progress is updated whatever
     * the outcome.
     */
    private void executeOneRule(RuleRow ruleRow, int index, RuleExecContext ruleExecContext) {
        // detailLog is reused across rules; clearing it keeps each detail entry to this rule's
        // messages only.
        detailLog.setLength(0);
        detailLog.append(ResManager.loadResFormat("当前执行规则“%1”,采集变动数据参数“%2”。", "RuleCase_65", "epm-eb-formplugin"
                , ruleRow.getRuleDto().getNumber(), ruleExecContext.getExecConfig().isCollectResult()));
        // The detail entry is created before any work, so a rule that fails early still has a
        // record to update.
        Long detailLogId = RuleExecLogService.getInstance().createDetailLog(taskLogId, ruleRow, index, detailLog.toString());
        RuleDto ruleDto = ruleRow.getRuleDto();
        ShrekPageTypeConfig shrekPageTypeConfig = ruleRow.getShrekPageTypeConfig();
        try {
            // 左侧计算成员验证
            if (ruleDto.isLeftMainMemNotCalc()) {
                throw new RuleRangeNoLeafException(ResManager.loadResFormat("规则：%1的主维度成员是不允许通过规则计算的成员，跳过当前规则。", "RuleCase_71", "epm-eb-formplugin", ruleDto.getNumber()));
            }
            // 1、初步解析出规则执行范围
            Set<String> offRefRule = ruleExecContext.getOffSuccessorMap().get(ruleDto.getId() + "");
            if (offRefRule != null && !offRefRule.isEmpty() && ruleDto.getStatus()) {
                allRefOffsetRule.addAll(offRefRule);
            }
            Long dataSetId = ruleDto.getDataSetId();
            Map<String, Set<String>> fillExecRange = ruleRow.getFillExecRange();
            // A fill range already set on the row is reused as is; otherwise it is built from the
            // row's member conditions.
            if (fillExecRange == null) {
                fillExecRange = analyzeExecRange(ruleRow, ruleExecContext.getModelCache(), ruleExecContext.getViewMap(),
                        ruleExecContext.getMemberPropCache(), ruleExecContext.getVarValues());
            }
            Map<String, Set<String>> realExecRange = analyzeRealExecRange(ruleDto, fillExecRange, ruleExecContext.getViewMap(), ruleExecContext.getModelCache());
            // Narrowing to the user's selection is applied only when the case has a non-empty id.
            if (IDUtils.isNotEmptyLong(ruleCase.getId())) {
                realExecRange = filterSelRangeAndRealExecRange(ruleDto, realExecRange, ruleExecContext.getModelCache(),
                        ruleExecContext.getSelExecRange(), ruleExecContext.getSelLeafExecRange());
            }
            realExecRange = filterScope(ruleDto, realExecRange, dataSetId, ruleExecContext.getModelCache());
            appendDetailLog(ResManager.loadResFormat("规则：%1的执行范围：%2。", "RuleCase_29", "epm-eb-formplugin",
                    ruleDto.getNumber(), realExecRange));
            // The final range is stored on the detail log before computation, so it is kept even
            // if the calculation fails.
            RuleExecLogService.getInstance().updateDetailLogStatus(detailLogId, realExecRange);
            // 2、解析公式，判断公式值
            Parse2RPN parse2RPN = new Parse2RPN(ruleDto.getFormulaString());
            parse2RPN.parse();
            // The formula's root is taken as a binary expression whose right operand decides which
            // path is followed.
            BinaryExpr binaryExpr = (BinaryExpr) parse2RPN.getExpr();
            // A right side of null or literal 0 means clearing: the range is deleted page by page
            // instead of being calculated. The pages come from getPages with hasNumber false, so
            // the cartesian optimisation can still apply.
            if (analyzeRightIsNull(binaryExpr.getRight())) {
                // 清除数据
                appendDetailLog(ResManager.loadResFormat("右等式为null或0，删除数据。", "RuleCase_43", "epm-eb-formplugin"));
                Iterator<Map<String, Set<String>>> pagesIte = getPages(ruleExecContext, ruleDto, dataSetId, realExecRange, false, shrekPageTypeConfig);
                int pageCnt = 0;
                while (pagesIte.hasNext()) {
                    pageCnt++;
                    Map<String, Set<String>> page = pagesIte.next();
                    doClearData(ruleExecContext.getModelCache(), page, ruleDto);
                }
                appendDetailLog(ResManager.loadResFormat("分页数：%1。", "RuleCase_35", "epm-eb-formplugin", pageCnt));
                log.info("多维计算分页数：" + pageCnt);
            } else {
                // 右式含实数时校验执行范围笛卡尔积上限
                int rightCheckCart = ruleExecContext.getExecConfig().getRightCheckCart();
                boolean rightCheckFlag = true;
                // A limit of 0 turns the check off. Otherwise a right side with a numeric literal
                // over a range of, say, 200 × 100 × 100 = 2,000,000 cells against a limit of
                // 1,000,000 throws TooMuchNumberException, and the case fails.
                if (rightCheckCart == 0) {
                    rightCheckFlag = false;
                }
                boolean hasNumber = analyzeRightHasNumber(binaryExpr);
                if (hasNumber && rightCheckFlag && calcDescartes(realExecRange).compareTo(new BigInteger(String.valueOf(rightCheckCart))) > 0) {
                    throw new TooMuchNumberException(ResManager.loadResFormat("规则：%1右式含有实数，执行范围笛卡尔积%2，超过允许大小%3，执行该规则会对数据库与系统后续运维造成很大影响，请优化。", "RuleCase_30", "epm-eb-formplugin",
                            ruleDto.getNumber(), calcDescartes(realExecRange), rightCheckCart));
                }
                // 3、先判断是否简单规则或引擎计算，尝试优化范围
                CheckResult checkRes = CheckRuleSimpleUtils.check(ruleExecContext.getModelCache(), ruleDto);
                BigInteger descartes = calcDescartes(realExecRange);
                if (CheckResult.OlapCalc == checkRes) {
                    appendDetailLog(ResManager.loadResFormat("规则为简单规则，传给多维库计算", "RuleCase_66", "epm-eb-formplugin"));
                    // 能简单计算
                    List<Map<String, Set<String>>> optList = new ArrayList<>(10);
                    // Ranges at or below CHECKRANGE go through unchanged: 1000 × 1000 = 1,000,000
                    // is not greater, so it is not optimised.
                    if (descartes.compareTo(new BigInteger(String.valueOf(CHECKRANGE))) > 0) {
                        Map<String, Set<String>> olapOptRange = realExecRange;
                        // With template scope on, the range is split into one optimised range per
                        // template linked to the rule. If no template is linked, the whole range
                        // is used, narrowed by the multidimensional optimisation when that
                        // parameter is on.
                        if (ruleExecContext.getExecConfig().isTemplateScopeOpen()) {
                            Map<Long, Set<Long>> templateMap = RuleRelationService.getInstance().listTemplateIdByRule(ruleCase.getModelId(),
                                    Collections.singleton(ruleDto.getId()));
                            optList = RuleOptimizeUtil.getTemplateOptMap(templateMap, ruleDto, realExecRange, ruleExecContext.getTemplateModelMap(),
                                    ruleExecContext.getModelCache());
                            if (optList.isEmpty()) {
                                if (ruleExecContext.getExecConfig().getOlapCalcOpt()) {
                                    olapOptRange = PageUtil.getOlapOptRange(realExecRange, ruleDto, ruleExecContext.getModelCache());
                                    appendDetailLog(ResManager.loadResFormat("规则没关联到模版,多维计算范围优化。", "RuleCase_92", "epm-eb-formplugin"));
                                    // The optimised range has fewer dimensions than the original
                                    // when some dimension was emptied, so the rule is skipped as
                                    // having nothing to compute.
                                    if (olapOptRange.size() != realExecRange.size()) {
                                        throw new RuleRangeNoLeafException(ResManager.loadResFormat("多维优化范围为空，不计算", "RuleCase_88", "epm-eb-formplugin"));
                                    }
                                } else {
                                    appendDetailLog(ResManager.loadResFormat("规则没关联到模板，计算原范围。", "RuleCase_85", "epm-eb-formplugin"));
                                }
                                optList.add(olapOptRange);
                            }
                        } else {
                            if (ruleExecContext.getExecConfig().getOlapCalcOpt()) {
                                olapOptRange = PageUtil.getOlapOptRange(realExecRange, ruleDto, ruleExecContext.getModelCache());
                                if (olapOptRange.size() != realExecRange.size()) {
                                    throw new RuleRangeNoLeafException(ResManager.loadResFormat("多维优化范围为空，不计算", "RuleCase_88", "epm-eb-formplugin"));
                                }
                            }
                            optList.add(olapOptRange);
                        }
                    } else {
                        optList.add(realExecRange);
                    }
                    // Every optimised range is paged separately, and each page goes to the
                    // multidimensional engine as a single-rule request.
                    for (Map<String, Set<String>> optMap : optList) {
                        Iterator<Map<String, Set<String>>> pagesIte = getPages(ruleExecContext, ruleDto, dataSetId, optMap, hasNumber, shrekPageTypeConfig);
                        while (pagesIte.hasNext()) {
                            Map<String, Set<String>> sub = pagesIte.next();
                            AlgoCalcRequest request = new AlgoCalcRequest(ruleCase.getModelId(), dataSetId, sub, Collections.singletonList(ruleDto));
                            CalcBizTemplate calcBizTemplate = CalcBizTemplate.newInstance();
                            // Changed cells are returned when the collect parameter is on, and
                            // always when release push is on, so that the push below has data.
                            calcBizTemplate.setReturnChangeData(ruleExecContext.getExecConfig().isCollectResult());
                            if (releaseRulePushExecution) {
                                calcBizTemplate.setReturnChangeData(true);
                            }
                            request.setRuleExecCommand(true);
                            List<BGCell> changeCells = calcBizTemplate.doService(request);
                            // 推动到规则链
                            handlerPushToRuleExecution(dataSetId, changeCells, ruleExecContext.isPushRuleExecution(), ruleExecContext.getExecConfig().getCaseToExecution(),
                                    releaseRulePushExecution, ruleDto.getStatus());
                            // 日志记录
                            appendChangeCellToDetailLog(ruleExecContext.getExecConfig(), 0, changeCells);
                            // Checks for cancellation on every second page, through the judgeTime
                            // counter.
                            judgeTaskCancel();
                        }
                    }
                } else if (CheckResult.AlgoCalc == checkRes) {
                    appendDetailLog(ResManager.loadResFormat("规则为复杂规则或部分数据被锁定，传给algo引擎计算，笛卡尔积%1。", "RuleCase_32", "epm-eb-formplugin", descartes.toString()));
                    // Each triple holds a member range (left), the row-relation dimensions
                    // (middle) and the related member rows (right); pageExec uses the last two to
                    // page along those rows.
                    List<Triple<Map<String, Set<String>>, List<String>, List<String[]>>> olapRelationList = new ArrayList<>(1);
                    if (descartes.compareTo(new BigInteger(String.valueOf(CHECKRANGE))) > 0) {
                        appendDetailLog(ResManager.loadResFormat("规则计算笛卡尔积大于参数%1，开始进行优化。", "RuleCase_33", "epm-eb-formplugin", CHECKRANGE));
                        if (ruleExecContext.getExecConfig().isTemplateScopeOpen()) {
                            Map<Long, Set<Long>> templateMap = RuleRelationService.getInstance().listTemplateIdByRule(ruleCase.getModelId(),
                                    Collections.singleton(ruleDto.getId()));
                            olapRelationList = RuleOptimizeUtil.getTemplateRowRelation(templateMap, ruleDto, realExecRange, null, ruleExecContext.getTemplateModelMap(),
                                    ruleExecContext.getModelCache(), ruleExecContext.getBpMemberYearMap());
                            // The logged size is the sum of the Cartesian sizes of all template
                            // ranges, for example 500 + 300 = 800.
                            BigInteger _descartes = new BigInteger("0");
                            for (Triple<Map<String, Set<String>>, List<String>, List<String[]>> triple : olapRelationList) {
                                _descartes = _descartes.add(calcDescartes(triple.getLeft()));
                            }
                            appendDetailLog(ResManager.loadResFormat("优化后执行集合笛卡尔积：%1，具体集合如下：%2。", "RuleCase_97", "epm-eb-formplugin",
                                    _descartes.toString(), JSON.toJSONString(olapRelationList.stream().map(Triple::getLeft).collect(Collectors.toList()))));
                        } else {
                            Triple<Map<String, Set<String>>, List<String>, List<String[]>> olapRelation = PageUtil.getOlapRelationPage(
                                    realExecRange, ruleDto, ruleExecContext.getModelCache(), ruleExecContext.getExecConfig().getMaxExecuteTime(), ruleExecContext.getBpMemberYearMap());
                            olapRelationList.add(olapRelation);
                            BigInteger _descartes = calcDescartes(olapRelation.getLeft());
                            appendDetailLog(ResManager.loadResFormat("优化后执行集合笛卡尔积：%1，具体集合如下：%2。",
                                    "RuleCase_97", "epm-eb-formplugin", _descartes.toString(), olapRelation.getLeft()));
                        }
                    } else {
                        // Ranges at or below the threshold carry no relation data, so pageExec
                        // pages them by size alone.
                        olapRelationList.add(Triple.of(realExecRange, null, null));
                    }
                    pageExec(ruleExecContext, ruleDto, dataSetId, olapRelationList);
                }
            }
            appendDetailLog(ResManager.loadResFormat("规则：%1执行完成。", "RuleCase_36", "epm-eb-formplugin", ruleDto.getNumber()));
            RuleExecLogService.getInstance().updateDetailLogStatus(detailLogId, DetailRuleExecStatusEnum.EXEC_END, detailLog.toString());
        } catch (RuleRangeNoLeafException e) {
            appendDetailLog(e.getMessage());
            RuleExecLogService.getInstance().updateDetailLogStatus(detailLogId, DetailRuleExecStatusEnum.EXEC_END, detailLog.toString());
        } catch (TooMuchNumberException e) {
            appendDetailLog(e.getMessage());
            RuleExecLogService.getInstance().updateDetailLogStatus(detailLogId, DetailRuleExecStatusEnum.EXEC_FAIL, detailLog.toString());
            // Rethrown so doExecute records the whole case as failed.
            throw e;
        } catch (Exception e) {
            appendDetailLog(ResManager.loadResFormat("规则：%1执行出错，%2。", "RuleCase_37", "epm-eb-formplugin",
                    ruleDto.getNumber(), ThrowableHelper.getMessage(e)));
            RuleExecLogService.getInstance().updateDetailLogStatus(detailLogId, DetailRuleExecStatusEnum.EXEC_FAIL, detailLog.toString());
            throw e;
        } finally {
            // Runs on success, skip and failure alike, so progress moves forward for every rule
            // that was attempted.
            updateProcess(index);
        }
        // Reached only when the rule did not throw; a cancellation here stops the remaining rules.
        RuleCaseExecExceptionHelper.getInstance().judgeTaskCancel(taskLogId);
    }

    /**
     * 更新执行日志进度
     *
     * @param index
     */
    public void updateProcess(int index) {
        // The ratio is index over the row count plus the offset rules collected so far, with index
        // capped at that total. With 4 rows and 2 offset rules, index 5 gives 5 of 6. The total
        // grows while offset rules are collected, so the ratio can drop between calls.
        String process = RuleExecLogService.getInstance() .getRatio(Math.min(index, ruleCase.getRowList().size()+allRefOffsetRule.size()),ruleCase.getRowList().size()+allRefOffsetRule.size());
        RuleExecLogService.getInstance().updateExecLogProgress(taskLogId, process);
    }

    /**
     * An empty selection skips the rule. When the rule's metric aggregates, the leaf-only
     * selection is used. Each dimension of the real range with no selected members is kept whole;
     * the others become the intersection, which must not be empty. For example, Entity {A, B, C}
     * with selection {B, D} gives {B}. Selected dimensions missing from the real range are
     * ignored.
     */
    public Map<String, Set<String>> filterSelRangeAndRealExecRange(RuleDto ruleDto, Map<String, Set<String>> realExecRange, IModelCacheHelper modelCache, Map<String, Set<String>> selExecRange, Map<String, Set<String>> selLeafExecRange) {
        Map<String, Set<String>> resultExecRange = new HashMap<>(16);
        if (selExecRange.isEmpty()) {
            throw new RuleRangeNoLeafException(ResManager.loadResFormat("规则：%1未选择执行范围，跳过当前规则。", "RuleCase_84", "epm-eb-formplugin", ruleDto.getNumber(), ruleDto.getNumber()));
        }
        // The metric is taken as the first member of the rule's left-side metric set, so the left
        // side must name a metric.
        String metNumber = ruleDto.getLeftMembers().get(SysDimensionEnum.Metric.getNumber()).iterator().next();
        Member metMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metNumber);
        Map<String, Set<String>> actSelExecRange = selExecRange;
        if (metMember.hasAgg()) {
            actSelExecRange = selLeafExecRange;
        }
        final Map<String, Set<String>> finalSelExecRange = actSelExecRange;
        realExecRange.forEach((dimNum, members) -> {
            Set<String> selMembers = finalSelExecRange.get(dimNum);
            if (CollectionUtils.isEmpty(selMembers)) {
                resultExecRange.put(dimNum, members);
            } else {
                Sets.SetView<String> intersection = Sets.intersection(members, selMembers);
                if (CollectionUtils.isEmpty(intersection)) {
                    throw new RuleRangeNoLeafException(ResManager.loadResFormat("规则：%1的执行范围中维度%2的范围无交集成员，跳过当前规则。", "RuleCase_41", "epm-eb-formplugin", ruleDto.getNumber(), dimNum));
                }
                // The intersection is a live view over both sets; copying it keeps the result
                // independent of the inputs.
                resultExecRange.put(dimNum, new HashSet<>(intersection));
            }
        });
        return resultExecRange;
    }

    /**
     * The page type comes from the rule's own configuration when present, otherwise from the model
     * parameters. 0 gives one page, 1 pages by organisation, and 2 pages by Cartesian size,
     * falling back to organisation pages if that paging throws. Any other type yields no pages, so
     * nothing is computed or cleared.
     */
    private Iterator<Map<String, Set<String>>> getPages(RuleExecContext ruleExecContext, RuleDto ruleDto, Long dataSetId,
                                                        Map<String, Set<String>> realExecRange, boolean hasNumber,
                                                        ShrekPageTypeConfig shrekPageTypeConfig) {
        Map<String, Set<String>> optRange = realExecRange;
        BigInteger descartes = calcDescartes(realExecRange);
        appendDetailLog(ResManager.loadResFormat("规则为多维分页计算，笛卡尔积“%1”。", "RuleCase_69", "epm-eb-formplugin", descartes.toString()));
        int shrekPageType = shrekPageTypeConfig != null ? shrekPageTypeConfig.getShrekPageType() : ruleExecContext.getExecConfig().getShrekPageType();
        // Entity-based optimisation runs only for Cartesian paging over ranges above CHECKRANGE
        // whose right side has no numeric literal.
        if (descartes.compareTo(new BigInteger(String.valueOf(CHECKRANGE))) > 0 && !hasNumber && shrekPageType == 2) {
            appendDetailLog(ResManager.loadResFormat("规则计算笛卡尔积大于参数%1，开始进行优化。", "RuleCase_33", "epm-eb-formplugin", CHECKRANGE));
            optRange = RuleOptimizeUtil.optimizeByEntity(ruleExecContext.getModelCache(), dataSetId, realExecRange, ruleDto,
                    ruleExecContext.getExecConfig().getMaxExecuteTime(), null);
            // An empty result, or one that lost dimensions, means nothing is left to compute, so
            // an empty iterator makes the caller do no work.
            if (MapUtils.isEmpty(optRange) || realExecRange.size() != optRange.size()) {
                log.info("笛卡尔积优化后为空：" + JSON.toJSONString(optRange));
                return Collections.emptyIterator();
            }
        }
        Iterator<Map<String, Set<String>>> pages = Collections.emptyIterator();
        if (shrekPageType == 0) {
            appendDetailLog(ResManager.loadKDString("多维计算分页方式为不分页。", "RuleCase_91", "epm-eb-formplugin"));
            pages = Collections.singleton(optRange).iterator();
        } else {
            // The organisation page size is read for type 1 and also kept for the fallback when
            // Cartesian paging fails.
            int customShrekPage = shrekPageTypeConfig != null ? shrekPageTypeConfig.getCustomShrekPage() : ruleExecContext.getExecConfig().getCustomShrekPage();
            if (shrekPageType == 1) {
                appendDetailLog(ResManager.loadResFormat("多维计算分页方式为按组织分页，分页组织数：%1。", "RuleCase_89", "epm-eb-formplugin", customShrekPage));
                List<Map<String, Set<String>>> orgPages = PageUtil.getPageByOrg(optRange, customShrekPage);
                pages = orgPages.iterator();
            } else if (shrekPageType == 2) {
                try {
                    int customShrekCartPage = shrekPageTypeConfig != null ? shrekPageTypeConfig.getCustomShrekCartPage() : ruleExecContext.getExecConfig().getCustomShrekCartPage();
                    appendDetailLog(ResManager.loadResFormat("多维计算分页方式为按笛卡尔积分页，分页笛卡尔积数：%1。", "RuleCase_90", "epm-eb-formplugin", customShrekCartPage));
                    pages = PageUtil.getPageMapExcludeBpIterator(optRange, customShrekCartPage);
                } catch (Exception e) {
                    log.warn("按笛卡尔积分页异常", e);
                    appendDetailLog(ResManager.loadResFormat("按笛卡尔积分页异常：%1，此规则改为按组织分页执行，分页数：%2。", "RuleCase_79", "epm-eb-formplugin", e.getMessage(), customShrekPage));
                    List<Map<String, Set<String>>> orgPages = PageUtil.getPageByOrg(optRange, customShrekPage);
                    pages = orgPages.iterator();
                }
            }
        }
        return pages;
    }

    /**
     * 多维计算分页执行，支持任务编排分布式执行
     *
     * @param ruleExecContext
     * @param ruleDto
     * @param dataSetId
     * @param olapRelationList
     */
    private void pageExec(RuleExecContext ruleExecContext, RuleDto ruleDto, Long dataSetId, List<Triple<Map<String, Set<String>>, List<String>, List<String[]>>> olapRelationList) {
        // Counts pages across all triples starting at 1, so the change log always uses the
        // numbered-page message form.
        int i = 1;
        for (Triple<Map<String, Set<String>>, List<String>, List<String[]>> olapRel : olapRelationList) {
            Map<String, Set<String>> itemMap = olapRel.getLeft();
            if (MapUtils.isEmpty(itemMap)) {
                log.warn("计算范围为空");
                continue;
            }
            PageUtil.PageIterator<Map<String, Set<String>>> pageIte;
            // Without relation dimensions, the range is paged by size only; with them, the
            // relation rows must be present, or the triple is skipped.
            if (CollectionUtils.isEmpty(olapRel.getMiddle())) {
                pageIte = PageUtil.getPageMapExcludeBpIterator(itemMap, ruleExecContext.getExecConfig().getPageSize());
            } else {
                if(CollectionUtils.isEmpty(olapRel.getRight())) {
                    log.warn("计算成员关系为空");
                    continue;
                }
                pageIte = PageUtil.getPageMapExcludeBpIterator(itemMap, ruleExecContext.getExecConfig().getPageSize(),
                        olapRel.getMiddle(), olapRel.getRight().size() - 1);
            }
            // The page count is checked before any work, so an oversized range fails without
            // calculating even its first page; the default limit is 1000.
            if (pageIte.getPage() > ruleExecContext.getExecConfig().getAlgomaxpage()) {
                log.warn("规则执行分页数量超过限制:" + ruleExecContext.getExecConfig().getAlgomaxpage());
                String msg = ResManager.loadResFormat("规则执行分页数量超过限制：“%1”。", "RuleCase_86", "epm-eb-formplugin",
                        ruleExecContext.getExecConfig().getAlgomaxpage());
                appendDetailLog(msg);
                throw new KDBizException(msg);
            }
            // 根据传入参数获取超时时间戳
            Date endTime = DateUtils.addMinutes(new Date(), ruleExecContext.getExecConfig().getAlgopagemaxminute());
            if (ruleExecContext.getExecConfig().getUseTaskEngine() && pageIte.getPage() > 5) {
                log.info("提交到分布式任务系统");
                // Each page becomes one task parameter, which carries the relation data and the
                // push flags, so the subtasks can push changes as the local path does.
                List<RuleTaskParam> taskParamList = new ArrayList<>(100);
                while (pageIte.hasNext()) {
                    Map<String, Set<String>> sub = pageIte.next();
                    RuleTaskParam taskParam = new RuleTaskParam(ruleCase.getModelId(), ruleCase.getBizModelId(), dataSetId, ruleDto.getId(), sub);
                    taskParam.setRowMemberRelDims(olapRel.getMiddle());
                    taskParam.setRowMemberRelList(olapRel.getRight());
                    taskParam.setPushRuleExecution(ruleExecContext.isPushRuleExecution());
                    taskParam.setCaseToExecution(ruleExecContext.getExecConfig().getCaseToExecution());
                    taskParam.setReleaseRulePushExecution(releaseRulePushExecution);
                    taskParamList.add(taskParam);
                }
                MasterTask masterTask = TaskType.RULE_TASK.createTask(ruleCase.getCaseNumber(), 3);
                // With a fast-fail policy, a failing subtask stops the master task rather than
                // letting the other subtasks finish.
                masterTask.setCompletionPolicy(TaskConstants.CompletionPolicy.FAST_FAIL);
                masterTask.setTaskParam(taskParamList);
                Long taskId = TaskService.getInstance().submitTask(masterTask);
                // 处理子任务结果
                while (true) {
                    try {
                        TimeUnit.SECONDS.sleep(10);
                    } catch (InterruptedException e) {
                        // An interrupted sleep ends the wait as an unchecked exception, which
                        // fails the rule.
                        throw new RuntimeException(e);
                    }
                    MasterTask queryTask = TaskService.getInstance().queryTask(taskId);
                    if (queryTask.getStatus() == TaskConstants.TaskStatus.COMPLETED) {
                        // 子任务执行完成
                        break;
                    } else if (queryTask.getStatus() == TaskConstants.TaskStatus.FAILED || queryTask.getStatus() == TaskConstants.TaskStatus.PARTIAL_SUCCESS) {
                        // 子任务失败或部分成功
                        String msg = ResManager.loadResFormat("分布式任务执行异常。", "RuleCase_93", "epm-eb-formplugin");
                        log.warn(msg);
                        appendDetailLog(msg);
                        throw new KDBizException(msg);
                    }
                    // Status is checked before the deadline, so a task that completed just after
                    // the deadline still counts as success.
                    if (endTime.getTime() < new Date().getTime()) {
                        // 超过指定超时时间
                        String msg = ResManager.loadResFormat("规则执行超过时间限制：“%1”分钟。", "RuleCase_87", "epm-eb-formplugin", ruleExecContext.getExecConfig().getAlgopagemaxminute());
                        log.warn(msg);
                        appendDetailLog(msg);
                        String remark = ResManager.loadResFormat("业务端等待超时。","RuleCase_94", "epm-eb-formplugin");
                        TaskService.getInstance().updateTaskResult(taskId,
                                TaskResult.failure(taskId, null, remark));
                        throw new KDBizException(msg);
                    }
                    try {
                        judgeTaskCancel();
                    } catch (RuleCaseExecCancelException e) {
                        String remark = ResManager.loadResFormat("业务端用户取消。","RuleCase_95", "epm-eb-formplugin");
                        TaskService.getInstance().updateTaskResult(taskId, TaskResult.failure(taskId, null, remark));
                        throw e;
                    }
                }
            } else {
                while (pageIte.hasNext()) {
                    // The deadline is checked before each page, so a page already started always
                    // finishes; the rule fails before the next page starts.
                    if (endTime.getTime() < new Date().getTime()) {
                        // 超过指定超时时间
                        String msg = ResManager.loadResFormat("规则执行超过时间限制：“%1”分钟。", "RuleCase_87", "epm-eb-formplugin",
                                ruleExecContext.getExecConfig().getAlgopagemaxminute());
                        log.warn(msg);
                        appendDetailLog(msg);
                        throw new KDBizException(msg);
                    }
                    Map<String, Set<String>> sub = pageIte.next();
                    AlgoCalcRequest request = new AlgoCalcRequest(ruleCase.getModelId(), dataSetId, sub, Collections.singletonList(ruleDto));
                    request.setRowMemberRelDims(olapRel.getMiddle());
                    request.setRowMemberRelList(olapRel.getRight());
                    // Each page is calculated and saved by the algo engine in one call; the
                    // changed cells it returns feed the push and the change log.
                    List<BGCell> currChangeCell = OlapCommService.getInstance().calcAndSave(request);
                    handlerPushToRuleExecution(dataSetId, currChangeCell, ruleExecContext.isPushRuleExecution(),
                            ruleExecContext.getExecConfig().getCaseToExecution(),
                            releaseRulePushExecution, ruleDto.getStatus());
                    appendChangeCellToDetailLog(ruleExecContext.getExecConfig(), i++, currChangeCell);
                    judgeTaskCancel();
                }
            }
        }
    }

    /**
     * 推送变动数据到规则链执行
     *
     * @param dataSetId
     * @param changeCells
     * @param pushRuleExecution
     * @param caseToExecution
     */
    public void handlerPushToRuleExecution(Long dataSetId, List<BGCell> changeCells,
                                           boolean pushRuleExecution,
                                           boolean caseToExecution,
                                           Boolean releaseRulePushExecution,
                                           Boolean ruleStatus) {
        // Release push applies only to published rules. Changes are pushed when there is at least
        // one changed cell and any of three conditions holds: context push (set for offset rules),
        // the case-level parameter, or release push.
        boolean serviceRulePush = releaseRulePushExecution && ruleStatus;
        // 推动到规则链
        if (CollectionUtils.isNotEmpty(changeCells)
                && (pushRuleExecution || caseToExecution || serviceRulePush)) {
            appendDetailLog(ResManager.loadResFormat("推变动单元格到依赖计算", "RuleCase_38", "epm-eb-formplugin"));
            RuleExecutionService.getInstance()
                    .executeRuleChain(null, dataSetId, ruleCase.getModelId(),
                            changeCells, RuleExecuteTypeEnum.REPEAT_CALC.getType());
        }
    }


    /**
     * 详情日志采集变动
     * @param config
     * @param page
     * @param changeCells
     */
    private void appendChangeCellToDetailLog(ExecuteRuleConfig config, int page, List<BGCell> changeCells) {
        if (!config.isCollectResult()) {
            return;
        }
        if (page < 1) {
            appendDetailLog(ResManager.loadResFormat("修改行数[%1],结果采样:", "RuleCase_39", "epm-eb-formplugin", changeCells.size()));
            logChangeCell(changeCells);
        } else {
            if (changeCells.size() == 0) {
                return;
            }
            appendDetailLog(ResManager.loadResFormat("第%1页，修改行数%2，结果采样%3。", "RuleCase_40", "epm-eb-formplugin", page, changeCells.size()));
            logChangeCell(changeCells);
        }
    }

    /**
     * Appends at most the first five changed cells to the detail log, each as JSON, so large pages
     * do not swell the log.
     */
    private String logChangeCell(List<BGCell> changeCells) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(changeCells.size(), 5); i++) {
            appendDetailLog(JSON.toJSONString(changeCells.get(i)));
        }
        return sb.toString();
    }

    /**
     * 指标需汇总时将范围过滤为叶子成员
     *
     * @param ruleDto
     * @param ruleScope
     * @param dataSetId
     * @param modelCache
     * @return
     */
    public Map<String, Set<String>> filterScope(RuleDto ruleDto, Map<String, Set<String>> ruleScope, Long dataSetId, IModelCacheHelper modelCache) {
        Map<String, Set<String>> leafScope = new HashMap<>(16);
        // The metric is read as the first member of the range's metric set, so the range must
        // contain a metric dimension.
        String metNumber = ruleScope.get(SysDimensionEnum.Metric.getNumber()).iterator().next();
        Member metMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metNumber);
        if (!metMember.hasAgg()) {
            ruleScope.forEach((k, v) -> leafScope.put(k, new HashSet<>(v)));
            return leafScope;
        }
        // 各维度只保留叶子成员
        Long bizCtrlRangeId = ruleDto.getBizCtrlRangeId();
        for (Map.Entry<String, Set<String>> entry : ruleScope.entrySet()) {
            String dimNumber = entry.getKey();
            Set<String> members = entry.getValue();
            Set<String> leafMembers = new HashSet<>(members.size());
            for (String memberNumber : members) {
                Member member = modelCache.getMemberByAnyView(bizCtrlRangeId, dimNumber, memberNumber);
                if (member.isLeaf()) {
                    leafMembers.add(memberNumber);
                }
            }
            if (leafMembers.isEmpty()) {
                throw new RuleRangeNoLeafException(ResManager.loadResFormat("规则：%1的执行范围中维度%2的范围无交集成员，跳过当前规则。", "RuleCase_41", "epm-eb-formplugin", ruleDto.getNumber(), dimNumber));
            }
            leafScope.put(dimNumber, leafMembers);
        }
        RuleFunctionUtils.removeNotCalcMembers(leafScope);
        return leafScope;
    }

    /**
     * Counts calls to judgeTaskCancel across all rules of this run.
     */
    private int judgeTime = 0;

    /**
     * Cartesian-size threshold of 1,000,000 above which ranges are optimised before paging.
     */
    private static final long CHECKRANGE = 1000000L;

    /**
     * The cancellation lookup runs only on even-numbered calls: the first call does not check, the
     * second does, and so on, which halves the lookups during paging.
     */
    private void judgeTaskCancel() {
        judgeTime++;
        if (judgeTime % 2 == 0) {
            RuleCaseExecExceptionHelper.getInstance().judgeTaskCancel(taskLogId);
        }
    }

    /**
     * Returns the range's Cartesian size as a BigInteger, as computed by the shared map helper, so
     * very large products do not overflow.
     */
    private BigInteger calcDescartes(Map<String, Set<String>> queryMemberMap) {
        return kd.epm.eb.common.utils.MapUtils.calcDescartes(queryMemberMap);
    }


    /**
     * 清除数据
     *
     * @param ruleDto
     * @param realExecRange
     */
    private void doClearData(IModelCacheHelper modelCache, Map<String, Set<String>> realExecRange, RuleDto ruleDto) {
        Model model = modelCache.getModelobj();
        Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(ruleDto.getDataSetId());
        if (ruleDto.getLeafFeature() == LeafFeature.NOTLEAF) {
            Map<String, Long> viewMap = ruleDto.getViewMap();
            for (Map.Entry<String, Set<String>> entry : realExecRange.entrySet()) {
                String dimNumber = entry.getKey();
                Set<String> memSet = entry.getValue();
                Set<String> notLeafSet = memSet.stream().map(e -> modelCache.getMember(dimNumber, viewMap.get(dimNumber), e))
                        .filter(e -> !e.isLeaf()).map(BaseCache::getNumber).collect(Collectors.toSet());
                if (notLeafSet.isEmpty()) {
                    continue;
                }
                // Works on a copy, so realExecRange stays whole for the next dimension.
                Map<String, Set<String>> deleteMap = new HashMap<>(realExecRange);
                deleteMap.put(dimNumber, notLeafSet);
                BgmdShrekDao.getInstance().delete(model, ShrekOlapUtils.getCubeNumber(dataSet), deleteMap);
            }
        } else {
            BgmdShrekDao.getInstance().delete(model, ShrekOlapUtils.getCubeNumber(dataSet), realExecRange);
        }
    }

    /**
     * Builds the execution settings from the model parameters, then from the global parameter
     * defaults, with fallbacks of 1000 pages, 10 minutes, optimisation on and task engine off. If
     * reading the global defaults throws, those four settings keep whatever values
     * ExecuteRuleConfig starts with, and only a warning is logged.
     */
    private ExecuteRuleConfig getConfig(long modelId) {
        ExecuteRuleConfig executeRuleConfig = new ExecuteRuleConfig();
        executeRuleConfig.setCaseToExecution(ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BG025));
        executeRuleConfig.setMaxExecuteTime(ParamQueryServiceHelper.getInt(modelId, ParamEnum.BG026));
        executeRuleConfig.setCollectResult(ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BG027));
        executeRuleConfig.setCustomShrekPage(ParamQueryServiceHelper.getChildInt(modelId, ParamEnum.BG039, "custom_shrek_page"));
        executeRuleConfig.setPageSize(ParamQueryServiceHelper.getInt(modelId, ParamEnum.BG040));
        executeRuleConfig.setRightCheckCart(ParamQueryServiceHelper.getInt(modelId, ParamEnum.BG044));
        executeRuleConfig.setShrekPageType(ParamQueryServiceHelper.getChildInt(modelId, ParamEnum.BG039, "shrek_page_type"));
        executeRuleConfig.setCustomShrekCartPage(ParamQueryServiceHelper.getChildInt(modelId, ParamEnum.BG039, "custom_shrek_cart_page"));
        executeRuleConfig.setTemplateScopeOpen(ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BG072));
        executeRuleConfig.setMemberCalcLimit(ParamQueryServiceHelper.getInt(modelId, ParamEnum.BG075));
        try {
            // 读取全局参数字段的默认值
            Integer algomaxpage = (Integer) CommonUtils.getMetaDataFieldDefaultValue("eb_global_param", "algomaxpage", () -> 1000);
            Integer algopagemaxminute = (Integer) CommonUtils.getMetaDataFieldDefaultValue("eb_global_param", "algopagemaxminute", () -> 10);
            Boolean olapCalcOpt = (Boolean) CommonUtils.getMetaDataFieldDefaultValue("eb_global_param", "olap_calc_opt", () -> Boolean.TRUE);
            Boolean useTaskEngine = (Boolean) CommonUtils.getMetaDataFieldDefaultValue("eb_global_param", "use_taskengine", () -> Boolean.FALSE);
            executeRuleConfig.setAlgomaxpage(algomaxpage);
            executeRuleConfig.setAlgopagemaxminute(algopagemaxminute);
            executeRuleConfig.setOlapCalcOpt(olapCalcOpt);
            executeRuleConfig.setUseTaskEngine(useTaskEngine);
        } catch (Exception ignore) {
            log.warn(ignore);
        }
        return executeRuleConfig;
    }


    /**
     * Messages are joined with CRLF; the first message after a reset gets no leading separator.
     */
    private void appendDetailLog(String log) {
        if (detailLog.length() != 0) {
            detailLog.append("\r\n");
        }
        detailLog.append(log);
    }

    /**
     * Compares the right operand's MDX text case-insensitively. A word "NULL" or the number "0"
     * counts as null, while a number such as "0.0" does not and is calculated normally.
     */
    private boolean analyzeRightIsNull(IExpress right) {
        if ((right instanceof WordExpr && "null".equalsIgnoreCase(((WordExpr) right).toMdx()))
                || (right instanceof NumberExpr && "0".equalsIgnoreCase(((NumberExpr) right).toMdx()))) {
            return true;
        }
        return false;
    }

    private boolean analyzeRightHasNumber(BinaryExpr binaryExpr) {
        return binaryExpr.getRight().checkRightHasNumber();
    }

    /**
     * Builds a range for every dimension of the rule's dataset. If neither the rule's left side
     * nor the fill range names members, a dimension that uses no view takes all its members
     * (leaves only when the metric aggregates), and any other dimension skips the rule. If only
     * one side names members, that side is used; if both do, their intersection. For example, left
     * {A, B} with fill {B, C} gives {B}. An empty result skips the rule.
     */
    public Map<String, Set<String>> analyzeRealExecRange(RuleDto ruleDto, Map<String, Set<String>> fillExecRange, Map<String, Long> viewMap, IModelCacheHelper modelCache) {
        Map<String, Set<String>> realExecRange = new HashMap<>(16);
        String[] dimensionNums = modelCache.getDimensionNums(ruleDto.getDataSetId());
        Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
        String metricNumber = leftMembers.get(SysDimensionEnum.Metric.getNumber()).iterator().next();
        for (String dimensionNum : dimensionNums) {
            HashSet<String> dimRef = new HashSet<>();
            // Fill-range dimensions that are not in the dataset never receive an entry, so they
            // drop out here.
            realExecRange.put(dimensionNum, dimRef);
            Set<String> ruleMembers = leftMembers.get(dimensionNum);
            Set<String> selectMembers = fillExecRange.get(dimensionNum);
            if (ruleMembers == null && selectMembers == null) {
                // 无数据适用维度
                if (!View.NoViewDimNums.contains(dimensionNum)) {
                    // 非无视图维度必须指定成员，跳过规则
                    throw new RuleRangeNoLeafException(ResManager.loadResFormat("规则：%1的%2维度适用范围无成员，请指定维度成员再执行规则，当前跳过该规则。",
                            "RuleCase_70", "epm-eb-formplugin", ruleDto.getNumber(), dimensionNum));
                }
                // 拿全部成员
                List<Member> member = modelCache.getMember(dimensionNum, null, dimensionNum, RangeEnum.ALL.getIndex());
                Set<String> memberRef;
                // 指标需汇总时只取叶子成员
                if (modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metricNumber).hasAgg()) {
                    memberRef = member.stream().filter(Member::isLeaf).map(BaseCache::getNumber).collect(Collectors.toSet());
                } else {
                    memberRef = member.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                }
                dimRef.addAll(memberRef);
            } else if (selectMembers == null) {
                // 右侧没范围
                dimRef.addAll(ruleMembers);
            } else if (ruleMembers == null) {
                // 左侧没范围
                dimRef.addAll(selectMembers);
            } else {
                // 取左侧与右侧交集
                dimRef.addAll(ruleMembers);
                dimRef.retainAll(selectMembers);
            }
            if (dimRef.isEmpty()) {
                throw new RuleRangeNoLeafException(ResManager.loadResFormat("规则：%1的执行范围中维度%2的范围无交集成员，跳过当前规则。",
                        "RuleCase_41", "epm-eb-formplugin", ruleDto.getNumber(), dimensionNum));
            }
        }
        return realExecRange;
    }

    /**
     * Turns the row's member conditions into member numbers for each dimension. A property
     * condition selects the members holding that property value. A variable is resolved through
     * the budget-period variable values and then expanded by its range code. Any other condition
     * expands its member by the range code. When the metric aggregates, only leaves are kept. A
     * null condition map gives an empty result, so the rule's left side decides the range.
     */
    public Map<String, Set<String>> analyzeExecRange(RuleRow ruleRow, IModelCacheHelper modelCache, Map<String, Long> viewMap, MemberPropCache memberPropCache,
                                                     Map<String, Map<String, Set<String>>> varValues) {
        Map<String, Set<String>> fillExecRange = new HashMap<>();
        Map<String, List<MemberCondition>> execRange = ruleRow.getExecRange();
        String metNumber = ruleRow.getRuleDto().getLeftMembers().get(SysDimensionEnum.Metric.getNumber()).iterator().next();
        Member metMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), null, metNumber);
        if (execRange != null) {
            for (Map.Entry<String, List<MemberCondition>> entry : execRange.entrySet()) {
                String dimensionNum = entry.getKey();
                List<MemberCondition> memberList = entry.getValue();
                HashSet<String> dimRef = new HashSet<>();
                // The set is registered before any member is resolved, so a dimension whose
                // conditions match nothing keeps an empty set, and analyzeRealExecRange then skips
                // the rule.
                fillExecRange.put(dimensionNum, dimRef);
                for (MemberCondition memberCondition : memberList) {
                    Long viewId = IDUtils.toLong(memberCondition.getViewId());
                    if (memberCondition.isProp()) {
                        // 处理维度属性拿到具体成员
                        CustomPropertyValue customPropertyValue =
                                MemberPropCache.getCustomPropertyValue(memberPropCache, dimensionNum, memberCondition.getLongnumber());
                        List<Member> propMemberList =
                                MemberPropCache.getMembersByPropValues(modelCache, memberPropCache, viewId, customPropertyValue);
                        Stream<Member> memberStream = propMemberList.stream();
                        if (metMember.hasAgg()) {
                            memberStream = memberStream.filter(Member::isLeaf);
                        }
                        Set<String> memberRef = memberStream.map(BaseCache::getNumber).collect(Collectors.toSet());
                        dimRef.addAll(memberRef);
                    } else if (TemplateVarCommonUtil.checkIsVar(memberCondition.getNumber(), dimensionNum)) {
                        // Without budget-period variable values, the rule fails with an error
                        // instead of being skipped.
                        if (varValues != null && varValues.containsKey(SysDimensionEnum.BudgetPeriod.getNumber())) {
                            String msg = ResManager.loadKDString("请在规则列表中为%1$s维度的%2$s变量赋值。",
                                    "RuleRangeJsAction_1", "epm-eb-formplugin");
                            Set<String> memberNumbers = ReportVarUtil.getRealDimByVar(ruleCase.getModelId(), memberCondition.getNumber(),
                                    SysDimensionEnum.BudgetPeriod.getNumber(), varValues, msg);
                            for (String memberNumber : memberNumbers) {
                                String range = memberCondition.getRange();
                                // The range code is parsed as an integer, so a non-numeric code
                                // throws and fails the rule.
                                List<Member> member = modelCache.getMember(dimensionNum, viewId, memberNumber, Integer.parseInt(range));
                                Stream<Member> memberStream = member.stream();
                                if (metMember.hasAgg()) {
                                    memberStream = memberStream.filter(Member::isLeaf);
                                }
                                Set<String> memberRef = memberStream.map(BaseCache::getNumber).collect(Collectors.toSet());
                                dimRef.addAll(memberRef);
                            }
                        } else {
                            throw new KDBizException(ResManager.loadKDString("请在规则列表中为变量赋值。", "RuleJsUtils_0", "epm-eb-formplugin"));
                        }
                    } else {
                        String number = memberCondition.getNumber();
                        // 基础情况
                        String range = memberCondition.getRange();
                        List<Member> member = modelCache.getMember(dimensionNum, viewId, number, Integer.parseInt(range));
                        Stream<Member> memberStream = member.stream();
                        if (metMember.hasAgg()) {
                            memberStream = memberStream.filter(Member::isLeaf);
                        }
                        Set<String> memberRef = memberStream.map(BaseCache::getNumber).collect(Collectors.toSet());
                        dimRef.addAll(memberRef);
                    }
                }
            }
        }
        return fillExecRange;
    }

    /**
     * Writes the status code and message to the main log, always passing null as the second
     * argument of updateExecStatus.
     */
    public void updateExecLogStatus(Long taskLogId, String message, String code) {
        RuleExecLogService.getInstance().updateExecStatus(taskLogId, null, code, message);
    }

}
