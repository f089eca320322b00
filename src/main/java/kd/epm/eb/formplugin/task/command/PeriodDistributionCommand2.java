/*
 * Runs the period distribution command on a report. It checks the selected spreadsheet range and
 * collects the period distribution items for the selected cells. It then gathers scale and unit
 * settings for each selected metric, and either opens the period distribution right panel or
 * switches an already open panel to the current process, and finally writes an operation log. The
 * final execute method calls beforeExecute, doExecute and afterExecute in that order. doExecute
 * reads the formView and pageCache fields set by beforeExecute rather than the view of its
 * argument.
 */
package kd.epm.eb.formplugin.task.command;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.perioddistribution.domain.utils.PeriodDisScaleAndUnitUtils;
import kd.epm.eb.common.perioddistribution.domain.utils.PeriodDisUtils;
import kd.epm.eb.common.perioddistribution.domain.v2.MetricScaleUnitPojo;
import kd.epm.eb.common.perioddistribution.domain.v2.PeriodDisNotLeafPojo;
import kd.epm.eb.common.perioddistribution.domain.v2.PeriodDisOpenPojo;
import kd.epm.eb.common.perioddistribution.domain.v2.PeriodDisPageContext;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.common.utils.base.DynamicAlertUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.perioddistribution.helper.PeriodDistributionHelper;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.utils.ReportEditHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

public class PeriodDistributionCommand2 extends PeriodDistributionCommandParent2 {

    /**
     * Fills the inherited formPlugin, formView and pageCache fields from the plugin; doExecute
     * would read stale or unset fields if this step were skipped.
     */
    public void beforeExecute(AbstractReportPlugin formPlugin){
        this.formPlugin = formPlugin;
        this.formView = formPlugin.getView();
        this.pageCache = formView.getService(IPageCache.class);
    }

