/*
 * Drives a rule release page: the RuleReleasePojo passed in the show parameters is cached in the
 * page cache and turned into one entry-grid row per rule, and later handlers read that cached copy
 * back for model and business-model ids. Toolbar clicks lead to a release alert that lists range
 * enlargement against a per-model maximum, a picker for adding unreleased rules, row removal, and
 * a background job that computes a rule's influence. Each page opened this way reports back
 * through closedCallBack, keyed by the action id given to its CloseCallBack. A confirmed release
 * starts a real-time RuleReleaseTask job; the public doRuleRelease performs the release itself
 * under a lock keyed by model, logs it, refreshes rule cases, returns data to the parent view and
 * closes, then syncs bound templates. Closing a page opened for a rule batch deletes that batch's
 * rules that are not enabled.
 */
package kd.epm.eb.formplugin.rulemanage;

import com.google.common.collect.Lists;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskHelper;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskParam;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbBizrulesetStatusEnum;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.pojo.DynamicAlertException;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.common.pojo.ExecuteRuleCasePojo;
import kd.epm.eb.common.pojo.NotificationException;
import kd.epm.eb.common.pojo.ReturnDataToParentPojo;
import kd.epm.eb.common.pojo.RuleInfluenceModelPojo;
import kd.epm.eb.common.pojo.RuleReleaseAlertPojo;
import kd.epm.eb.common.pojo.RuleReleaseChangePojo;
import kd.epm.eb.common.pojo.RuleReleasePojo;
import kd.epm.eb.common.pojo.RuleReleaseRowPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleEnlargePojo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.DynamicAlertUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.LockUtils;
import kd.epm.eb.common.utils.base.NotificationUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.ruleexec.service.RuleCaseService;
import kd.epm.eb.formplugin.rulemanage.dynamic.DynamicEntryEntityUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 *  发布界面
 */
