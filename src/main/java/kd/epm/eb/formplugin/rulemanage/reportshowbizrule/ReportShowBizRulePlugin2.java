/*
 * Explains how a report cell's value is computed by the business rule that writes it, inside a
 * pop-up form. On creation the cell's dimension-to-member map is matched against the cached rules.
 * A matched rule becomes a ReportShowBizRuleBo whose formula is drawn as clickable panels. With no
 * match, if the cell has non-leaf members, a detail list of its leaf cells opens, and the row the
 * user picks is traced in closedCallBack. Clicking a member value traces one step further, linking
 * the new rule to the current one through its before-rule field so a breadcrumb path can be drawn.
 * Two page-cache entries carry state between requests: ReportShowBizRuleBo holds the traced chain
 * and CurrentReportShowBizRuleBo the rule on screen.
 */
package kd.epm.eb.formplugin.rulemanage.reportshowbizrule;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.Tips;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.perioddistribution.domain.utils.PeriodDisScaleAndUnitUtils;
import kd.epm.eb.common.pojo.CellPojo;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.common.pojo.OlapPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionUtils;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.MapPlusUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasDesignPlugin;
import kd.epm.eb.formplugin.report.query.ReportQueryListPagePlugin;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.rulemanage.RelationGraphService;
import kd.epm.eb.formplugin.rulemanage.dynamic.DetailDataUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.formplugin.workbench.WorkbenchReportPlugin;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.impl.utils.rule.FunctionServiceHelper;
import kd.epm.eb.olap.service.ShowBizRuleUtils;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.utils.ReportHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * description: 报表单元格上显示插件
 */
