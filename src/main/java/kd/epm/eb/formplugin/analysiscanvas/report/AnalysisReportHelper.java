/*
 * Static helpers that prepare an analysis-canvas report plugin and handle its context-menu
 * actions. getAnalysisContext builds the OLAP analysis context for a calculation query.
 * createSandboxForRule later extends the context held by OlapContext with cube numbers for the
 * datasets referenced by the template's enabled rules. initPageViewDim fills the spread manager's
 * page-view dimensions, first from the template viewpoint entries and then from the report model's
 * dimensions, so the report's dimensions overwrite any shared entry. The remaining methods set up
 * the context menu and toolbar, and forward compute-process and prediction actions to the parent
 * view.
 */
package kd.epm.eb.formplugin.analysiscanvas.report;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.AbstractFormView;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasBoxService;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.ReportModel;
import kd.epm.eb.business.forecast.PredictParamService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasPluginHelper;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCubeService;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.rangedefined.WorkbookOptions;
import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;

public class AnalysisReportHelper {

    /**
     * Returns null unless calcType is a calculation query. Otherwise it loads the box and resolves
     * the report's dataset to its analysis dataset within that canvas and box. It then builds a
     * context from that dataset's cube id, the canvas id, the box id and the dataset sequence.
     */
    public static AnalysisContext getAnalysisContext(Long boxId, ReportModel reportModel, AnalysisCanvasConstants.CalcType calcType) {

        AnalysisContext analysisContext = null;

        if (ModelHelper.isCalcQuery(calcType)) {
            long datasetId = IDUtils.toLong(reportModel.getDataset());
            AnalysisCanvasBox canvasBox = AnalysisCanvasBoxService.getInstance().load(boxId);
            AnalysisCanvasDataset canvasDataset = AnalysisCubeService.getInstance().getAnalysisDataset(
                    canvasBox.getCanvasId(), boxId, datasetId);
            analysisContext = new AnalysisContext(canvasDataset.getAnalysisCubeId(),
                    canvasBox.getCanvasId(), canvasBox.getId(), canvasDataset.getSeq());

            // Maps the report's dataset id to its analysis cube number, so later lookups by
            // dataset id resolve to the analysis cube.
            analysisContext.getAnalysisCubeMap().put(datasetId, canvasDataset.getAnalysisCubeNum());
        }

        return analysisContext;
    }

    /**
     * Adds a dataset-to-cube-number entry to the context currently held by OlapContext for each
     * dataset used on the right side of an enabled rule assigned directly to this template.
     * Nothing changes when the template has no directly assigned rules or when no analysis context
     * is set.
     */
    public static void createSandboxForRule(AbstractReportPlugin abstractReportPlugin) {
        ITemplateModel templateModel = abstractReportPlugin.getTemplateModel();
        Long templateId = templateModel.getTemplateBaseInfo().getId();
        Long datasetId = templateModel.getTemplateBaseInfo().getDatasetID();

        Set<Long> ruleIds = RuleService.getInstance().getDirectRuleByTempId(templateId);
        IModelCacheHelper modelCache = abstractReportPlugin.getModelCacheHelper();
        if (CollectionUtils.isEmpty(ruleIds)) {
            return;
        }

        AnalysisContext analysisContext = OlapContext.getAnalysisContext();
        if (analysisContext == null) {
            return;
        }

        try {
            // The context is cleared so the rule and dataset lookups below run without an analysis
            // context set. The finally block puts the same object back, with its added entries,
            // even if a lookup throws.
            OlapContext.clearAnalysisContext();
            Long bizModelId = modelCache.getBusModelByDataSet(datasetId);
            // 模型下的所有业务规则
            List<RuleDto> allRuleList = RuleCacheService.getInstance().listRuleFromLocalCache(bizModelId).getRuleDtoList();
            // 模板中分配的规则
            List<RuleDto> ruleDtoList = allRuleList.stream().filter(RuleDto::getStatus)
                    .filter(e -> ruleIds.contains(e.getId())).collect(Collectors.toList());
            // Only rules with a true status whose id is among the template's assigned ids reach
            // here. Right items with an empty dataset id are skipped.
            ruleDtoList.forEach(ruleDto -> {
                List<RuleRightItemDto> ruleRightItemDto = ruleDto.getRuleRightItemDto();
                if (CollectionUtils.isNotEmpty(ruleRightItemDto)) {
                    ruleRightItemDto.forEach(rightItem -> {
                        Long rDatasetId = rightItem.getDataSetId();
                        if (IDUtils.isNotEmptyLong(rDatasetId)) {
                            AnalysisCanvasDataset canvasDataset = AnalysisCubeService.getInstance().getAnalysisDataset(
                                    analysisContext.getAnalysisCanvasId(), analysisContext.getAnalysisBoxId(), rDatasetId);
                            // If several items name the same dataset id, the map entry is simply
                            // overwritten with the same lookup result.
                            analysisContext.getAnalysisCubeMap().put(rDatasetId, canvasDataset.getAnalysisCubeNum());
                        }
                    });
                }
            });

        } finally {
            OlapContext.setAnalysisContext(analysisContext);
        }
    }

