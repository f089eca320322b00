/*
 * Turns stored business rules into RuleManageRowPojo objects for the rule management screen. Rule
 * set rows, formula-member rows and function rows are loaded through OrmBuilder. Model-level
 * lookups (period variables, dimension view maps, business models) come from thread-local caches.
 * Each rule is then converted into its display parts: dimension options, range members, formula
 * tokens, main-dimension view and defined config. Formula text is split at the first '=' into a
 * left member key and a right-hand side. The right side is cut into member, function and
 * single-character text tokens. Member tokens are paired with pojos built from each formula row's
 * stored dimension JSON or from the rule's function rows.
 */
package kd.epm.eb.formplugin.rulemanage;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.helper.rule.RuleHelper;
import kd.epm.eb.common.orm.EbBizruleformulaacc;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbBizrulesetTypeEnum;
import kd.epm.eb.common.orm.EbPeriodvariable;
import kd.epm.eb.common.orm.EbRulefunction;
import kd.epm.eb.common.pojo.OptionPojo;
import kd.epm.eb.common.rule.bizRuleGroup.RuleDefinedConfig;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.edit.RuleRangMemberPojo;
import kd.epm.eb.common.rule.edit.RuleRangePojo;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.BeanCopyUtils;
import kd.epm.eb.common.utils.base.EnumUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.log.EpmLogFactory;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class RuleManageQueryOp {

    /**
     * Used only to record the stack trace of unexpected failures in getRuleManageRowPojoList
     * before they are replaced by a generic business message.
     */
    private static final Log log = EpmLogFactory.getLog(RuleManageQueryOp.class);

    /**
     * 查询业务规则对应的对象
     *
     * @param ruleIdLongCollection
     * @return
     */
    public static List<RuleManageRowPojo> getRuleManageRowPojoList(Collection<Long> ruleIdLongCollection) {
        // An empty or null id collection returns an immutable empty list and runs no query.
        if (CollectionUtils.isEmpty(ruleIdLongCollection)) {
            return Collections.emptyList();
        }

        // If none of the ids matches a rule set row, nothing else is queried and an empty list is
        // returned.
        List<EbBizruleset> ebBizrulesetList = getEbBizrulesets(ruleIdLongCollection);
        if (CollectionUtils.isEmpty(ebBizrulesetList)) {
            return Collections.emptyList();
        }

        // Formula-member rows and function rows for all requested rules are fetched in one query
        // each. Splitting them per rule happens later in getRuleManageRowPojo, which compares rule
        // ids as strings.
        List<EbBizruleformulaacc> ebBizruleformulaaccList = OrmBuilder.clazz(EbBizruleformulaacc.class)
                .field("fpkid", "fmemberkey", "fruleid", "fdimenstionjsonfix", "fisleft", "fmemberid")
                .whereIn("fruleid", ruleIdLongCollection)
                .toRowList();

        List<EbRulefunction> ebRulefunctionList = OrmBuilder.clazz(EbRulefunction.class)
                .field("fid", "fruleid", "ffunctiontype", "ffunctionkey", "ffunctionshowstr", "ffunctioninfostr")
                .whereIn("fruleid", ruleIdLongCollection)
                .toRowList();

        return getRuleManageRowPojoList(ebBizrulesetList, ebBizruleformulaaccList, ebRulefunctionList);
    }

    /**
     * Builds row pojos from rows that are already loaded. Every rule is assumed to belong to the
     * model of the first rule set, because the period variable, view and business model lookups
     * are fetched only for that model. A KDBizException passes through unchanged; any other
     * exception is logged and replaced by a localized KDBizException.
     */
    public static List<RuleManageRowPojo> getRuleManageRowPojoList(List<EbBizruleset> ebBizrulesetList,
                                                                   List<EbBizruleformulaacc> ebBizruleformulaaccList,
                                                                   List<EbRulefunction> ebRulefunctionList) {

        try {
            if (CollectionUtils.isEmpty(ebBizrulesetList)) {
                return Collections.emptyList();

            }

            int ruleSizeInt = ebBizrulesetList.size();
            List<RuleManageRowPojo> ruleManageRowPojoList = new ArrayList<>(ruleSizeInt);
            // Keys are RangeEnum indexes as strings, because member conditions carry their scope
            // as a string. For example, a RangeEnum whose getIndex() returns 10 is found under
            // "10". Collectors.toMap throws if two constants share an index.
            Map<String, RangeEnum> rangeEnumMap = Arrays.stream(RangeEnum.values())
                    .collect(Collectors.toMap(rangeEnum -> String.valueOf(rangeEnum.getIndex()), rangeEnum -> rangeEnum));

            // The model id is read from the first rule only and then used for all rules in the
            // list.
            Long modelIdLong = ebBizrulesetList.get(0).getModelLong();

            // Each supplier loads the value for the given model on a cache miss, so repeated calls
            // in the same thread reuse one copy.
            List<EbPeriodvariable> ebPeriodvariableList = EpmThreadLocalUtils.getEbPeriodvariableListCache(modelIdLong,
                    () -> RuleHelper.getEbPeriodvariableList(modelIdLong));
            Map<Long, Map<String, Long>> dimViewMap = EpmThreadLocalUtils.getDimViewMapCache(modelIdLong,
                    () -> DimensionViewServiceHelper.getInstance().queryDimViewMap(modelIdLong));

            // The business models of the model are keyed by id. Each rule's bizctrlrangeid is
            // looked up here to fill the business model name.
            Map<Long, DynamicObject> busModelMapCache = EpmThreadLocalUtils.getBusModelMapCache(modelIdLong, () -> {
                QFilter filter = new QFilter("model", "=", modelIdLong);
                return QueryServiceHelper.query("eb_businessmodel", "id, name, number", filter.toArray()).stream()
                        .collect(Collectors.toMap(item -> item.getLong("id"), item -> item));
            });

            // Up to 50 rules are built one after another on the calling thread. Larger lists get
            // one pool task per rule.
            if (ruleSizeInt <= 50) {
                for (EbBizruleset ebBizruleset : ebBizrulesetList) {
                    ruleManageRowPojoList.add(getRuleManageRowPojo(ebBizruleset, rangeEnumMap, ebBizruleformulaaccList, ebRulefunctionList, ebPeriodvariableList, dimViewMap, busModelMapCache));
                }
            } else {
                List<Future<RuleManageRowPojo>> futureList = new ArrayList<>(ruleSizeInt);
                // The trace id is captured on the calling thread and set again inside each task,
                // so log lines written on pool threads carry the same trace id as the request.
                String traceId = RequestContext.getOrCreate().getTraceId();
                for (EbBizruleset ebBizruleset : ebBizrulesetList) {
                    // Every task receives the same lists and maps, so these objects are shared
                    // across worker threads while the tasks run.
                    futureList.add(EpmThreadPools.CommPools.submit(() -> {
                        RequestContext.getOrCreate().setTraceId(traceId);
                        return getRuleManageRowPojo(ebBizruleset, rangeEnumMap, ebBizruleformulaaccList, ebRulefunctionList, ebPeriodvariableList, dimViewMap, busModelMapCache);
                    }));
                }
                // Results are collected in submission order and each get() blocks until its task
                // finishes. An exception thrown inside a task, even a KDBizException, arrives
                // wrapped in an ExecutionException, so it reaches the generic catch below.
                for (Future<RuleManageRowPojo> ruleManageRowPojoFuture : futureList) {
                    ruleManageRowPojoList.add(ruleManageRowPojoFuture.get());
                }
            }

            // Rows are sorted by numeric id ascending. The result order therefore depends neither
            // on input order nor on which pool task finished first. For example, ids "12", "3" and
            // "7" come out as 3, 7, 12.
            return ruleManageRowPojoList.stream()
                    .sorted(Comparator.comparing(item -> ObjUtils.getLong(item.getIdString())))
                    .collect(Collectors.toList());
        } catch (KDBizException exception) {
            // Business exceptions are rethrown as they are, so their own message reaches the user.
            throw exception;
        } catch (Exception exception) {
            // Any other failure is logged with its stack trace and shown only as a generic
            // localized message.
            RuleManageQueryOp.log.error("获取规则对象出错：", exception);
            throw new KDBizException(ResManager.loadKDString("获取规则对象出错，请联系管理员。",
                    "RuleManageQueryOp_11", "epm-eb-formplugin", new Object[0]));
        }
    }


    /**
     * Loads rule set rows by id with only the listed columns. getRuleManageRowPojo reads number,
     * name, model, business model, main dimension, status, description, execute range, period
     * offsets, use scope, formula, not-leaf storage and defined config from these rows.
     */
    private static List<EbBizruleset> getEbBizrulesets(Collection<Long> ruleIdLongCollection) {
        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                .field("fid", "fdescription", "fstatus", "fperiodoffset", "fexecuterange", "fusescope", "fformulastring",
                        "fgroupid", "fnumber", "fname", "fmaindimensionid", "fbizctrlrangeid", "fmodel", "fruleview",
                        "fnotleafstoredim", "fdefinedconfig")
                .whereIn("fid", ruleIdLongCollection)
                .toRowList();
        return ebBizrulesetList;
    }

    /**
     * 获取单个业务规则的运算对象
     *
     * @param ebBizruleset
     * @param rangeEnumMap
     * @param ebBizruleformulaaccList
     * @param ebRulefunctionList
     * @param ebPeriodvariableList
     * @param dimViewMap
     * @return
     */
    public static RuleManageRowPojo getRuleManageRowPojo(EbBizruleset ebBizruleset,
                                                         Map<String, RangeEnum> rangeEnumMap,
                                                         List<EbBizruleformulaacc> ebBizruleformulaaccList,
                                                         List<EbRulefunction> ebRulefunctionList,
                                                         List<EbPeriodvariable> ebPeriodvariableList,
                                                         Map<Long, Map<String, Long>> dimViewMap,
                                                         Map<Long, DynamicObject> busModelMapCache) {

        // Builds the pojo for one rule from the preloaded rows and lookup maps plus the model
        // cache. The bulk loader calls it either directly or from pool tasks.
        RuleManageRowPojo ruleManageRowPojo = new RuleManageRowPojo();
        ruleManageRowPojo.setIdString(ObjUtils.getString(ebBizruleset.getIdLong()));
        ruleManageRowPojo.setNumberString(ebBizruleset.getNumberString());
        // A rule number ending in ".edit" marks the edit copy of a rule, for example "R001.edit",
        // so its type is set to EDIT. Other rules keep the pojo's default type.
        if (StringUtils.isNotBlank(ruleManageRowPojo.getNumberString())
                && ruleManageRowPojo.getNumberString().endsWith(".edit")) {
            ruleManageRowPojo.setTypeString(EbBizrulesetTypeEnum.EDIT.name());
        }
        ruleManageRowPojo.setNameString(ebBizruleset.getNameString());
        // The business model id of the rule is its bizctrlrangeid.
        ruleManageRowPojo.setBusinessModelIdLongString(ObjUtils.getString(ebBizruleset.getBizctrlrangeidLong()));
        ruleManageRowPojo.setModelIdLongString(ObjUtils.getString(ebBizruleset.getModelLong()));

        // The business model name stays unset when the id is not among the model's business
        // models.
        DynamicObject businessModelDynamicObject = busModelMapCache.get(ebBizruleset.getBizctrlrangeidLong());
        if (businessModelDynamicObject != null) {
            ruleManageRowPojo.setBusinessModelNameString(businessModelDynamicObject.getString("name"));
        }

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ebBizruleset.getModelLong());
        List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(ebBizruleset.getBizctrlrangeidLong());
        // Dimension options list every dimension of the rule's business model except BudgetPeriod,
        // with the dimension name as label and the number as value.
        List<OptionPojo> dimensionOptionPojoList = dimensionList.stream()
                .filter(item -> !SysDimensionEnum.BudgetPeriod.getNumber().equals(item.getNumber()))
                .map(item -> {
                    OptionPojo optionPojo = new OptionPojo();
                    optionPojo.setLabelString(item.getName());
                    optionPojo.setValueString(item.getNumber());
                    return optionPojo;
                })
                .collect(Collectors.toList());
        ruleManageRowPojo.setDimensionOptionPojoList(dimensionOptionPojoList);
        // The main dimension is resolved by id and its number is read directly, so the id must
        // exist in the model cache. The selected dimension starts out equal to the main dimension.
        Dimension mainDimension = modelCacheHelper.getDimension(ebBizruleset.getMaindimensionidLong());
        ruleManageRowPojo.setDimensionNumberString(mainDimension.getNumber());
        ruleManageRowPojo.setSelectDimensionNumberString(ruleManageRowPojo.getDimensionNumberString());

        ruleManageRowPojo.setNoteString(ebBizruleset.getDescriptionString());
        // The stored status string is turned into the enable flag by KdUtils.getBoolean.
        ruleManageRowPojo.setEnableBoolean(KdUtils.getBoolean(ebBizruleset.getStatusString()));
        ruleManageRowPojo.setExecuterangeString(ebBizruleset.getExecuterangeString());

        // periodOffsetsMap stays null when the column is empty. Otherwise it maps a formula member
        // key to a period variable id, which getFormulaPojoMap uses to replace the BudgetPeriod
        // member of that formula row with the variable.
        Map<String, Long> periodOffsetsMap = null;
        if (StringUtils.isNotEmpty(ebBizruleset.getPeriodoffsetString())) {
            periodOffsetsMap = JsonUtils.readValue(ebBizruleset.getPeriodoffsetString(), new TypeReference<Map<String, Long>>() {
            });
        }

        // Range members are rebuilt from the use scope JSON first. The execute range list is
        // computed afterwards from the pojo and its execute range string.
        ruleManageRowPojo.setRuleRangePojoList(getRuleRangePojoList(modelCacheHelper, ebBizruleset.getUsescopeString(), rangeEnumMap, ebPeriodvariableList, dimViewMap));
        ruleManageRowPojo.setExecuterangePojoList(RuleJsUtils.getExecuterangePojoList(ruleManageRowPojo, ruleManageRowPojo.getExecuterangeString()));

        // Formula tokens and the main-dimension view are filled only when the rule has formula
        // text. Otherwise they are left unset.
        if (StringUtils.isNotBlank(ebBizruleset.getFormulastringString())) {
            // Only rows of this rule are kept, compared as id strings. The map key is the member
            // key. Collectors.toMap throws if two rows of one rule share a member key.
            Map<String, EbBizruleformulaacc> ebBizruleformulaaccMap = ebBizruleformulaaccList.stream()
                    .filter(item -> ruleManageRowPojo.getIdString().equals(ObjUtils.getString(item.getRuleidLong())))
                    .collect(Collectors.toMap(item -> ObjUtils.getString(item.getMemberkeyString()), LambdaUtils.selfFunction()));

            // Function rows are filtered and keyed in the same way, using the function key.
            Map<String, EbRulefunction> ebRulefunctionMap = ebRulefunctionList.stream()
                    .filter(item -> ruleManageRowPojo.getIdString().equals(ObjUtils.getString(item.getRuleidLong())))
                    .collect(Collectors.toMap(item -> ObjUtils.getString(item.getFunctionkeyString()), LambdaUtils.selfFunction()));

            ruleManageRowPojo.setFormulaPojoList(getFormulaPojoList(ebBizruleset.getFormulastringString(),
                    ebBizruleset.getModelLong(), periodOffsetsMap, ebBizruleformulaaccMap, ebRulefunctionMap, ebPeriodvariableList, dimViewMap));

            // The view of the main dimension is taken from the first formula pojo.
            // getFormulaPojoList always places the left-side member at index 0.
            String viewIdString = ruleManageRowPojo.getFormulaPojoList().get(0).getViewIdString();
            String mainDimNumber = ruleManageRowPojo.getDimensionNumberString();
            ruleManageRowPojo.setMainDimViewIdString(viewIdString);
            // The view number is resolved from that view id for the main dimension by
            // RuleUtils.getViewNumber.
            ruleManageRowPojo.setMainDimViewNumberString(RuleUtils.getViewNumber(modelCacheHelper, mainDimNumber, IDUtils.toLong(viewIdString)));
        }

        // Marks the pojo as built from stored rows.
        ruleManageRowPojo.setSavedInDbBoolean(true);
        // Formula pojos are reordered by RuleUtils.sortFormulaPojo, with null as the second
        // argument.
        RuleUtils.sortFormulaPojo(ruleManageRowPojo, null);

        // Not-leaf storage dimension settings are applied from the stored string, keyed to the
        // main dimension number.
        RuleJsUtils.handleNotLeafStoreDim(modelCacheHelper, mainDimension.getNumber(), ruleManageRowPojo, ebBizruleset.getNotLeafStoreDimString(), false);
        final String definedConfigString = ebBizruleset.getDefinedConfigString();
        // The defined config is deserialized only when the column holds text. Otherwise the pojo
        // keeps its default.
        if (StringUtils.isNotEmpty(definedConfigString)) {
            ruleManageRowPojo.setRuleDefinedConfig(
                    SerializationUtils.fromJsonString(
                            definedConfigString, RuleDefinedConfig.class
                    )
            );
        }

        return ruleManageRowPojo;
    }

    /**
     * 获取所有的编辑规则
     *
     * @param ruleIdLongList
     * @return
     */
    public static List<RuleManageRowPojo> getEditRuleManageRowPojoList(List<Long> ruleIdLongList) {
        // Returns null rather than an empty list when the given ids have no edit-group rule sets,
        // so callers must check for null.
        List<EbBizruleset> ebBizrulesetList = RuleUtils.getEditGroupEbBizrulesetList(ruleIdLongList);
        if (ebBizrulesetList == null || CollectionUtils.isEmpty(ebBizrulesetList)) {
            //没有编辑分组
            return null;
        }
        // Full row pojos are rebuilt from the ids of the edit-group rule sets, not from the ids
        // passed in.
        List<RuleManageRowPojo> ruleManageRowPojoList = RuleManageQueryOp.getRuleManageRowPojoList(ebBizrulesetList.stream()
                .map(item -> item.getIdLong())
                .collect(Collectors.toList()));
        if (ruleManageRowPojoList == null || CollectionUtils.isEmpty(ruleManageRowPojoList)) {
            return null;
        }
        //取出编辑数据和原始数据
        //返回前端拼接为一套返回前端的数据
        Map<String, RuleManageRowPojo> ruleManageRowPojoMap = ruleManageRowPojoList.stream()
                .collect(Collectors.toMap(item -> item.getNumberString(), item -> item));
        // The map is keyed by rule number (Collectors.toMap throws on duplicate numbers). It is
        // used to find each rule's stored edit copy. The result lists each original rule directly
        // followed by its edit copy.
        List<RuleManageRowPojo> sortRuleManageRowPojoList = new ArrayList<>(ruleManageRowPojoList.size());
        // Edit rows are skipped here and added only right after their original, so an edit row
        // whose original is not in the list is left out. Example: rows R1, R1.edit, enabled R2 and
        // disabled R3 give R1, R1.edit, R2, a cloned R2.edit, and R3.
        for (RuleManageRowPojo ruleManageRowPojo : ruleManageRowPojoList) {
            //规则是否有edit的没有就复制一份原始的
            if (ruleManageRowPojo.getNumberString().endsWith(".edit")) {
                continue;
            }
            sortRuleManageRowPojoList.add(ruleManageRowPojo);
            // The edit number of this rule is built with RuleUtils.addEditSuffixString and looked
            // up among the loaded rows.
            RuleManageRowPojo editRuleManageRowPojo = ruleManageRowPojoMap.get(RuleUtils.addEditSuffixString(ruleManageRowPojo.getNumberString()));
            if (editRuleManageRowPojo != null) {
                sortRuleManageRowPojoList.add(editRuleManageRowPojo);
                continue;
            }
            // Disabled rules without a stored edit copy get no synthesized copy.
            if (!Boolean.TRUE.equals(ruleManageRowPojo.getEnableBoolean())) {
                continue;
            }
            // A deep clone is used so that changing the type and number of the copy leaves the
            // original row untouched.
            editRuleManageRowPojo = RuleUtils.getDeepCloneRuleManageRowPojo(ruleManageRowPojo);
            editRuleManageRowPojo.setTypeString(EbBizrulesetTypeEnum.EDIT.name());
            editRuleManageRowPojo.setNumberString(RuleUtils.addEditSuffixString(ruleManageRowPojo.getNumberString()));
            sortRuleManageRowPojoList.add(editRuleManageRowPojo);
        }
        return sortRuleManageRowPojoList;
    }

    /**
     * Builds formula pojos for a single rule id and throws a business exception when the rule does
     * not exist. Unlike the bulk path, it loads period variables and dimension views directly
     * instead of through the thread-local caches.
     */
    public static List<FormulaPojo> getFormulaPojoList(Long ruleIdLong) {
        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                .field("fid", "fbizctrlrangeid", "fperiodoffset", "fformulastring", "fmodel")
                .whereEqual("fid", ruleIdLong)
                .toRowList();
        if (CollectionUtils.isEmpty(ebBizrulesetList)) {
            throw new KDBizException(ResManager.loadKDString("未找到指定业务规则。",
                    "RelationGraphPlugin_7", "epm-eb-formplugin", new Object[0]));
        }

        EbBizruleset ebBizruleset = ebBizrulesetList.get(0);
        // As in getRuleManageRowPojo, the period offset map stays null when the column is empty.
        Map<String, Long> periodOffsetsMap = null;
        if (StringUtils.isNotEmpty(ebBizruleset.getPeriodoffsetString())) {
            periodOffsetsMap = JsonUtils.readValue(ebBizruleset.getPeriodoffsetString(), new TypeReference<Map<String, Long>>() {
            });
        }

        List<EbBizruleformulaacc> ebBizruleformulaaccList = OrmBuilder.clazz(EbBizruleformulaacc.class)
                .field("fpkid", "fmemberkey", "fruleid", "fdimenstionjsonfix", "fisleft", "fmemberid")
                .whereEqual("fruleid", ruleIdLong)
                .toRowList();
        // Here member keys are used as stored, without the ObjUtils.getString conversion applied
        // in getRuleManageRowPojo.
        Map<String, EbBizruleformulaacc> ebBizruleformulaaccMap = ebBizruleformulaaccList.stream()
                .filter(item -> ruleIdLong.equals(item.getRuleidLong()))
                .collect(Collectors.toMap(item -> item.getMemberkeyString(), LambdaUtils.selfFunction()));

        List<EbRulefunction> ebRulefunctionList = OrmBuilder.clazz(EbRulefunction.class)
                .field("fid", "fruleid", "ffunctiontype", "ffunctionkey", "ffunctionshowstr", "ffunctioninfostr")
                .whereEqual("fruleid", ruleIdLong)
                .toRowList();
        Map<String, EbRulefunction> ebRulefunctionMap = ebRulefunctionList.stream()
                .filter(item -> ruleIdLong.equals(item.getRuleidLong()))
                .collect(Collectors.toMap(item -> item.getFunctionkeyString(), LambdaUtils.selfFunction()));

        // These are loaded fresh on every call, without the per-thread caching used by the bulk
        // loader.
        List<EbPeriodvariable> ebPeriodvariableList = RuleHelper.getEbPeriodvariableList(ebBizruleset.getModelLong());
        Map<Long, Map<String, Long>> dimViewMap = DimensionViewServiceHelper.getInstance().queryDimViewMap(ebBizruleset.getModelLong());
        return getFormulaPojoList(ebBizruleset.getFormulastringString(), ebBizruleset.getModelLong(),
                periodOffsetsMap, ebBizruleformulaaccMap, ebRulefunctionMap, ebPeriodvariableList, dimViewMap);
    }

    /**
     * Produces the ordered token list of one formula: the left-side member pojo first, then one
     * pojo per right-hand token starting with the '=' text token. Returns null for blank formula
     * text.
     */
    public static List<FormulaPojo> getFormulaPojoList(String formulastringString,
                                                       Long modelIdLong, Map<String, Long> periodOffsetsMap,
                                                       Map<String, EbBizruleformulaacc> ebBizruleformulaaccMap,
                                                       Map<String, EbRulefunction> ebRulefunctionMap,
                                                       List<EbPeriodvariable> ebPeriodvariableList,
                                                       Map<Long, Map<String, Long>> dimViewMap) {
        if (StringUtils.isBlank(formulastringString)) {
            return null;
        }

        Map<String, FormulaPojo> formulaPojoMap = getFormulaPojoMap(modelIdLong, periodOffsetsMap, ebBizruleformulaaccMap,
                ebPeriodvariableList, dimViewMap);
        Map<String, FormulaPojo> functionFormulaPojoMap = getFunctionFormulaPojoMap(modelIdLong, ebRulefunctionMap);

        // The text is normalized by StrUtils.getDbcString, then every "MBR:[", every "]" and every
        // space is removed. Example: "MBR:[a1] = MBR:[a2] + 1" becomes "a1=a2+1".
        String simpleFormulaString = StrUtils.getDbcString(formulastringString)
                .replaceAll("MBR:\\[", "")
                .replaceAll("]", "")
                .replaceAll(" ", "");
        // Only the first part is used, as the left member key, for example "a1". The split size
        // only decides whether a right side exists.
        List<String> simpleFormulaSplitStringList = Arrays.asList(StringUtils.split(simpleFormulaString, "="));
        String leftString = simpleFormulaSplitStringList.get(0);

        // Right-side tokens are matched against every stored member key except the left one, plus
        // all function keys. If the left key appears on the right, it is read as plain text
        // characters.
        Set<String> memberKeySet = ebBizruleformulaaccMap.keySet().stream()
                .filter(keyString -> !keyString.equals(leftString))
                .collect(Collectors.toSet());
        memberKeySet.addAll(functionFormulaPojoMap.keySet());

        List<FormulaPojo> formulaPojoList = new LinkedList<>();
        // When no stored row has the left key, get returns null and that null is still added as
        // the first element.
        FormulaPojo leftFormulaPojo = formulaPojoMap.get(leftString);

        formulaPojoList.add(leftFormulaPojo);

        LambdaUtils.run(() -> {
            if (simpleFormulaSplitStringList.size() > 1) {
                // The right side is cut from the normalized text after the left key, so it starts
                // with '='. In the example it is "=a2+1", giving the tokens '=' text, a2 member,
                // '+' text and '1' text. Any further '=' stays as text.
                String rightString = simpleFormulaString.substring(leftString.length());
                if (StringUtils.isBlank(rightString)) {
                    return;
                }
                List<FormulaPojo> rightFormulaPojoList = RuleManageQueryOp.getFormulaPojoList(rightString, memberKeySet);
                for (FormulaPojo rightFormulaPojo : rightFormulaPojoList) {
                    // Only member tokens are paired with a full pojo. Text and function-name
                    // tokens are kept as they are.
                    if (!"member".equals(rightFormulaPojo.getTypeString())) {
                        continue;
                    }

                    // A stored formula member is preferred; a function pojo with the same key is
                    // used only when no member matches.
                    FormulaPojo targetFormulaPojo = formulaPojoMap.get(rightFormulaPojo.getKeyString());
                    if (targetFormulaPojo == null) {
                        targetFormulaPojo = functionFormulaPojoMap.get(rightFormulaPojo.getKeyString());
                    }
                    // BeanCopyUtils.copyProperties is applied between the token and its matched
                    // pojo. The token objects, not the map pojos, are what get appended to the
                    // result.
                    BeanCopyUtils.copyProperties(rightFormulaPojo, targetFormulaPojo);
                }
                formulaPojoList.addAll(rightFormulaPojoList);
            }
        });

        return formulaPojoList;
    }

    /**
     * 解析公式文本和成员构成公式对象
     *
     * @param formulastringString
     * @param fmemberkeyStringSet
     * @return
     */
    public static List<FormulaPojo> getFormulaPojoList(String formulastringString, Set<String> fmemberkeyStringSet) {
        // Splits formula text into tokens. Blank text yields a new empty mutable list.
        if (StringUtils.isBlank(formulastringString)) {
            return new LinkedList<>();
        }

        List<FormulaPojo> formulaPojoList = new LinkedList<>();


        // Function names are recognized by the pattern "@" + name + "(". The set removes repeated
        // enum entries.
        Set<String> toolEnumStringSet = Stream.of(ToolEnum.AVGRange, ToolEnum.AVGRangeS, ToolEnum.Max, ToolEnum.MaxRange,
                        ToolEnum.Min, ToolEnum.MinRange, ToolEnum.Date, ToolEnum.SumRange, ToolEnum.PeriodShift, ToolEnum.Month,
                        ToolEnum.Year, ToolEnum.DateDif, ToolEnum.Month)
                .map(item -> "@" + item.getName() + "(")
                .collect(Collectors.toSet());
        // Each result serves as a map from a start index in the text to the function prefix or
        // member key found there.
        Map<Integer, String> functionStringMap = StrUtils.getIndexStringMap(formulastringString, toolEnumStringSet);
        Map<Integer, String> indexStringMap = StrUtils.getIndexStringMap(formulastringString, fmemberkeyStringSet);
        // One iteration per character index. A member key starting at the index wins over a
        // function prefix, which wins over plain text. A match advances i past the matched text.
        for (int i = 0; i < formulastringString.split("").length; i++) {
            if (MapUtils.isNotEmpty(indexStringMap) && indexStringMap.containsKey(i)) {
                FormulaPojo formulaPojo = new FormulaPojo();
                formulaPojoList.add(formulaPojo);
                formulaPojo.setKeyString(indexStringMap.get(i));
                formulaPojo.setTypeString("member");
                // i moves to the last character of the key, and the loop's i++ then lands on the
                // character after it.
                i += formulaPojo.getKeyString().length() - 1;
            } else if (MapUtils.isNotEmpty(functionStringMap) && functionStringMap.containsKey(i)) {
                FormulaPojo formulaPojo = new FormulaPojo();
                formulaPojoList.add(formulaPojo);
                formulaPojo.setTypeString("other");
                // Only the prefix, such as "@Max(", is consumed. The function's arguments and
                // closing parenthesis become text tokens in later iterations.
                formulaPojo.setValueString(functionStringMap.get(i));
                i += formulaPojo.getValueString().length() - 1;

                LambdaUtils.run(() -> {
                    if (StringUtils.isBlank(formulaPojo.getValueString())) {
                        return;
                    }
                    String valueString = formulaPojo.getValueString();
                    // The leading "@" and trailing "(" are stripped to get the enum name. For
                    // example, "@Max(" gives "Max", which is looked up in ToolEnum before the tip
                    // text is set.
                    ToolEnum toolEnum = EnumUtils.getEnum(ToolEnum.class, valueString.substring(1, valueString.length() - 1));
                    RuleUtils.setTipString(toolEnum, formulaPojo);
                });
            } else {
                FormulaPojo formulaPojo = new FormulaPojo();
                formulaPojoList.add(formulaPojo);
                formulaPojo.setTypeString("text");
                // Any character not covered by a match becomes its own one-character text token.
                formulaPojo.setValueString(formulastringString.substring(i, i + 1));
            }
        }
        return formulaPojoList;
    }

    /**
     * 获取科目成员和公式
     *
     * @param modelIdLong
     * @param periodOffsetsMap
     * @param ebBizruleformulaaccMap
     * @param ebPeriodvariableList
     * @param dimViewMap
     * @return key 为 EbBizruleformulaacc fmemberkey  Map<String, FormulaPojo> 左边的成员
     */
    public static Map<String, FormulaPojo> getFormulaPojoMap(Long modelIdLong, Map<String, Long> periodOffsetsMap,
                                                             Map<String, EbBizruleformulaacc> ebBizruleformulaaccMap,
                                                             List<EbPeriodvariable> ebPeriodvariableList,
                                                             Map<Long, Map<String, Long>> dimViewMap) {
        //注意一定要使用导入顺序，让运算顺序正确。
        Map<String, FormulaPojo> formulaPojoMap = new LinkedHashMap<>(10);
        // Builds one member pojo per stored formula row, keyed by member key and inserted in the
        // iteration order of the given map. The first entry of the row's dimension JSON is the
        // main member; later entries become its non-main dimension members.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        // Period variables are keyed by id for the period offset lookup. Collectors.toMap throws
        // on duplicate ids.
        Map<Long, EbPeriodvariable> ebPeriodvariableMap = ebPeriodvariableList.stream()
                .collect(Collectors.toMap(item -> item.getIdLong(), item -> item));

        for (Map.Entry<String, EbBizruleformulaacc> entry : ebBizruleformulaaccMap.entrySet()) {

            FormulaPojo formulaPojo = new FormulaPojo();
            EbBizruleformulaacc ebBizruleformulaacc = entry.getValue();
            formulaPojo.setIdString(ObjUtils.getString(ebBizruleformulaacc.getPkidLong()));
            formulaPojo.setMainMemberIdString(ObjUtils.getString(ebBizruleformulaacc.getMemberidLong()));
            formulaPojo.setTypeString("member");
            formulaPojo.setCallbackMethodNameString("showMembRange");
            // The stored dimension JSON is parsed with fastjson into a FormulaMemberDto list.
            // Index 0 is treated as the main member.
            List<FormulaMemberDto> formulaMemberDtoList = JSON.parseArray(ebBizruleformulaacc.getDimenstionjsonfixString(), FormulaMemberDto.class);
            LambdaUtils.run(() -> {
                FormulaMemberDto mainFormulaMemberDto = formulaMemberDtoList.get(0);
                // The name from the JSON is used first and replaced below by the name from the
                // model cache when the member resolves.
                formulaPojo.setValueString(mainFormulaMemberDto.getName());

                String mainNumber = mainFormulaMemberDto.getNumber();
                formulaPojo.setNumberString(mainNumber);
                formulaPojo.setMainMemberNumberString(mainNumber);
                // The show number falls back to the plain number when the JSON has none. For
                // example, number "A01" with an empty show number shows "A01".
                String mainShowNumber = mainFormulaMemberDto.getShowNumber();
                if (StringUtils.isNotEmpty(mainShowNumber)) {
                    formulaPojo.setShowNumberString(mainShowNumber);
                } else {
                    formulaPojo.setShowNumberString(mainNumber);
                }
                String dimNumber = mainFormulaMemberDto.getDimNumber();
                // Without a dimension number, view and member lookups are skipped and the JSON
                // values remain.
                if (StringUtils.isBlank(dimNumber)) {
                    return;
                }
                Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                String mainViewNumber = mainFormulaMemberDto.getViewNumber();
                // The view id is found through the dimension id and the view number, and defaults
                // to 0 when either is unknown. View fields are set only for a non-zero id, but the
                // member lookup runs with 0 as well.
                Map<String, Long> mainViewMap = dimViewMap.get(dimension.getId());
                Long mainViewId = mainViewMap == null ? 0L : mainViewMap.getOrDefault(mainViewNumber, 0L);
                if (IDUtils.isNotEmptyLong(mainViewId)) {
                    formulaPojo.setViewIdString(IDUtils.toString(mainViewId));
                    formulaPojo.setViewNumberString(mainViewNumber);
                }
                Member member = modelCacheHelper.getMember(dimNumber, mainViewId, formulaPojo.getNumberString());
                if (member == null) {
                    return;
                }
                formulaPojo.setValueString(member.getName());
            });

            //非科目成员
            if (formulaMemberDtoList.size() > 1) {
                List<FormulaMembPojo> notMainMemberList = new LinkedList<>();
                // Index 0 is the main member handled above, so non-main members start at 1 and
                // keep their JSON order.
                for (int i = 1; i < formulaMemberDtoList.size(); i++) {
                    FormulaMemberDto formulaMemberDto = formulaMemberDtoList.get(i);
                    FormulaMembPojo formulaMembPojo = new FormulaMembPojo();

                    String dimensionNumberString = formulaMemberDto.getDimNumber();
                    // This dimension is used unchecked for its id below, so every non-main
                    // dimension number in the JSON must resolve in the model cache.
                    Dimension memberDimension = modelCacheHelper.getDimension(dimensionNumberString);
                    formulaMembPojo.setDimNumber(dimensionNumberString);
                    formulaMembPojo.setMemberIdString(ObjUtils.getString(formulaMemberDto.getId()));
                    String number = formulaMemberDto.getNumber();
                    formulaMembPojo.setNumberString(number);
                    String showNumber = formulaMemberDto.getShowNumber();
                    if (StringUtils.isNotEmpty(showNumber)) {
                        formulaMembPojo.setShowNumberString(showNumber);
                    } else {
                        formulaMembPojo.setShowNumberString(number);
                    }
                    formulaMembPojo.setNameString(formulaMemberDto.getName());

                    // Boolean.TRUE.equals treats a null flag as false.
                    formulaMembPojo.setVariable(Boolean.TRUE.equals(formulaMemberDto.getVariable()));
                    formulaMembPojo.setYearOffsetVar(Boolean.TRUE.equals(formulaMemberDto.getYearOffsetVar()));
                    String viewNumber = formulaMemberDto.getViewNumber();
                    Map<String, Long> memberViewMap = dimViewMap.get(memberDimension.getId());
                    Long viewId = memberViewMap == null ? 0L : memberViewMap.getOrDefault(viewNumber, 0L);
                    if (IDUtils.isNotEmptyLong(viewId)) {
                        formulaMembPojo.setViewIdString(IDUtils.toString(viewId));
                        formulaMembPojo.setViewNumberString(viewNumber);
                    }

                    // The dimension name is filled only when the dimension number is present and
                    // resolves.
                    LambdaUtils.run(() -> {
                        if (StringUtils.isBlank(formulaMembPojo.getDimNumber())) {
                            return;
                        }
                        Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
                        if (dimension == null) {
                            return;
                        }
                        formulaMembPojo.setDimensionNameString(dimension.getName());
                    });

                    // Variable members keep their JSON name, because their number names a
                    // variable, not a member that can be looked up.
                    LambdaUtils.run(() -> {
                        if (Boolean.TRUE.equals(formulaMemberDto.getVariable())) {
                            return;
                        }

                        Member member = modelCacheHelper.getMember(formulaMembPojo.getDimNumber(), viewId, number);
                        if (member == null) {
                            return;
                        }
                        formulaMembPojo.setNameString(member.getName());
                    });

                    // Only the BudgetPeriod entry goes through these steps, in order: fill a
                    // missing number from the member id, mark "@" numbers as variables, apply the
                    // period offset variable of this formula row, else match a period variable by
                    // number.
                    LambdaUtils.run(() -> {
                        if (!SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNumberString)) {
                            return;
                        }

                        LambdaUtils.run(() -> {
                            if (StringUtils.isNotBlank(formulaMembPojo.getNumberString())) {
                                return;
                            }
                            // A missing number is recovered from the member id only for a real
                            // non-zero id on a non-variable entry.
                            if (ObjUtils.nullOrZero(formulaMemberDto.getId()) || Boolean.TRUE.equals(formulaMemberDto.getVariable())) {
                                return;
                            }

                            Member member = modelCacheHelper.getMember(formulaMembPojo.getDimNumber(), viewId, formulaMemberDto.getId());
                            if (member == null) {
                                return;
                            }
                            formulaMembPojo.setNumberString(member.getNumber());
                            formulaMembPojo.setShowNumberString(member.getShowNumber());
                            formulaMembPojo.setNameString(member.getName());
                        });

                        // The "@" test reads the number from the JSON, not one just filled from
                        // the member lookup.
                        if (StringUtils.isNotBlank(formulaMembPojo.getNumberString())
                                && number.startsWith("@")) {
                            formulaMembPojo.setVariable(true);
                        }

                        EbPeriodvariable targetEbPeriodvariable = LambdaUtils.get(() -> {
                            // The offset is keyed by this formula row's member key, so one offset
                            // variable applies to the BudgetPeriod entry of that row.
                            if (MapUtils.isEmpty(periodOffsetsMap) || !periodOffsetsMap.containsKey(entry.getKey())) {
                                return null;
                            }

                            Long ebPeriodvariableIdLong = periodOffsetsMap.get(entry.getKey());
                            if (ObjUtils.nullOrZero(ebPeriodvariableIdLong)) {
                                return null;
                            }

                            EbPeriodvariable ebPeriodvariable = ebPeriodvariableMap.get(ebPeriodvariableIdLong);
                            if (ebPeriodvariable == null) {
                                return null;
                            }

                            // A blank variable name falls back to its number, for example a
                            // variable with number "CurrentPeriod" and no name shows
                            // "CurrentPeriod".
                            String nameString = StringUtils.isBlank(ebPeriodvariable.getNameString()) ?
                                    ebPeriodvariable.getNumberString() : ebPeriodvariable.getNameString();
                            formulaMembPojo.setNameString(nameString);
                            formulaMembPojo.setNumberString(ebPeriodvariable.getNumberString());
                            formulaMembPojo.setShowNumberString(ebPeriodvariable.getNumberString());
                            formulaMembPojo.setMemberIdString(ObjUtils.getString(ebPeriodvariableIdLong));
                            formulaMembPojo.setVariable(true);
                            return ebPeriodvariable;
                        });

                        // When an offset variable was applied, the match by number is skipped so
                        // it cannot overwrite that variable.
                        if (targetEbPeriodvariable != null) {
                            return;
                        }

                        LambdaUtils.run(() -> {
                            Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
                            if (dimension == null) {
                                return;
                            }
                            // Looks for a period variable of this dimension whose number equals
                            // the member's number. If one is found, the entry is turned into that
                            // variable.
                            EbPeriodvariable ebPeriodvariable = LambdaUtils.getTarget(ebPeriodvariableList,
                                    item -> dimension.getId().equals(item.getDimensionidLong())
                                            && item.getNumberString().equals(formulaMembPojo.getNumberString()));
                            if (ebPeriodvariable == null) {
                                return;
                            }
                            formulaMembPojo.setMemberIdString(ObjUtils.getString(ebPeriodvariable.getIdLong()));
                            String nameString = StringUtils.isBlank(ebPeriodvariable.getNameString()) ?
                                    ebPeriodvariable.getNumberString() : ebPeriodvariable.getNameString();
                            formulaMembPojo.setNameString(nameString);
                            formulaMembPojo.setNumberString(ebPeriodvariable.getNumberString());
                            formulaMembPojo.setShowNumberString(ebPeriodvariable.getNumberString());
                            formulaMembPojo.setVariable(true);
                        });
                    });

                    // Every non-main entry is added, whether or not any lookup above succeeded.
                    notMainMemberList.add(formulaMembPojo);
                }
                formulaPojo.setNotMainMemberList(notMainMemberList);
            }
            // The key is set on the pojo as well, because getFormulaPojoList matches tokens by
            // this key.
            formulaPojo.setKeyString(entry.getKey());
            formulaPojoMap.put(entry.getKey(), formulaPojo);
        }
        return formulaPojoMap;
    }

    /**
     * Map<String, FormulaPojo> 左边的函数成员
     *
     * @param modelIdLong
     * @param ebRulefunctionMap
     * @return
     */
    private static Map<String, FormulaPojo> getFunctionFormulaPojoMap(Long modelIdLong, Map<String, EbRulefunction> ebRulefunctionMap) {
        // Builds one function pojo per function row, keeping the order and keys of the given map.
        Map<String, FormulaPojo> functionFormulaPojoMap = new LinkedHashMap<>(ebRulefunctionMap.size());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        for (Map.Entry<String, EbRulefunction> entry : ebRulefunctionMap.entrySet()) {
            EbRulefunction ebRulefunction = entry.getValue();

            // The factory builds the function object from the stored key, info string and type.
            // The rule id and the stored show string are then set on it before conversion.
            RuleFunction ruleFunction = RuleFunctionFactory.getFunction(ebRulefunction.getFunctionkeyString(),
                    ebRulefunction.getFunctioninfostrString(), ebRulefunction.getFunctiontypeString());
            ruleFunction.setBizRuleId(ebRulefunction.getRuleidLong());
            // from db functionshowstr
            ruleFunction.setFunctionShowStr(ebRulefunction.getFunctionshowstrString());

            // Conversion to a FormulaPojo is done by RuleJsUtils with the model cache.
            FormulaPojo formulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(modelCacheHelper, ruleFunction);
            functionFormulaPojoMap.put(entry.getKey(), formulaPojo);
        }
        return functionFormulaPojoMap;
    }


    /**
     * @param modelCacheHelper
     * @param usescopeString        eb_bizruleset usescope 字段本身的值
     * @param rangeEnumMap
     * @param ebPeriodvariableList
     * @param dimViewMap
     * @return
     */
    public static List<RuleRangePojo> getRuleRangePojoList(IModelCacheHelper modelCacheHelper,
                                                           String usescopeString, Map<String, RangeEnum> rangeEnumMap,
                                                           List<EbPeriodvariable> ebPeriodvariableList,
                                                           Map<Long, Map<String, Long>> dimViewMap) {
        // A blank use scope yields a new empty list. Otherwise the JSON is read with Jackson as a
        // list of FormulaCondition and passed to the overload below.
        if (StringUtils.isBlank(usescopeString)) {
            return new LinkedList<>();
        }
        List<FormulaCondition> formulaConditionList = JsonUtils.readValue(usescopeString, new TypeReference<List<FormulaCondition>>() {
        });
        return getRuleRangePojoList(modelCacheHelper, formulaConditionList, rangeEnumMap, ebPeriodvariableList, dimViewMap);
    }

    /**
     * @param modelCacheHelper
     * @param formulaConditionList
     * @param rangeEnumMap
     * @param ebPeriodvariableList
     * @param dimViewMap
     * @return
     */
    public static List<RuleRangePojo> getRuleRangePojoList(IModelCacheHelper modelCacheHelper, List<FormulaCondition> formulaConditionList,
                                                           Map<String, RangeEnum> rangeEnumMap,
                                                           List<EbPeriodvariable> ebPeriodvariableList,
                                                           Map<Long, Map<String, Long>> dimViewMap) {
        // Builds one range pojo per condition whose dimension resolves. Each has separate lists
        // for removed members and for included members.
        if (CollectionUtils.isEmpty(formulaConditionList)) {
            return new LinkedList<>();
        }
        List<RuleRangePojo> ruleRangePojoList = new LinkedList<>();
        // The member property cache of the model is fetched once and reused for every condition.
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCacheHelper.getModelobj().getId());
        for (FormulaCondition formulaCondition : formulaConditionList) {
            Dimension dimension = modelCacheHelper.getDimension(formulaCondition.getDimensionNumber());
            // Conditions whose dimension number no longer resolves are skipped without a
            // placeholder.
            if (dimension == null) {
                continue;
            }
            RuleRangePojo ruleRangePojo = new RuleRangePojo();
            ruleRangePojoList.add(ruleRangePojo);
            ruleRangePojo.setNameString(dimension.getName());
            ruleRangePojo.setIdString(ObjUtils.getString(dimension.getId()));
            ruleRangePojo.setNumberString(formulaCondition.getDimensionNumber());
            // Members flagged as removed (a null flag counts as not removed) go to the left list,
            // all others to the right.
            Pair<List<MemberCondition>, List<MemberCondition>> matchedAndNotMatchedListPair = LambdaUtils.getMatchedAndNotMatchedListPair(formulaCondition.getMemberList(), item -> Boolean.TRUE.equals(item.getRemoveBoolean()));
            LambdaUtils.run(() -> {
                List<MemberCondition> removeMemberConditionList = matchedAndNotMatchedListPair.getLeft();
                // Each list is set only when it is non-empty after conversion, so an absent list
                // stays at the pojo's default.
                if (CollectionUtils.isEmpty(removeMemberConditionList)) {
                    return;
                }
                List<RuleRangMemberPojo> ruleRangMemberPojoList = getRuleRangMemberPojoList(removeMemberConditionList, rangeEnumMap, modelCacheHelper, memberPropCache,
                        dimension.getNumber(), ebPeriodvariableList, dimViewMap);
                if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
                    return;
                }
                ruleRangePojo.setRemoveRuleRangMemberPojoList(ruleRangMemberPojoList);
            });
            LambdaUtils.run(() -> {
                List<MemberCondition> memberConditionList = matchedAndNotMatchedListPair.getRight();
                if (CollectionUtils.isEmpty(memberConditionList)) {
                    return;
                }
                List<RuleRangMemberPojo> ruleRangMemberPojoList = getRuleRangMemberPojoList(memberConditionList, rangeEnumMap, modelCacheHelper, memberPropCache, dimension.getNumber(), ebPeriodvariableList,
                        dimViewMap);
                if (CollectionUtils.isEmpty(ruleRangMemberPojoList)) {
                    return;
                }
                ruleRangePojo.setRuleRangMemberPojoList(ruleRangMemberPojoList);
            });

            // Ranges on the Account or Metric dimension are marked necessary.
            if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber()) || SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())) {
                //科目为必选
                ruleRangePojo.setNecessaryBoolean(true);
            }
        }
        return ruleRangePojoList;
    }


    /**
     * Converts member conditions into range member pojos. Property values, variables and ordinary
     * members are each resolved differently, and entries that do not resolve are dropped. i tracks
     * whether the view name has already been given to a member.
     */
    public static List<RuleRangMemberPojo> getRuleRangMemberPojoList(List<MemberCondition> memberConditionList,
                                                                     Map<String, RangeEnum> rangeEnumMap,
                                                                     IModelCacheHelper modelCacheHelper,
                                                                     MemberPropCache memberPropCache,
                                                                     String dimensionNumberString,
                                                                     List<EbPeriodvariable> ebPeriodvariableList,
                                                                     Map<Long, Map<String, Long>> dimViewMap) {
        List<RuleRangMemberPojo> ruleRangMemberPojoList = new LinkedList<>();
        Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
        int i = 1;
        for (MemberCondition memberCondition : memberConditionList) {
            String viewNumber = memberCondition.getViewNumber();
            // The view id comes from the dimension id and the condition's view number and is 0
            // when unknown. The view id and view number are set even in that case.
            Map<String, Long> memberViewMap = dimViewMap.get(dimension.getId());
            Long viewId = memberViewMap == null ? 0L : memberViewMap.getOrDefault(viewNumber, 0L);

            RuleRangMemberPojo ruleRangMemberPojo = new RuleRangMemberPojo();
            ruleRangMemberPojo.setViewIdString(IDUtils.toString(viewId));
            ruleRangMemberPojo.setViewNumberString(viewNumber);
            // A property value is resolved through the property cache by its long number. Its id
            // is first taken from the condition and then replaced by the property value id.
            if (memberCondition.isProp()) {
                ruleRangMemberPojo.setPropBoolean(true);

                Long propValueIdLong = memberCondition.getId();
                ruleRangMemberPojo.setIdString(ObjUtils.getString(propValueIdLong));
                ruleRangMemberPojo.setNameString(memberCondition.getName());
                ruleRangMemberPojo.setNumberString(memberCondition.getNumber());
                ruleRangMemberPojo.setShowNumberString(memberCondition.getNumber());
                ruleRangMemberPojo.setScopeString(memberCondition.getRange());
                // The helper runs before the property lookup. It can therefore use up the
                // first-view slot even when this entry is dropped because its property value is
                // missing.
                i = setFirstMemberRangeViewNameNumber(dimension, i, viewId, ruleRangMemberPojo);

                CustomPropertyValue customPropertyValue = MemberPropCache.getCustomPropertyValue(memberPropCache, dimensionNumberString, memberCondition.getLongnumber());
                if (customPropertyValue == null) {
                    continue;
                }

                CustomProperty customProperty = customPropertyValue.getProp();

                RuleRangMemberPojo propRuleRangMemberPojo = new RuleRangMemberPojo();
                propRuleRangMemberPojo.setNumberString(customProperty.getNumber());
                propRuleRangMemberPojo.setShowNumberString(customProperty.getNumber());
                propRuleRangMemberPojo.setNameString(customProperty.getName());
                ruleRangMemberPojo.setPropRuleRangMemberPojo(propRuleRangMemberPojo);
                ruleRangMemberPojo.setIdString(ObjUtils.getString(customPropertyValue.getId()));
            } else if (TemplateVarCommonUtil.checkIsVar(memberCondition.getNumber(), dimensionNumberString)) {
                EbPeriodvariable ebPeriodvariable = LambdaUtils.getTarget(ebPeriodvariableList,
                        item -> dimension.getId().equals(item.getDimensionidLong())
                                && memberCondition.getNumber().equals(item.getNumberString()));
                if (ebPeriodvariable == null) {
                    continue;
                }
                ruleRangMemberPojo.setIdString(ObjUtils.getString(ebPeriodvariable.getIdLong()));
                ruleRangMemberPojo.setNumberString(memberCondition.getNumber());
                ruleRangMemberPojo.setShowNumberString(memberCondition.getNumber());
                ruleRangMemberPojo.setNameString(ebPeriodvariable.getNameString());
                ruleRangMemberPojo.setScopeString(memberCondition.getRange());
                ruleRangMemberPojo.setVariable(true);
            } else {
                // Ordinary members are looked up by number within the resolved view. A member
                // missing from the cache drops the entry.
                Member member = modelCacheHelper.getMember(dimensionNumberString, viewId, memberCondition.getNumber());
                if (member == null) {
                    continue;
                }
                i = setFirstMemberRangeViewNameNumber(dimension, i, viewId, ruleRangMemberPojo);
                ruleRangMemberPojo.setIdString(ObjUtils.getString(member.getId()));
                ruleRangMemberPojo.setNameString(member.getName());
                ruleRangMemberPojo.setNumberString(member.getNumber());
                ruleRangMemberPojo.setShowNumberString(member.getShowNumber());
                ruleRangMemberPojo.setScopeString(memberCondition.getRange());
            }
            // The scope string must equal a RangeEnum index string, because the enum's number and
            // name are read from the match. For example, scope "10" maps to the constant whose
            // index is 10.
            RangeEnum rangeEnum = rangeEnumMap.get(ruleRangMemberPojo.getScopeString());
            ruleRangMemberPojo.setRangEnumNumberString(rangeEnum.getNumber());
            ruleRangMemberPojo.setRangEnumNameString(rangeEnum.getName());
            ruleRangMemberPojoList.add(ruleRangMemberPojo);
        }
        return ruleRangMemberPojoList;
    }

    // Only the first member with a resolvable view gets the view name and number; i counts that.
    private static int setFirstMemberRangeViewNameNumber(Dimension dimension, int i, Long viewId, RuleRangMemberPojo ruleRangMemberPojo) {
        // The caller stores the returned value back into i, so the count carries across the loop.
        // i stays 1 while the view id is 0 or the view is not in the dimension. Example: a first
        // member with view id 0 leaves i at 1, and a second member whose view resolves gets the
        // view name and number and moves i to 2.
        if (IDUtils.isNotEmptyLong(viewId) && i == 1) {
            View view = dimension.getView(viewId);
            if (view != null) {
                ruleRangMemberPojo.setViewNumberString(view.getNumber());
                ruleRangMemberPojo.setViewNameString(view.getName());
                i++;
            }
        }
        return i;
    }
}