public class RuleReleasePlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(RuleReleasePlugin.class);

    public static final String eb_rule_release = "eb_rule_release";

    /**
     * Toolbar control keys; registerListener registers both for item clicks so their buttons reach
     * itemClick.
     */
    public static final String toolbarap = "toolbarap";

    public static final String advcontoolbarap = "advcontoolbarap";
    /**
     * Used as a toolbar button key, as the close-callback action id of the release alert, and as
     * the return type string that doRuleRelease and the parent view compare against.
     */
    public static final String btn_release = "btn_release";
    /**
     * Action id for the close callback of the real-time release job opened by openReleaseRuleTask;
     * its return data goes to ViewPluginTaskHelper.
     */
    public static final String ASYNC_RELEASE_RULE = "asyncReleaseRule";
    /**
     * Serves both as the influence button key and as the action id of the influence job's close
     * callback.
     */
    public static final String btn_rule_influence = "btn_rule_influence";
    public static final String btn_refresh = "btn_refresh";
    public static final String btn_add_row = "btn_add_row";
    public static final String btn_remove_row = "btn_remove_row";
    /**
     * Key of the entry grid; each row's "id" field holds the rule id that release, influence and
     * add-row filtering read.
     */
    public static final String entryentity = "entryentity";
    public static final String rule_number = "rule_number";
    public static final String rule_name = "rule_name";
    public static final String rule_formulashow = "rule_formulashow";
    public static final String origin_rule_formulashow = "origin_rule_formulashow";
    /**
     * Filled with the BigInteger enlargement multiple converted to a string, and only when a row
     * pojo carries one.
     */
    public static final String magnification_times = "magnification_times";
    public static final String originid = "originid";
    /**
     * Action id for the rule picker's close callback, distinct from the btn_add_row button key
     * that opens the picker.
     */
    public static final String addRow = "addRow";

    @Override
    public void registerListener(EventObject e) {
        // Each event handler in this plugin passes failures to CommonServiceHelper.dealException
        // with a label of the form class#method instead of letting them propagate.
        try {
            super.registerListener(e);
            this.addItemClickListeners(toolbarap, advcontoolbarap);
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleReleasePlugin#registerListener", ex);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            // The show parameters carry the pojo as a JSON string stored under the fully qualified
            // class name of RuleReleasePojo.
            Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
            String jsonString = ObjUtils.getString(customParamMap.get(RuleReleasePojo.class.getName()));
            RuleReleasePojo ruleReleasePojo = JsonUtils.readValue(jsonString, RuleReleasePojo.class);
            // Cached before the grid is filled so that add-row, influence, release and
            // beforeClosed all read the same pojo from the page cache later.
            CacheUtils.put(this.getPageCache(), ruleReleasePojo);
            this.setValue(ruleReleasePojo);

            // 批量规则发布时，隐藏新增行按钮
            if ("RULE_BATCH".equals(ruleReleasePojo.getTypeString())) {
                this.getView().setVisible(false, btn_add_row);
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleReleasePlugin#afterCreateNewData", ex);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        try {
            super.afterBindData(e);

            // 页面一旦打开，默认选中第一行
            EntryGrid entryGrid = this.getControl(entryentity);
            // Selecting the first row up front lets the influence button, which needs exactly one
            // selected row, work without a click first.
            entryGrid.selectRows(0);
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "RuleReleasePlugin#afterBindData", ex);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        try {
            super.itemClick(evt);

            String itemKeyString = evt.getItemKey();
            // Switching on a null String throws NullPointerException, which the catch below hands
            // to dealException.
            switch (itemKeyString) {
                case btn_release:
                    LambdaUtils.run(() -> {
                        // 发布提示
                        EntryGrid entryGrid = this.getControl(entryentity);
                        // Takes the ids of every grid row, not only the selected ones, because a
                        // release covers the whole list; distinct drops repeated ids.
                        List<Long> ruleIdLongList = Arrays.stream(entryGrid.getEntryData().getDataEntitys())
                                .map(item -> item.getLong("id"))
                                .distinct()
                                .collect(Collectors.toList());
                        if (CollectionUtils.isEmpty(ruleIdLongList)) {
                            this.getView().showTipNotification(ResManager.loadKDString("待发布的规则为空。", "RuleReleasePlugin_12", "epm-eb-formplugin", new Object[0]));
                            return;
                        }

                        // 规则范围放大提示，未配置参数时最大倍数默认为100倍
                        RuleReleaseAlertPojo ruleReleaseAlertPojo = new RuleReleaseAlertPojo();
                        ruleReleaseAlertPojo.setPageTitleString(ResManager.loadKDString("发布", "RuleReleasePlugin_6", "epm-eb-formplugin", new Object[0]));
                        // The alert text is computed in one block; rules are loaded by id only,
                        // with the first two filters passed as null.
                        String messageString = LambdaUtils.get(() -> {
                            List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(null, null, ruleIdLongList);
                            List<RuleEnlargePojo> ruleEnlargePojoList = RuleUtils.getRuleEnlargePojoList(ruleDtoList);
                            // When no rule enlarges its range, the alert shows a single "not
                            // enlarged" line and is never marked read-only.
                            if (CollectionUtils.isEmpty(ruleEnlargePojoList)) {
                                return ResManager.loadKDString("数据未放大", "DynamicAlertPlugin_2", "epm-eb-formplugin", new Object[0]);
                            }

                            List<String> messageStringList = Lists.newArrayList();
                            messageStringList.add(ResManager.loadKDString("以下规则范围存在放大情况，请确认。", "RuleReleasePlugin_7", "epm-eb-formplugin", new Object[0]));
                            messageStringList.addAll(ruleEnlargePojoList.stream().map(item -> ResManager.loadResFormat(
                                    "%1规则数据放大，放大维度为%2，放大倍数为%3倍。", "RuleErrorInfo_27", "epm-eb-formplugin",
                                    new Object[]{item.getRuleNumberString(), item.getDimensionNumberStringSet(), item.getMagnificationTimesBigInteger().toString()}
                            )).collect(Collectors.toList()));

                            // 放大倍数超过最大倍数的规则不允许发布
                            LambdaUtils.run(() -> {
                                // The maximum multiple is read from parameter BG022 of the first
                                // rule's model; a missing or negative value falls back to 100.
                                // Example: with the default, a rule enlarged 150 times gives
                                // compareTo > 0 and is blocked, while exactly 100 times passes.
                                Long ruleReleaseMaxTimesLong = LambdaUtils.get(() ->
                                        ParamQueryServiceHelper.getLong(ruleDtoList.get(0).getModelId(), ParamEnum.BG022));
                                if (ruleReleaseMaxTimesLong == null || ruleReleaseMaxTimesLong < 0) {
                                    ruleReleaseMaxTimesLong = 100L;
                                }
                                BigInteger ruleReleaseMaxTimesBigInteger = BigInteger.valueOf(ruleReleaseMaxTimesLong);

                                // 放大超过阈值的
                                List<RuleEnlargePojo> maximumExceededRuleEnlargePojoList =
                                        ruleEnlargePojoList.stream().filter(item -> item.getMagnificationTimesBigInteger().compareTo(ruleReleaseMaxTimesBigInteger) > 0)
                                                .collect(Collectors.toList());
                                if (CollectionUtils.isEmpty(maximumExceededRuleEnlargePojoList)) {
                                    return;
                                }
                                // Blocked rule numbers are joined as one bracketed,
                                // comma-separated list, such as "[R1,R2]".
                                String ruleNumberStringListString = maximumExceededRuleEnlargePojoList.stream()
                                        .map(item -> item.getRuleNumberString())
                                        .collect(Collectors.joining(",", "[", "]"));
                                // Inserted at index 0 so the blocking message comes before the
                                // header and the per-rule enlargement lines.
                                messageStringList.add(0, ResManager.loadResFormat("规则%1放大倍数超过发布时允许范围放大的最大倍数%2，不允许发布。",
                                        "RuleReleasePlugin_8", "epm-eb-formplugin",
                                        new Object[]{ruleNumberStringListString, ruleReleaseMaxTimesBigInteger.toString()}));
                                // The alert is marked read-only only when at least one rule is
                                // over the limit.
                                ruleReleaseAlertPojo.setReadOnlyBoolean(true);
                            });

                            return String.join("\n", messageStringList);
                        });
                        ruleReleaseAlertPojo.setMessageString(messageString);
                        // The alert reports its choice back through the btn_release branch of
                        // closedCallBack.
                        RuleReleaseAlertUtils.open(this.getView(), ruleReleaseAlertPojo, new CloseCallBack(this, btn_release));
                    });
                    break;
                case btn_rule_influence:
                    // 影响范围
                    ruleInfluence();
                    break;
                case btn_refresh:
                    // 刷新
                    LambdaUtils.run(() -> {
                        // Refresh only redraws the grid from the current model; no rule data is
                        // queried again.
                        this.getView().updateView(entryentity);
                        this.getView().showTipNotification(ResManager.loadKDString("刷新成功", "RuleReleasePlugin_2", "epm-eb-formplugin", new Object[0]));
                    });
                    break;
                case btn_add_row:
                    LambdaUtils.run(() -> {
                        List<EbBizruleset> ebBizrulesetList = LambdaUtils.get(() -> {
                            // The cached pojo supplies the model and business-model ids used to
                            // scope the candidate query.
                            RuleReleasePojo ruleReleasePojo = CacheUtils.get(this.getPageCache(), RuleReleasePojo.class);
                            // 过滤批量计算生成的
                            List<EbBizruleset> ebBizrulesetListAll = OrmBuilder.clazz(EbBizruleset.class)
                                    .field(new String[]{"fid", "fnumber", "fname", "frulebatch"})
                                    .whereEqual("fmodel", ruleReleasePojo.getModelIdLong())
                                    .whereEqual("fbizctrlrangeid", ruleReleasePojo.getBusinessModelIdLong())
                                    .whereEqual("fstatus", EbBizrulesetStatusEnum.NOT_ENABLE.getDbStatusString())
                                    .toRowList()
                                    .stream().filter(item -> ObjUtils.nullOrZero(item.getRulebatchLong()))
                                    .collect(Collectors.toList());

                            // 已选的规则，排除下
                            EntryGrid entryGrid = this.getControl(entryentity);
                            // Rules already in the grid must not be offered again.
                            Set<Long> ruleIdLongSet = Arrays.stream(entryGrid.getEntryData().getDataEntitys())
                                    .map(item -> item.getLong("id")).collect(Collectors.toSet());
                            // With an empty grid every candidate is offered unchanged.
                            if (CollectionUtils.isEmpty(ruleIdLongSet)) {
                                return ebBizrulesetListAll;
                            }

                            // 过滤掉已选规则对应的 xx.edit 及 xx
                            List<EbBizruleset> needReleaseEbBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                                    .field(new String[]{"fnumber"}).whereIn("fid", ruleIdLongSet).toRowList();
                            // If none of the grid ids match a stored rule, there are no numbers to
                            // exclude, so all candidates are returned.
                            if (CollectionUtils.isEmpty(needReleaseEbBizrulesetList)) {
                                return ebBizrulesetListAll;
                            }
                            // 都加上.edit和去掉.edit后返回
                            Set<String> groupRuleNumberStringSet = needReleaseEbBizrulesetList.stream()
                                    .map(item -> {
                                        if (item.getNumberString().endsWith(".edit")) {
                                            return StringUtils.substringBeforeLast(item.getNumberString(), ".edit");
                                        } else {
                                            return RuleUtils.addEditSuffixString(item.getNumberString());
                                        }
                                    })
                                    .collect(Collectors.toSet());
                            groupRuleNumberStringSet.addAll(needReleaseEbBizrulesetList.stream().map(item -> item.getNumberString())
                                    .collect(Collectors.toSet()));
                            // A candidate is dropped if its id is already in the grid or its
                            // number belongs to the group of a grid rule.
                            return ebBizrulesetListAll.stream()
                                    .filter(item -> !ruleIdLongSet.contains(item.getIdLong()))
                                    .filter(item -> !groupRuleNumberStringSet.contains(item.getNumberString()))
                                    .collect(Collectors.toList());
                        });

                        // Shown when filtering leaves no candidates, so the picker never opens
                        // empty.
                        if (CollectionUtils.isEmpty(ebBizrulesetList)) {
                            this.getView().showTipNotification(ResManager.loadKDString("无可选的数据", "DynamicEntryEntityUtils_11", "epm-eb-formplugin", new Object[0]));
                            return;
                        }

                        // The picker is multi-select; LinkedHashMap keeps the code column before
                        // the name column.
                        DynamicEntryEntityPojo dynamicEntryEntityPojo = new DynamicEntryEntityPojo();
                        dynamicEntryEntityPojo.setPageTitleString(ResManager.loadKDString("选择待发布的规则", "DynamicEntryEntityUtils_12", "epm-eb-formplugin", new Object[0]));
                        dynamicEntryEntityPojo.setMultiBoolean(true);
                        Map<String, String> headerMap = new LinkedHashMap<>(16) ;
                        headerMap.put("fnumber", ResManager.loadKDString("编码", "DynamicEntryEntityUtils_1", "epm-eb-formplugin", new Object[0]));
                        headerMap.put("fname",  ResManager.loadKDString("名称", "DynamicEntryEntityUtils_2", "epm-eb-formplugin", new Object[0]));
                        dynamicEntryEntityPojo.setHeaderMap(headerMap);
                        List<Map<String, String>> rowMapList = new ArrayList<>(16);
                        for (EbBizruleset ebBizruleset : ebBizrulesetList) {
                            Map<String, String> rowMap = new LinkedHashMap<>(16);
                            rowMapList.add(rowMap);
                            // fid is carried in every row map without a header column, so it is
                            // hidden; the addRow callback reads it back with ObjUtils.getLong.
                            rowMap.put("fid", ObjUtils.getString(ebBizruleset.getIdLong()));
                            rowMap.put("fnumber", ebBizruleset.getNumberString());
                            rowMap.put("fname", ebBizruleset.getNameString());
                        }
                        dynamicEntryEntityPojo.setRowMapList(rowMapList);
                        DynamicEntryEntityUtils.openDynamicEntryEntity(this.getView(), dynamicEntryEntityPojo, new CloseCallBack(this, addRow));
                    });
                    break;
                case btn_remove_row:
                    LambdaUtils.run(() -> {
                        // 删除
                        EntryGrid entryGrid = this.getControl(entryentity);
                        // Removes only the selected rows, then redraws the grid; with nothing
                        // selected a tip is shown and no row changes.
                        int[] selectRowIntArray = entryGrid.getSelectRows();
                        if (ArrayUtils.isEmpty(selectRowIntArray)) {
                            this.getView().showTipNotification(ResManager.loadKDString("请选择至少一个业务规则。", "RuleReleasePlugin_10", "epm-eb-formplugin", new Object[0]));
                            return;
                        }
                        this.getModel().deleteEntryRows(entryentity, selectRowIntArray);
                        this.getView().updateView(entryentity);
                    });
                    break;
                default:
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleReleasePlugin#itemClick", e);
        }
    }

    /**
     * Requires exactly one selected row; zero or several selected rows only produce a tip. It
     * sends that row's rule id and the cached model id to RuleInfluenceTask as a job form whose
     * result arrives under btn_rule_influence.
     */
    private void ruleInfluence() {
        // 后台任务计算影响范围
        LambdaUtils.run(() -> {
            EntryGrid entryGrid = this.getControl(entryentity);
            int[] selectRowIntArray = entryGrid.getSelectRows();
            if (ArrayUtils.isEmpty(selectRowIntArray) || selectRowIntArray.length != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "RuleReleasePlugin_1", "epm-eb-formplugin", new Object[0]));
                return;
            }
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity(entryentity, selectRowIntArray[0]);
            Long ruleIdLong = dynamicObject.getLong("id");
            RuleReleasePojo ruleReleasePojo = CacheUtils.get(this.getPageCache(), RuleReleasePojo.class);
            Map<String, Object> paramMap = new HashMap<>(16);
            paramMap.put("modelId", ruleReleasePojo.getModelIdLong());
            paramMap.put("ruleId", ruleIdLong);
            String taskClassName = "kd.epm.eb.formplugin.rulemanage.task.RuleInfluenceTask";
            String caption = ResManager.loadKDString("影响范围", "RuleReleasePlugin_20", "epm-eb-formplugin", new Object[0]);
            CloseCallBack closeCallBack = new CloseCallBack(this, btn_rule_influence);
            JobFormInfo jobFormInfo = RuleUtils.getJobFormInfo(paramMap, taskClassName, caption, closeCallBack);
            JobForm.dispatch(jobFormInfo, this.getView());
        });

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        try {
            super.closedCallBack(closedCallBackEvent);

            // The action id names which child page closed; unknown ids fall through to default and
            // are ignored.
            String actionIdString = closedCallBackEvent.getActionId();
            switch (actionIdString) {
                case btn_release:
                    LambdaUtils.run(() -> {
                        // Blank return data means the alert closed without a choice, so no release
                        // job starts.
                        String jsonString = ObjUtils.getString(closedCallBackEvent.getReturnData());
                        if (StringUtils.isBlank(jsonString)) {
                            return;
                        }
                        ReturnDataToParentPojo returnDataToParentPojo =
                                JsonUtils.readValue(jsonString, ReturnDataToParentPojo.class);
                        if (returnDataToParentPojo == null || StringUtils.isBlank(returnDataToParentPojo.getTypeString())) {
                            return;
                        }
                        // The type string chosen in the alert is forwarded unchanged to the job as
                        // its "typeString" parameter.
                        this.openReleaseRuleTask(returnDataToParentPojo.getTypeString());
                    });
                    break;
                case addRow:
                    LambdaUtils.run(() -> {
                        // 选择规则后，添加数据
                        String jsonString = ObjUtils.getString(closedCallBackEvent.getReturnData());
                        if (StringUtils.isBlank(jsonString)) {
                            return;
                        }
                        DynamicEntryEntityPojo dynamicEntryEntityPojo = JsonUtils.readValue(jsonString, DynamicEntryEntityPojo.class);
                        // The picker returns its own pojo, holding the full row list plus the
                        // indexes the user selected; either list empty means nothing is added.
                        List<Integer> outputSelectRowIndexIntegerList = dynamicEntryEntityPojo.getOutputSelectRowIndexIntegerList();
                        if (CollectionUtils.isEmpty(outputSelectRowIndexIntegerList)) {
                            return;
                        }
                        List<Map<String, String>> rowMapList = dynamicEntryEntityPojo.getRowMapList();
                        if (CollectionUtils.isEmpty(rowMapList)) {
                            return;
                        }
                        // Pairs each row map with its index and keeps rows whose index was
                        // selected. Example: if the first and third rows were chosen, only their
                        // two fid values are kept, in row order.
                        List<Long> selectedRuleIdLongList = LambdaUtils.getTargetPojoList(rowMapList).stream()
                                .filter(item -> outputSelectRowIndexIntegerList.contains(item.getIndexInteger()))
                                .map(item -> ObjUtils.getLong(((Map) item.getTarget()).get("fid")))
                                .collect(Collectors.toList());

                        // 查询+添加到界面
                        setValue(RuleReleaseUtils.getRuleReleasePojo(selectedRuleIdLongList));
                    });
                    break;
                // This branch returns btn_release to the parent and closes the page, then also
                // parses the same return data as an influence result.
                case "CLOSE_CALL_BACK_KEY_STRING":
                    LambdaUtils.run(() -> {
                        ReturnDataToParentPojo ruleReturnDataToParentPojo = new ReturnDataToParentPojo();
                        ruleReturnDataToParentPojo.setTypeString(btn_release);
                        this.getView().returnDataToParent(JsonUtils.getJsonString(ruleReturnDataToParentPojo));
                        this.getView().close();
                    });
                    closeCallBack2RuleInfluence(closedCallBackEvent);
                    break;
                case btn_rule_influence:
                    closeCallBack2RuleInfluence(closedCallBackEvent);
                    break;
                case ASYNC_RELEASE_RULE:
                    // The release job's result and this view are handed to
                    // ViewPluginTaskHelper.callBack.
                    ViewPluginTaskHelper.callBack(closedCallBackEvent.getReturnData(), this.getView());
                    break;
                default:
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleReleasePlugin#closedCallBack", e);
        }
    }

    /**
     * Return data is expected as a map whose "taskinfo" entry is JSON; that JSON's "data" entry is
     * JSON again, carrying "status" and "influencePojo". A non-map value throws
     * ClassCastException, which closedCallBack passes to dealException.
     */
    private void closeCallBack2RuleInfluence(ClosedCallBackEvent event) {
        if (event.getReturnData() == null) {
            return;
        }
        Map<String, Object> returnData = (Map) event.getReturnData();
        /** 解析服务端数据 **/
        Map<String, Object> taskInfo = SerializationUtils.fromJsonString((String) returnData.get("taskinfo"), HashMap.class);
        Map<String, Object> data = SerializationUtils.fromJsonString((String) taskInfo.get("data"), HashMap.class);
        String status = (String) data.get("status");
        // Only the string "true" opens the influence view; any other status, or a missing one,
        // closes silently.
        if ("true".equals(status)) {
            String influencePojo = (String) data.get("influencePojo");
            RuleInfluenceModelPojo ruleInfluenceModelPojo = SerializationUtils.fromJsonString(influencePojo, RuleInfluenceModelPojo.class);

            /** 显示影响范围 **/
            RuleInfluenceUtils.open(this.getView(), ruleInfluenceModelPojo);
        }
    }

    /**
     * Only "btn_release" and "btn_release_and_execute" do anything; other values are ignored and a
     * null returnType throws NullPointerException. Both branches collect every grid row id,
     * without distinct, and run the release under a lock keyed by the RuleManagePlugin3 class name
     * plus the model id.
     */
    public void doRuleRelease(String returnType) {
        if (returnType.equals(btn_release)) {
            // 发布
            LambdaUtils.run(() -> {
                RuleReleasePojo ruleReleasePojo = CacheUtils.get(this.getPageCache(), RuleReleasePojo.class);
                // 引入是否发布正常的标识，在finally进行后续过程，比如发布模板
                AtomicBoolean releaseBoolean = new AtomicBoolean(false);
                EntryGrid entryGrid = this.getControl(entryentity);
                List<Long> ruleIdLongList = Arrays.stream(entryGrid.getEntryData().getDataEntitys())
                        .map(item -> item.getLong("id"))
                        .collect(Collectors.toList());
                try {
                    LockUtils.lock(RuleManagePlugin3.class.getName() + ruleReleasePojo.getModelIdLong(),
                            () -> {
                                ruleRelease(releaseBoolean, ruleIdLongList);
                            });
                } finally {
                    if (releaseBoolean.get()) {
                        // The current request's trace id is passed on to the template sync.
                        String traceId = RequestContext.getOrCreate().getTraceId();
                        // 同步更新到模板中
                        syncRuleReleaseBindTemplate(ruleReleasePojo, ruleIdLongList, traceId);
                    }
                }
            });
        } else if (returnType.equals("btn_release_and_execute")) {
            // 发布并执行
            LambdaUtils.run(() -> {
                RuleReleasePojo ruleReleasePojo = CacheUtils.get(this.getPageCache(), RuleReleasePojo.class);
                AtomicBoolean releaseBoolean = new AtomicBoolean(false);
                EntryGrid entryGrid = this.getControl(entryentity);
                List<Long> ruleIdLongList = Arrays.stream(entryGrid.getEntryData().getDataEntitys())
                        .map(item -> item.getLong("id"))
                        .collect(Collectors.toList());
                try {
                    LockUtils.lock(RuleManagePlugin3.class.getName() + ruleReleasePojo.getModelIdLong(),
                            () -> {
                                ruleReleaseAndExecute(releaseBoolean, ruleIdLongList);
                            });
                } finally {
                    if (releaseBoolean.get()) {
                        String traceId = RequestContext.getOrCreate().getTraceId();
                        // 同步更新到模板中
                        syncRuleReleaseBindTemplate(ruleReleasePojo, ruleIdLongList, traceId);
                    }
                }
            });
        }
    }

    /**
     * Starts RuleReleaseTask as a real-time job that can neither be stopped nor moved to the
     * background. Its params are this page id with this plugin's class name, serialized to Base64,
     * and the chosen type; the result comes back under ASYNC_RELEASE_RULE.
     */
    private void openReleaseRuleTask(String typeString) {
        RealTimeJobBuilder realTimeJobBuilder = new RealTimeJobBuilder();
        realTimeJobBuilder.setCanStop(false)
                .setShowClose(true)
                .setCanBackground(false)
                .setJobTitle(ResManager.loadKDString("规则发布", "RuleReleasePlugin_21", "epm-eb-formplugin", new Object[0]))
                .setTaskClassName("kd.epm.eb.formplugin.rulemanage.task.RuleReleaseTask")
                .addCustomParams("viewPluginTaskParam", SerializationUtils.serializeToBase64(new ViewPluginTaskParam(this.getView().getPageId(), this.getClass().getName())))
                .addCustomParams("typeString", typeString)
                .showForm(getView(), new CloseCallBack(this, ASYNC_RELEASE_RULE));
    }

    /**
     * Same release steps as ruleRelease, then it creates an execution case for the released rules.
     * It returns the case's model, business model and case id together with the change list to the
     * parent as type "btn_release_and_execute".
     */
    private void ruleReleaseAndExecute(AtomicBoolean releaseBoolean, List<Long> ruleIdLongList) {
        List<RuleReleaseChangePojo> ruleReleaseChangePojoList = Lists.newArrayList();
        try {
            ruleReleaseChangePojoList = RuleUtils.release(ruleIdLongList);
        } catch (DynamicAlertException dynamicAlertException) {
            DynamicAlertUtils.openDynamicAlert(this.getView(), dynamicAlertException.getDynamicAlertPojo());
        } catch (NotificationException notificationException) {
            NotificationUtils.showNotification(this.getView(), notificationException);
        }
        if (CollectionUtils.isEmpty(ruleReleaseChangePojoList)) {
            return;
        }
        // Log entries and rule-case updates use the output rule ids reported by the release, which
        // may differ from the grid ids passed in.
        Set<Long> releaseRuleIdLongSet = ruleReleaseChangePojoList.stream()
                .map(item -> item.getOutputRuleIdLong())
                .collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(releaseRuleIdLongSet)) {
            return;
        }
        writeRuleReleaseLog(releaseRuleIdLongSet);
        this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("发布成功", "RuleReleasePlugin_9", "epm-eb-formplugin", new Object[0]));
        updateRuleCase(releaseRuleIdLongSet);

        // The case created here supplies the model, business model and case ids copied into the
        // pojo below.
        DynamicObject ruleCaseDynamicObject = RuleCaseService.getInstance().createExecCase(releaseRuleIdLongSet);
        ExecuteRuleCasePojo executeRuleCasePojo = new ExecuteRuleCasePojo();
        executeRuleCasePojo.setModelIdLong(ruleCaseDynamicObject.getLong("model"));
        // 业务模型Id
        executeRuleCasePojo.setBusinessModelIdLong(ruleCaseDynamicObject.getLong("bizmodel"));
        // 选中的规则组案
        executeRuleCasePojo.setSelectedExecuteRuleCaseIdLong(ruleCaseDynamicObject.getLong("id"));
        executeRuleCasePojo.setRuleReleaseChangePojoList(ruleReleaseChangePojoList);
        // 回传父页面
        ReturnDataToParentPojo ruleReturnDataToParentPojo = new ReturnDataToParentPojo();
        ruleReturnDataToParentPojo.setTypeString("btn_release_and_execute");
        ruleReturnDataToParentPojo.setParamString(JsonUtils.getJsonString(executeRuleCasePojo));
        this.getView().returnDataToParent(JsonUtils.getJsonString(ruleReturnDataToParentPojo));
        this.getView().close();
        releaseBoolean.set(true);
    }

    /**
     * Looks up the released rules' numbers with an "id in" filter and writes one "publish" log
     * entry that uses the number string both as the log subject and as the %s argument of the
     * description.
     */
    public void writeRuleReleaseLog(Set<Long> releaseRuleIdLongSet) {
        QFilter qFilter = new QFilter("id", "in", releaseRuleIdLongSet);
        String ruleNumStr = RuleUtils.getRuleNumStr(qFilter);
        MultiLangEnumBridge opDescription = new MultiLangEnumBridge("规则：%s发布成功", "RuleReleasePlugin_14", "epm-eb-formplugin");
        writeLog(ruleNumStr, "publish",
                new MultiLangEnumBridge("发布", "RuleReleasePlugin_13", "epm-eb-formplugin"),
                opDescription, new String[]{ruleNumStr});
    }

    /**
     * Receives the grid row ids collected by doRuleRelease, not the output ids produced by the
     * release.
     */
    public void syncRuleReleaseBindTemplate(RuleReleasePojo ruleReleasePojo, List<Long> ruleIdLongList, String traceId) {
        RuleUtils.syncRuleReleaseBindTemplate(ruleReleasePojo, ruleIdLongList, traceId);
    }

    /**
     * Releases the given rule ids, and on a non-empty result logs the release, tells the parent
     * view it succeeded, refreshes rule cases, returns btn_release with the change list as JSON,
     * and closes this page before setting the flag.
     */
    private void ruleRelease(AtomicBoolean releaseBoolean, List<Long> ruleIdLongList) {
        List<RuleReleaseChangePojo> ruleReleaseChangePojoList = Lists.newArrayList();
        try {
            ruleReleaseChangePojoList = RuleUtils.release(ruleIdLongList);
        } catch (DynamicAlertException dynamicAlertException) {
            DynamicAlertUtils.openDynamicAlert(this.getView(), dynamicAlertException.getDynamicAlertPojo());
        } catch (NotificationException notificationException) {
            NotificationUtils.showNotification(this.getView(), notificationException);
        }
        if (CollectionUtils.isEmpty(ruleReleaseChangePojoList)) {
            return;
        }
        Set<Long> releaseRuleIdLongSet = ruleReleaseChangePojoList.stream()
                .map(item -> item.getOutputRuleIdLong())
                .collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(releaseRuleIdLongSet)) {
            return;
        }
        writeRuleReleaseLog(releaseRuleIdLongSet);
        // 关闭前，在父页面显示发布成功通知
        this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("发布成功", "RuleReleasePlugin_9", "epm-eb-formplugin", new Object[0]));
        updateRuleCase(releaseRuleIdLongSet);

        // 回传父页面
        ReturnDataToParentPojo ruleReturnDataToParentPojo = new ReturnDataToParentPojo();
        ruleReturnDataToParentPojo.setTypeString(btn_release);
        ruleReturnDataToParentPojo.setParamString(JsonUtils.getJsonString(ruleReleaseChangePojoList));
        this.getView().returnDataToParent(JsonUtils.getJsonString(ruleReturnDataToParentPojo));
        this.getView().close();
        releaseBoolean.set(true);
    }

    /**
     * Reads model and range ids only from the first matching rule, so one updateStatus call is
     * made per release, whatever the number of rules.
     */
    private void updateRuleCase(Set<Long> releaseRuleIdLongSet) {
        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class)
                .field(new String[]{"fid", "fmodel", "fbizctrlrangeid"})
                .whereIn("fid", releaseRuleIdLongSet).toRowList();
        EbBizruleset ebBizruleset = ebBizrulesetList.get(0);
        RuleCaseService.getInstance().updateStatus(ebBizruleset.getModelLong(), ebBizruleset.getBizctrlrangeidLong());
    }

    @Override
    public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
        try {
            super.beforeClosed(beforeClosedEvent);

            // Cleanup applies only when the cached pojo exists and its type is RULE_BATCH.
            RuleReleasePojo ruleReleasePojo = CacheUtils.get(this.getPageCache(), RuleReleasePojo.class);
            if (ruleReleasePojo == null) {
                return;
            }
            if (!"RULE_BATCH".equals(ruleReleasePojo.getTypeString())) {
                return;
            }
            // 关闭时，删除该批次中未启用的规则
            RuleBatchPlanPojo ruleBatchPlanPojo = ObjectSerialUtil.deSerializedBytes(
                    ruleReleasePojo.getParamString());
            // Deletes every rule of this batch in the model whose status is not ENABLE; enabled
            // rules are kept. This runs on each close, including the close that follows a release.
            OrmBuilder.clazz(EbBizruleset.class).whereEqual("fmodel", ruleBatchPlanPojo.getModelIdLong())
                .whereEqual("frulebatch", ruleBatchPlanPojo.getIdLong())
                    .whereNotEqual("fstatus", EbBizrulesetStatusEnum.ENABLE.getDbStatusString())
                .delete();
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleReleasePlugin#beforeClosed", e);
        }
    }

    // 赋值
    public void setValue(RuleReleasePojo ruleReleasePojo) {
        // A null pojo or an empty row list leaves the grid unchanged.
        if (ruleReleasePojo == null) {
            return;
        }
        List<RuleReleaseRowPojo> ruleReleaseRowPojoList = ruleReleasePojo.getRuleReleaseRowPojoList();
        if (CollectionUtils.isEmpty(ruleReleaseRowPojoList)) {
            return;
        }
        // Rows are written between beginInit and endInit, then the grid is redrawn once; every row
        // is appended as a new entry row, and ids are stored as strings.
        this.getModel().beginInit();
        for (RuleReleaseRowPojo ruleReleaseRowPojo : ruleReleaseRowPojoList) {
            int i = this.getModel().createNewEntryRow(entryentity);
            this.getModel().setValue("id", ObjUtils.getString(ruleReleaseRowPojo.getIdLong()), i);
            this.getModel().setValue(originid, ObjUtils.getString(ruleReleaseRowPojo.getOriginRuleIdLong()), i);
            this.getModel().setValue(rule_number, ruleReleaseRowPojo.getRuleNumberString(), i);
            this.getModel().setValue(rule_name, ruleReleaseRowPojo.getRuleNameString(), i);
            this.getModel().setValue(rule_formulashow, ruleReleaseRowPojo.getRuleFormulashowString(), i);
            this.getModel().setValue(origin_rule_formulashow, ruleReleaseRowPojo.getOriginRuleFormulashowString(), i);
            // The multiple is optional; rows without it leave magnification_times empty.
            if (ruleReleaseRowPojo.getMagnificationTimesBigInteger() != null) {
                this.getModel().setValue(magnification_times, ruleReleaseRowPojo.getMagnificationTimesBigInteger().toString(), i);
            }
        }
        this.getModel().endInit();
        this.getView().updateView(entryentity);
    }
}