public class ReportShowBizRulePlugin2 extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(ReportShowBizRulePlugin2.class);

    /**
     * Key of the label that shows the rule number; showFlexPanelAp also attaches a hover tip with
     * the rule description to it, and clicking it opens the rule read-only.
     */
    private static final String rulenumbertap = "rulenumbertap";

    private static final String rulenametap = "rulenametap";

    private static final String btn_closeruleshow = "btn_closeruleshow";

    /**
     * Prefix of breadcrumb label keys; createLabelAp appends an underscore and the rule number,
     * and click cuts everything up to the first underscore to get the number back.
     */
    private static final String showpath_pre = "showpath-name";

    /**
     * Entry grid with one row that lists, per dimension, the member of the rule member the user
     * picked.
     */
    private static final String bizrulemembshowentity = "bizrulemembshowentity";

    /**
     * Column key prefix of that grid; showBizRuleMembInfo2Entity uses columns bizruledim1 through
     * bizruledim20.
     */
    private static final String entity_col_pre = "bizruledim";

    private static final String bizshowpathpanel = "bizshowpathpanel";

    private static final String formulashowpanel = "formulashowpanel";

    /**
     * Key prefix that click and onGetControl test to recognise formula member labels and route
     * their clicks.
     */
    private static final String fromultMemb_pre = "formult`";

    /**
     * Cell-style settings per metric, parsed once by getMetricCellStyleInfoList and reused for the
     * life of this plugin instance.
     */
    public List<MetricCellStyleInfo> metricCellStyleInfoList;

    @Override
    public void registerListener(EventObject e) {
        try {
            // The generated formula and breadcrumb labels are not registered here; they get this
            // plugin as click listener in onGetControl.
            this.addItemClickListeners("toolbarap");
            this.addClickListeners(rulenumbertap, btn_closeruleshow, "relation_graph", "relation_data_tracking");
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "ReportShowBizRulePlugin2#registerListener", ex);
        }
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            Map<String, Long> dimViewMap = null;
            // dimViewMap is accepted only as a JSON string; any other type, or a blank string,
            // leaves it null.
            Object dimViewMapObject = this.getView().getFormShowParameter().getCustomParam("dimViewMap");
            if (dimViewMapObject instanceof String ) {
                String dimViewMapString = (String) dimViewMapObject;
                if (StringUtils.isNotBlank(dimViewMapString)) {
                    dimViewMap = SerializationUtils.fromJsonString(dimViewMapString, Map.class);
                }
            }
            // Maps each dimension number of the clicked cell to its member number.
            Map<String, String > allDimNum = (Map<String, String >) this.getView().getFormShowParameter().getCustomParam("allDimNum");
            // An empty member key and isFromReport=true make the found rule the new base of the
            // cached chain instead of a step under another rule.
            viewComputeProcess4BizRuleMem("", allDimNum, this.getModelId(), true, dimViewMap);
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "ReportShowBizRulePlugin2#afterCreateNewData", ex);
        }
    }

    @Override
    public Long getModelId() {
        // Cast directly, so the opener must pass a Long; getTemplateId and getAnalysisBoxId
        // convert through ObjUtils.getLong instead.
        return (Long) this.getView().getFormShowParameter().getCustomParam("modelId");
    }

    public Long getDataSetId() {
        return (Long) this.getView().getFormShowParameter().getCustomParam("dataSetId");
    }

    public Long getTemplateId() {
        return ObjUtils.getLong(this.getView().getFormShowParameter().getCustomParam("templateId"));
    }

    public Long getAnalysisCanvasId() {
        return (Long) this.getView().getFormShowParameter().getCustomParam("analysisCanvasId");
    }

    private Long getAnalysisBoxId() {
        return ObjUtils.getLong(this.getView().getFormShowParameter().getCustomParam("analysisBoxId"));
    }

    public AnalysisContext getAnalysisContext() {
        Long canvasId = getAnalysisCanvasId();
        Long boxId = getAnalysisBoxId();
        // A context exists only when both the canvas id and the box id were passed; otherwise null
        // is handed on to the rule and detail lookups.
        if ( canvasId != null && boxId != null ) {
            return new AnalysisContext(canvasId, boxId);
        }
        return null;
    }

    @Override
    public void click(EventObject evt) {
        try {
            String controlKey = ((Control) evt.getSource()).getKey();
            // Member panels built by createRuleMembPanel carry labels keyed memberKey-names and
            // memberKey-val; the text before the first hyphen is the member key. Example: a key
            // ending in -names fills the dimension grid for that member, any other suffix such as
            // -val traces the member further.
            if ( controlKey.startsWith(fromultMemb_pre) ) {
                if ( controlKey.endsWith("names") ) {
                    showBizRuleMembInfo2Entity(controlKey.substring(0, controlKey.indexOf("-")));
                    return;
                }
                showBizRuleMembFormultInfo(controlKey.substring(0, controlKey.indexOf("-")));
                return;
            }
            if ( controlKey.equals(rulenumbertap) ) {
                showBizRuleInfoForm();
                return;
            }
            // Tells the parent report plugins to hide their rule panel state before this view
            // closes.
            if ( btn_closeruleshow.equals(controlKey) ) {
                changeSplRuleStatus(true, true);
                this.getView().close();
                return;
            }
            // Example: key showpath-name_R01 has its first underscore after the prefix, so R01 is
            // the rule number passed on.
            if ( controlKey.startsWith(showpath_pre) ) {
                String ruleNum = controlKey.substring(controlKey.indexOf("_") + 1);
                showBizRuleInfoFromPath(ruleNum);
                return;
            }
            if ( "relation_graph".equals(controlKey) ) {
                ReportShowBizRuleBo reportShowBizRuleBo = getCurrentReportShowBizRuleBoFromCache();
                // A rule without an id, or with id 0, cannot be shown in the relation graph, so
                // the click is ignored.
                if ( reportShowBizRuleBo != null && reportShowBizRuleBo.getId() != null && reportShowBizRuleBo.getId() != 0 ) {
                    RelationGraphService.openRelationGraphByRuleIdLong(this.getView(), reportShowBizRuleBo.getId());
                }
                return;
            }
            if ( !"relation_data_tracking".equals(controlKey) ) {
                return;
            }
            ReportShowBizRuleBo reportShowBizRuleBo = getCurrentReportShowBizRuleBoFromCache();
            // 从当前规则找到根规则，再打开关系图
            if ( reportShowBizRuleBo != null ) {
                // The analysis context is put in the page cache under the class's simple name,
                // where the relation graph can read it.
                AnalysisContext analysisContext = this.getAnalysisContext();
                if ( analysisContext != null ) {
                    this.getView().getPageCache().put(AnalysisContext.class.getSimpleName(), JSON.toJSONString(analysisContext));
                }
                // The graph always starts from the earliest rule of the traced chain, not from the
                // rule on screen.
                RelationGraphService.openRelationGraphByReportShowBizRuleBo(this.getView(), getRootReportShowBizRuleBo(reportShowBizRuleBo), getModelId());
            }else{
                this.getView().showTipNotification(ResManager.loadKDString("匹配到的规则为空", "ReportShowBizRulePlugin_11", "epm-eb-formplugin"));
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "ReportShowBizRulePlugin2#click", e);
        }
    }

    public static ReportShowBizRuleBo getRootReportShowBizRuleBo(ReportShowBizRuleBo reportShowBizRuleBo) {
        // Follows the before-rule links until a rule has none; a null argument returns null.
        // Example: chain C to B to A returns A.
        if ( reportShowBizRuleBo == null || reportShowBizRuleBo.getBeforeReportShowBizRuleBo() == null ) {
            return reportShowBizRuleBo;
        }
        return getRootReportShowBizRuleBo(reportShowBizRuleBo.getBeforeReportShowBizRuleBo());
    }

    public void showBizRuleMembInfo2Entity(String ruleMembKey) {
        // Searches the right members first, then the left member; a key matching neither does
        // nothing.
        ReportShowBizRuleBo reportShowBizRuleBo = getCurrentReportShowBizRuleBoFromCache();
        if ( reportShowBizRuleBo == null ) {
            return;
        }
        List<ReportShowBizRuleMemberBo> rightMembers = reportShowBizRuleBo.getRightMembers();
        for (ReportShowBizRuleMemberBo rightMember : rightMembers) {
            if ( ruleMembKey.equals(rightMember.getMemberKey()) ) {
                showBizRuleMembInfo2Entity(rightMember);
                return;
            }
        }
        // for循环找不到则只能是左侧成员
        ReportShowBizRuleMemberBo leftMember = reportShowBizRuleBo.getLeftMember();
        if ( ruleMembKey.equals(leftMember.getMemberKey()) ) {
            showBizRuleMembInfo2Entity(leftMember);
        }
    }

    public void showBizRuleInfoFromPath(String ruleNum) {
        // Breadcrumb clicks only change the rule on screen; the cached chain stays as it is, so
        // deeper rules remain on the path and stay clickable.
        ReportShowBizRuleBo reportShowBizRuleBoFromCache = getReportShowBizRuleBoFromCache();
        ReportShowBizRuleBo reportShowBizRuleBo = getBeforeReportShowBizRuleBo(reportShowBizRuleBoFromCache, ruleNum);
        if ( reportShowBizRuleBo == null ) {
            this.getView().showTipNotification(ResManager.loadKDString("获取公式失败。", "ReportShowBizRulePlugin_1", "epm-eb-formplugin"));
            return;
        }
        showFlexPanelAp(reportShowBizRuleBo);
        cacheCurrentReportShowBizRuleBo(reportShowBizRuleBo);
    }

    public static ReportShowBizRuleBo getBeforeReportShowBizRuleBo(ReportShowBizRuleBo reportShowBizRuleBoFromCache, String ruleNum) {
        // Walks the chain from the newest rule through its before links, comparing numbers
        // case-insensitively; returns null when no rule matches. Example: chain C to B to A with
        // ruleNum b returns B.
        if ( reportShowBizRuleBoFromCache == null ) {
            return null;
        }
        if ( reportShowBizRuleBoFromCache.getNumber().equalsIgnoreCase(ruleNum) ) {
            return reportShowBizRuleBoFromCache;
        }
        return getBeforeReportShowBizRuleBo(reportShowBizRuleBoFromCache.getBeforeReportShowBizRuleBo(), ruleNum);
    }

    public void showBizRuleInfoForm() {
        ReportShowBizRuleBo reportShowBizRuleBo = getCurrentReportShowBizRuleBoFromCache();
        if ( reportShowBizRuleBo == null ) {
            return;
        }
        // The rule editor is opened read-only for the id of the rule on screen.
        OpenRulePojo openRulePojo = new OpenRulePojo();
        openRulePojo.setReadonlyBoolean(true);
        openRulePojo.singleRuleIdLong(reportShowBizRuleBo.getId());
        RuleUtils.openRule(this.getView(), openRulePojo);
    }

    public void showBizRuleMembFormultInfo(String ruleMembKey) {
        ReportShowBizRuleBo reportShowBizRuleBo = getCurrentReportShowBizRuleBoFromCache();
        if ( reportShowBizRuleBo == null ) {
            return;
        }
        // Only right members are searched. A member flagged as traceable is resolved from its own
        // dimension map with isFromReport false, so the found rule is linked under the current
        // one; otherwise a tip is shown.
        List<ReportShowBizRuleMemberBo> rightMembers = reportShowBizRuleBo.getRightMembers();
        for (ReportShowBizRuleMemberBo rightMember : rightMembers) {
            if ( !ruleMembKey.equals(rightMember.getMemberKey()) ) {
                continue;
            }
            if ( rightMember.isCanTraceBack() ) {
                viewComputeProcess4BizRuleMem(ruleMembKey, rightMember.getDimNumberToMemberNumber(), this.getModelId(), false, null); // 继续追溯
                continue;
            }
            this.getView().showTipNotification(
                    ResManager.loadKDString("该成员不可继续追溯", "ReportShowBizRulePlugin_3", "epm-eb-formplugin"));
        }
    }

    public void viewComputeProcess4BizRuleMem(String ruleMembKey, Map<String, String> cellDimNumberToMemberNumberMap, long modelId, boolean isFromReport, Map<String, Long> dimViewMap) {
        // Order of fallback: a directly matched rule is shown; otherwise a detail list of leaf
        // cells opens; if neither exists the parent view shows a tip.
        ReportShowBizRuleBo targetBizObj = getBizRuleObjByDimMembs(cellDimNumberToMemberNumberMap, modelId);
        if ( targetBizObj != null ) {
            showContent(targetBizObj, isFromReport, ruleMembKey); // 显示公式和计算过程
            return;
        }
        // 未直接匹配到规则时，打开明细数据列表
        DynamicEntryEntityPojo dynamicEntryEntityPojo = buildDynamicEntryEntityPojo(ruleMembKey, cellDimNumberToMemberNumberMap, modelId, isFromReport);
        if ( dynamicEntryEntityPojo == null ) {
            IFormView parentView = this.getView().getParentView();
            parentView.showTipNotification(ResManager.loadKDString("暂无可匹配的规则。", "ReportShowBizRulePlugin_4", "epm-eb-formplugin"));
            // The tip is raised on the parent view, so the parent's pending actions are sent to
            // the client from this view.
            this.getView().sendFormAction(parentView);
        } else {
            // The dimension view map reaches only the detail list, not the rule display.
            dynamicEntryEntityPojo.setDimViewMap(dimViewMap);
            String parentFormId = this.getView().getParentView().getFormShowParameter().getFormId();
            // Both branches hide the parent's rule panel and open the list with the btnok
            // callback; the second branch then calls changeSplRuleStatus(true, false) after
            // opening.
            if ( "eb_reportquery_new".equals(parentFormId) || "eb_analysiscanvas_design".equals(parentFormId) ) {
                changeSplRuleStatus(false, true);
                DetailDataUtils.openDynamicEntryEntity(this.getView(), dynamicEntryEntityPojo, new CloseCallBack(this, "btnok"));
            } else {
                changeSplRuleStatus(false, true);
                DetailDataUtils.openDynamicEntryEntity(this.getView(), dynamicEntryEntityPojo, new CloseCallBack(this, "btnok"));
                changeSplRuleStatus(true, false);
            }
        }
    }

    public DynamicEntryEntityPojo buildDynamicEntryEntityPojo(String ruleMembKey, Map<String, String> cellDimNumberToMemberNumberMap, long modelId, boolean isFromReport) {
        // Returns null when every member of the cell is a leaf, or when the leaf query yields no
        // cells; viewComputeProcess4BizRuleMem then shows the no-rule tip.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        String accountMemberNumberString = cellDimNumberToMemberNumberMap.get(SysDimensionEnum.Account.getNumber());
        Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), null, accountMemberNumberString);
        // Member names and the leaf test are resolved in the business model of the account
        // member's dataset.
        Long busModelByDataSet = modelCacheHelper.getBusModelByDataSet(accountMember.getDatasetId());
        if ( !existNotLeafMemberBoolean(cellDimNumberToMemberNumberMap, modelCacheHelper, busModelByDataSet) ) {
            return null;
        }

        // 只取叶子成员的明细数据
        OlapPojo olapPojo = new OlapPojo();
        // Queries the leaf cells under the clicked cell, leaving out cells that come from
        // reference functions.
        olapPojo.setModelIdLong(this.getModelId());
        olapPojo.setDimensionAndMemberNumberMap(cellDimNumberToMemberNumberMap);
        olapPojo.setLeafMemberBoolean(true);
        olapPojo.setRefFuncFlag(false); // 过滤掉引用函数

        List<CellPojo> cellPojoList = ShowBizRuleUtils.getCellPojoList(olapPojo, this.getAnalysisContext());
        if ( CollectionUtils.isEmpty(cellPojoList) ) {
            return null;
        }
        DynamicEntryEntityPojo dynamicEntryEntityPojo = new DynamicEntryEntityPojo();
        dynamicEntryEntityPojo.setModelIdLong(this.getModelId());
        // 控制列表的标题
        String metricMemberString = cellDimNumberToMemberNumberMap.get(SysDimensionEnum.Metric.getNumber());
        String prefixString = ResManager.loadKDString("明细数据", "RelationGraphPlugin_79", "epm-eb-formplugin");
        // The unit in the title uses the same rules as the values below, so the title and numbers
        // stay consistent.
        MetricCellStyleInfo metricCellStyleInfo = getMetricCellStyleInfo(metricMemberString);
        Member metricMember = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), null, metricMemberString);
        int reportUnitInt = getReportUnitInteger(metricCellStyleInfo, metricMember, getDataUnit());
        String dataUnitName = ReportHelper.getDataUnitName(reportUnitInt);
        String suffixString = ResManager.loadResFormat("(单位：%1)", "ReportShowBizRulePlugin_12", "epm-eb-formplugin", new Object[] { dataUnitName });
        dynamicEntryEntityPojo.setPageTitleString(prefixString + " " + suffixString);

        // 组织行
        List<Map<String, String>> rowMapList = new ArrayList<>(cellPojoList.size());
        List<Map<String, String>> rowNumberMapList = new ArrayList<>(cellPojoList.size());
        dynamicEntryEntityPojo.setRowMapList(rowMapList);
        dynamicEntryEntityPojo.setRowNumberMapList(rowNumberMapList);
        List<ReportShowBizRuleBo> reportShowBizRuleBoList = new ArrayList<>(cellPojoList.size());
        List<Long> ruleIdLongList = new ArrayList<>(cellPojoList.size());
        // 转化单位的类
        BigDecimal changeBigdecimal = BigDecimal.ONE;
        // Example: report unit 4 gives a divisor of 10 to the power 4, so a stored value of
        // 1234500 is listed as 123.45.
        if ( reportUnitInt > 0 ) {
            changeBigdecimal = BigDecimal.TEN.pow(reportUnitInt); // 单位转化除以的值
        }
        // 若空就取度量的小数位
        Integer scaleInteger = getScaleInteger(metricCellStyleInfo, metricMember);
        // Rate metrics are printed in percent format.
        boolean percentFormatBoolean = MetricDataTypeEnum.RATE.getIndex().equals(metricMember.getDatatype());
        for (CellPojo cellPojo : cellPojoList) {
            Map<String, String> dimensionAndMemberStringMap = cellPojo.getDimensionAndMemberStringMap();
            // Room for the value, the dimension names and the two extra columns added below.
            Map<String, String> rowMap = new LinkedHashMap<>(dimensionAndMemberStringMap.size() + 2);
            // 获取值
            String dataValueString = cellPojo.getValueString();
            // A blank or unparsable value leaves the value key out, so that row's value column
            // stays empty.
            if ( StringUtils.isNotBlank(dataValueString) ) {
                BigDecimal dataUnitValueBigDecimal = ConvertUtils.toDecimal(dataValueString);
                if ( dataUnitValueBigDecimal != null ) {
                    if ( reportUnitInt > 0 ) {
                        dataUnitValueBigDecimal = dataUnitValueBigDecimal.divide(changeBigdecimal); // 金额单位转化
                    }
                    rowMap.put("value", KdUtils.getNumberString(dataUnitValueBigDecimal, true, scaleInteger, percentFormatBoolean, true));
                }
            }
            // 添加维度值
            rowMapList.add(rowMap);
            // 把成员编码保存起来
            Map<String, String> rowNumberMap = new LinkedHashMap<>(dimensionAndMemberStringMap);
            rowNumberMapList.add(rowNumberMap);

            // Each dimension column of the display row shows the member name found in any view of
            // the business model.
            dimensionAndMemberStringMap.forEach((keyString, valueString) -> rowMap.put(keyString, modelCacheHelper.getMemberByAnyView(busModelByDataSet, keyString, valueString).getName()));
            // Each detail row is matched to its own rule; the list index equals the row index,
            // which closedCallBack relies on.
            ReportShowBizRuleBo reportShowBizRuleBo = getBizRuleObjByDimMembs(dimensionAndMemberStringMap, modelId);
            reportShowBizRuleBoList.add(reportShowBizRuleBo);
            // 添加规则
            if ( reportShowBizRuleBo == null ) {
                // A null entry keeps the rule and id lists aligned with the rows when a row has no
                // rule.
                ruleIdLongList.add(null);
                rowMap.put("match_rule", ResManager.loadKDString("无", "ReportShowBizRulePlugin_10", "epm-eb-formplugin"));
            } else {
                ruleIdLongList.add(reportShowBizRuleBo.getId());
                rowMap.put("match_rule", reportShowBizRuleBo.getNumber());
            }
            // The same generated id goes into the display row and the number row, tying them
            // together.
            String rowIdString = GlobalIdUtil.genStringId();
            rowMap.put("data_detail_rowid", rowIdString);
            rowNumberMap.put("data_detail_rowid", rowIdString);
        }
        // 放入规则集合的ID集合
        dynamicEntryEntityPojo.setParamMap(MapPlusUtils.getStringMap("ruleIdLongListJsonString", JsonUtils.getJsonString(ruleIdLongList)));

        // 放入集合 到pageCache 点确定则反序列化取出来值
        ReportShowBizRulePojo reportShowBizRulePojo = new ReportShowBizRulePojo();
        reportShowBizRulePojo.setFromReportBoolean(isFromReport);
        reportShowBizRulePojo.setReportShowBizRuleBoList(reportShowBizRuleBoList);
        reportShowBizRulePojo.setRuleMembKeyString(ruleMembKey);
        // Saved as base64 in the page cache so closedCallBack can map the selected row back to its
        // rule and to the original trace flags.
        CacheUtils.put(this.getPageCache(), ReportShowBizRulePojo.class.getName(), SerializationUtils.serializeToBase64(reportShowBizRulePojo));
        // 组织列
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList(accountMember.getDatasetId());
        Map<String, String> headerMap = Maps.newLinkedHashMapWithExpectedSize(2 + dimensionList.size());
        headerMap.put("value", ResManager.loadKDString("值", "RelationGraphPlugin_58", "epm-eb-formplugin"));
        for (Dimension dimension : dimensionList) {
            headerMap.put(dimension.getNumber(), dimension.getName());
        }
        // 添加引用列
        headerMap.put("match_rule", ResManager.loadKDString("涉及规则", "ReportShowBizRulePlugin_9", "epm-eb-formplugin"));
        headerMap.put("data_detail_rowid", ResManager.loadKDString("行ID", "ReportShowBizRulePlugin_13", "epm-eb-formplugin"));
        dynamicEntryEntityPojo.setHeaderMap(headerMap);

        // 添加弹窗的宽高
        StylePojo stylePojo = new StylePojo();
        stylePojo.setHeightString("600px");
        stylePojo.setWidthString("880px");
        dynamicEntryEntityPojo.setStylePojo(stylePojo);
        // Only the rule column is rendered as a hyperlink.
        dynamicEntryEntityPojo.setHyperLinkHeaderStringSet(Sets.newHashSet("match_rule"));
        // 设置动态列表插件
        dynamicEntryEntityPojo.setClassNameString(ReportShowBizRuleDynamicInterfaceImpl.class.getName());
        // The list requires a selection; closedCallBack then accepts exactly one selected row.
        dynamicEntryEntityPojo.setMustSelectBoolean(true);

        return dynamicEntryEntityPojo;
    }

    private Boolean existNotLeafMemberBoolean(Map<String, String> cellDimNumberToMemberNumberMap, IModelCacheHelper modelCacheHelper, Long busModelByDataSet) {
        // Returns true as soon as one member found in any view is not a leaf; members that cannot
        // be found are skipped, and an empty map gives false.
        for (Map.Entry<String, String> entry : cellDimNumberToMemberNumberMap.entrySet()) {
            String dimensionNumberString = entry.getKey();
            Member member = modelCacheHelper.getMemberByAnyView(busModelByDataSet, dimensionNumberString, entry.getValue());
            if ( member != null && !member.isLeaf() ) {
                return true;
            }
        }
        return false;
    }

    public void showContent(ReportShowBizRuleBo targetBizObj, boolean isFromReport, String ruleMembKey) {
        // Hides the parent's rule panel while a rule is shown.
        changeSplRuleStatus(false, true);
        // Values are formatted before caching, so both cache entries hold display strings, with
        // the raw value kept in the origin field.
        handleValueFormat(targetBizObj);
        if ( isFromReport ) {
            // A trace that starts from the report replaces the whole cached chain.
            cacheReportShowBizRuleBo(targetBizObj);
        } else {
            // 追溯　也可能返回父级别　此时要看看是否 父级别已存在缓存
            ReportShowBizRuleBo reportShowBizRuleBoFromCache = getReportShowBizRuleBoFromCache();
            ReportShowBizRuleBo currentReportShowBizRuleBo = getCurrentReportShowBizRuleBoFromCache();
            if ( currentReportShowBizRuleBo != null ) {
                // The new rule points back to the rule on screen and records which member key was
                // clicked there.
                targetBizObj.setBeforeRightMemberKey(ruleMembKey); // 此处放入左侧or右侧成员
                targetBizObj.setBeforeReportShowBizRuleBo(currentReportShowBizRuleBo);
            }
            // Keeps the cached chain if it already holds this exact step. Example: cached chain A
            // to B to C, the user returns to A through the breadcrumb and clicks the same member
            // again; B is found with before A and the same key, so the path A to B to C stays. Any
            // other step replaces the cache with the new chain, dropping rules beyond it.
            if ( !checkContains(reportShowBizRuleBoFromCache, currentReportShowBizRuleBo, targetBizObj) ) {
                cacheReportShowBizRuleBo(targetBizObj);
            }
        }
        // Drawn after the cache update because the breadcrumb is rebuilt from the cached chain;
        // then the shown rule becomes the current one.
        showFlexPanelAp(targetBizObj);
        cacheCurrentReportShowBizRuleBo(targetBizObj);
    }

    public void changeSplRuleStatus(boolean hiddenBoolean, boolean handleVisible) {
        IFormView parentView = this.getView().getParentView();
        // Finds the parent's plugins and forwards the flags to whichever known report plugin type
        // is present; the analysis canvas plugin takes only the hidden flag.
        FormViewPluginProxy proxy = parentView.getService(FormViewPluginProxy.class);
        proxy.getPlugIns()
                .forEach(e -> {
                    if ( (e instanceof ReportPreparationListPlugin) ) {
                        ((ReportPreparationListPlugin) e).getReportProcessPlugin().changeSplRuleStatus(hiddenBoolean, handleVisible);
                    } else if ( (e instanceof BgTaskExecutePlugin) ) {
                        ((BgTaskExecutePlugin) e).getReportProcessPlugin().changeSplRuleStatus(hiddenBoolean, handleVisible);
                    } else if ( (e instanceof ReportQueryListPagePlugin) ) {
                        ((ReportQueryListPagePlugin) e).getReportProcessPlugin().changeSplRuleStatus(hiddenBoolean, handleVisible);
                    } else if ( (e instanceof AnalysisCanvasDesignPlugin) ) {
                        ((AnalysisCanvasDesignPlugin) e).showRulePanel(hiddenBoolean);
                    } else if ( (e instanceof WorkbenchReportPlugin) ) {
                        ((WorkbenchReportPlugin) e).getReportProcessPlugin().changeSplRuleStatus(hiddenBoolean, handleVisible);
                    }
                });
        // The changes are made on the parent view, so its actions are sent from this view.
        this.getView().sendFormAction(parentView);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        try {
            super.closedCallBack(closedCallBackEvent);
            String actionIdString = closedCallBackEvent.getActionId();
            // Only the btnok callback from the detail list is handled; the other action ids fall
            // through to the empty default.
            switch (actionIdString) {
                case "btnok":
                    // 获取到选中的确定那一行
                    LambdaUtils.run(() -> {
                        // An empty return means the list was closed without confirming.
                        String jsonString = ObjUtils.getString(closedCallBackEvent.getReturnData());
                        if ( StringUtils.isBlank(jsonString) ) {
                            return;
                        }
                        DynamicEntryEntityPojo dynamicEntryEntityPojo = JsonUtils.readValue(jsonString, DynamicEntryEntityPojo.class);
                        List<Integer> outputSelectRowIndexIntegerList = dynamicEntryEntityPojo.getOutputSelectRowIndexIntegerList();
                        // Exactly one selected row is accepted; none or several do nothing.
                        if ( CollectionUtils.isEmpty(outputSelectRowIndexIntegerList) || outputSelectRowIndexIntegerList.size() != 1 ) { // 只要求选中一条
                            return;
                        }
                        // Reads the row-aligned rule list saved by buildDynamicEntryEntityPojo.
                        ReportShowBizRulePojo reportShowBizRulePojo = SerializationUtils.deSerializeFromBase64(CacheUtils.get(this.getPageCache(), ReportShowBizRulePojo.class.getName()));
                        if ( reportShowBizRulePojo == null || CollectionUtils.isEmpty(reportShowBizRulePojo.getReportShowBizRuleBoList()) ) {
                            IFormView parentView = this.getView().getParentView();
                            parentView.showTipNotification(ResManager.loadKDString("暂无可匹配的规则。", "ReportShowBizRulePlugin_4", "epm-eb-formplugin"));
                            this.getView().sendFormAction(parentView);
                            return;
                        }
                        // 在出参的选中行取出来对应的行
                        ReportShowBizRuleBo reportShowBizRuleBo = reportShowBizRulePojo.getReportShowBizRuleBoList().get(outputSelectRowIndexIntegerList.get(0));
                        // 显示该数据相关规则计算过程，无规则则提示
                        if ( reportShowBizRuleBo == null ) {
                            IFormView parentView = this.getView().getParentView();
                            parentView.showTipNotification(ResManager.loadKDString("暂无可匹配的规则。", "ReportShowBizRulePlugin_4", "epm-eb-formplugin"));
                            this.getView().sendFormAction(parentView);
                            return;
                        }
                        // Reuses the flags saved when the list was built, so a trace from the
                        // report still resets the chain and a member trace still links under the
                        // current rule.
                        showContent(reportShowBizRuleBo, reportShowBizRulePojo.getFromReportBoolean(), reportShowBizRulePojo.getRuleMembKeyString());
                    });
                default:
                    break;
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "ReportShowBizRulePlugin2#closedCallBack", e);
        }
    }

    public void handleValueFormat(ReportShowBizRuleBo targetBizObj) {
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        ReportShowBizRuleMemberBo leftMember = targetBizObj.getLeftMember();
        List<ReportShowBizRuleMemberBo> rightMembers = targetBizObj.getRightMembers();
        // Copies the right members into a new list and appends the left member, so all sides of
        // the formula are formatted the same way.
        LinkedList<ReportShowBizRuleMemberBo> needHandleValueBo = Lists.newLinkedList(rightMembers);
        needHandleValueBo.add(leftMember);
        for (ReportShowBizRuleMemberBo memberBo : needHandleValueBo) {
            // The first metric member of each side decides its data type and format; sides without
            // a metric are left as they are.
            Map<String, Set<String>> dimToMemMap = memberBo.getDimToMemMap(); // 依靠这个数据来获取度量成员编码
            Set<String> metricNumbers = dimToMemMap.get(SysDimensionEnum.Metric.getNumber());
            if ( CollectionUtils.isEmpty(metricNumbers) )
                continue;
            String metricNum = metricNumbers.iterator()
                    .next();
            Object olapValue = memberBo.getValue();
            // 下一步 根据数据类型来得到对应的值
            memberBo.setOriginValueObject(olapValue);
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), null, metricNum); // 根据度量编码获取成员对象
            Object formatValueObject = getFormatValueObject(olapValue, member);
            // A null result means no formatting applies, so the raw value stays.
            if ( formatValueObject != null ) {
                memberBo.setValue(formatValueObject);
            }
        }
    }

    public Object getFormatValueObject(Object olapValue, Member metricMember) {
        // 非数值度量不做格式化
        if ( !MetricDataTypeEnum.isNumber(metricMember.getDatatype()) ) {
            return null;
        }
        String dataUnit = getDataUnit();
        Object dataUnitValue = olapValue;
        // Only currency metrics are scaled by the report unit. Example: dataunit 3 divides 1234567
        // by 1000 to 1234.567.
        if ( MetricDataTypeEnum.CURRENCY.getIndex().equals(metricMember.getDatatype()) && dataUnit != null ) { // 主币单位
            BigDecimal changebigdecimal = BigDecimal.TEN.pow(Integer.parseInt(dataUnit)); // 单位转化除以的值
            BigDecimal dataUnitValueBigDecimal = ConvertUtils.toDecimal(dataUnitValue);
            if ( dataUnitValueBigDecimal == null ) {
                return null;
            }
            dataUnitValue = dataUnitValueBigDecimal.divide(changebigdecimal);
        }
        MetricCellStyleInfo metricCellStyleInfo = getMetricCellStyleInfo(metricMember.getNumber());
        // Without a cell style set for the metric, a pattern built from the metric's stored
        // decimal places is used.
        if ( metricCellStyleInfo == null ) { // 如果没有设置单元格格式，找度量的小数位
            metricCellStyleInfo = getDefaultMetricStyle(metricMember);
        }
        if ( metricCellStyleInfo != null ) {
            BigDecimal dataUnitValueBigDecimal = ConvertUtils.toDecimal(dataUnitValue);
            if ( dataUnitValueBigDecimal == null ) {
                return null;
            }
            String fm = metricCellStyleInfo.getFm();
            DecimalFormat decimalFormat = new DecimalFormat(fm);
            // Rounds half up. Example: 1234.567 with pattern 0.00 prints as 1234.57.
            decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
            dataUnitValue = decimalFormat.format(dataUnitValueBigDecimal);
        }
        return dataUnitValue;
    }

    public MetricCellStyleInfo getMetricCellStyleInfo(String metricNum) {
        // No metric number means no style can match.
        if ( metricNum == null )
            return null; // 度量编码空那肯定找不到单元格样式的

        List<MetricCellStyleInfo> metricCellStyleInfoList = this.getMetricCellStyleInfoList();
        if ( metricCellStyleInfoList != null ) {
            for (MetricCellStyleInfo metricCellStyleInfo : metricCellStyleInfoList) {
                // The first style whose metric number equals the argument exactly wins.
                if ( metricCellStyleInfo.getMetricNumber().equals(metricNum) ) {
                    return metricCellStyleInfo;
                }
            }
        }
        return null;
    }

    public List<MetricCellStyleInfo> getMetricCellStyleInfoList() {
        // Parsed once; when the parameter is absent an empty list is cached so the lookup is not
        // repeated.
        if ( metricCellStyleInfoList == null ) {
            String metricCellStyleInfo = (String) getCustomFormParam("metricCellStyleInfo");
            if ( metricCellStyleInfo != null ) {
                metricCellStyleInfoList = JsonUtils.readValue(metricCellStyleInfo, new TypeReference<List<MetricCellStyleInfo>>() {
                });
            } else {
                metricCellStyleInfoList = new ArrayList<>(1);
            }
        }
        return metricCellStyleInfoList;
    }

    public MetricCellStyleInfo getDefaultMetricStyle(Member member) {
        QFilter qf1 = new QFilter("model", "=", this.getModelId());
        QFilter qf2 = new QFilter("number", "=", member.getNumber());
        // Reads the metric row of this model by number to get its data type and decimal places.
        DynamicObject metricDoj = QueryServiceHelper.queryOne("epm_metricmembertree", "id,name,number,datatype,decimalnum", new QFilter[] { qf1, qf2 });

        MetricCellStyleInfo metricCellStyleInfo = new MetricCellStyleInfo();
        metricCellStyleInfo.setMetricNumber(metricDoj.getString("number"));
        metricCellStyleInfo.setDatatype(metricDoj.getInt("datatype"));
        String fm = MetricUtils.decimal2FormatStr(metricDoj.getInt("decimalnum"));
        // DecimalFormat multiplies by 100 when the pattern ends in a percent sign. Example: 0.125
        // with 0.00% prints as 12.50%.
        if ( MetricDataTypeEnum.RATE.getIndex().equals(metricDoj.getString("datatype")) ) {
            fm += "%";
        }
        metricCellStyleInfo.setFm(fm);
        return metricCellStyleInfo;
    }

    public static boolean checkContains(ReportShowBizRuleBo reportShowBizRuleBoFromCache, ReportShowBizRuleBo currentReportShowBizRuleBo, ReportShowBizRuleBo nextReportShowBizRuleBo) {
        // True when some rule in the cached chain has the next rule's id and clicked member key
        // and points back to the current rule's id. Returns false if any argument is null or the
        // chain runs out.
        if ( reportShowBizRuleBoFromCache == null || currentReportShowBizRuleBo == null || nextReportShowBizRuleBo == null || reportShowBizRuleBoFromCache.getBeforeReportShowBizRuleBo() == null ) {
            return false;
        }
        if ( reportShowBizRuleBoFromCache.getId().equals(nextReportShowBizRuleBo.getId()) &&
                reportShowBizRuleBoFromCache.getBeforeRightMemberKey().equals(nextReportShowBizRuleBo.getBeforeRightMemberKey()) &&
                reportShowBizRuleBoFromCache.getBeforeReportShowBizRuleBo().getId().equals(currentReportShowBizRuleBo.getId()) ) {
            return true;
        }
        return checkContains(reportShowBizRuleBoFromCache.getBeforeReportShowBizRuleBo(), currentReportShowBizRuleBo, nextReportShowBizRuleBo);
    }

    public ReportShowBizRuleBo getCurrentReportShowBizRuleBoFromCache() {
        // The current rule is cached separately; with no entry it falls back to the base chain
        // cached when the trace started.
        String reportShowBizRuleBo = this.getPageCache().get("CurrentReportShowBizRuleBo");
        if ( kd.epm.eb.common.utils.StringUtils.isNotEmpty(reportShowBizRuleBo) ) {
            return JsonUtils.readValue(reportShowBizRuleBo, ReportShowBizRuleBo.class);
        }
        return getReportShowBizRuleBoFromCache(); // 无当前规则缓存时取报表打开时缓存的规则
    }

    public void cacheCurrentReportShowBizRuleBo(ReportShowBizRuleBo reportShowBizRuleBo) {
        this.getPageCache().put("CurrentReportShowBizRuleBo", JsonUtils.getJsonString(reportShowBizRuleBo));
    }

    public ReportShowBizRuleBo getReportShowBizRuleBoFromCache() {
        // The traced chain, stored as JSON with its before-rule links nested inside.
        String reportShowBizRuleBo = this.getPageCache().get("ReportShowBizRuleBo");
        if ( kd.epm.eb.common.utils.StringUtils.isNotEmpty(reportShowBizRuleBo) ) {
            return JsonUtils.readValue(reportShowBizRuleBo, ReportShowBizRuleBo.class);
        }
        return null;
    }

    public void cacheReportShowBizRuleBo(ReportShowBizRuleBo reportShowBizRuleBo) {
        this.getPageCache().put("ReportShowBizRuleBo", JsonUtils.getJsonString(reportShowBizRuleBo));
    }

    public ReportShowBizRuleBo getBizRuleObjByDimMembs(
            Map<String, String> cellDimNumberToMemberNumberPair, long modelIdLong) {
        // 如果BudgetPeriod为_，不生成追溯数据
        if ( cellDimNumberToMemberNumberPair.get(SysDimensionEnum.BudgetPeriod.getNumber()).equals("_") ) {
            return null;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        // The business model comes from the dataSetId form parameter, not from the cell's members.
        Long busModelByDataSet = modelCacheHelper.getBusModelByDataSet(getDataSetId());
        List<RuleDto> ruleDtos = RuleCacheService.getInstance().listRuleFromLocalCache(busModelByDataSet).getRuleDtoList();

        // Leaf and virtual-member checks are computed once for the cell and reused for every rule.
        boolean cellIsLeaf = ShowBizRuleUtils.leafBoolean(cellDimNumberToMemberNumberPair, modelCacheHelper, busModelByDataSet);
        boolean containsVirtualMember = ShowBizRuleUtils.containVirtualMemberBoolean(cellDimNumberToMemberNumberPair, modelCacheHelper);
        // The first related rule in cache order decides the result; later rules are never tried.
        for (RuleDto ruleDto : ruleDtos) {
            Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
            if(ShowBizRuleUtils.hasRelationBoolean(cellDimNumberToMemberNumberPair, leftMembers, cellIsLeaf, ruleDto.getLeafFeature())){
                // A cell with a virtual member cannot match a rule that requires leaf members, so
                // no rule is reported.
                if ( containsVirtualMember && ruleDto.getLeafFeature() == LeafFeature.LEAF ) { // 包含虚拟成员且规则成员要求为叶子 未匹配到规则 则提示暂无规则
                    return null;
                }
                return getBizRuleObjByDimMembs(modelIdLong, cellDimNumberToMemberNumberPair, ruleDto, getAnalysisContext(), busModelByDataSet);
            }
        }

        return null;
    }

    public ReportShowBizRuleBo getBizRuleObjByDimMembs(long modelIdLong, Map<String, String> cellDimNumberToMemberNumberPair, RuleDto ruleDto, AnalysisContext analyContext, Long busModelByDataSet) {
        ReportShowBizRuleBo reportShowBizRuleBo = ShowBizRuleUtils.createReportShowBizRuleBo(modelIdLong, getTemplateId(), cellDimNumberToMemberNumberPair, ruleDto, analyContext);
        // The business model id is stored on the result so getExprPanels can load the same rule
        // list again.
        reportShowBizRuleBo.setBusModelByDataSet(busModelByDataSet);
        return reportShowBizRuleBo;
    }

    public void showFlexPanelAp(ReportShowBizRuleBo reportShowBizRuleBo) {
        // 赋值 主编号 主名称
        Label label = this.getControl(rulenumbertap);
        label.setText(reportShowBizRuleBo.getNumber());
        // The description is read from the rule set table; a null or zero id, or a missing row,
        // gives null and the fallback text.
        String descriptionString = LambdaUtils.get(() -> {
            Long ruleIdLong = reportShowBizRuleBo.getId();
            if ( ObjUtils.nullOrZero(ruleIdLong) )
                return null;
            EbBizruleset ebBizruleset = OrmBuilder.clazz(EbBizruleset.class)
                    .field("fdescription")
                    .whereEqual("fid", ruleIdLong)
                    .getTarget();
            if ( ebBizruleset == null )
                return null;
            return ebBizruleset.getDescriptionString();
        });
        if ( StringUtils.isBlank(descriptionString) ) {
            descriptionString = ResManager.loadKDString("无", "ReportShowBizRulePlugin2_2", "epm-eb-formplugin");
        }
        // The tooltip is set by rebuilding the label's metadata under the same key, so the client
        // replaces the existing control.
        LabelAp labelAp = new LabelAp();
        labelAp.setKey(rulenumbertap);
        Tips tips = new Tips();
        tips.setTriggerType("hover");
        tips.setType("text");
        tips.setPlace("top");
        tips.setIsConfirm(false);
        tips.setShowIcon(true);
        tips.setContent(new LocaleString(descriptionString));
        tips.setTitle(new LocaleString(ResManager.loadKDString("规则注释", "ReportShowBizRulePlugin2_1", "epm-eb-formplugin")));
        labelAp.setCtlTips(tips);
        this.getView().updateControlMetadata(labelAp.getKey(), labelAp.createControl());
        label = this.getControl(rulenametap);
        label.setText(reportShowBizRuleBo.getName());

        // 显示根据关联追溯的级联关系　公式则显示当前规则的公式信息
        showBizRowShowPath(reportShowBizRuleBo);
        showMainFlexPanelAp(reportShowBizRuleBo);
        showBizRuleMembInfo2Entity(reportShowBizRuleBo.getLeftMember());
    }

    public void showBizRuleMembInfo2Entity(ReportShowBizRuleMemberBo reportShowBizRuleMemberBo) {
        if ( reportShowBizRuleMemberBo != null ) {
            Long dataSetId = reportShowBizRuleMemberBo.getDataSetId();
            // Member lookups use the business model of the member's own dataset, which may differ
            // from the report's.
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId()); // 从缓存取值
            Long busModelByDataSet = modelCacheHelper.getBusModelByDataSet(dataSetId);
            String[] dimensionNums = modelCacheHelper.getDimensionNums(dataSetId);
            Map<String, String> dimNumberToMemberNumber = reportShowBizRuleMemberBo.getDimNumberToMemberNumber();
            // The grid is expected to hold one row already; row 0 is overwritten each time.
            DynamicObject row = this.getModel().getEntryRowEntity(bizrulemembshowentity, 0); // 此处一定是加的一行
            for (int i = 0; i < dimensionNums.length; i++) {
                String dimensionNum = dimensionNums[i];
                // Dimension index i fills column bizruledim(i+1); a member that cannot be found is
                // shown as a hyphen.
                String colKey = entity_col_pre + (i + 1);
                String memberNumber = dimNumberToMemberNumber.get(dimensionNum);
                Member member = modelCacheHelper.getMemberByAnyView(busModelByDataSet, dimensionNum, memberNumber);
                if ( member != null ) {
                    row.set(colKey, member.getNumber() + "(" + member.getName() + ")");
                } else {
                    row.set(colKey, "-");
                }
                TextEdit textEdit = this.getControl(colKey);
                textEdit.setCaption(new LocaleString(modelCacheHelper.getDimension(dimensionNum).getName())); // 设置列显示的值
                textEdit.setVisible(null, true); // 设置显示
            }

            // Example: a dataset with 12 dimensions hides columns bizruledim13 through
            // bizruledim20.
            if ( dimensionNums.length < 20 ) { // 隐藏多余列
                List<String> colKeys4hide = new ArrayList<>(16);
                for (int i = dimensionNums.length + 1; i <= 20; i++) {
                    colKeys4hide.add(entity_col_pre + i);
                }
                this.getView()
                        .setVisible(false, colKeys4hide.toArray(new String[0]));
            }
            this.getView()
                    .updateView(bizrulemembshowentity);
        }
    }

    public void showBizRowShowPath(ReportShowBizRuleBo currentReportShowBizRuleBo) {
        FlexPanelAp pathAp = new FlexPanelAp();
        pathAp.setKey(bizshowpathpanel); // 上级规则面板key

        // The breadcrumb is rebuilt from the cached chain, newest rule first, then reversed.
        ReportShowBizRuleBo reportShowBizRuleBo = getReportShowBizRuleBoFromCache();
        List<LabelAp> labelAps = new ArrayList<>(10);
        addLabelAp(reportShowBizRuleBo, currentReportShowBizRuleBo, labelAps);
        Collections.reverse(labelAps);
        // 处理标签最后一个
        if ( labelAps.size() > 0 ) { // 去掉最后一个标签末尾的">"
            LabelAp labelAp = labelAps.get(labelAps.size() - 1);
            LocaleString name = labelAp.getName();
            String localeValue = name.getLocaleValue();
            name.setLocaleValue(localeValue.substring(0, localeValue.length() - 1));
            labelAp.setName(name);
        }
        pathAp.getItems()
                .addAll(labelAps);
        // Replacing the panel's metadata clears the old path labels.
        this.getView()
                .updateControlMetadata(pathAp.getKey(), pathAp.createControl());
    }

    public void addLabelAp(ReportShowBizRuleBo reportShowBizRuleBo, ReportShowBizRuleBo currentReportShowBizRuleBo, List<LabelAp> labelApList) {
        // Adds one label per rule down the before links; the rule whose id equals the shown rule
        // is not clickable.
        if ( reportShowBizRuleBo != null ) {
            LabelAp labelAp1 = createLabelAp(reportShowBizRuleBo,
                    !reportShowBizRuleBo.getId().equals(currentReportShowBizRuleBo.getId()));
            labelApList.add(labelAp1);
            addLabelAp(reportShowBizRuleBo.getBeforeReportShowBizRuleBo(), currentReportShowBizRuleBo, labelApList);
        }
    }

    public static LabelAp createLabelAp(ReportShowBizRuleBo reportShowBizRuleBo, boolean canClick) {
        LabelAp labelAp = new LabelAp();
        // The key encodes the rule number, which click reads back after the first underscore.
        labelAp.setKey(showpath_pre + "_" + reportShowBizRuleBo.getNumber());
        labelAp.setClickable(canClick);
        if ( canClick ) {
            // Clickable labels are blue; the shown rule is black.
            labelAp.setForeColor("#007fff");
        } else {
            labelAp.setForeColor("black");
        }
        labelAp.setName(new LocaleString(reportShowBizRuleBo.getNumber() + ">"));
        return labelAp;
    }

    public void showMainFlexPanelAp(ReportShowBizRuleBo reportShowBizRuleBo) {
        List<ExprPanel> exprPanels = getExprPanels(reportShowBizRuleBo);
        FlexPanelAp ap = new FlexPanelAp();
        ap.setKey(formulashowpanel);
        int seq = 0;
        // Member parts become panels with name and value labels; other parts get their key plus
        // position, keeping keys distinct. Example: the same part at positions 1 and 3 becomes
        // key1 and key3.
        for (ExprPanel exprPanel : exprPanels) { //自增序号，仅为唯一标识
            if ( exprPanel.getType() == ExprPanelType.Member ) {
                ap.getItems()
                        .add(createRuleMembPanel(exprPanel.getKey(),exprPanel.getShowString(), exprPanel.getValue(), exprPanel.isCanClick()));
            } else {
                ap.getItems()
                        .add(createFormulaPartPanel(exprPanel.getKey()+seq, exprPanel.getShowString(), exprPanel.getValue()));
            }
            seq++;
        }
        this.getView()
                .updateControlMetadata(ap.getKey(), ap.createControl());
    }

    public List<ExprPanel> getExprPanels(ReportShowBizRuleBo reportShowBizRuleBo) {
        // The rule's formula text is parsed into an expression tree that renders itself as panels.
        Parse2RPN parse2RPN = new Parse2RPN(reportShowBizRuleBo.getFormulaString());
        parse2RPN.parse();
        IExpress expr = parse2RPN.getExpr();

        PanelEnvironment env = new PanelEnvironment();

        env.setModelCache(this.getIModelCacheHelper());
        env.setRuleKey(reportShowBizRuleBo.getNumber());

        final ReportShowBizRuleMemberBo leftMember = reportShowBizRuleBo.getLeftMember();
        final List<ReportShowBizRuleMemberBo> rightMembers = reportShowBizRuleBo.getRightMembers();
        // Member keys must be unique because toMap rejects duplicates; the left member is put last
        // and replaces any right member with the same key.
        Map<String, ReportShowBizRuleMemberBo> ruleMemberMap = rightMembers.stream().collect(Collectors.toMap(ReportShowBizRuleMemberBo::getMemberKey,v->v));
        ruleMemberMap.put(leftMember.getMemberKey(),leftMember);
        env.setRuleMemberMap(ruleMemberMap);
        List<RuleFunction> function = reportShowBizRuleBo.getFunction();
        // Function keys must be unique for the same reason.
        Map<String, RuleFunction> functionMap = function.stream().collect(Collectors.toMap(IRuleFunction::getFunctionKey, v -> v));
        Map<String, RuleFunction> newFunctionMap = Maps.newHashMap(functionMap);
        // Loops over the original map while putInChildFun writes into the copy, so nested
        // functions are added without changing the map being iterated.
        for (Map.Entry<String, RuleFunction> entry : functionMap.entrySet()) {
            RuleFunction value = entry.getValue();
            RuleFunctionUtils.putInChildFun(newFunctionMap,value);
        }
        env.setFunctionMap(newFunctionMap);
        List<RuleDto> ruleDtos = RuleCacheService.getInstance().listRuleFromLocalCache(reportShowBizRuleBo.getBusModelByDataSet()).getRuleDtoList();
        // The rule definition is found by number in the business model's cached rules, and the
        // first match is used.
        List<RuleDto> filterRuleDtoList = ruleDtos.stream().filter(e -> e.getNumber().equals(reportShowBizRuleBo.getNumber())).collect(Collectors.toList());
        env.setRuleDto(filterRuleDtoList.get(0));
        env.setLeftMemberCollect(reportShowBizRuleBo.getLeftMemberCollect());
        env.setLeftDataSetId(reportShowBizRuleBo.getLeftDataSetId());
        env.setViewMap(reportShowBizRuleBo.getViewMap());
        env.setAnalysisContext(reportShowBizRuleBo.getAnalysisContext());

        env.setFuncValueMap(reportShowBizRuleBo.getFuncValueMap());
        env.setShowInPageFuncValueMap(reportShowBizRuleBo.getShowInPageFuncValueMap());

        // The panels come out in formula order, which showMainFlexPanelAp keeps.
        List<ExprPanel> exprPanels = expr.toPanel(env);
        return exprPanels;
    }

    public static FlexPanelAp createRuleMembPanel(String ruleMembKey, String ruleMembShowName, String val, boolean canClick) {
        FlexPanelAp membAp = new FlexPanelAp();
        membAp.setKey(ruleMembKey); // 名称键 编码
        LabelAp labelAp = new LabelAp();
        // The name label is always clickable and opens the member's dimensions in the grid.
        labelAp.setClickable(true);
        labelAp.setFontSize(14);
        labelAp.setForeColor("#007fff");
        labelAp.setKey(ruleMembKey + "-names");
        labelAp.setName(new LocaleString(ruleMembShowName));
        LabelAp labelAp1 = new LabelAp();
        // The value label is clickable only when the member can be traced further.
        if ( canClick ) { // 成员值可以继续点击追溯
            labelAp1.setClickable(true);
            labelAp1.setForeColor("#007fff");
        }
        labelAp1.setFontSize(14);
        labelAp1.setKey(ruleMembKey + "-val");
        // A missing value shows NULL, except for function keys, which may have no value.
        if(!FunctionServiceHelper.isFunctionKey(ruleMembKey) && val == null){
            val = "NULL";
        }
        labelAp1.setName(new LocaleString(val));
        membAp.getItems()
                .add(labelAp);
        membAp.getItems()
                .add(labelAp1);
        membAp.setDirection("column");
        membAp.setWrap(false);
        membAp.setShrink(1);
        membAp.setGrow(0);
        membAp.setAlignItems("center");
        membAp.setStyle(getColFlexStyle());
        return membAp;
    }

    public static FlexPanelAp createFormulaPartPanel(String key,String name, String val) {
        FlexPanelAp strAp = new FlexPanelAp();
        strAp.setKey(key);
        LabelAp labelAp = new LabelAp();
        labelAp.setKey(key);
        labelAp.setFontSize(14);
        labelAp.setName(new LocaleString(name));
        strAp.getItems()
                .add(labelAp);
        // A value label is added only when the part has a non-empty value; its key is built from
        // the part's text.
        if ( kd.epm.eb.common.utils.StringUtils.isNotEmpty(val) ) {
            LabelAp labelAp1 = new LabelAp();
            labelAp1.setFontSize(14);
            labelAp1.setKey(name + "-val");
            labelAp1.setName(new LocaleString(val));
            strAp.getItems()
                    .add(labelAp1);
        }
        strAp.setDirection("column");
        strAp.setWrap(false);
        strAp.setShrink(1);
        strAp.setGrow(0);
        strAp.setAlignItems("center");
        strAp.setStyle(getColFlexStyle());
        return strAp;
    }

    public static Style getColFlexStyle() {
        // Each column panel gets 5px padding on all sides and a default border.
        Style style = new Style();
        Border borDer = new Border();
        Padding padding = new Padding();
        padding.setTop("5px");
        padding.setLeft("5px");
        padding.setRight("5px");
        padding.setBottom("5px");
        style.setBorder(borDer);
        style.setPadding(padding);
        return style;
    }

    public String getDataUnit() {
        // The report unit as passed by the opener; getFormatValueObject uses it as a power of ten.
        return (String) getCustomFormParam("dataunit");
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        try {
            super.onGetControl(e);
            String controlKey = e.getKey();
            // Labels with these prefixes are created at run time, so a Label with this plugin as
            // click listener is built for them when requested.
            if ( controlKey.startsWith(fromultMemb_pre) || controlKey.startsWith(showpath_pre) ) {
                Label control = new kd.bos.form.control.Label();
                control.addClickListener(this);
                control.setView(this.getView());
                control.setModel(getModel());
                control.setKey(controlKey);
                e.setControl(control);
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "ReportShowBizRulePlugin2#onGetControl", ex);
        }
    }


    /**
     * 获取报表单位基于单元格设置和传递的报表单位
     */
    public static Integer getReportUnitInteger(MetricCellStyleInfo metricCellStyleInfo, Member metricMember, String dataUnitString) {
        // Without a cell style, only currency metrics follow the report unit; other metrics use 0,
        // which means no scaling.
        if ( metricCellStyleInfo == null ) {
            boolean defaultUseRptUnitBoolean = defaultUseRptUnitBoolean(metricMember.getDatatype());
            if ( !defaultUseRptUnitBoolean ) {
                return 0;
            }
            return PeriodDisScaleAndUnitUtils.getUnitInt(dataUnitString);
        }
        // A style flagged to use the report unit takes the passed unit; otherwise the unit set in
        // the style.
        if ( Boolean.TRUE.equals(metricCellStyleInfo.getUseRptunit()) ) {
            return PeriodDisScaleAndUnitUtils.getUnitInt(dataUnitString);
        }
        return PeriodDisScaleAndUnitUtils.getUnitInt(metricCellStyleInfo.getUnit());
    }

    /**
     * 获取小数位，针对度量基于存在单元格样式的设定
     */
    public static Integer getScaleInteger(MetricCellStyleInfo metricCellStyleInfo, Member metricMember) {
        // Without a cell style, the default places of the metric's data type apply.
        if ( metricCellStyleInfo == null ) {
            return defaultScalueInteger(metricMember.getDatatype());
        }
        // With a style, the decimal places are read back from its format pattern.
        return MetricUtils.formatStr2Decimal(metricCellStyleInfo.getFm());
    }

    public static boolean defaultUseRptUnitBoolean(String datatypeString) {
        // Only the currency data type uses the report unit by default.
        return MetricDataTypeEnum.CURRENCY.getIndex().equals(datatypeString);
    }

    public static Integer defaultScalueInteger(String datatypeString) {
        // Defaults: currency 2 places, rate 2, non-monetary 0, any other type null.
        if ( MetricDataTypeEnum.CURRENCY.getIndex().equals(datatypeString) ) {
            return 2;
        }
        if ( MetricDataTypeEnum.RATE.getIndex().equals(datatypeString) ) {
            return 2;
        }
        if ( MetricDataTypeEnum.NONMONETARY.getIndex().equals(datatypeString) ) {
            return 0;
        }
        return null;
    }

}