    public void doExecute(AbstractReportPlugin formPlugin){
        // step1：检查选择的区域是否合法
        List<String> pointStringList = formPlugin.getSpreadSelector().getRangePosition();
        // An empty selection aborts the whole command with a business exception, so nothing is
        // opened or logged.
        if (CollectionUtils.isEmpty(pointStringList)) {
            throw new KDBizException(ResManager.loadKDString("框选的数据区域不存在有效成员，请重新框选区域。", "PeriodDistributionUtils_0", "epm-eb-common"));
        }
        // The limit is inclusive: 500 selected cells pass, 501 throw.
        if (pointStringList.size() > 500) {
            throw new KDBizException(ResManager.loadKDString("不支持超过500个单元格的期间分布。", "PeriodDistributionCommand2_0", "epm-eb-formplugin"));
        }
        Triple<Map<String,Long>,Map<String,Map<String,Long>>,Map<String,Map<String,Long>>> viewByRange = formPlugin.getDimensionViewByRange(pointStringList);
        // The multi-view check only runs when the middle or right map of the triple has more than
        // one entry. If either map has several views, a tip is shown and the command returns
        // without opening the panel or writing a log.
        if ((viewByRange.getMiddle().size() > 1 || viewByRange.getRight().size() > 1) ){
            ReportEditHelper reportEditHelper = new ReportEditHelper(formView);
            if (reportEditHelper.existsMultiView(viewByRange.getMiddle()) || reportEditHelper.existsMultiView(viewByRange.getRight())){
                formView.showTipNotification(ResManager.loadKDString("选择的报表区域同一维度存在多个视图，请分开选择。", "PeriodDistributionCommand_3", "epm-eb-formplugin"));
                return;
            }
        }

        // step2：获取选择区域的期间分布数据，为空时弹出提示
        ITemplateModel templateModel = formPlugin.getTemplateModel();
        Long modelIdLong = templateModel.getModelId();
        // The left list holds the items to distribute. The right list is used only to build the
        // message text, which is computed here because it is also passed to the panel when items
        // exist.
        Pair<List<PeriodDisNotLeafPojo>, List<PeriodDisNotLeafPojo>> selectPeriodDisNotLeafPojoList = getSelectPeriodDisNotLeafPojoList(formPlugin, pointStringList);
        List<PeriodDisNotLeafPojo> periodDisNotLeafPojoList = selectPeriodDisNotLeafPojoList.getLeft();
        String messageString = PeriodDisUtils.getMessageString(selectPeriodDisNotLeafPojoList.getRight());
        // With nothing to distribute, an acknowledge-only alert shows the message, capped at 150
        // characters, and the command returns without logging.
        if (CollectionUtils.isEmpty(periodDisNotLeafPojoList)) {
            DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo();
            dynamicAlertPojo.setTitleString(ResManager.loadKDString("期间分布","PeriodDistributionCommandParent2_12","epm-eb-formplugin"));
            dynamicAlertPojo.setOperationTypeString("know");
            dynamicAlertPojo.setMessageString(messageString);
            dynamicAlertPojo.setMaxLengthInteger(150);
            DynamicAlertUtils.openDynamicAlert(formView, dynamicAlertPojo);
            return;
        }

        // step3：收集指标的小数位数和单位
        Set<String> metricNumberStringSet = periodDisNotLeafPojoList
                .stream()
                .map(item -> item.getDimensionMemberNumberStringMap().get(SysDimensionEnum.Metric.getNumber()))
                .collect(Collectors.toSet());
        // Unit settings are keyed by metric number. Only metrics that appear in the selection get
        // an entry, so a selected metric without a unit setting has no entry in the map.
        Map<String, kd.epm.eb.common.ebcommon.common.Pair<Boolean, BigDecimal>> unitSettings = OlapQuerySync.getUnitSettings(templateModel);
        Map<String, MetricScaleUnitPojo> metricScaleUnitPojoMap = Maps.newHashMapWithExpectedSize(unitSettings.size());
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelIdLong);
        ReportEditHelper reportEditHelper = new ReportEditHelper(formPlugin.getView());
        for (Map.Entry<String, kd.epm.eb.common.ebcommon.common.Pair<Boolean, BigDecimal>> entry : unitSettings.entrySet()) {
            String metricNumberString = entry.getKey();
            if (!metricNumberStringSet.contains(metricNumberString)) continue;
            MetricScaleUnitPojo metricScaleUnitPojo = new MetricScaleUnitPojo();
            metricScaleUnitPojo.setMetricMemberNumberString(metricNumberString);
            metricScaleUnitPojoMap.put(metricNumberString, metricScaleUnitPojo);
            kd.epm.eb.common.ebcommon.common.Pair<Boolean, BigDecimal> pair = entry.getValue();
            metricScaleUnitPojo.setUseRptUnitBoolean(pair.p1);
            // The unit is the digit count of the integer part minus one. For example, 10000 gives
            // "10000", length 5, unit 4; 1 gives unit 0; any value below 1 becomes "0", also unit
            // 0.
            metricScaleUnitPojo.setUnitInteger(pair.p2.toBigInteger().toString().length() - 1);
            // The metric member's leaf flag and data type are used only to build a cell member
            // from which the report's display format for that metric is resolved.
            Member metricMember = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), null, metricNumberString);
            MetricCellDimMember metricCellDimMember = new MetricCellDimMember(metricMember.isLeaf(), metricMember.getNumber());
            metricCellDimMember.setDatatype(Integer.valueOf(metricMember.getDatatype()));
            String metricFmtString = reportEditHelper.getMetricFmt(metricCellDimMember);
            metricScaleUnitPojo.setFmString(metricFmtString);
            // The decimal scale is derived from the same format string that is stored alongside
            // it.
            metricScaleUnitPojo.setScaleInteger(MetricUtils.formatStr2Decimal(metricFmtString));
        }
        // Report-level data unit of the template, kept apart from the per-metric units in the map.
        int unitInt = PeriodDisScaleAndUnitUtils.getUnitInt(templateModel.getTemplateBaseInfo().getDataunit());

        // step4：打开期间分布界面，已打开时切换到当前流程
        Long processIdLong = ObjUtils.getLong(pageCache.get("current_report_id"));
        IFormView periodDistributionFormView = PeriodDisUtils.getRightPanelFormView(formView);
        PeriodDisOpenPojo periodDisOpenPojo = new PeriodDisOpenPojo();
        // No right panel yet, so a new one is opened with the full state. Its page id is cached
        // under the same key both plain and with the "_float" suffix.
        if (periodDistributionFormView == null) {
            periodDisOpenPojo.setProcessIdLong(processIdLong);
            periodDisOpenPojo.setModelIdLong(modelIdLong);
            periodDisOpenPojo.setUnitInteger(unitInt);
            periodDisOpenPojo.setPeriodDisNotLeafPojoList(periodDisNotLeafPojoList);
            periodDisOpenPojo.setMetricScaleUnitPojoMap(metricScaleUnitPojoMap);
            periodDisOpenPojo.setMessageString(messageString);
            FormShowParameter formShowParameter = PeriodDistributionHelper.open(formView, periodDisOpenPojo);
            formPlugin.cachePageId(formView.getPageCache(), "eb_perioddistribution2", formShowParameter.getPageId());
            formPlugin.cachePageId(formView.getPageCache(), "eb_perioddistribution2", formShowParameter.getPageId() + "_float");
        } else {
            // When the panel is already open, a stored context for this process is reused as is. A
            // new context is built from the current selection only when none is stored.
            PeriodDisPageContext periodDisPageContext = PeriodDisUtils.getPeriodDisPageContext(pageCache, processIdLong);
            if (periodDisPageContext == null) {
                periodDisPageContext = new PeriodDisPageContext();
                periodDisPageContext.setProcessIdLong(processIdLong);
                periodDisPageContext.setModelIdLong(modelIdLong);
                periodDisPageContext.setUnitInteger(unitInt);
                periodDisPageContext.setPeriodDisNotLeafPojoList(periodDisNotLeafPojoList);
                periodDisPageContext.setMetricScaleUnitPojoMap(metricScaleUnitPojoMap);
                periodDisPageContext.setMessageString(messageString);
            }
            periodDisOpenPojo.setPeriodDisPageContext(periodDisPageContext);
            PeriodDistributionHelper.switchProcessInCurrent(formView, periodDisOpenPojo);
        }

        // step5：写日志
        writeLog("perioddistribution", new MultiLangEnumBridge("期间分布", "PeriodDistributionCommandParent2_12", "epm-eb-formplugin"), formView);
    }

    /**
     * Empty hook; execute still calls it after doExecute.
     */
    public void afterExecute(AbstractReportPlugin formPlugin){

    }

    /**
     * Final so the hook order cannot change; subclasses customise the three hooks instead.
     */
    public final void execute(AbstractReportPlugin formPlugin){
        beforeExecute(formPlugin);
        doExecute(formPlugin);
        afterExecute(formPlugin);
    }

}
