/*
 * Opens the period distribution page for the cells selected in a report view. `execute` stores the
 * view and then runs the before, do and after hooks in that order. `doExecute` reads the
 * selection, dimension views and members through `ReportEditHelper`. It checks dimension
 * relations, builds a page domain with per-metric decimal places and the distribution type, and
 * shows that domain as a JSON custom parameter in a new tab. The before and after hooks are empty
 * and public, so subclasses can extend them; `execute` itself is final.
 */
package kd.epm.eb.formplugin.task.command;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.perioddistribution.domain.PeriodDisPageDomain;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.PeriodDistribution.PeriodDistributionUtils;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.utils.ReportEditHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Triple;

public class PeriodDistributionCommand {

    /**
     * Distribution mode fixed at construction; its description string is copied into the page
     * domain as the type.
     */
    private TypeEnum type;

    public enum TypeEnum{
        average("average"),rate("rate");

        private String description;

        public String getDescription() {
            return description;
        }

        TypeEnum(String description) {
            this.description = description;
        }
    }

    public PeriodDistributionCommand(TypeEnum type) {
        this.type = type;
    }

    /**
     * Null until `execute` assigns it, so each hook and `doExecute` depends on being called
     * through `execute`.
     */
    protected IFormView formView = null;

    public void beforeExecute(){

    }

    public void doExecute(){
        ReportEditHelper reportEditHelper = new ReportEditHelper(formView);
        List<String> rangePosition = reportEditHelper.getSelectedRange();
        Triple<Map<String,Long>,Map<String,Map<String,Long>>,Map<String,Map<String,Long>>> viewByRange = reportEditHelper.getDimensionViewByRange(rangePosition);
        // Only checked when the row or column view map has more than one entry; a selection with a
        // single view per side skips the multi-view test.
        if ((viewByRange.getMiddle().size() > 1 || viewByRange.getRight().size() > 1) ){
            if (reportEditHelper.existsMultiView(viewByRange.getMiddle()) || reportEditHelper.existsMultiView(viewByRange.getRight())){
                formView.showTipNotification(ResManager.loadKDString("选择的报表区域同一维度存在多个视图，请分开选择。", "PeriodDistributionCommand_3", "epm-eb-formplugin"));
                return;
            }
        }
        // Views are read from the first selected cell only; with no selection an empty position
        // string is passed.
        Map<String, Long> dimensionView = reportEditHelper.getDimensionViewByCell(CollectionUtils.isNotEmpty(rangePosition)?rangePosition.get(0):"");
        List<Map<String, String>> cells = reportEditHelper.getMemberMapByRange(rangePosition);
        if(cells.isEmpty()){
            formView.showTipNotification(ResManager.loadKDString("请选择完整的维度成员。", "PeriodDistributionCommand_0", "epm-eb-formplugin"));
        }
        ITemplateModel templateModel = reportEditHelper.getTemplateModel();
        List<MetricCellStyleInfo> metricCellStyleInfos = templateModel.getMetricCellStyleInfo();
        Long modelId = templateModel.getTemplateBaseInfo().getModelID();
        Long datasetID = templateModel.getTemplateBaseInfo().getDatasetID();
        Long bizModelId = templateModel.getTemplateBaseInfo().getBizModel();
        try {

            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            List<Long> dimRelList = reportEditHelper.getDimRelation();
            Map<String, Set<String>> dimRelMap = reportEditHelper.getDimRelationMap();
            // The current period comes from the page cache, so it reflects whatever period the
            // report page last stored there.
            Long currPeriod = IDUtils.toLong(reportEditHelper.getPageCache().get("CURRENT_PERIOD"));
            // Failures surface as `KDBizException` and are caught below, ending in a tip
            // notification instead of opening the page.
            PeriodDistributionUtils.checkDimRelation(cells, modelCache, bizModelId, currPeriod, dimRelMap, dimRelList);
            PeriodDisPageDomain pageDomain = PeriodDistributionUtils.filterDetailMember(cells, dimensionView, datasetID, modelCache);
            // A null domain ends the command silently, with no tip shown.
            if(pageDomain == null) return;
            pageDomain.setModelId(templateModel.getModelId());
            pageDomain.setTemplateId(templateModel.getTemplateBaseInfo().getId());
            pageDomain.setDataSetId(datasetID);
            pageDomain.setMetricScale(style2Scale(metricCellStyleInfos));
            pageDomain.setType(type.getDescription());
            FormShowParameter formShowParameter = new FormShowParameter();
            // The domain crosses to the new form only as a JSON string, so every field set above
            // must be serializable by fastjson.
            formShowParameter.setCustomParam("pageDomain", JSON.toJSONString(pageDomain));
            formShowParameter.setFormId("eb_perioddistribution");
            XKMerge.setMainNewTabPage(formView, formShowParameter, formView.getFormShowParameter().getAppId());
            writeLog("perioddistribution", new MultiLangEnumBridge("期间变动", "PeriodDistributionCommand_1", "epm-eb-formplugin"), formView);
            // When the opened form closes, a fresh `BgTaskExecutePlugin` receives the callback
            // under the key "perioddistribution".
            formShowParameter.setCloseCallBack(new CloseCallBack(new BgTaskExecutePlugin(), "perioddistribution"));
            formView.showForm(formShowParameter);
        } catch (KDBizException e) {
            formView.showTipNotification(e.getMessage());
        }
    }

    /**
     * Maps each metric number to its decimal places; a null list gives an empty map, and a
     * duplicate metric number keeps the last entry.
     */
    private Map<String, Integer> style2Scale(List<MetricCellStyleInfo> metricCellStyleInfos) {
        if(metricCellStyleInfos == null) return new HashMap<>();
        Map<String, Integer> stringIntegerHashMap = new HashMap<>(metricCellStyleInfos.size());
        for(MetricCellStyleInfo metricCellStyleInfo : metricCellStyleInfos) {
            stringIntegerHashMap.put(metricCellStyleInfo.getMetricNumber(),fmToDecimalnum(metricCellStyleInfo.getFm()));
        }
        return stringIntegerHashMap;
    }

    /**
     * Counts digits after a single dot: "#,##0.00" splits into "#,##0" and "00", giving 2; "#,##0"
     * gives 0; "0.0.0" has three parts and gives 0; a null format keeps the default 2.
     */
    private int fmToDecimalnum(String fm) {
        int decimalnum = 2;
        if(fm != null) {
            String[] fmSplit = fm.split("\\.");
            if(fmSplit.length == 2)decimalnum = fmSplit[1].length();
            else decimalnum = 0;
        }
        return decimalnum;
    }

    public void afterExecute(){

    }

    public final void execute(IFormView formView){
        this.formView = formView;
        beforeExecute();
        doExecute();
        afterExecute();
    }

    /**
     * Logs against the form's app id and the name of the view model's entity type, with the
     * operation key and multilingual name.
     */
    public void writeLog(String opKey, MultiLangEnumBridge opName, IFormView formView){
        OperationLogUtil.log(formView.getFormShowParameter().getAppId(), formView.getModel().getDataEntityType().getName(), null, opKey, opName);
    }
}