    /**
     * 初始化视图维度成员
     * @param abstractReportPlugin
     */
    public static void initPageViewDim(AbstractReportPlugin abstractReportPlugin,
                                       ReportModel reportModel,
                                       Map<String, String> filterDim) {

        // Order matters: both steps write into the same spread-manager maps keyed by dimension
        // number. A dimension resolved by both ends up with the report model's member.
        initHideDim(abstractReportPlugin);

        initPageDim(abstractReportPlugin, reportModel, filterDim);

    }

    /**
     * Resolves each template viewpoint entry to a member under the dimension's view. A template
     * variable is first replaced with its real value. The member is then recorded as the only
     * member of that dimension and as its page-view member. Entries whose member cannot be found
     * are skipped.
     */
    private static void initHideDim(AbstractReportPlugin abstractReportPlugin) {
        IModelCacheHelper modelCache = abstractReportPlugin.getModelCacheHelper();
        IEbSpreadManager spreadManager = abstractReportPlugin.getSpreadManager();
        ITemplateModel templateModel = abstractReportPlugin.getTemplateModel();

        spreadManager.setProcessId(abstractReportPlugin.getProcessId());
        // Stays empty for templates that are not variable templates, so no variable substitution
        // has values to draw on.
        Map<String, Map<String, String>> varValues = Collections.emptyMap();
        if (TemplateVarUtil.isVarTemplate(templateModel)) {
            //如果是变量模版，取变量值
            varValues = ReportVarUtil.getVarValues(ProcessTypeEnum.ANALYSIS.getNumber()/*流程*/, templateModel.getModelId(), IDUtils.toLong(spreadManager.getProcessId())/*流程实例ID*/, templateModel.getTemplateBaseInfo().getVarBase());
        }
        // 处理视图为隐藏的维度
        Map<String, Long> dimensionViews = spreadManager.getDimemsionViews();
        for (IViewPointDimensionEntry entry : templateModel.getViewpointmembentry()) {
            String dimNumber = entry.getDimension().getNumber();
            IDimensionMember entryMember = entry.getMember();
            // The report model's views have not been merged into this map yet, because initPageDim
            // adds them afterwards. Viewpoint dimensions therefore use only the views already
            // present.
            Long viewId = IDUtils.toLong(dimensionViews.get(dimNumber));
            //存放真实值
            if (TemplateVarCommonUtil.checkIsVar(entryMember.getNumber(), dimNumber)) {
                // Writes the real member number back onto the template's entry member, so the
                // template model keeps the substituted value.
                entryMember.setNumber(ReportVarUtil.getRealDimByVar(templateModel.getModelId(), entry.getMember().getNumber(), dimNumber, varValues));
            }
            Member member = AnalysisCanvasPluginHelper.getMember(modelCache, dimNumber, viewId, entryMember.getNumber());
            if (member == null) {
                continue;
            }

            // Replaces any earlier member set for this dimension with a one-element set.
            spreadManager.getAlldimensionWithMembers().put(dimNumber, Sets.newHashSet(member.getNumber()));
            PageViewDimMember pageViewDimMember = new PageViewDimMember(member.getNumber(), member.isLeaf());

            // 科目的字段，取默认的use
            if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)
                    && StringUtils.isNotEmpty(member.getUse())) {
                // Only for the Metric dimension: the member's use is copied onto the page-view
                // member when it is non-empty.
                pageViewDimMember.setUse(member.getUse());
            }
            spreadManager.getPageViewDims().put(dimNumber, pageViewDimMember);
        }

    }

    /**
     * Merges the report's dimension views into the spread manager's view map first, so the member
     * lookups below use them. For each report dimension, the member is the first listed member
     * when getS() is true. Otherwise it is the filterDim value for that dimension number.
     */
    private static void initPageDim(AbstractReportPlugin abstractReportPlugin,
                                    ReportModel reportModel,
                                    Map<String, String> filterDim) {

        IModelCacheHelper modelCache = abstractReportPlugin.getModelCacheHelper();
        IEbSpreadManager spreadManager = abstractReportPlugin.getSpreadManager();

        Map<String, Long> dimensionViews = spreadManager.getDimemsionViews();
        dimensionViews.putAll(ModelHelper.getViewMap(reportModel.getDimensionViews()));

        // 处理视图为显示的维度
        reportModel.getDims().forEach(dimModel -> {
            String dimNumber = dimModel.getDim();
            Long viewId = IDUtils.toLong(dimensionViews.get(dimNumber));
            String memNumber;
            if (dimModel.getS()) {
                MemberModel member = dimModel.getMems().get(0);
                memNumber = member.getNum();
            } else {
                memNumber = filterDim.get(dimNumber);
            }

            Member member = AnalysisCanvasPluginHelper.getMember(modelCache, dimNumber, viewId, memNumber);
            if (member == null) {
                // Inside forEach this return only skips the current dimension, like continue.
                return;
            }

            spreadManager.getAlldimensionWithMembers().put(dimNumber, Sets.newHashSet(member.getNumber()));
            PageViewDimMember pageViewDimMember = new PageViewDimMember(member.getNumber(), member.isLeaf());

            // 科目的字段，取默认的use
            if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)
                    && StringUtils.isNotEmpty(member.getUse())) {
                pageViewDimMember.setUse(member.getUse());
            }
            spreadManager.getPageViewDims().put(dimNumber, pageViewDimMember);
        });
    }

    /**
     * The compute-process item is always added. The prediction item is added only when
     * PredictParamService reports it shown for this model. Both items apply to the viewport area.
     */
    public static void addContextMenuItems(AbstractReportPlugin abstractReportPlugin) {
        Long modelId = abstractReportPlugin.getModelId();
        // 右击菜单
        ISpreadContainer spreadContainer = abstractReportPlugin.getSpreadContainer();
        //计算过程
        spreadContainer.addContextMenuItems("viewComputeProcess",
                ResManager.loadKDString("计算过程", "AnalysisCanvasReportConfigPlugin_5",
                        "epm-eb-formplugin",
                        new Object[0])
                , new ContextMenuWorkArea().setViewport(true));
        boolean isShow = PredictParamService.getInstance().isShow(modelId);
        if (isShow) {
            //智能预测
            spreadContainer.addContextMenuItems("predictData",
                    ResManager.loadKDString("智能预测", "AnalysisCanvasReportConfigPlugin_6",
                            "epm-eb-formplugin",
                            new Object[0])
                    , new ContextMenuWorkArea().setViewport(true));
        }
    }

    public static void setWorkbookOptions(Boolean designMode, AbstractReportPlugin abstractReportPlugin) {
        // Design mode turns the spread context menu off. The toolbar below is closed in every
        // mode.
        if (designMode) {
            WorkbookOptions workbookOptions = new WorkbookOptions();
            workbookOptions.setAllowContextMenu(false);
            abstractReportPlugin.getSpreadContainer().setWorkbookOptions(workbookOptions);
        }

        abstractReportPlugin.getSpreadContainer().closeToolbar();
    }

    public static void viewComputeProcess(AbstractReportPlugin abstractReportPlugin) {
        // Makes the parent's business-rule panel visible before forwarding the pending client
        // actions to the parent.
        abstractReportPlugin.getView().getParentView().setVisible(true, "showbizrulepanel");
        sendCommandToParentView(abstractReportPlugin);
    }

    /**
     * Copies each pending client action of this view that is a Map onto the parent's client proxy,
     * using the "a" entry as the action name and "p" as its parameter. Other results are ignored.
     * Sending the form action to the parent then delivers them. Both views must be
     * AbstractFormView for the casts.
     */
    private static void sendCommandToParentView(AbstractReportPlugin abstractReportPlugin) {
        IFormView formView = abstractReportPlugin.getView();
        List<Object> actionResult = ((AbstractFormView) formView).getClientProxy().getActionResult();
        if (CollectionUtils.isNotEmpty(actionResult)) {
            IClientViewProxy parentClientProxy = ((AbstractFormView) formView.getParentView()).getClientProxy();
            for (Object obj : actionResult) {
                if (obj instanceof Map) {
                    Map<String, Object> result = (Map<String, Object>) obj;
                    parentClientProxy.addAction((String) result.get("a"), result.get("p"));
                }
            }
        }

        formView.sendFormAction(formView.getParentView());
    }

    /**
     * Opens the prediction sidebar for the selected cells inside the parent's predictpanel. It
     * stops with a tip when the selection is too large, spans areas, or has no data.
     */
    public static void predictData(Long boxId, AbstractReportPlugin abstractReportPlugin) {
        IFormView formView = abstractReportPlugin.getView();
        IFormView parentView = formView.getParentView();
        IPageCache parentPageCache = parentView.getPageCache();
        IPageCache currPageCache = formView.getPageCache();
        // The predictShow flag, set at the end, stops a second sidebar from opening while one is
        // already shown.
        if (Boolean.parseBoolean(parentPageCache.get("predictShow"))) {
            return;
        }

        List<String> rangePosition = abstractReportPlugin.getSpreadSelector().getRangePosition();

        int maxSize = 10000;
        // Example: 10,001 selected positions show the tip and return; exactly 10,000 are accepted.
        if (rangePosition.size() > maxSize) {
            parentView.showTipNotification(String.format(ResManager.loadKDString("选择的单元格不要超过%s个。", "AbstractReportPlugin_39", "epm-eb-spread", new Object[]{}), maxSize));
            return;
        }

        Triple<Map<String, Long>, Map<String, Map<String, Long>>, Map<String, Map<String, Long>>> viewByRange = abstractReportPlugin.getDimensionViewByRange(rangePosition);
        // More than one entry in either the middle or right map means the selection spans areas
        // that may use different views.
        if (viewByRange.getMiddle().size() > 1 || viewByRange.getRight().size() > 1) {
            parentView.showTipNotification(ResManager.loadKDString("不支持跨区域选择（不同区域可能存在不同视图）。", "AbstractReportPlugin_47", "epm-eb-spread", new Object[]{}));
            return;
        }

        List<Map<String, String>> rangeDimNumList = abstractReportPlugin.getAllDimMemNumByRange(rangePosition);
        if (CollectionUtils.isEmpty(rangeDimNumList)) {
            parentView.showTipNotification(ResManager.loadKDString("请选择有数据的单元格进行智能预测。", "AbstractReportPlugin_37", "epm-eb-spread", new Object[]{}));
            return;
        }

        Map<String, String> rowMember = abstractReportPlugin.getRowMemberMapByCell();

        AnalysisCanvasBox canvasBox = AnalysisCanvasBoxService.getInstance().load(boxId);
        // Combines the current page id, the sidebar form id and the current milliseconds, so each
        // opening gets a distinct page id. The id is cached in the parent under the form id.
        String pageId = formView.getPageId() + "eb_predict_sidebar" + System.currentTimeMillis();
        abstractReportPlugin.cachePageId(parentPageCache, "eb_predict_sidebar", pageId);
        FormShowParameter showParameter = abstractReportPlugin.getFormShowParameterWithDim(null, "");
        // 行维度
        showParameter.setCustomParam("rowDim", JSON.toJSONString(rowMember.keySet()));
        showParameter.setCustomParam("unitSetting", abstractReportPlugin.getUnitSetting());
        showParameter.setCustomParam("allDimNum", JSON.toJSONString(rangeDimNumList));
        showParameter.setCustomParam("canvasId", canvasBox.getCanvasId());
        showParameter.setCustomParam("sandboxId", canvasBox.getId());
        // Base boxes open the sidebar read-only; any other box is writable.
        showParameter.setCustomParam("writable", String.valueOf(!ModelHelper.isBaseBox(canvasBox)));
        showParameter.setPageId(pageId);
        showParameter.setFormId("eb_predict_sidebar");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("predictpanel");
        // The sidebar's close callback goes to the parent plugin under the action name
        // predictDataCloseCallback.
        showParameter.setCloseCallBack(new CloseCallBack(abstractReportPlugin.getParentPlugin(), "predictDataCloseCallback"));
        showParameter.setShowTitle(false);
        showParameter.setShowClose(false);
        parentView.showForm(showParameter);
        parentView.setVisible(true, "predictpanel");
        // Both caches are flagged, so the guard above blocks reopening from the parent's cache.
        parentPageCache.put("predictShow", "true");
        currPageCache.put("predictShow", "true");
        // Sends the accumulated show-form and visibility actions to the parent view.
        formView.sendFormAction(parentView);
    }
}
