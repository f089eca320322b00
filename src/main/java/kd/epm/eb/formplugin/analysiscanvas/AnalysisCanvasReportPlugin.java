/*
 * Shows a report inside an analysis canvas page. It reads the canvas item from the form's custom
 * parameters and loads its template model and data. The template type picks a fixed or dynamic
 * report process. initialize builds that process: on first entry it parses the parameters and
 * caches the type under current_rpt_type, and on later requests it takes the type from the cache.
 * afterCreateNewData then calls loadReport, which fills reportModel, templateModel and
 * templateData if needed. It rejects templates with linked page dimensions, passes the canvas
 * settings to the process, writes the page-cache keys the process reads, and finally runs the
 * process's own afterCreateNewData.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.ReportModel;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.analysiscanvas.report.AnalysisDynamicReportProcess;
import kd.epm.eb.formplugin.analysiscanvas.report.AnalysisFixReportProcess;
import kd.epm.eb.formplugin.analysiscanvas.report.IAnalysisReportProcess;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 *
 * 沙盘模拟画布分析报告
 */

public class AnalysisCanvasReportPlugin extends AbstractFormPlugin {

    /**
     * Report process that does the real work; stays null when the canvas item has no template id.
     */
    private AbstractReportPlugin reportPlugin;
    private CustomItem customItem;
    private ReportModel reportModel;
    private ITemplateModel templateModel;
    /**
     * Raw template content returned together with templateModel; it is stored in the page cache
     * under the TemplateModel key.
     */
    private String templateData;

    /**
     * 初始化报告插件
     */
    @Override
    public void initialize() {
        super.initialize();
        initReportPlugin();
    }

