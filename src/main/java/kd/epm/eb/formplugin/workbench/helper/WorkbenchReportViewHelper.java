/*
 * Static helpers that drive the workbench report page. They fill the dimension caption labels and
 * switch report or template tabs, replaying each switch through the plugin's afterDoOperation.
 * They also open a floating page-dimension form loaded with serialized report context, toggle the
 * locked dimension fields, and build the spreadsheet context menu from the resolved report process
 * status. Other helpers guard unsaved changes with a tip or a confirm dialog, and remember and
 * restore the selected cell. Nearly all state lives in the page cache, keyed by the
 * "current_report_id" value. Several pairs depend on call order: openFloatPageDimForm stores
 * "floatPageDimPageId" for handleFloatDimView, and cacheLastSelectCell writes the cell that
 * restoreCellSelect reads.
 */
package kd.epm.eb.formplugin.workbench.helper;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.forecast.PredictParamService;
import kd.epm.eb.common.adjrecord.AdjustRecordCacheHelper;
import kd.epm.eb.common.adjrecord.AdjustSaveDto;
import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.reportprocess.utils.ReportProcessUtil;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.workbench.WorkbenchConstant;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.workbench.WorkbenchReportPlugin;
import kd.epm.eb.formplugin.workbench.helper.tab.TabManagerHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.report.excel.entity.RptProcessQInfo;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.serializer.EbSpreadManagerSerializerUtil;
import kd.epm.eb.spread.template.spreadmanager.serializer.afix.FixSpreadManagerSerializerUtil;
import kd.epm.eb.spread.utils.ReportHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class WorkbenchReportViewHelper {

    /**
     * Joined with a 1-based counter to form label control keys such as "dimtitle1" and "dimname1".
     */
    private final static String TITLE_PREFIX = "dimtitle";
    private final static String NAME_PREFIX = "dimname";

    private static final Log log = LogFactory.getLog(WorkbenchReportViewHelper.class);

    /**
     * Builds a new array on each call, so a caller that changes the returned array does not affect
     * later callers.
     */
    public static String[] getLockedByMutexItemKeys() {
        return new String[]{
                "btn_save",
                "btn_commit",
                "btn_cancelcommit",
                "btn_approve",
                "examine_remark",
                "btn_currency_convert",
                "btn_import_data",
                "btn_attachement",
                "btn_delattachement"
        };
    }

    /**
     * 初始化报表页面时候的维度选项
     * @param modelId
     * @param formView
     */
    public static void initReportView(Long modelId, IFormView formView){
        // With no model id, the labels are left untouched.
        if(IDUtils.isNull(modelId)) return ;
        String workbenchDimSort = CommonUtils.getWorkbenchDimSort(modelId);
        // The default dimension order applies unless the model stores a sort setting; only that
        // JSON object's keys are used, and parsing into LinkedHashMap keeps them in their stored
        // order.
        List<String> dimSortInfo = WorkbenchConstant.defaultDim;
        if(StringUtils.isNotEmpty(workbenchDimSort)){
            LinkedHashMap<String, String> dimInfo = JSONObject.parseObject(workbenchDimSort, LinkedHashMap.class);
            dimSortInfo = new ArrayList<>(dimInfo.keySet());
        }
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);
        int index = 0;
        IDataModel model = formView.getModel();
        // A dimension missing from the model cache is skipped before the counter moves, so the
        // labels stay contiguous. For example, if the second of three keys is unknown, the titles
        // land in dimtitle1 and dimtitle2.
        for(String dimKey: dimSortInfo){
            Dimension dimension = orCreate.getDimension(dimKey);
            if(dimension == null) continue;
            String modelKey = "";
            // Only data type, version and budget period have value fields on the page; other
            // dimensions get a title but no member name.
            if(dimension.getNumber().equals(SysDimensionEnum.DataType.getNumber())){
                modelKey = "rangedatatype";
            }else if(dimension.getNumber().equals(SysDimensionEnum.Version.getNumber())){
                modelKey = "rangeversion";
            }else if(dimension.getNumber().equals(SysDimensionEnum.BudgetPeriod.getNumber())){
                modelKey = "rangeperiod";
            }
            // The counter is raised before use, so the first shown dimension writes to dimtitle1
            // and dimname1.
            index++;
            ((Label) formView.getControl(TITLE_PREFIX + index)).setText(dimension.getName());
            // Without a value field or data model, only the title is set.
            if(StringUtils.isEmpty(modelKey) || model == null) continue;
            Object value = model.getValue(modelKey);
            // An empty value field leaves the name label as it was.
            if(value == null) continue;
            ((Label) formView.getControl(NAME_PREFIX + index)).setText(((DynamicObject)value).getString("name"));
        }
    }

    /**
     * Maps a tab navigation operation key to a TabManagerHelper move. It returns null for an
     * unknown key or when the helper finds no tab, and in that case no event is raised.
     */
    public static TabInfo selectTab(String operation, IFormView formView, IFormPlugin workbenchReportPlugin){
        TabInfo tabInfo = null;
        switch (operation){
            case "tabicon_firstreport":
                tabInfo = TabManagerHelper.selectFirstReportTab(formView);
                break;
            case "tabicon_frontreport":
                tabInfo = TabManagerHelper.selectPreviousReportTab(formView);
                break;
            case "tabicon_nextreport":
                tabInfo = TabManagerHelper.selectNextReportTab(formView);
                break;
            case "tabicon_lastreport":
                tabInfo = TabManagerHelper.selectLastReportTab(formView);
                break;
            case "tabicon_firstemplate":
                tabInfo = TabManagerHelper.selectFirstTemplateCateTab(formView);
                break;
            case "tabicon_fronttemplate":
                tabInfo = TabManagerHelper.selectPreviousTemplateCateTab(formView);
                break;
            case "tabicon_nexttemplate":
                tabInfo = TabManagerHelper.selectNextTemplateCateTab(formView);
                break;
            case "tabicon_lasttemplate":
                tabInfo = TabManagerHelper.selectLastTemplateCateTab(formView);
                break;
            default:
                break;
        }
        if(tabInfo != null){
            String operationKey;
            // Report navigation keys end in "report" and template ones in "template". For example,
            // "tabicon_nextreport" yields "reportTabSelect" and "tabicon_lasttemplate" yields
            // "templateCateTabSelect".
            if(operation.endsWith("report")) {
                operationKey = "reportTabSelect";
            }else{
                operationKey = "templateCateTabSelect";
            }
            // Builds a synthetic operation result that carries the chosen tab key in the
            // interaction context's custom parameters. The plugin's afterDoOperation then handles
            // it as if a real operation had run.
            OperationResult operationResult = new OperationResult();
            InteractionContext interactionContext = new InteractionContext();
            interactionContext.getCustShowParameter().put("tabKey", tabInfo.getTabKey());
            operationResult.setInteractionContext(interactionContext);
            workbenchReportPlugin.afterDoOperation(new AfterDoOperationEventArgs(operation, operationKey, operationResult));
        }
        return tabInfo;
    }

    /**
     * Hides the fixed page-dimension panel and opens the floating dimension form in its place.
     * Templates, mappings and dimension values are passed as Base64 or JSON strings so the
     * floating form can rebuild the report context.
     */
    public static void openFloatPageDimForm(IFormView pageFormView, String pageId, AbstractReportPlugin abstractReportPlugin, IFormPlugin formPlugin, Long modelId){
        // 隐藏固定页面维度区域
        pageFormView.setVisible(false, new String[]{"pagedimspanel"});

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_rptpagedim_float");
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        //取缓存默认值
        IPageCache pageCache = pageFormView.getPageCache();
        // Default members are cached per process id as serialized bytes; when none are cached, an
        // empty map is passed.
        String defaultMemberStr = pageCache.get("defaultMember"+abstractReportPlugin.getProcessId());
        Map<String, Long> defaultMember = new HashMap<>(16);
        if(kd.bos.util.StringUtils.isNotEmpty(defaultMemberStr)){
            defaultMember = (Map<String, Long>) ObjectSerialUtil.deSerializedBytes(defaultMemberStr);
        }
        // 参数
        // 模型ID
        showParameter.setCustomParam("model", modelId);
        // 模板
        showParameter.setCustomParam("templateModel", SerializationUtils.serializeToBase64(abstractReportPlugin.getTemplateModel()));
        // rpt 模板的实体维度
        showParameter.setCustomParam("currentEntityNumber", abstractReportPlugin.getCurrentEntityNumber());
        // 当前报表的 Mapping
        showParameter.setCustomParam("dimF7KeyMapping", SerializationUtils.serializeToBase64(abstractReportPlugin.getDimMapping()));
        // rpt 模板的表头当前的有效维度及成员
        showParameter.setCustomParam("pageDimValues", SerializationUtils.serializeToBase64(getPageDimValues(pageFormView, abstractReportPlugin.getDimMapping())));
        // 维度锁 缓存的
        showParameter.setCustomParam("needLockDimF7Keys", SerializationUtils.serializeToBase64(getNeedLockDimF7Keys(pageCache)));
        // 报表对应的报表流程
        showParameter.setCustomParam("processId", abstractReportPlugin.getProcessId());
        // type 任务/报表
        showParameter.setCustomParam("processType", abstractReportPlugin.getProcessType());
        // 报表或任务对应的报表流程
        showParameter.setCustomParam("taskId", abstractReportPlugin.getTaskProcessId());
        // 默认维度成员
        showParameter.setCustomParam("defaultDimMember", defaultMember);

        //设置当前单元格成员
        showParameter.setCustomParam("cellMemberInfo", abstractReportPlugin.getCellMember());
        //viewId
        showParameter.setCustomParam("currentEntityViewId", abstractReportPlugin.getCurrentEntityViewId());
        //成员->维度缓存
        showParameter.setCustomParam("filterToDimCache", abstractReportPlugin.getPageCache().get("filterToDimCache"));
        // The filter member cache is keyed by process id, unlike the shared "filterToDimCache".
        showParameter.setCustomParam("filterMemberCache", abstractReportPlugin.getPageCache().get(abstractReportPlugin.getProcessId()+"filterMemberCache"));
        // Template type 1 is serialized by EbSpreadManagerSerializerUtil. Any other type goes
        // through the fix serializer, which also takes the template id.
        if(1 == abstractReportPlugin.getTemplateModel().getTemplateBaseInfo().getTemplatetype()){
            showParameter.setCustomParam("spreadManager", EbSpreadManagerSerializerUtil.toJson(abstractReportPlugin.getSpreadManager()));
        }else{
            showParameter.setCustomParam("spreadManager", FixSpreadManagerSerializerUtil.toJson(abstractReportPlugin.getTemplateModel().getTemplateBaseInfo().getId(),abstractReportPlugin.getSpreadManager()));
        }

        // The page id is recorded so handleFloatDimView can later find and close this floating
        // form.
        pageCache.put("floatPageDimPageId", pageId);
        showParameter.setPageId(pageId);
        // 关闭回调
        showParameter.setCloseCallBack(new CloseCallBack(formPlugin, "callback_float_pagedim"));
        pageFormView.showForm(showParameter);
    }

    /**
     * Turns the F7 key to dimension number mapping into dimension number to selected member id.
     * For example, {"f7a":"Entity"} with member id 100 selected gives {"Entity":100}, and empty
     * fields are omitted.
     */
    private static Map<String, Long> getPageDimValues(IFormView pageFormView, Map<String, String> dimMapping){
        // Missing inputs yield an immutable empty map rather than null.
        if(pageFormView == null || dimMapping == null || dimMapping.isEmpty()) return Collections.emptyMap();
        Map<String, Long> pageDimValues = new HashMap<>(dimMapping.size());
        for(Map.Entry<String, String> entry : dimMapping.entrySet()){
            String f7key = entry.getKey();
            String dimNumber = entry.getValue();
            DynamicObject value = (DynamicObject)pageFormView.getModel().getValue(f7key);
            if(value != null){
                pageDimValues.put(dimNumber, value.getLong("id"));
            }
        }
        return pageDimValues;
    }

    /**
     * Flips the visibility of the locked dimension fields for the current report. The state is
     * stored per report id, so each report remembers its own setting.
     */
    public static void showOrHideDetailLabelClick(IFormView formView) {
        if(formView == null) return;

        Set<String> needLockDims = getNeedLockDimF7Keys(formView.getPageCache());
        if(CollectionUtils.isEmpty(needLockDims)) return;

        IPageCache pageCache = formView.getPageCache();
        String reportProcessId = pageCache.get("current_report_id");
        String lastVisible = pageCache.get("cache_lock_dim_visible"+reportProcessId);

        // Any cached value other than "true", including none, makes the fields visible, so the
        // first click shows them.
        boolean newVisible = !"true".equals(lastVisible);
        pageCache.put("cache_lock_dim_visible"+reportProcessId, newVisible?"true":"false");

        // When the label exists, its text is swapped. Otherwise the up and down arrow buttons are
        // toggled so exactly one of them is visible.
        Label label = formView.getControl("showhidedetail");
        if (label != null) {
            label.setText(newVisible ? ResManager.loadKDString("隐藏详情", "BgTaskExecutePlugin_95", "epm-eb-formplugin")
                    : ResManager.loadKDString("显示详情", "BgTaskExecutePlugin_94", "epm-eb-formplugin"));
        } else {
            formView.setVisible(newVisible, "btn_pagedim_up");
            formView.setVisible(!newVisible, "btn_pagedim_down");
        }

        // The cached set holds F7 field keys, and every one of them gets the new visibility.
        formView.setVisible(newVisible, needLockDims.toArray(new String[0]));
    }

    /**
     * Reads the Base64-serialized set stored for the current report id. If nothing is stored, it
     * returns a new empty mutable set; a null cache yields an immutable empty set.
     */
    private static Set<String> getNeedLockDimF7Keys(IPageCache pageCache){
        if(pageCache == null) return Collections.emptySet();
        String reportProcessId = pageCache.get("current_report_id");
        String cacheNeedLockPageDimStr = pageCache.get("cache_need_lock_dimF7Keys"+reportProcessId);
        if(cacheNeedLockPageDimStr != null){
            return (Set<String>) SerializationUtils.deSerializeFromBase64(cacheNeedLockPageDimStr);
        }
        return new HashSet<>(0);
    }

    /**
     * 添加右键菜单
     * @param formView
     * @param spreadKey
     */
    public static void addContextMenuItems(IFormView formView, String spreadKey, Long modelId, AbstractReportPlugin abstractReportPlugin) {
        // The listed items are deleted before being added again, so repeated calls do not pile up
        // duplicate entries for those keys.
        if (formView == null) return;
        SpreadContainer spreadContainer = new SpreadContainer(formView, spreadKey);
        //先清除关联菜单的所有选项
        spreadContainer.deleteContextMenuItems(new String[]{"drillthrough", "viewComputeProcess", "periodDistribution", "viewAttchement", "showAttchement",
                "modifyNote","dataDetailsItem", "clearSelectArea", "reportHyperLink", "relQueryExecuteRecord","olapDataLog"});
        spreadContainer.addContextMenuItems("drillthrough", ResManager.loadKDString("查询分析", "BgTaskExecutePlugin_59", "epm-eb-formplugin"),
                new ContextMenuWorkArea().setViewport(true));
        spreadContainer.addContextMenuItems("viewComputeProcess", ResManager.loadKDString("计算过程", "BgTaskExecutePlugin_63", "epm-eb-formplugin"),
                new ContextMenuWorkArea().setViewport(true));
        spreadContainer.addContextMenuItems("dimensionDataDetail", ResManager.loadKDString("维度数据详情", "BgTaskExecutePlugin_93", "epm-eb-formplugin"),
                new ContextMenuWorkArea().setViewport(true));

        //获取报表流程状态
        int reportProcessStatus = getReportProcessStatus(formView,  modelId, abstractReportPlugin);
        // The hyperlink flag, the lock flag and the status together decide whether period
        // distribution is offered.
        String reportProcessId = formView.getPageCache().get("current_report_id");
        boolean fromHyperLink = isFromHyperLink(IDUtils.toLong(reportProcessId), formView.getPageCache());
        // Any value under "lockReportCache" counts as locked; the content is not examined.
        boolean isLockReport = null != formView.getPageCache().get("lockReportCache");
        // The enum numbers are parsed to int so they can be compared with the integer status that
        // getReportProcessStatus returns.
        Set<Integer> statusIntegerSet = Sets.newHashSet(BgTaskStateEnum.UNDERWAY, BgTaskStateEnum.COMPLETED, BgTaskStateEnum.READONLY)
                .stream().map(item->Integer.parseInt(item.getNumber())).collect(Collectors.toSet());
        // 状态不是进行中、已完成、只读，且不是超链接打开、不是锁定报表时才显示期间分布
        if (!statusIntegerSet.contains(reportProcessStatus) && !fromHyperLink && !isLockReport) {
            spreadContainer.addContextMenuItems("periodDistribution", ResManager.loadKDString("期间分布", "BgTaskExecutePlugin_80", "epm-eb-formplugin"),
                    new ContextMenuWorkArea().setViewport(true));
        }
        spreadContainer.addContextMenuItems("viewAttchement", ResManager.loadKDString("查看备注", "BgTaskExecutePlugin_64", "epm-eb-formplugin"),
                new ContextMenuWorkArea().setViewport(true));
        spreadContainer.addContextMenuItems("showAttchement", ResManager.loadKDString("插入/查看备注", "BgTaskExecutePlugin_65", "epm-eb-formplugin"),
                new ContextMenuWorkArea().setViewport(true));
        spreadContainer.addContextMenuItems("deleteAttchement", ResManager.loadKDString("删除备注", "BgTaskExecutePlugin_66", "epm-eb-formplugin"),
                new ContextMenuWorkArea().setViewport(true));
        spreadContainer.addContextMenuItems("clearSelectArea", ResManager.loadKDString("清空数据区域", "BgTaskExecutePlugin_84", "epm-eb-formplugin"),
                new ContextMenuWorkArea().setViewport(true));
        // The execute-tracking item carries the submenus supplied by ExecuteAnalyseUtil.
        spreadContainer.addContextMenuItems("relQueryExecuteRecord", ResManager.loadKDString("联查执行跟踪", "BgTaskExecutePlugin_97", "epm-eb-formplugin"),
                ExecuteAnalyseUtil.getSubMenus(), new ContextMenuWorkArea().setViewport(true));

        // Smart prediction appears only when the model's prediction parameter says to show it.
        if (PredictParamService.getInstance().isShow(modelId)) {
            spreadContainer.addContextMenuItems("predictData", ResManager.loadKDString("智能预测", "BgTaskExecutePlugin_99", "epm-eb-formplugin"),
                    new ContextMenuWorkArea().setViewport(true));
        }
        // All three note items are added above, and this call then picks which of them stay
        // visible.
        setAttchementMenuItems(spreadContainer, formView.getPageCache(), abstractReportPlugin);
    }

    /**
     * In each call, the first list is hidden and the second is shown. Hyperlink-opened reports get
     * view-only notes.
     */
    private static void setAttchementMenuItems(SpreadContainer spreadContainer, IPageCache pageCache, AbstractReportPlugin abstractReportPlugin){
        String reportProcessId = pageCache.get("current_report_id");
        // Without a current report or plugin, all three note items stay visible.
        if (kd.bos.util.StringUtils.isEmpty(reportProcessId) || abstractReportPlugin == null) return;
        if (isFromHyperLink(IDUtils.toLong(reportProcessId), pageCache)) {
            spreadContainer.hideContextMenuItemsByKey(Lists.newArrayList("showAttchement", "deleteAttchement"),
                    Lists.newArrayList("viewAttchement"));
            return;
        }
        // Status 1 and status -3 both allow inserting and deleting notes; every other code leaves
        // only "view note".
        int canStatus = abstractReportPlugin.canEditAttachement(IDUtils.toLong(reportProcessId));
        if(canStatus == 1) {//1.可操作，展示插入和删除备注
            spreadContainer.hideContextMenuItemsByKey(Lists.newArrayList("viewAttchement"),
                    Lists.newArrayList("showAttchement", "deleteAttchement"));
        }else if(canStatus == -3){//-3.与可操作时相同，展示插入和删除备注
            spreadContainer.hideContextMenuItemsByKey(Lists.newArrayList("viewAttchement"),
                    Lists.newArrayList("showAttchement", "deleteAttchement"));
        }else{//其余状态只展示查看备注
            spreadContainer.hideContextMenuItemsByKey(Lists.newArrayList("showAttchement", "deleteAttchement"),
                    Lists.newArrayList("viewAttchement"));
        }
    }

    /**
     * Any non-empty marker under "openByHyperLink_" plus the id counts. A null id builds the key
     * "openByHyperLink_null".
     */
    public static boolean isFromHyperLink(Long reportProcessId, IPageCache pageCache){
        String s = pageCache.get("openByHyperLink_"+reportProcessId);
        return StringUtils.isNotEmpty(s);
    }


    /**
     * 获取报表流程的状态
     * @param formView
     * @return 报表流程状态，-1不存在
     */
    private static int getReportProcessStatus(IFormView formView, Long modelId, AbstractReportPlugin abstractReportPlugin){
        // Resolves the status through a cascade: hyperlink, then approval bill, then the real
        // process by entity, then a virtual process by entity, then a virtual process from the
        // spread, returning -1 when none applies.
        if(formView == null || IDUtils.isNull(modelId)) return -1;
        IPageCache pageCache = formView.getPageCache();
        Long reportProcessId = IDUtils.toLong(pageCache.get("current_report_id"));
        // The last selected entity is cached per report as "<reportId>lastselect_<entity dimension
        // number>".
        Long reportLastSelectEntity = IDUtils.toLong(pageCache.get(reportProcessId + "lastselect_"+SysDimensionEnum.Entity.getNumber()));
        // A hyperlink-opened report returns the fixed code 9 before any query is made.
        if(isFromHyperLink(IDUtils.toLong(pageCache.get("current_report_id")), pageCache)){
            return 9;
        }
        Long approveBillId = ApproveBillHelper.getAppBillIdFromPage(formView);
        // With no entity selected and a false result from checkReportProcessStatus, the status is
        // read directly by process id and approval bill.
        if(IDUtils.isNull(reportLastSelectEntity) && !ReportProcessUtil.checkReportProcessStatus(reportProcessId, approveBillId)){
            //1.根据reportProcessId、approveBillId查询
            return  ApproveBillQuery.getInstance().getProcessStatus(reportProcessId, approveBillId);
        }
        //参数
        Long templateId = IDUtils.toLong(pageCache.get("current_rpt"));
        Long viewId = IDUtils.toLong(pageCache.get("CURRENT_ORG_VIEW"));
        Long periodId = IDUtils.toLong(pageCache.get("CURRENT_PERIOD"));
        Long versionId = IDUtils.toLong(pageCache.get("CURRENT_VERSION"));
        Long dataTypeId = IDUtils.toLong(pageCache.get("CURRENT_DATATYPE"));
        // If any of period, version or data type is missing from the cache, all three are reloaded
        // from the eb_reportprocess record. If that record does not exist, they stay as they were.
        if(IDUtils.isNull(periodId) || IDUtils.isNull(versionId) || IDUtils.isNull(dataTypeId)){
            QFBuilder builder = new QFBuilder();
            builder.add("id","=",reportProcessId);
            DynamicObject reportProcess = BusinessDataServiceHelper.loadSingleFromCache("eb_reportprocess",
                    "version.id,datatype.id,period.id",builder.toArrays());
            if (reportProcess != null) {
                periodId = reportProcess.getLong("period.id");
                versionId = reportProcess.getLong("version.id");
                dataTypeId = reportProcess.getLong("datatype.id");
            }
        }
        //2.按实体查询
        if(IDUtils.isNotNull(reportLastSelectEntity)){
            ReportProcess reportProcess = ReportProcessServiceImpl.getInstance()
                    .getReportProcess(modelId, templateId, reportLastSelectEntity,
                            periodId, dataTypeId, versionId);
            if(reportProcess != null && kd.bos.util.StringUtils.isNotEmpty(reportProcess.getStatus())){
                return Integer.parseInt(reportProcess.getStatus());
            }
            //3.按实体查询虚拟报表流程
            reportProcessId = ReportProcessUtil.checkVimReportProcessStatus(modelId, templateId, reportLastSelectEntity, null,
                    periodId, versionId, dataTypeId, viewId);
            if(IDUtils.isNotNull(reportProcessId)){
                return ApproveBillQuery.getInstance().getProcessStatus(reportProcessId);
            }
            return -1;
        }
        //4.未选择实体时，取虚拟报表流程
        if(abstractReportPlugin!=null){
            IEbSpreadManager spreadManager = abstractReportPlugin.getSpreadManager();
            RptProcessQInfo processQInfo = new RptProcessQInfo(templateId, periodId, versionId,dataTypeId,viewId);
            reportProcessId = ReportHelper.getVrRptProcessId(reportProcessId, spreadManager, processQInfo);
        }
        // An id of 0 means no process was found, which gives -1.
        if(reportProcessId != 0L){
            //5.根据reportProcessId、approveBillId查询
            return ApproveBillQuery.getInstance().getProcessStatus(reportProcessId, approveBillId);
        }
        return -1;
    }

    /**
     * 根据当前报表修改情况给出提示，不弹确认框。
     *
     * @param formView 视图
     * @param reportPlugin 插件
     * @return 不需要继续执行返回false
     */
    public static boolean checkModifyNoConfirm(IFormView formView,WorkbenchReportPlugin reportPlugin) {
        // Shows only a tip, with no dialog, so no callback id is needed.
        return showConfirm(formView, reportPlugin, "", false, false);
    }

    /**
     * 根据当前报表修改情况设置确认保存弹框
     *
     * @param formView 视图
     * @param reportPlugin 插件
     * @param callBackId callBackId
     * @return 不需要继续执行返回false
     */
    public static boolean checkModifyShowConfirm(IFormView formView, WorkbenchReportPlugin reportPlugin, String callBackId){
        // Shows a Yes/No save dialog whose answer goes to the plugin under callBackId.
        return showConfirm(formView, reportPlugin, callBackId, false, true);
    }

    /**
     * 根据当前报表修改情况设置带取消按钮的确认保存弹框
     *
     * @param formView 视图
     * @param reportPlugin 插件
     * @param callBackId callBackId
     * @return 不需要继续执行返回false
     */
    public static boolean checkModifyShowConfirmWithCancel(IFormView formView, WorkbenchReportPlugin reportPlugin, String callBackId){
        // Like checkModifyShowConfirm, but adds a Cancel button.
        return showConfirm(formView, reportPlugin, callBackId, true, true);
    }

    /**
     * Returns false when a tip or dialog was shown, meaning the caller should stop and, with a
     * dialog, resume from the confirm callback; otherwise returns true.
     */
    private static boolean showConfirm(IFormView formView,WorkbenchReportPlugin reportPlugin,
                                                String callBackId,
                                                boolean canCancel,
                                                boolean hasConfirm) {

        //是否被修改过
        if(isModified(formView, reportPlugin) && canSaveReport(formView) && hasNeverChecked(formView)) {
            if (hasConfirm) {
                String msg = ResManager.loadKDString("数据已更新，是否保存当前报表？", "ReportBySchemePlugin_1", "epm-eb-formplugin");
                if (canCancel) {
                    formView.showConfirm(msg, MessageBoxOptions.YesNoCancel,
                            new ConfirmCallBackListener(callBackId, reportPlugin));
                } else {
                    formView.showConfirm(msg, MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener(callBackId, reportPlugin));
                }
            } else {
                formView.showTipNotification(ResManager.loadKDString("数据已更新，请先保存当前报表。", "ReportBySchemePlugin_2", "epm-eb-formplugin"));
            }
            return false;
        }
        return true;
    }

    /**
     * Returns true when the "hasNeverChecked" flag is absent. If the flag is present, it is
     * removed and false is returned once, so only the next prompt is skipped.
     */
    private static Boolean hasNeverChecked(IFormView view) {
        if (view.getPageCache().get("hasNeverChecked") == null) {
            return true;
        }else {
            view.getPageCache().remove("hasNeverChecked");
            return false;
        }
    }

    /**
     * 页面是否产生了修改
     *
     * @param formView 视图
     * @param reportPlugin 插件
     * @return true->已经产生修改
     */
    private static boolean isModified(IFormView formView,WorkbenchReportPlugin reportPlugin) {
        // Modified means the process plugin reports changes or the adjust record cache for
        // "<pageId>#<reportProcessId>" is non-empty.
        try {
            WorkbenchReportProcessHelper reportProcessHelper = new WorkbenchReportProcessHelper(reportPlugin);
            List<AdjustSaveDto> changedValue = AdjustRecordCacheHelper.getAdjustRecordCache(
                    formView.getPageId() + "#" + reportProcessHelper.getReportProcessId());
            AbstractReportPlugin processPlugin = reportPlugin.getReportProcessPlugin();
            return ((processPlugin != null) && processPlugin.isModified())
                    || (changedValue != null && !changedValue.isEmpty());
        } catch (KDBizException e) {
            // A business exception is logged and shown, and the report counts as unmodified, so
            // the caller carries on.
            log.error(e);
            formView.showErrorNotification(e.getMessage());
            return false;
        }
    }

    private static boolean canSaveReport(IFormView formView){
        // The value "true" under "lockedbymutex" suppresses the save prompt; a missing or other
        // value allows it.
        return !"true".equals(formView.getPageCache().get("lockedbymutex"));
    }
    
    /**
     * 关闭&显示当前页面的浮动表单
     * @param formView 当前页面视图
     */
    public static void handleFloatDimView(IFormView formView){
        // 关闭报表页面的浮动表单
        String cachePageDimPageId = formView.getPageCache().get("floatPageDimPageId");
        // Closes the floating form only if one was opened earlier; sendFormAction pushes the close
        // to the client.
        if(cachePageDimPageId != null){
            IFormView pageDimFormView = formView.getView(cachePageDimPageId);
            if (pageDimFormView != null) {
                pageDimFormView.close();
                formView.sendFormAction(pageDimFormView);
            }
        }
        // 显示固定页面维度区域
        formView.setVisible(Boolean.TRUE, "pagedimspanel");
    }

    /**
     * 缓存选择的单元格
     * @param workbenchReportPlugin
     * @param processId
     */
    public static void cacheLastSelectCell(WorkbenchReportPlugin workbenchReportPlugin, String processId){
        // The selector and start position are assigned inside the condition. A start position of
        // "A1" is not cached, so the previously saved cell stays in place.
        AbstractReportPlugin processPlugin = workbenchReportPlugin.getReportProcessPlugin();
        IPageCache pageCache = workbenchReportPlugin.getPageCache();
        SpreadSelector selector = null;
        String startPos = null;
        if(processPlugin!= null && kd.bos.util.StringUtils.isNotEmpty(processId)
                && (selector = processPlugin.getSpreadSelector()) != null
                && !"A1".equals((startPos=selector.getStartPosition()))){
            // Keyed by process id; for example, process "123" writes "LAST_SELECT_CELL123", and
            // restoreCellSelect called with 123L reads that same key.
            pageCache.put("LAST_SELECT_CELL"+processId, startPos);
        }
    }

    /**
     * 恢复选择的单元格
     * @param workbenchReportPlugin
     * @param processId
     */
    public static void restoreCellSelect(WorkbenchReportPlugin workbenchReportPlugin, Long processId){
        // Does nothing unless a spread container exists and a cell was cached for this process.
        AbstractReportPlugin processPlugin = workbenchReportPlugin.getReportProcessPlugin();
        IPageCache pageCache = workbenchReportPlugin.getPageCache();
        String lastSelectCell = null;
        Point point;
        if(processPlugin != null && processPlugin.getSpreadContainer() != null
                && IDUtils.isNotNull(processId) && (lastSelectCell = pageCache.get("LAST_SELECT_CELL"+processId)) != null){
            // pos2Point turns the stored position into a point whose y is the row and x the
            // column. CellArea then selects a single 1 by 1 cell at that row and column.
            point = ExcelUtils.pos2Point(lastSelectCell);
            processPlugin.getSpreadContainer().setSelections(new CellArea(point.y, point.x, 1,  1), true);
        }
    }
}