    /**
     * 加载报告
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        loadReport();
    }

    /**
     * 构建报告插件
     * 缓存中没有当前模板类型时，先解析表单参数获取模板类型并缓存
     */
    private void initReportPlugin() {
        // The page cache persists between requests, so after the first load the type comes from
        // here and the form parameters are not parsed in this method.
        String reportType = getPageCache().get("current_rpt_type");
        if (StringUtils.isBlank(reportType)) {
            //此时是跳转过来的，首次加载
            parseFormParam();
            // No template id means no process is built; reportPlugin stays null and loadReport
            // will try again.
            if (templateModel == null) {
                return;
            }
            reportType = String.valueOf(templateModel.getTemplateBaseInfo().getTemplatetype());
            getPageCache().put("current_rpt_type", reportType);
        }
        // Only the EBFIX number selects the fixed process; every other type value goes to the
        // dynamic process.
        if (BgTemplateTypeEnum.EBFIX.getNumber().equals(reportType)) {
            reportPlugin = new AnalysisFixReportProcess(this);
        } else {
            reportPlugin = new AnalysisDynamicReportProcess(this);
        }
        // The view must be set before initialize so the process can reach its controls.
        reportPlugin.setView(getView());
        reportPlugin.initialize();
    }
    /**
     * 初始化，获取模板model，获取模板data
     */
    private void parseFormParam() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // The "item" custom parameter holds the canvas item as JSON; its model content gives the
        // template id and dimension settings.
        this.customItem = JSON.parseObject(customParams.get("item").toString(), CustomItem.class);
        reportModel = ModelHelper.getModel(customItem, ReportModel.class);
        String templateId = reportModel.getTempId();
        // A blank template id returns early and leaves templateModel and templateData unassigned.
        if(StringUtils.isBlank(templateId)){
            return;
        }
        Pair<ITemplateModel, String> pair = TemplateModelHelper.getTemplateModel(templateId);
        templateModel = pair.getLeft();
        templateData = pair.getRight();
    }

    /**
     * 分析画布加载报告插件
     */
    public void loadReport() {
        // A null process means the type was not cached yet, so initReportPlugin parses the
        // parameters again. Otherwise the process was built from the cached type without parsing,
        // and the fields must be filled here.
        if (reportPlugin == null) {
            initReportPlugin();
        } else {
            parseFormParam();
        }
        if (templateModel == null) {
            return;
        }
        // Templates that set page dimensions linked to system current variables are refused with
        // an error instead of being opened.
        if(CollectionUtils.isNotEmpty(templateModel.getSysCurVarDims())){
            getView().showErrorNotification(ResManager.loadResFormat("当前画布绑定的模板：%1$s设置了联动页面维,不支持模拟沙盘打开。",
                    "AnalysisCanvasReportPlugin_1",
                    "epm-eb-formplugin", templateModel.getTemplateBaseInfo().getName()));
            return;
        }

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Map<String, String> filterDim = (Map<String, String>) customParams.get("filterDim");
        // calcType and designMode must be present in the custom parameters, because toString is
        // called on them directly.
        AnalysisCanvasConstants.CalcType  calcType = AnalysisCanvasConstants.CalcType.find(customParams.get("calcType").toString());
        Long boxId = IDUtils.toLong(customParams.get("boxId"));
        Boolean designMode = Boolean.parseBoolean(customParams.get("designMode").toString());
        ((IAnalysisReportProcess) reportPlugin).setReportModel(reportModel);
        ((IAnalysisReportProcess) reportPlugin).setFilterDim(filterDim);
        ((IAnalysisReportProcess) reportPlugin).setCalcType(calcType);
        ((IAnalysisReportProcess) reportPlugin).setModelId(IDUtils.toLong(reportModel.getModel()));
        ((IAnalysisReportProcess) reportPlugin).setBoxId(boxId);
        ((IAnalysisReportProcess) reportPlugin).setDesignMode(designMode);
        // Caching is done before the process gets its ids and runs afterCreateNewData, so the
        // process can read these keys.
        cacheReportBaseInfo(filterDim);

        this.reportPlugin.setProcessId(IDUtils.toLong(customItem.getId()));
        reportPlugin.setProcessType(ProcessTypeEnum.ANALYSIS.getNumber());
        // No originating event is passed to the process.
        reportPlugin.afterCreateNewData(null);
    }

    /**
     * 缓存报告基本信息
     * @param filterDim
     */
    private void cacheReportBaseInfo(Map<String, String> filterDim) {
        BgTemplate templateBaseInfo = templateModel.getTemplateBaseInfo();
        // These defaults, 0 and an empty number, are cached when the report model has no Entity
        // dimension.
        Long orgViewId = 0L;
        String orgNumber = "";
        Optional<DimensionModel> any = reportModel.getDims().stream().filter(dim -> dim.getDim().equals(SysDimensionEnum.Entity.getNumber())).findFirst();
        if (any.isPresent()) {
            DimensionModel dimModel = any.get();
            // A fixed Entity dimension takes its first member's number. Otherwise the organisation
            // comes from the filterDim map the canvas passed in.
            if(dimModel.getS()){
                MemberModel mem = dimModel.getMems().get(0);
                orgNumber = mem.getNum();
            }else{
                orgNumber = filterDim.get(SysDimensionEnum.Entity.getNumber());
            }
            orgViewId = reportModel.getDimensionViews().getLong(SysDimensionEnum.Entity.getNumber());
        }

        Map<String, String> cacheMap = new HashMap<String, String>(16);
        cacheMap.put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateBaseInfo));
        cacheMap.put("isreadonly", templateBaseInfo.getIsReadOnly());
        cacheMap.put("TemplateModel", templateData);
        cacheMap.put("varbaseforeb", templateBaseInfo.getVarBase());
        cacheMap.put("current_rpt", String.valueOf(templateBaseInfo.getId()));
        cacheMap.put("CURRENT_ORG_VIEW", String.valueOf(orgViewId));
        cacheMap.put("CURRENT_ORG_NUMBER", orgNumber);
        cacheMap.put("current_rpt_type", String.valueOf(templateBaseInfo.getTemplatetype()));
        cacheMap.put("current_report_id", customItem.getId());
        // The canvas item id serves as both the report id and the process id.
        cacheMap.put("current_processid", customItem.getId());
        cacheMap.put("current_processtype", ProcessTypeEnum.ANALYSIS.getNumber());
        cacheMap.put("KEY_MODEL_ID", reportModel.getModel());
        // The boolean is stored as "1" or "0" because the cache holds strings only.
        cacheMap.put("rptreadonly", templateBaseInfo.getRptReadOnly() ? "1" : "0");

        getPageCache().put(cacheMap);
    }


    /**
     * Lets other canvas code reach the active report process.
     */
    public AbstractReportPlugin getReportPlugin() {
        return reportPlugin;
    }
}
