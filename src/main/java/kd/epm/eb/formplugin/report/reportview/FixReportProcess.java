package kd.epm.eb.formplugin.report.reportview;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.centralrelation.CentralRelationShotService;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.forecast.PredictParamService;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.business.template.TemplateUtils;
import kd.epm.eb.business.template.lang.TemplateMultiLangService;
import kd.epm.eb.business.workbench.dto.ReportEntryDto;
import kd.epm.eb.common.adjrecord.AdjustRecordCacheHelper;
import kd.epm.eb.common.adjrecord.AdjustRecordParam;
import kd.epm.eb.common.adjrecord.AdjustSaveDto;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.decompose.entity.AdjustParam;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.TotalRowTitleFormtEnum;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.RightPanelEnum;
import kd.epm.eb.common.enums.SpreadTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.member.f7.MemberF7Utils;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportSortDiminfoDto;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessQuoteService;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.ApproveAdjustUtils;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.Counter;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.common.utils.adjustdecompose.BasedataUtil;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.DisplayUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.ebBusiness.template.multilang.entity.TemplateTitleLangCoreDto;
import kd.epm.eb.ebBusiness.template.multilang.helper.TemplateFormulaSettingHelper;
import kd.epm.eb.ebBusiness.template.multilang.helper.TemplateTitleHelper;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.ebSpread.model.UserObject;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.excel.report.ExcelMemberListPropF7;
import kd.epm.eb.formplugin.perioddistribution.helper.PeriodDistributionHelper;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.report.query.ReportQueryListPagePlugin;
import kd.epm.eb.formplugin.report.reportview.command.datahandle.FixMergerIntegrationDataHandle;
import kd.epm.eb.formplugin.report.reportview.command.datahandle.IReportDataHandle;
import kd.epm.eb.formplugin.report.reportview.command.datahandle.ReportDataHandleContext;
import kd.epm.eb.formplugin.report.reportview.utils.PasteCheckUtils;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.command.PeriodDistributionCommand2;
import kd.epm.eb.formplugin.task.command.ShowInfoCommand;
import kd.epm.eb.formplugin.template.service.FixReportTotalTitleService;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.formplugin.utils.FixReportDynamicTitleUtils;
import kd.epm.eb.formplugin.utils.FixReportRowColDeleteHelper;
import kd.epm.eb.formplugin.utils.FixReportSortUtils;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.formplugin.utils.ReportAdjustUtils;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.formplugin.workbench.WorkbenchReportPlugin;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;
import kd.epm.eb.olap.service.OlapReportService;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.spread.adaptor.FixSpreadJsAction;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.analyze.QuickAnalyzeMenuList;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.lockcontroller.FixSpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.lockcell.AdjustDecomposeCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.MemPermStyleController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.DimRelationLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixActualChangesLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixApproveNeedLockCellController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixDataLockCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixMetricCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixNoLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixPageViewDimNoLeafController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixRollCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.FixTaskFlowLockCellController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.RealFixNoLeafCellLockController;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.epm.eb.spread.command.stylecontroller.FixSpreadStyleControlContext;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.command.stylecontroller.SpreadStyleControlContext;
import kd.epm.eb.spread.command.stylecontroller.styleset.fix.FixEnumMetricCellController;
import kd.epm.eb.spread.command.stylecontroller.styleset.fix.FixSheetMetricDimStyleController;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.domain.view.js.SpreadProperties;
import kd.epm.eb.spread.fix.FloatPasteInfo;
import kd.epm.eb.spread.model.MenuItem;
import kd.epm.eb.spread.model.ReportMemberModel;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManagerHelper;
import kd.epm.eb.spread.template.spreadmanager.serializer.afix.FixSpreadManagerSerializerUtil;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ESheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.AttachmentHelper;
import kd.epm.eb.spread.utils.AutoFloatHelper;
import kd.epm.eb.spread.utils.DimPropertyHelper;
import kd.epm.eb.spread.utils.MergerIntegrationUtils;
import kd.epm.eb.spread.utils.ObjectMapperCache;
import kd.epm.eb.spread.utils.ReportDimFilterUtils;
import kd.epm.eb.spread.utils.ReportHelper;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;
import kd.epm.eb.spread.utils.SpreadConfigUtils;
import kd.epm.eb.spread.utils.adjustdecompose.AdjustDecomposeServiceHelper;
import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Form plugin for the fixed report sheet. It rescales cell values when the data unit changes and
 * applies what comes back from the cell F7, float paste, insert rows, custom sort and enum
 * selection dialogs.
 */
@SuppressWarnings("unchecked")
public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport, ApproveBillEditSupport, IRptMutexSupport {

    private Log log = LogFactory.getLog(FixReportProcess.class);

    /**
     *  报表状态为这些状态是，抢占报表
     */
    private static final Set<String> MUTEX_REPORT_STATUS = Sets.newHashSet(BgTaskStateEnum.UNPREPARED.getNumber(),
            BgTaskStateEnum.UNSTARTED.getNumber(),
            BgTaskStateEnum.TEMPSAVE.getNumber(),
            BgTaskStateEnum.INCOMPLETE.getNumber());
    private static final String CONFIRM_SAVE_CELL_DATA_CACHE_KEY = "confirm_save_cell_data_CacheKey";
    private static final String CONFIRM_SAVE_CELL_TAG_CACHE_KEY = "confirm_save_cell_tag_CacheKey";
    private static final String CONFIRM_SAVE_FLOAT_MEMBER_CACHE_KEY = "confirm_save_float_member_CacheKey";
    private Map<String, Long> defaultDimMember;
    private Map<String, String> cellMember;
    public FixReportProcess() {

    }

    public FixReportProcess(IFormPlugin parentPlugin) {
        this.parentPlugin = parentPlugin;
    }

    private Map<String, QFilter> extraQfilter = new HashMap<>(16);
    private static final String TOOLBARAP = "toolbarap";
    protected ITemplateModel templateModel = null;
    private String drillthrough_key;
	/**
	 * 日志
	 */
	private Log logger = LogFactory.getLog(FixReportProcess.class);
    private String version;
    /**
     *  单元设置的行和列的维度
     */
    private Set<Integer> insertedRowCols = null;
    /**
     *  悬浮单元更新(更新成员And添加行)的行和列的位置索引
     */
    private Set<Integer> updatedRowCols = null;
	/**
	 * Keys are "row&col". They are filled only by resolveSpreadLock(false) when no lock controller
	 * stopped the chain. Nothing shown here clears them.
	 */
	private Set<String> lockedCells = new HashSet<>(16);
    private static final int virtualModeTipMaxCellCount = 500000;

    @Override
    public void initialize() {
        super.initialize();
        addF7IntoCustoms();
    }



    @Override
    public void afterCreateNewData(EventObject e) {
        // A non-null event from an already initialised data model returns here outside preview, so
        // the build runs only on first creation or in preview; refreshWhenPageDimChanged passes
        // null to force a full rebuild.
        if (e != null && e.getSource() instanceof FormDataModel && ((FormDataModel) e.getSource()).isInitialized() && !getIsPreview()) {
            return;
        }
        // 避免重复删除
        removeRefreshRows();

        //先缓存dimMemDefaultDisPlayType，重构需要用
        cacheLastViewArea(null);
        BgTemplate baseInfo = getTemplateBaseInfo();
        if (baseInfo != null) {
            cacheMemberDisplayType(baseInfo.getDimMemDefaultDisplayType());
        }
        // Virtual mode defaults to on when the template has no base info.
        setVirtualMode(baseInfo != null ? baseInfo.getVirtualModeSwitch() : true);
        super.afterCreateNewData(e);
        buildSpreadRowColDimension(getMemberDisplayType(), null);
        resetDimPropertyName();
        initVersion();
        hideOrShowMenu();

        // 隐藏排序
        List<MenuItem> showItems = new ArrayList<>(16);
        List<MenuItem> hideItems = new ArrayList<>(16);
        ArrayList<ContextMenuItemsEnum> contextMenuItemsEnums = Lists.newArrayList(ContextMenuItemsEnum.SORT,
                ContextMenuItemsEnum.SLICERSORTASCEND, ContextMenuItemsEnum.SLICERSORTDESCEND);
        for (ContextMenuItemsEnum contextMenuItemsEnum : contextMenuItemsEnums) {
            MenuItem menuItem = new MenuItem(contextMenuItemsEnum.getNumber());
            hideItems.add(menuItem);
        }
        getspreadContainer().hideShowContextMenuItems(hideItems, showItems);

        List<ECell> updateCells = new ArrayList<>(10);
        Map<String, Map<String, String>> varValus = null;
        // Variable values are loaded only for report templates with a process id; otherwise null
        // is passed to the title builder.
        if (TemplateVarUtil.isReport(getTemplateModel()) && getSpreadManager().getProcessId() != null) {
            varValus = ReportVarUtil.getVarValues(getSpreadManager().getProcessType(), templateModel.getModelId(), IDUtils.toLong(getSpreadManager().getProcessId()), templateModel.getTemplateBaseInfo().getVarBase());
        }
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        List<MultiAreaManager> multiAreaManager = getSpreadManager().getMultiAreaManager();
        Map<String, TemplateTitleLangCoreDto> multiLangFixTemplateDynTitleMap = TemplateTitleHelper.getMultiLangFixTemplateDynTitleMap(templateModel.getModelId(), templateModel.getTemplateIdLong());
        for (int i = 0; i < templateModel.getAreaRanges().size(); i++) {
            RangeModel areaRange = null;
            IMultiAreaSetting areaSetting = templateModel.getAreaRanges().get(i);
            String range = areaSetting.getAreaRange();
            for (MultiAreaManager areaManager : multiAreaManager) {
                RangeModel rangeModel = areaManager.getAreaRange();
                String rangStr = rangeModel.toString();
                if (range.equals(rangStr)) {
                    areaRange = rangeModel;
                    break;
                }
            }

            // If any template area has no matching area manager, the whole method returns: no
            // title cells are written and the mutex and colour steps below are skipped.
            if (areaRange == null) {
                return;
            }
            String startPosition = areaSetting.getStartPosition();
            String[] startPointSplit = startPosition.split(":");
            Point areaRealPoint = new Point(areaRange.getXStart(), areaRange.getYStart());
            // The first part of startPosition is a row index; for example "3:0" with two row
            // headers gives needDelete true, as does an area without float infos.
            boolean needDelete = Integer.parseInt(startPointSplit[0]) >= areaSetting.getRowHeaders().size() || CollectionUtils.isEmpty(areaSetting.getFloatInfos());

            List<ECell> dynamicTitleCells = FixReportDynamicTitleUtils.getDynamicTitleCells(areaSetting, varValus, modelCacheHelper, areaRealPoint, needDelete, multiLangFixTemplateDynTitleMap);
            updateCells.addAll(dynamicTitleCells);
        }

        //维度切换，抢占报表
        String currChangePageDim = getPageCache().get("currChangePageDim");
        // The mutex is re-taken only when the page dimension just changed is the template's
        // exclusive dimension; a change to any other page dimension keeps the current key.
        if (StringUtils.isNotEmpty(currChangePageDim) && currChangePageDim.equals(TemplateUtils.queryExclusiveDim(getTemplateModel().getModelId(),getTemplateId()))){
            List<ReportProcess> reportProcess = ReportProcessServiceImpl.getInstance().getReportProcess(Collections.singletonList(getProcessId()));
            if (CollectionUtils.isNotEmpty(reportProcess)){
                cacheMutexKey(reportProcess.get(0));
                processMutex();
            }
        }


        getSpreadContainer().updateCellValue2(updateCells);

        // Version colour comparison is skipped in virtual mode.
        if (!"1".equals(getPageCache().get("isVirtualMode"))) {
            // 根据版本比较变色
            updateCellColorByVersionConstrast(null, false);
        }

    }

    @Override
    public boolean isNeedMutexLock(){
        // The model-level setting is checked first; when it is off, no report is locked, whatever
        // its status.
        if (!needMutexLockFromConfig(getModelId())){
            return false;
        }
        // The custom parameter blocks locking only when it is "false" in any case; when it is
        // absent, locking depends on the cached report status being in MUTEX_REPORT_STATUS.
        if (!"false".equalsIgnoreCase((String)getView().getFormShowParameter().getCustomParam("isNeedMutexLock")) && MUTEX_REPORT_STATUS.contains(getPageCache().get("current_report_status"))){
            return true ;
        }
        return false ;
    }

    protected void refreshWhenPageDimChanged(final PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Only the first change is read; instanceof is false for null, so clearing the field
        // returns here.
        Boolean isDyType = e.getChangeSet()[0].getNewValue() instanceof DynamicObject;
        if(!isDyType) {
            return;
        }
        DynamicObject newValueObj = (DynamicObject) e.getChangeSet()[0].getNewValue();
        if(newValueObj == null) {
            return;
        }

        Map<String, String> mapping = getDimMapping();
        if(mapping == null) {
            throw new KDBizException(ResManager.loadKDString("页面维维度映射为空，请打开页面重试。", "AbstractReportPlugin_10", "epm-eb-spread", new Object[0]));
        }

        String currChangePageDim = mapping.get(key);
        // Cached before the rebuild below, so afterCreateNewData can compare it with the exclusive
        // dimension and re-take the report mutex.
        getPageCache().put("currChangePageDim",currChangePageDim);

        Map<String, Long> defaultDimMember = new HashMap<>(16);
        String baseKey = this.getF7BaseKey(key);
        DynamicObject finalNewValueObj = newValueObj;
        Map<String, String> defaultDimMemberLog = new HashMap<>(16);
        log.info("report_refreshWhenPageDimChanged_params:controlkey:" + key + "---formId:" + getView().getFormShowParameter().getFormId() + "---DimMapping:" + SerializationUtils.toJsonString(mapping) + "---baseKey:" + baseKey + "--- newValueID:" + finalNewValueObj.getLong("id"));
        // The changed field takes its new value and the other fields take their current model
        // value; fields with no value are left out of the member map.
        mapping.forEach((f7key, dimnumber) -> {
            if (f7key.equals(key)) {
                defaultDimMember.put(dimnumber, finalNewValueObj.getLong("id"));
                defaultDimMemberLog.put(dimnumber, finalNewValueObj.getLong("id") + "_" + finalNewValueObj.getString("number"));
            } else {
                DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(f7key);
                if (dynamicObject != null) {
                    defaultDimMember.put(dimnumber, dynamicObject.getLong("id"));
                    defaultDimMemberLog.put(dimnumber, dynamicObject.getLong("id") + "_" + dynamicObject.getString("number"));
                }
            }
            // Runs once per mapping entry, but only when the changed field is the entity F7; its
            // current filter is kept as the extra entity filter.
            if(baseKey.equals("ebf7_entity")) {
                BasedataEdit basedataEdit = (BasedataEdit) getView().getControl(key);
                if(basedataEdit != null && basedataEdit.getQFilter() != null) {
                    Map<String, QFilter> extraQfilter = new HashMap<>();
                    extraQfilter.put(SysDimensionEnum.Entity.getNumber(), basedataEdit.getQFilter());
                    setExtraQfilter(extraQfilter);
                }
            }
        });
        log.info("report_refreshWhenPageDimChanged:" + SerializationUtils.toJsonString(defaultDimMemberLog));
        getPageCache().put("defaultDimMember", ObjectSerialUtil.toByteSerialized(defaultDimMember));

        // Null event bypasses the early-return guard in afterCreateNewData, so the sheet is
        // rebuilt with the page-dimension members cached just above.
        this.afterCreateNewData((EventObject)null);

        // The filter member cache is keyed by process id; when nothing is cached, an empty map is
        // passed so no member filter applies.
        String memberCacheStr = getPageCache().get(getProcessId()+"filterMemberCache");
        Map<String, List<MemberCondition>> memberCacheMap = new HashMap<>(16);
        if(kd.bos.util.StringUtils.isNotEmpty(memberCacheStr)) {
            memberCacheMap = (Map<String, List<MemberCondition>>) ObjectSerialUtil.deSerializedBytes(memberCacheStr);
        }
        setFilterMemberMap(Collections.singletonList(memberCacheMap));
        handleFilterHidden(getFilterWithFilterAndCentralized());
        switchAdjustRecordPanel();
    }

    private void cacheMutexKey(ReportProcess process) {
        if (process != null){
            String mutexKey = null;
            String exclusiveDim = TemplateUtils.queryExclusiveDim(getTemplateModel().getModelId(), process.getTemplateId());
            // Without an exclusive dimension the key is entity, template, version, data type and
            // period, for example "1,2,3,4,5"; with one, the dimension number and its page member
            // number are appended.
            if (org.apache.commons.lang3.StringUtils.isEmpty(exclusiveDim)) {
                mutexKey = String.format("%s,%s,%s,%s,%s",
                        process.getEntityId(),
                        process.getTemplateId(),
                        process.getVersionId(),
                        process.getDataTypeId(),
                        process.getPeriodId());
            } else {
                // With an exclusive dimension and no spread manager, mutexKey is still null when
                // passed to addCentralBillInfo.
                if (getSpreadManager() != null){
                    Map<String, PageViewDimMember> pageViewDims = getSpreadManager().getPageViewDims();
                    PageViewDimMember pageViewDimMember = pageViewDims.get(exclusiveDim);
                    mutexKey = String.format("%s,%s,%s,%s,%s,%s,%s",
                            process.getEntityId(),
                            process.getTemplateId(),
                            process.getVersionId(),
                            process.getDataTypeId(),
                            process.getPeriodId(),
                            exclusiveDim,
                            pageViewDimMember.getNumber());
                }
            }
            mutexKey = addCentralBillInfo(mutexKey);
            this.getPageCache().put("mutexKey",mutexKey) ;
        }
    }


    private void setReportAttachmentContent() {
        if(getSpreadManager() != null){
            Long taskProId = getProcessId();
            if (ProcessTypeEnum.REPORT.getNumber().equals(getProcessType())) {
                // Report-type processes tag attachments with the cached current report id instead
                // of the process id.
                taskProId = IDUtils.toLong(getPageCache().get("current_report_id"));
            }
            if (IDUtils.isNotNull(taskProId)) {
                String pageMembersKey = getPageMembersKey();
                setTaskAttachementTag(taskProId, pageMembersKey);
            }
        }
    }


    @Override
    protected void beforeResolveStyles() {

    }

    @Override
    protected void afterResolveStyles() {
        //解析行列锁定信息
        resolveSpreadLock();
        setCellStyles();
        replaceFormulaCellValue(MemberDisplayTypeEnum.NAME.getIndex());
        replaceOutAreaLinkInfoCellValue();
        // Remark column settings are kept per process id.
        setRemarkColStyle("remarkColRel" + getProcessId());

        resolveSpreadWordWrap();
    }

    private void resolveSpreadWordWrap() {
        IEbSpreadManager spreadManager = getSpreadManager();
        if (spreadManager == null) {
            return;
        }
        List<MultiAreaManager> multiAreaManagerList = spreadManager.getMultiAreaManager();
        if (CollectionUtils.isEmpty(multiAreaManagerList)) {
            return;
        }
        Set<Integer> rowIntegerSet = new HashSet<>(16);
        for (MultiAreaManager multiAreaManager : multiAreaManagerList) {
        	MultiAreaManager.AreaDataInfo areaDataInfo = multiAreaManager.getData();
            if (areaDataInfo == null){
                continue;
            }
            ISheet dataSheet = areaDataInfo.getDataSheet();
            if (dataSheet == null) {
                continue;
            }
            RangeModel areaRange = multiAreaManager.getAreaRange();
            String startpoint = multiAreaManager.getStartpoint();
            int extraRowCount = 0;
            if (org.apache.commons.lang3.StringUtils.isNotBlank(startpoint)) {
                // The second part of startpoint is an extra row offset, and a missing or
                // non-numeric value gives 0; for example cell row 2, area start 10 and "1:3" give
                // sheet row 15.
                extraRowCount = Convert.toInt(startpoint.split(":")[1], 0);
            }
            int finalExtraRowCount = extraRowCount;
            dataSheet.iteratorECells((cell) -> {
                // Only cells flagged "ww" get auto-fit rows; the set drops duplicate rows across
                // areas.
                if (Boolean.TRUE.equals(cell.getUserObject("ww"))) {
                    rowIntegerSet.add(cell.getRow() + areaRange.getY_start() + finalExtraRowCount);
                }
            });
        }
        if (CollectionUtils.isEmpty(rowIntegerSet)) {
            return;
        }
        getspreadContainer().setRowsAutoFit(new ArrayList<>(rowIntegerSet));
    }

    private Long getCurrentReportId() {
        Long aLong = IDUtils.toLong(getPageCache().get("current_report_id"));
        // A cached id of 0 means no current report, so the process id is used.
        if (aLong == 0) {
            return getProcessId();
        }
        return aLong;
    }

    public void sortFloatRows(List<FloatRows> floatRows) {
        if(CollectionUtils.isEmpty(floatRows)) {
            return;
        }
        List<FloatRows> floatMemberInfo = this.getFloatMemberInfo();
        String sortInfoStr = getPageCache().get(getSortInfoKey());
        // Stored page sort settings take priority; if the model cache helper or the parsed map is
        // null, the rows are left unsorted.
        if(org.apache.commons.lang3.StringUtils.isNotEmpty(sortInfoStr)) {
            Map<String, List<Map<String, Object>>> sortInfoMap = SerializationUtils.fromJsonString(sortInfoStr, Map.class);
            IModelCacheHelper orCreate = this.getModelCacheHelper(this.getModelId());
            if (orCreate != null && sortInfoMap != null) {
                FixReportSortUtils.sortByPageConfig(floatRows, sortInfoMap, getTemplateModel(), orCreate, floatMemberInfo);
            }

        } else {
            // Without stored settings, default sorting is applied once for each float row index.
            for (int i = 0; i < floatRows.size(); i++) {
                FixReportSortUtils.defaultSort(floatRows, floatMemberInfo, i, getTemplateModel());
            }
        }



    }

    /**
     * True while the first load runs; it stops spread-manager caching and enables the no-match
     * tip.
     */
    private boolean isFirstRefreshData = false;

    @Override
    protected void firstRefreshData() {
        isFirstRefreshData = true;
        super.firstRefreshData();

        setReportAttachmentContent();
        removeRefreshRows();

        // Rows and columns hidden by the previous load are shown again before this load works out
        // its own hidden sets.
        removeHiddenCache();

        OlapQuerySync olapQuerySync = new OlapQuerySync(getTemplateModel(), getSpreadManager(), getspreadContainer(),
                getModelCacheHelper());

        olapQuerySync.setProcessId(getTaskProcessId());
        olapQuerySync.setProcessType(getProcessType());
        olapQuerySync.setNeedCalcRule(isNeedCalcRule());

        Member orgMember = getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), IDUtils.toLong(getCurrentEntityViewId()), getCurrentEntityNumber());
        // If the entity member is not found, the org numbers on the query are left unset.
        if(orgMember != null){
            olapQuerySync.setCurrentOrgNumber(orgMember.getNumber());
            olapQuerySync.setCurrentOrgLongNumber(orgMember.getLongNumber());
            setCurrentEntityLongNumber(orgMember.getLongNumber())
        ;
        }

        //维度筛选
        List<Map<String, List<MemberCondition>>> filterMemberList = getFilterWithFilterAndCentralized();
        List<Map<String, Set<String>>> filterMemberNumberList = new ArrayList<>(filterMemberList.size());
        if(CollectionUtils.isNotEmpty(filterMemberList)){
            Long modelId = getModelId();
            MemberPropCache memberPropCache = getModelPropCache(modelId);
            IModelCacheHelper modelCacheHelper = getModelCacheHelper(modelId);
            Long bizModel = getTemplateModel().getTemplateBaseInfo().getBizModel();
            ReportDimFilterUtils.resolveFilterMember(filterMemberList,memberPropCache,modelCacheHelper,filterMemberNumberList,bizModel, getCurrentEntityNumber(), getSpreadManager());
        }
        if(CollectionUtils.isNotEmpty(filterMemberNumberList)){
            Map<String, Set<String>> templateFilter = filterMemberNumberList.stream().filter(x -> x.containsKey("templateFilter")).findFirst().orElse(null);
            // A map holding only the templateFilter key is dropped, so it reaches neither the
            // query nor the row filter.
            if(templateFilter != null && templateFilter.size() == 1){
                filterMemberNumberList.remove(templateFilter);
            }
        }
        if(CollectionUtils.isNotEmpty(filterMemberNumberList)){
            olapQuerySync.setFilterMemberNumberList(filterMemberNumberList);
        }


        List<FloatRows> floatRows = olapQuerySync.onlyQueryFloatMembers();
        List<MultiAreaManager> multiAreaManager = getSpreadManager().getMultiAreaManager();
        // Float rows are removed in place, so the trimmed lists are what get sorted, sized and
        // refreshed below.
        if(CollectionUtils.isNotEmpty(filterMemberNumberList) && CollectionUtils.isNotEmpty(floatRows)){
            for (FloatRows floatRow : floatRows) {
                Optional<MultiAreaManager> multiAreaManagerFind = multiAreaManager.stream().filter(x -> x.getAreaIndex().equals(floatRow.getNumber())).findFirst();
                if(!CollectionUtils.isEmpty(floatRow.getFloatRows()) && multiAreaManagerFind.isPresent()){
                    MultiAreaManager multiAreaManager1 = multiAreaManagerFind.get();

                    List<String> rowpartitionDims = multiAreaManager1.getRowpartitionDims();
                    // Areas without row-partition dims are never filtered.
                    if(CollectionUtils.isEmpty(rowpartitionDims)){
                        continue;
                    }
                    List<Map<String, Set<String>>> needFilterCollection = new ArrayList<>(16);
                    for (Map<String, Set<String>> filter : filterMemberNumberList) {
                        //需要过滤的维度
                        Set<String> keys = new HashSet<>(filter.keySet());
                        // Empty filter maps are ignored so they cannot match every area.
                        if (keys.size()==0){
                            continue;
                        }
                        // A filter applies only if all of its keys are row-partition dims of the
                        // area. With partition dims [A, B], a filter on {A, B} applies, but one on
                        // {A, C} is skipped.
                        keys.retainAll(rowpartitionDims);
                        if(keys.size()==filter.size()){
                            needFilterCollection.add(filter);
                        }
                    }
                    if(CollectionUtils.isEmpty(needFilterCollection))
                        continue;
                    List<FloatRows.FloatRow> floatRows1 = floatRow.getFloatRows();
                    Iterator<FloatRows.FloatRow> iterator = floatRows1.iterator();
                    while(iterator.hasNext()){
                        FloatRows.FloatRow next = iterator.next();//浮动行 每一行都是一个集合 与要查询的多组过滤维度
                        Set<Boolean> needRemove = new HashSet<>(needFilterCollection.size());
                        for (Map<String, Set<String>> filterMap : needFilterCollection) {
                            //是否过滤掉此行
                            Boolean oneFilterNeedRemove = Boolean.FALSE;
                            // Only float dimensions that are row-partition dims are checked; the
                            // member at index i of the row's column items belongs to the float dim
                            // at the same index.
                            for (int i = 0; i < floatRow.getFloatDims().size(); i++) {
                                String dimnumber = floatRow.getFloatDims().get(i);
                                if(rowpartitionDims.contains(dimnumber)){
                                    Set<String> filterMembers = filterMap.get(dimnumber);
                                    String member = next.getColItems().get(i);
                                    if(filterMembers != null){//过滤条件存在此维度
                                        // A filter that names this dimension with no members
                                        // rejects every row.
                                        if(filterMembers.size() == 0){//如果过滤条件维度存在且过滤成员为空则过滤掉整个行
                                            oneFilterNeedRemove = Boolean.TRUE;
                                        }else{
                                            // The first member outside the filter's set rejects
                                            // the row for this filter, so the rest of the
                                            // dimensions are skipped.
                                            if(!filterMembers.contains(member)){//且如果不包含此成员则过滤此行
                                                oneFilterNeedRemove = Boolean.TRUE;
                                                break;
                                            }
                                        }
                                    }

                                }

                            }
                            needRemove.add(oneFilterNeedRemove);
                        }

                        // A row is dropped only when every applicable filter rejects it; one
                        // accepting filter keeps it. With two filters where the first rejects and
                        // the second accepts, needRemove is {TRUE, FALSE} and the row stays.
                        if(!needRemove.contains(Boolean.FALSE)){//只要有一个是不删除&才不删除
                            iterator.remove();

                        }
                    }
                }
            }
        }
        // The default row window is 1000 when the parameter can't be read or cast, or when it is
        // null or zero.
        Integer count = null;
        try {
            count = (Integer) ParamQueryServiceHelper.getChildValue(getModelId(), ParamEnum.BG065,
                    "defaultloadrow");
        } catch (Exception e) {
            log.error("load params error:", e);
            count = 1000;
        }
        if (count == null || count == 0) {
            count = 1000;
        }
        BgTemplate templateBaseInfo = getTemplateBaseInfo();
        // Without template info, virtual mode stays on.
        boolean virtualModeSwitch = templateBaseInfo != null ? templateBaseInfo.getVirtualModeSwitch() : true;
        if (floatRows != null && floatRows.size() > 0) {
            sortFloatRows(floatRows);
            FixReportTotalTitleService.setRowSeqAndRowForamt(floatRows,getSpreadManager(), getTemplateModel());
            if (!virtualModeSwitch) {
                // Estimated cell count is float rows times value-area columns. A negative result
                // means the int sum wrapped around, and it is treated like exceeding the limit.
                int i = calculateTemplateSize(floatRows);
                if (i > virtualModeTipMaxCellCount || i < 0) {
                    String string = ResManager.loadKDString("报表单元格数量超过上限，建议开启对应模板的虚模式开关。", "FixReportProcess_43",
                            "epm-eb-formplugin", new Object[0]);
                    // The Excel client refuses an oversized non-virtual report; other clients only
                    // get a tip and keep loading.
                    if (isExcelClient()) {

                        throw new KDBizException(string);
                    }
                    getView().showTipNotification(string);
                }

                // Without virtual mode, the whole report loads in one window, so the row bound is
                // raised to the cell limit.
                count = 500000;
            }
            log.info("count:{} virtualModeSwitch:{}", count, virtualModeSwitch);
            setVirtualMode(virtualModeSwitch);
            OlapQuerySync.ViewArea viewArea = new OlapQuerySync.ViewArea(0, count, 0, 50);
            cacheLastViewArea(viewArea);
            refreshCellData(viewArea, floatRows);
            // From here on, refreshCellData may cache the spread manager.
            isFirstRefreshData = false;
        } else {
            if (!virtualModeSwitch) {
                count = 500000;
            }
            setVirtualMode(virtualModeSwitch);
            OlapQuerySync.ViewArea viewArea = new OlapQuerySync.ViewArea(0, count, 0, 50);
            refreshCellData(viewArea, floatRows);

            // With no float rows, the cached float members are dropped so later refreshes can't
            // reuse them.
            getPageCache().removeBigObject("areaFloatMembers");
        }
    }

    /**
     * Sums rows times value columns over areas that have float rows and a matching area manager.
     * For example, 20000 rows times 30 columns gives 600000, which is above the 500000 limit.
     * Returns 0 when there is no spread manager.
     */
    private int calculateTemplateSize(List<FloatRows> floatRows) {
        int count = 0;
        if (getSpreadManager() == null) {
            return count;
        }
        for (FloatRows floatRow : floatRows) {
            if (CollectionUtils.isEmpty(floatRow.getFloatRows())) {

                continue;
            }
            MultiAreaManager multiAreaManager = getSpreadManager().getMultiAreaManager().stream()
                    .filter(x -> x.getAreaIndex().equals(floatRow.getNumber())).findFirst().orElse(null);
            if (multiAreaManager != null) {
                CellArea valueArea = multiAreaManager.getValueArea();
                if (valueArea != null) {
                    count = count + (floatRow.getFloatRows().size() * valueArea.getCc());
                }
            }
        }
        return count;
    }

    /**
     * Makes every row and column hidden by an earlier refresh visible again, then clears those
     * cache keys so the next refresh starts clean. The keys must be read before they are removed.
     */
    private void removeHiddenCache() {
        // 恢复上一次汇总隐藏
        String totalRowHidden = getPageCache().get("totalRowHidden");

        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(totalRowHidden)) {
            Set<Integer> parse = JSONUtils.parse(totalRowHidden, Set.class);
            getspreadContainer().setRowsVisible(new ArrayList<>(parse), true);
        }
        String templateFilter = getPageCache().get("templateFilter");
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(templateFilter)) {
            Set<Integer> parse = JSONUtils.parse(templateFilter, Set.class);
            getspreadContainer().setRowsVisible(new ArrayList<>(parse), true);
        }
        String hiddenInfo = getPageCache().get("hiddenRowAndColInfo");
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(hiddenInfo)) {
            Map<String, List<Integer>> map = (Map<String, List<Integer>>) SerializationUtils.fromJsonString(hiddenInfo,
                    Map.class);
            if (CollectionUtils.isNotEmpty(map.get("row"))) {
                List<Integer> row = map.get("row");
                getspreadContainer().setRowsVisible(row, true);
            }
            if (CollectionUtils.isNotEmpty(map.get("col"))) {
                List<Integer> col = map.get("col");
                getspreadContainer().setColumnsVisible(col, true);
            }
        }

        getPageCache().remove("totalRowHidden");
        getPageCache().remove("needHiddenRow");
        getPageCache().remove("hiddenByTemplateFilter");
        getPageCache().remove("templateFilter");
        getPageCache().remove("hiddenRowAndColInfo");

    }

    /**
     * The default dimension members are handed over through the page cache once. The key is
     * removed after reading, and an empty value leaves the field unchanged.
     */
    @Override
    protected void beforeSetSpreadJson() {
        super.beforeSetSpreadJson();
        String serial = getPageCache().get("defaultDimMember");
        if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(serial)){
           Map<String,Long> deSerializedBytes = (Map<String, Long>) ObjectSerialUtil.deSerializedBytes(serial);
           this.defaultDimMember = deSerializedBytes;
           getPageCache().remove("defaultDimMember");
        }
    }

    /**
     * Refreshes without float rows.
     */
    protected void refreshCellData(OlapQuerySync.ViewArea viewArea) {
        refreshCellData(viewArea, null);
    }

    /**
     * Returns null when no record matches, the stored info is empty, or loading or deserialising
     * fails; failures are only logged at info level.
     */
    public List<FloatRows> getFloatMemberInfo() {
        try {
            Long taskProId = getCurrentReportId();
            String pageMembersKey = getPageMembersKey();
            QFilter filter = new QFilter("reportid", "=", taskProId);
            filter.and(new QFilter("memberkey", "like", pageMembersKey));
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_reportfloatmember",
                    "floatmemberinfo", filter.toArray());
            if (dynamicObject == null) {
                return null;
            }

            Object floatmemberinfo = dynamicObject.get("floatmemberinfo");
            if (floatmemberinfo == null) {
                return null;
            }
            List<FloatRows> floatRows = (List<FloatRows>) SerializationUtils
                    .deSerializeFromBase64(floatmemberinfo.toString());
            return floatRows;
        } catch (Exception e) {
            log.info("load float info error", e);
            return null;
        }
    }

    /**
     * Hidden rows are worked out from the float rows for this view area. Summary-row hides build
     * up across refreshes in the page cache, while the template-filter hides replace the previous
     * ones.
     */
    protected void refreshCellData(OlapQuerySync.ViewArea viewArea,
            List<FloatRows> floatRows) {
        try {
            if (viewArea == null //
                    || getTemplateModel() == null //
                    || getTemplateModel().getAreaRanges() == null //
                    || getTemplateModel().getAreaRanges().isEmpty()) {
                // Nothing is refreshed without a view area or template areas. The finally block
                // still resets the calc-rule flag.
                return;
            }
            Set<Integer> needHiddenRow = hiddenEmptyTotalFloatRow(floatRows, viewArea);
            Set<Integer> needHiddenByTemplateFilter = hiddenByTemplateFilter(floatRows, viewArea);
            refreshFloatMembers(viewArea, floatRows);
            // 行隐藏情况，在查询汇总词句的时候在隐藏一次。
            if (CollectionUtils.isNotEmpty(needHiddenRow)) {
                CommonServiceHelper.handleLog(log, "totalRowHidden",
                        JSONUtils.toString(needHiddenRow));
                String totalRowHidden = getPageCache().get("totalRowHidden");
                if (kd.bos.dataentity.utils.StringUtils.isEmpty(totalRowHidden)) {
                    getPageCache().put("totalRowHidden", JSONUtils.toString(needHiddenRow));
                }else{
                    Set<Integer> history = JSONUtils.parse(totalRowHidden, Set.class);
                    if (CollectionUtils.isNotEmpty(history)) {
                        // New hidden summary rows are merged with earlier ones, so
                        // removeHiddenCache can restore all of them later.
                        history.addAll(needHiddenRow);
                        getPageCache().put("totalRowHidden", JSONUtils.toString(history));
                    }
                }

                getspreadContainer().setRowsVisible(new ArrayList<>(needHiddenRow), false);
            }

            if(CollectionUtils.isNotEmpty(needHiddenByTemplateFilter)){
                CommonServiceHelper.handleLog(log, "needHiddenByTemplateFilter",
                        JSONUtils.toString(needHiddenByTemplateFilter));
                getspreadContainer().setRowsVisible(new ArrayList<>(needHiddenByTemplateFilter), false);
                getPageCache().put("templateFilter", JSONUtils.toString(needHiddenByTemplateFilter));
            }

            ReportMemberModel reportMemberModel = getAllDimensionMembers(viewArea);
            if (reportMemberModel != null) {
                List<Map<String, Set<CellDimMember>>> allDimMems = reportMemberModel.getMemberList();
                boolean isFormRelationGraph = getRelationGraphPointMemberMap() != null
                        && getRelationGraphPointMemberMap().size() > 0;
                if (allDimMems != null && allDimMems.size() > 0) {
                    OlapQuerySync olapQuerySync = new OlapQuerySync(getTemplateModel(), getSpreadManager(),
                            getspreadContainer(), viewArea, getRefreshedRows(), allDimMems,
                            reportMemberModel.getRowMemberRelList(), reportMemberModel.getColMemberRelMap(),
                            getModelCacheHelper());

                    olapQuerySync.setRptEntityId(getCurrentReportId());
                    olapQuerySync.setProcessId(getTaskProcessId());
                    olapQuerySync.setProcessType(getProcessType());

                    // 设置规则；
                    Set<Long> bizRuleSet = getBizRules();
                    if (bizRuleSet != null && bizRuleSet.size() > 0) {
                        olapQuerySync.setBizRules(bizRuleSet);
                    }
                    olapQuerySync.setIsRuleExecution(isRuleExecution());

                    // 设置是否需要计算规则
                    olapQuerySync.setNeedCalcRule(isNeedCalcRule());
                    if (isFormRelationGraph) {
                        olapQuerySync.setRelationGraphPointMemberMap(getRelationGraphPointMemberMap());
                    }
                    refreshOlapData(olapQuerySync, allDimMems);
                    // The relation-graph location tips are only raised for the window that starts
                    // at row 0.
                    if (isFormRelationGraph && viewArea.getStartrow() == 0) {
                        String frs = (String) getView().getFormShowParameter()
                                .getCustomParam("reportfloatrows" + getProcessId());
                        if (StringUtils.isEmpty(frs) && !olapQuerySync.isFindRelationGraphPointCell()) {
                            this.getView().showTipNotification(ResManager.loadKDString(
                                    "当前报表数据较多，无法准确定位单元格。", "FixReportProcess_39", "epm-eb-formplugin", new Object[0]));
                        } else {
                            if (olapQuerySync.getRelationGraphAreasStyle() != null)
                                cacheRemarkCol("remarkColRel",
                                        Collections.singletonList(olapQuerySync.getRelationGraphAreasStyle()));
                        }
                    }
                    // The first load skips caching the spread manager.
                    if (!isFirstRefreshData) {
                        //首次加载不缓存
                        cacheSpreadManager();
                    }
                    memPermStyleControl(viewArea);
                } else {
                    // The no-match tip appears only on the first load of the top window.
                    if (isFormRelationGraph && viewArea.getStartrow() == 0 && isFirstRefreshData) {
                        this.getView().showTipNotification(ResManager.loadKDString(
                                "当前页面维的组合下无法匹配到联查数据，请切换页面维成员。", "FixReportProcess_40", "epm-eb-formplugin",
                                new Object[0]));
                    }
                }
            }

            cacheRefreshRows(viewArea);
            hideOrShowMenu();
        } finally {
            // Turning calc rules off lasts for one refresh only; the flag always goes back to
            // true, even on early return or exception.
            setNeedCalcRule(true);
        }
    }

    /**
     * 根据模板筛选  获取要隐藏的行
     */
    protected Set<Integer> hiddenByTemplateFilter(List<FloatRows> floatRows ,OlapQuerySync.ViewArea viewArea ){
        List<Map<String,Set<String>>> templateFilter = new ArrayList<>(16);
        MemberPropCache memberPropCache = getModelPropCache(getModelId());
        IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
        Long bizModel = getTemplateModel().getTemplateBaseInfo().getBizModel();
        ReportDimFilterUtils.resolveFilterMember(getFilterWithFilterAndCentralized() ,
                memberPropCache , modelCacheHelper,
                templateFilter, bizModel ,getCurrentEntityNumber(),  getSpreadManager());

        // No hiding when the feature is off, there is no view, or the resolved filter holds only
        // the single "templateFilter" entry with nothing else.
        if (closeHiddenTotalEmptyRow() || viewArea == null || templateFilter == null || CollectionUtils.isEmpty(templateFilter) ||
                ( templateFilter.size() == 1 && templateFilter.get(0).size() == 1 && templateFilter.get(0).containsKey("templateFilter"))){
            return null;
        }

        // Page cache holds hidden rows computed earlier that lay outside the view at that time.
        // They are handed out as later views scroll over them.
        String needHiddenRow = getPageCache().get("hiddenByTemplateFilter");

        // Without new float results, the cached rows inside the current view are returned, and the
        // rest are written back for later views.
        if (CollectionUtils.isEmpty(floatRows) && kd.bos.dataentity.utils.StringUtils.isNotEmpty(needHiddenRow)){
            Set<Integer> rowIndex = JSONUtils.parse(needHiddenRow, Set.class);
            Set<Integer> collect = rowIndex.stream().filter(x -> x >= viewArea.getStartrow() && x <= viewArea.getEndrow()).collect(Collectors.toSet());
            rowIndex.removeAll(collect);
            if (CollectionUtils.isNotEmpty(rowIndex)){
                getPageCache().put("hiddenByTemplateFilter" , JSONUtils.toString(rowIndex));
            }
            return collect;
        }

        Set<Integer> rowIndex = new HashSet<>(16);
        Set<String> floatNumber = floatRows != null ? floatRows.stream().map(x -> x.getNumber()).collect(Collectors.toSet()) : new HashSet<>(2);
        Set<String> floatSeq = floatRows != null ? floatRows.stream().map(x -> x.getNumber() + "#" + x.getSeq()).collect(Collectors.toSet()) : new HashSet<>(2);
        int colSize = 0;
        int insertCount = 0;
        // With "row" overlap, colSize and insertCount are reset for each area. Otherwise both
        // accumulate across areas in template order, so reordering getAreaRanges changes every
        // computed row.
        boolean colOverLap = "row".equals(FixTemplateProcessHelper.checkRowColOverlapOnAreas(getTemplateModel().getAreaRanges()));
        for (IMultiAreaSetting areaRange : getTemplateModel().getAreaRanges()) {
            if (!colOverLap) colSize += areaRange.getColdims().size();
            else {
                colSize = areaRange.getColdims().size();
                insertCount = 0;
            }
            if (CollectionUtils.isEmpty(areaRange.getFloatInfos())) continue;
            Point absolutePosPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaRange.getAreaRange(), areaRange.getStartPosition());
            if (CollectionUtils.isEmpty(floatRows)) {
                for (MultiAreaSetting.FloatInfo floatInfo : areaRange.getFloatInfos()) {
                    boolean b = ReportDimFilterUtils.floatRowNeedHidden(floatInfo, templateFilter , getTemplateModel() , getProcessId() , getProcessType() ,getSpreadManager() , areaRange.getAreaRangeStart());
                    if (b){
                        for (int i = 0; i <= floatInfo.getRowEnd_offset() - floatInfo.getRow_offset(); i++) {
                            // Row index is the area's absolute y plus the offset inside the float
                            // block, minus colSize, plus rows already inserted above. Example:
                            // y=10, row_offset=2, colSize=3, insertCount=4 with a two-row block
                            // gives rows 13 and 14.
                            rowIndex.add(absolutePosPoint.y + i + floatInfo.getRow_offset() - colSize + insertCount);
                        }
                    }
                }
                continue;
            }
            if (floatNumber.contains(areaRange.getAreaRangeStart())) {
                for (int i = 0; i < areaRange.getFloatInfos().size(); i++) {
                    MultiAreaSetting.FloatInfo floatInfo = areaRange.getFloatInfos().get(i);
                    // Float results are keyed by area start plus "#" plus the block's index in
                    // getFloatInfos. This must match the "number#seq" form built above.
                    if (floatSeq.contains(areaRange.getAreaRangeStart() + "#" + i)) {
                        //浮动过行
                        for (FloatRows floatRow : floatRows) {
                            if (floatRow.getNumber().equals(areaRange.getAreaRangeStart()) && i == floatRow.getSeq()) {
                                if (CollectionUtils.isEmpty(floatRow.getFloatRows())) {
                                    boolean b = ReportDimFilterUtils.floatRowNeedHidden(floatInfo, templateFilter , getTemplateModel() , getProcessId() , getProcessType() ,getSpreadManager() , areaRange.getAreaRangeStart());
                                    if (b){
                                        for (int j = 0; j <= floatInfo.getRowEnd_offset() - floatInfo.getRow_offset(); j++) {
                                            rowIndex.add(absolutePosPoint.y + j + floatInfo.getRow_offset() - colSize + insertCount);
                                        }
                                    }
                                } else {
                                    // Insertion is needed only when the floated row count exceeds
                                    // the template span (end-start). When it does not, insertCount
                                    // is unchanged and later areas are not shifted.
                                    boolean needInsertRow = floatRow.getFloatRows().size() > floatInfo.getRowEnd_offset() - floatInfo.getRow_offset();
                                    if (floatInfo.getRangeType() == 0 && needInsertRow) {
                                        //从下往上浮动 ，模板的第一行到底需要插几行
                                        insertCount += floatRow.getFloatRows().size() - (floatInfo.getRowEnd_offset() - floatInfo.getRow_offset());
                                    } else if (floatInfo.getRangeType() == 1 && needInsertRow) {
                                        //从上往下
                                        insertCount += floatRow.getFloatRows().size() - (floatInfo.getRowEnd_offset() - floatInfo.getRow_offset()) - 1;
                                    }
                                }
                            }
                        }
                    } else {
                        boolean b = ReportDimFilterUtils.floatRowNeedHidden(floatInfo, templateFilter , getTemplateModel() , getProcessId() , getProcessType() ,getSpreadManager() , areaRange.getAreaRangeStart());
                        if (b){
                            for (int j = 0; j <= floatInfo.getRowEnd_offset() - floatInfo.getRow_offset(); j++) {
                                rowIndex.add(absolutePosPoint.y + j + floatInfo.getRow_offset() - colSize + insertCount);
                            }
                        }
                    }
                }
            } else {
                for (MultiAreaSetting.FloatInfo floatInfo : areaRange.getFloatInfos()) {
                    boolean b = ReportDimFilterUtils.floatRowNeedHidden(floatInfo, templateFilter , getTemplateModel() , getProcessId() , getProcessType() ,getSpreadManager() , areaRange.getAreaRangeStart());
                    if (b){
                        for (int i = 0; i <= floatInfo.getRowEnd_offset() - floatInfo.getRow_offset(); i++) {
                            rowIndex.add(absolutePosPoint.y + i + floatInfo.getRow_offset() - colSize + insertCount);
                        }
                    }
                }
            }
        }
        if (CollectionUtils.isNotEmpty(rowIndex)){
            // Only rows inside the current view are returned. The remainder is cached, and the
            // cache entry is rewritten only when some rows remain outside.
            Set<Integer> collect = rowIndex.stream().filter(x -> x >= viewArea.getStartrow() && x <= viewArea.getEndrow()).collect(Collectors.toSet());
            rowIndex.removeAll(collect);
            if (CollectionUtils.isNotEmpty(rowIndex)){
                getPageCache().put("hiddenByTemplateFilter" , JSONUtils.toString(rowIndex));
            }
            return collect;
        }
        return null;
    }

    /**
     * 判断是否需要隐藏合计行
     */
    private Set<Integer> hiddenEmptyTotalFloatRow(List<FloatRows> floatRows, OlapQuerySync.ViewArea viewArea) {
        if (closeHiddenTotalEmptyRow() || viewArea == null) return null;

        if (CollectionUtils.isEmpty(floatRows)){
            // Same paging as the template-filter case, but kept under its own page cache key
            // "needHiddenRow".
            String needHiddenRow = getPageCache().get("needHiddenRow");
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(needHiddenRow)) return null;
            Set<Integer> rowIndex = JSONUtils.parse(needHiddenRow, Set.class);
            Set<Integer> collect = rowIndex.stream().filter(x -> x >= viewArea.getStartrow() && x <= viewArea.getEndrow()).collect(Collectors.toSet());
            rowIndex.removeAll(collect);
            if (CollectionUtils.isNotEmpty(rowIndex)){
                getPageCache().put("needHiddenRow" , JSONUtils.toString(rowIndex));
            }
            return collect;
        }

        // Total-row hiding runs only for a single area or for areas overlapping on columns.
        boolean colOverLap =  getTemplateModel().getAreaRanges().size() == 1 ||
                "col"
                        .equals(
                                FixTemplateProcessHelper.checkRowColOverlapOnAreas(getTemplateModel().getAreaRanges())
                        );

        if (!colOverLap) return null;

        // Stays an empty map when there is no spread manager, so member lookups get a null view.
        Map<String, Long> dimensionViews = Collections.emptyMap();
        if (getSpreadManager() != null){
            dimensionViews = getSpreadManager().getDimemsionViews();
        }
        IModelCacheHelper modelCacheHelper = getModelCacheHelper(getModelId());

        // The report counts as a total report if any page dimension member is missing or is not a
        // leaf. Otherwise hiding applies only when every float block in every area has range type
        // 1.
        boolean isTotalReport = false;
        for (Map.Entry<String, PageViewDimMember> stringStringEntry : ebSpreadManager.getPageViewDims().entrySet()) {
            String dimNumber = stringStringEntry.getKey();
            String memNumber = (stringStringEntry.getValue() != null)? stringStringEntry.getValue().getNumber() : null;
            Member member = modelCacheHelper.getMember(dimNumber, dimensionViews.get(dimNumber), memNumber);
            boolean notLeaf = member == null || !member.isLeaf();
            if (notLeaf) {
                isTotalReport = true;
                break;
            }
        }

        if (!isTotalReport){
            boolean isAllTotalRow = true;
            for (IMultiAreaSetting areaRange : getTemplateModel().getAreaRanges()) {
                if (!isAllTotalRow){
                    break;
                }
                for (MultiAreaSetting.FloatInfo floatInfo : areaRange.getFloatInfos()) {
                    if ( 1 != floatInfo.getRangeType()){
                        isAllTotalRow = false;
                        break;
                    }
                }
            }
            if (!isAllTotalRow)return null;
        }


        int colSize = 0;
        int insertCount = 0;
        Set<Integer> rowIndex = new HashSet<>(16);
        Set<String> floatNumber = floatRows.stream().map(x -> x.getNumber()).collect(Collectors.toSet());
        Set<String> floatSeq = floatRows.stream().map(x -> x.getNumber() + "#" + x.getSeq()).collect(Collectors.toSet());
        for (IMultiAreaSetting areaRange : getTemplateModel().getAreaRanges()) {
            colSize += areaRange.getColdims().size();
            if (CollectionUtils.isEmpty(areaRange.getFloatInfos())) continue;
            // An area with a single float block never contributes rows here. Only areas with two
            // or more blocks can have empty total rows hidden.
            boolean onlyOneFloatInfos =  areaRange.getFloatInfos().size() < 2 ;
            Point absolutePosPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaRange.getAreaRange(), areaRange.getStartPosition());
            if (CollectionUtils.isEmpty(floatRows)) {
                for (MultiAreaSetting.FloatInfo floatInfo : areaRange.getFloatInfos()) {
                    for (int i = 0; i <= floatInfo.getRowEnd_offset() - floatInfo.getRow_offset(); i++) {
                        if (!onlyOneFloatInfos)
                            rowIndex.add(absolutePosPoint.y + i + floatInfo.getRow_offset() - colSize + insertCount);
                    }
                }
                continue;
            }
            if (floatNumber.contains(areaRange.getAreaRangeStart())) {
                for (int i = 0; i < areaRange.getFloatInfos().size(); i++) {
                    MultiAreaSetting.FloatInfo floatInfo = areaRange.getFloatInfos().get(i);
                    if (floatSeq.contains(areaRange.getAreaRangeStart() + "#" + i)) {
                        //浮动过行
                        for (FloatRows floatRow : floatRows) {
                            if (floatRow.getNumber().equals(areaRange.getAreaRangeStart()) && i == floatRow.getSeq()) {
                                if (CollectionUtils.isEmpty(floatRow.getFloatRows())) {
                                    for (int j = 0; j <= floatInfo.getRowEnd_offset() - floatInfo.getRow_offset(); j++) {
                                        if (!onlyOneFloatInfos)
                                            rowIndex.add(absolutePosPoint.y + j + floatInfo.getRow_offset() - colSize + insertCount);
                                    }
                                } else {
                                    boolean needInsertRow = floatRow.getFloatRows().size() > floatInfo.getRowEnd_offset() - floatInfo.getRow_offset();
                                    if (!needInsertRow){
                                        // When fewer rows floated than the template block holds,
                                        // the unused trailing rows are hidden. Example:
                                        // end-start=3 and 2 floated rows hides offsets 2 and 3.
                                        for (int j = floatRow.getFloatRows().size(); j <= floatInfo.getRowEnd_offset() - floatInfo.getRow_offset(); j++){
                                            if (!onlyOneFloatInfos)
                                                rowIndex.add(absolutePosPoint.y + j + floatInfo.getRow_offset() - colSize + insertCount);
                                        }
                                        continue;

                                    }

                                    if (floatInfo.getRangeType() == 0 && needInsertRow) {
                                        //从下往上浮动 ，模板的第一行到底需要插几行
                                        if (!onlyOneFloatInfos)
                                            rowIndex.add(absolutePosPoint.y + floatRow.getFloatRows().size() + floatInfo.getRow_offset() + insertCount - colSize);
                                        insertCount += floatRow.getFloatRows().size() - (floatInfo.getRowEnd_offset() - floatInfo.getRow_offset());
                                    } else if (floatInfo.getRangeType() == 1 && needInsertRow) {
                                        //从上往下
                                        insertCount += floatRow.getFloatRows().size() - (floatInfo.getRowEnd_offset() - floatInfo.getRow_offset()) - 1;
                                    }
                                }
                            }
                        }
                    } else {
                        //没有节点
                        for (int j = 0; j <= floatInfo.getRowEnd_offset() - floatInfo.getRow_offset(); j++) {
                            if (!onlyOneFloatInfos)
                                rowIndex.add(absolutePosPoint.y + j + floatInfo.getRow_offset() - colSize + insertCount);
                        }
                    }
                }
            } else {
                for (MultiAreaSetting.FloatInfo floatInfo : areaRange.getFloatInfos()) {
                    for (int i = 0; i <= floatInfo.getRowEnd_offset() - floatInfo.getRow_offset(); i++) {
                        if (!onlyOneFloatInfos)
                            rowIndex.add(absolutePosPoint.y + i + floatInfo.getRow_offset() - colSize + insertCount);
                    }
                }
            }
        }
        if (CollectionUtils.isNotEmpty(rowIndex)) {
            Set<Integer> collect = rowIndex.stream().filter(x -> x >= viewArea.getStartrow() && x <= viewArea.getEndrow()).collect(Collectors.toSet());
            rowIndex.removeAll(collect);
            if (CollectionUtils.isNotEmpty(rowIndex)) {
                getPageCache().put("needHiddenRow", JSONUtils.toString(rowIndex));
            }
            return collect;
        }
        return null;
    }

    private void memPermStyleControl(OlapQuerySync.ViewArea viewArea) {
        // Style control is skipped while the page cache flag "spreadLockContextIsStop" is the
        // string "true".
        if ("true".equals(getPageCache().get("spreadLockContextIsStop")))return;

        FixSpreadStyleControlContext fixSpreadStyleControlContext = this.getFixSpreadStyleControlContext();

        MemPermStyleController permController = new MemPermStyleController(viewArea, getRefreshedRows());
        permController.controlFix(fixSpreadStyleControlContext);
        this.getspreadContainer().setCellStyle(fixSpreadStyleControlContext.getAreasStyles());
    }

    /**
     * 自动浮动
     *
     * @param viewArea   视图矩形区域
     * @param floatRows 浮动行
     */
    protected void refreshFloatMembers(OlapQuerySync.ViewArea viewArea, List<FloatRows> floatRows) {
        // Nothing to float without a view, a manager, or any float setting on the manager.
        if (viewArea == null || this.getSpreadManager() == null || !this.getSpreadManager().isHasFloat()) return;
        boolean refreshAllAreas = "row"
                .equals(FixTemplateProcessHelper.checkRowColOverlapOnAreas(getTemplateModel().getAreaRanges()));

        AutoFloatHelper autoFloatHelper = new AutoFloatHelper(this.getView() , this.getSpreadManager() , this.getspreadContainer() , this.getTemplateModel());
        // A single area always uses "col". Only multi-area templates ask the helper for the
        // overlap kind.
        String areaOverLap = "col";
        if(getTemplateModel().getAreaRanges().size() > 1){
            areaOverLap = FixTemplateProcessHelper.checkRowColOverlapOnAreas(getTemplateModel().getAreaRanges());
        }
        autoFloatHelper.setFirstRefreshData(isFirstRefreshData);
        autoFloatHelper.setMemberDisplayType(getMemberDisplayType());
        autoFloatHelper.setAreaOverLap(areaOverLap);
        autoFloatHelper.setCurrentEntityMember(getCurrentEntityNumber());
        // The view's row span (endrow - startrow) bounds how many rows the helper floats.
        autoFloatHelper.autoFloatByMember(floatRows , viewArea.getEndrow() - viewArea.getStartrow() , refreshAllAreas);
        //获取刷新和插行的行列
        this.insertedRowCols = autoFloatHelper.getInsertedRowCols();
        this.updatedRowCols = autoFloatHelper.getUpdatedRowCols();
        // On the first data refresh the refreshed-row bookkeeping and manager caching are skipped.
        if ( !isFirstRefreshData ){
            refreshRows = this.getRefreshedRows();
            //修改展开/缩回的视图，如果重刷子项，则删掉刷新过的行，后面直接更新
            if(this.updatedRowCols != null && this.updatedRowCols.size() >0){
                log.info("viewAreaToRefresh: refreshFloatMembers updatedRowCols=" + this.updatedRowCols);
                // Rows rewritten by the float refresh are removed here so the later area refresh
                // does not write them again.
                boolean rowRemoved = refreshRows.removeIf(e -> this.updatedRowCols.contains(e));
                if(rowRemoved){
                    log.info("viewAreaToRefresh: after removing updatedRows, refreshRows=" + refreshRows);
                }
            }

            //插行是叠加的，当前是同一个视图，插行范围只增不减，如果上次新增过插行，并且上次插行在viewArea范围内，这次刷新就不需要了，上次已经刷过
            if(this.insertedRowCols != null){
                // With an empty set the start defaults to 0, so any view ending past row 0 drops
                // every non-null row at or above 0.
                Integer insertRowStart = this.insertedRowCols.stream().min(Integer::compareTo).orElse(0);
                // Inserted rows only grow within the same view. Rows from the first inserted row
                // onward were already refreshed when they were inserted, so they are pruned from
                // refreshRows.
                if(viewArea.getEndrow() > insertRowStart){
                    log.info("viewAreaToRefresh: " + viewArea + " floatMembersInserted start row=" + insertRowStart);
                    boolean rowRemoved = refreshRows.removeIf(e -> e != null && e >= insertRowStart);
                    if(rowRemoved){
                        log.info("viewAreaToRefresh: after removing insertedRows, refreshRows=" + refreshRows);
                    }
                }
            }


            //修改浮动成员 缓存已刷新的行
            cacheSpreadManager();
        }
    }

    /**
     * 初始化报表的manager对象
     */
    protected void initSpreadManager() {
        ITemplateModel templateModel = getTemplateModel();
        IEbSpreadManager ebSpreadManager = new FixSpreadManager();
        // The model must be loaded into the manager before formulas and hyperlinks are set. The
        // manager is published only after all three steps.
        ebSpreadManager.initModelObj(templateModel);
        initFormulaMap(templateModel, ebSpreadManager);
        initOutAreaHyperLink(templateModel , ebSpreadManager);
        //设置manager
        this.setEbSpreadManager(ebSpreadManager);
    }

    public void initFormulaMap(ITemplateModel templateModel, IEbSpreadManager ebSpreadManager) {
        ebSpreadManager.setFormulaMap(TemplateFormulaSettingHelper.getMultiLangFormulaMap(templateModel));
    }

    private void initOutAreaHyperLink(ITemplateModel templateModel, IEbSpreadManager ebSpreadManager) {
        Map<String, Map<String, String>> outAreaHyperLink = new HashMap<>(16);
        // Only the outer map is copied: the manager gets its own key set, while the inner maps are
        // shared with the template model.
        outAreaHyperLink.putAll(templateModel.getOutAreaHyperLink());
        ebSpreadManager.setOutAreaHyperLink(outAreaHyperLink);
    }

    /**
     * 重新创建构建config报表
     */
    protected void rebuildSpreadReportView() {
        IEbSpreadManager ebSpreadManager = buildSpreadManager(false, false);
        this.setEbSpreadManager(ebSpreadManager);
    }

    /**
     * 获取序列化信息并重建报表
     */
    @Override
    protected void invokeSpreadJson() {
        boolean resolveSpread = true;
        String serial = null;
        // A stored serial in eb_exportinfo for this template takes precedence. If there is no
        // record or the serial is empty, the serial is read by getSpreadSerialFromDb.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_exportinfo", "spreadserial",
                new QFilter[]{new QFilter("template", "=", getTemplateId())});
        if (dynamicObject != null) {
            serial = dynamicObject.getString("spreadserial");
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(serial)) {
                resolveSpread = false;
            }
        }

        if (resolveSpread) {
            serial = getSpreadSerialFromDb();
        }

        this.getspreadContainer().rebuildSpread(serial);
        this.getspreadContainer().closeToolbar();
        // The flag is true only when the serial came from the fallback source, which tells the
        // row/column deletion step which serial was used.
        invokeDeleteRowCol(resolveSpread);
    }

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);

		LogStats stats = new LogStats("budget-oper-log : ");
		stats.add(evt.getItemKey());
		try {
			String key = evt.getItemKey();
			switch(key){
				case "btn_close" :
					getView().close();
					break;
				case "btn_save":
					saveReportData();
					setNeedCalcRule(false);
					String booleanStr = getView().getPageCache().get("refresh_boolean_CacheKey");
					// The spread is refreshed when the cache flag is missing, empty or "true". Any
					// other value, such as "false", skips the refresh.
					if(kd.bos.dataentity.utils.StringUtils.isEmpty(booleanStr) || Boolean.parseBoolean(booleanStr)){
                        refreshSpreadAfterSave();
                    }
					// The flag is removed so it applies to this one save only.
					getView().getPageCache().remove("refresh_boolean_CacheKey");
					break;
                case "btn_unit0":
                case "btn_unit2":
                case "btn_unit3":
                case "btn_unit4":
                case "btn_unit6":
                case "btn_unit8": {
                    dataUnitChange(key); //数据单位转换
                    break;
                }
              
                case "show_dimname":
                case "show_dimnumber":
                case "show_dimnamenumber":
                case "btn_showsimname":
                case "btn_showsimnamenum":
                case "btn_showlongnumber":
                case "btn_showlongname":
                case "btn_showlongnamenum":
                case "show_dimnumbername":
                case "btn_shownumsimname":
                case "btn_showlongnumname":{
                    // Order matters. The display type is cached and the dimensions are rebuilt
                    // before names are reset and the manager is cached. Formula cell values are
                    // then replaced using the new type.
                    int memberDisplayType = getMemberDisplayTypeFromBtnKey(key);
                    cacheMemberDisplayType(memberDisplayType);
                    buildSpreadRowColDimension(memberDisplayType,null);
                    resetDimPropertyName();
                    cacheSpreadManager();
                    replaceFormulaCellValue(memberDisplayType);

                    break;
                }
				case "data_update":{
					FormShowParameter formShowParameter = getFormShowParameterForDataUpdate();
					visitDataUpdatePage(formShowParameter);
					break;
				}
			}
		}catch(Exception e) {
			log.error(e.getMessage(),e);
			// The exception is rethrown after logging. The finally block still ends the spread
			// proxy and writes the operation stats on failure.
			throw e;
		} finally {
			endSpreadProxy();
			logger.info(stats.toString());
		}
	}

	@Override
	public void cellClick(SpreadSelector selector) {
		Long modelId = getModelId();
		// In admin mode the method returns before super.cellClick, so no selection handling or
		// menu building happens.
		if(AdminModelUtil.checkAdminModeNeedResult(modelId, getView())){
			return;
		}
		super.cellClick(selector);

		showDimensionInfoOnBottom(selector);

		// These items are dropped on every click and re-added below only when the spread manager
		// has a non-empty process id. Otherwise menus from an earlier cell would stay.
		getspreadContainer().deleteContextMenuItems("clearSelectArea","relQueryExecuteRecord","predictData","olapDataLog");
		showSortMenu(selector);
		IEbSpreadManager spreadManager = getSpreadManager();
		if(null != spreadManager && IDUtils.isNotEmptyLong(spreadManager.getProcessId())) {
			getspreadContainer().addContextMenuItems("clearSelectArea", ResManager.loadKDString("清空数据区域", "BgTaskExecutePlugin_84", "epm-eb-formplugin", new Object[0]), new ContextMenuWorkArea().setViewport(true));

			getspreadContainer().addContextMenuItems("relQueryExecuteRecord", ResManager.loadKDString("联查执行跟踪", "BgTaskExecutePlugin_97", "epm-eb-formplugin", new Object[0]),ExecuteAnalyseUtil.getSubMenus(),new ContextMenuWorkArea().setViewport(true));

			if(PredictParamService.getInstance().isShow(modelId)){
                getspreadContainer().addContextMenuItems("predictData", ResManager.loadKDString("智能预测", "BgTaskExecutePlugin_99", "epm-eb-formplugin", new Object[0]),new ContextMenuWorkArea().setViewport(true));

            }
		}

		showTemplateHyperLink(selector);

		if (canQuickAnalyze()) {
			QuickAnalyzeMenuList quickAnalyzeMenuList = new QuickAnalyzeMenuList(getSpreadManager(), selector, getspreadContainer());
			quickAnalyzeMenuList.displayMenuItems();
		}

    }

	@Override
	public void click(EventObject evt) {
		super.click(evt);
	}

	public void spreadF7Click(int row, int col) {
		SpreadSelector spreadSelector = new SpreadSelector(row, col, 1, 1);
		// The selected cell is stored in the page cache so a later callback can find which cell
		// opened the F7.
		getPageCache().put("spreadF7Click", ObjectSerialUtil.toByteSerialized(spreadSelector));
        AreaInfo areaInfo = getSpreadManager().getAreaInfoByRowCol(row, col);
        // Multi-select is on unless "selectExist" is exactly "true".
        boolean multiSelect = !"true".equals(getPageCache().get("selectExist"));
        openF7Form(areaInfo, multiSelect, getView());
	}

	/**
	 * 标题保护控制器
	 *
	 * */
	@Override
	protected void resolveSpreadLock() {
		// The overridden hook always applies lock styles to the view.
		resolveSpreadLock(true);
	}

    /**
     * 标题保护器控制，updateView 为 false 时只记录被锁定的单元格
     */
    private FixSpreadLockContext resolveSpreadLock(boolean updateView){
        List<ISpreadLockControl> spreadStyleControls = new ArrayList<>(16);
        this.resolveSpreadLockController(spreadStyleControls);

        FixSpreadLockContext controlContext = getFixSpreadContext();
        // Returns null without writing the stop flag when there is no context or spread manager.
        if (controlContext == null || controlContext.getEbSpreadManager() == null){
            return  null;
        }
        controlContext.setFormView(getView());

        boolean spreadLockContextIsStop = false;

        for (ISpreadLockControl style : spreadStyleControls) {
            Stopwatch stopwatch = Stopwatch.createStarted();
            style.controlfix(controlContext);
            log.info("SpreadFixLockControl:{} cost:{}ms", style.getLockKey(),
                    stopwatch.elapsed(TimeUnit.MILLISECONDS));
            // A controller can stop the chain, and the remaining controllers are skipped. The
            // outcome is cached as "true" or "false".
            if(controlContext.isStopcommand()){
                spreadLockContextIsStop = true;
                break;
            }
        }
        this.getPageCache().put("spreadLockContextIsStop", String.valueOf(spreadLockContextIsStop));

        if (controlContext.getAreasStyles().size() > 0){
            if (updateView){
                getspreadContainer().setCellStyle(controlContext.getAreasStyles());
            }else{
                // After a stop, locked cells are not recorded, although the stop flag is still
                // cached.
                if(!spreadLockContextIsStop){
                    for(AreasStyle areasStyle : controlContext.getAreasStyles()){
                        List<CellArea> range = areasStyle.getRange();
                        if(CollectionUtils.isNotEmpty(range)){
                            for(CellArea cellArea : range){
                                int r = cellArea.getR();
                                int rc = cellArea.getRc();
                                int c = cellArea.getC();
                                int cc = cellArea.getCc();
                                // An area with r=2, rc=3, c=1, cc=2 covers rows 2 to 4 and columns
                                // 1 to 2. That adds six keys, "2&1" through "4&2".
                                for(int i = r;i<r+rc;i++) {
                                    for(int j = c;j<c+cc;j++) {
                                        lockedCells.add(i+"&"+j);
                                    }
                                }
                            }
                        }

                    }
                }
            }
        }
        return controlContext;
    }

	/**
	 * 构建单元格的样式及枚举下拉单元格
	 */
	@Override
	public void setCellStyles(){

		List<ISpreadStyleControl> spreadStyleControls = new ArrayList<>(16);
        this.resolveSpreadStyleController(spreadStyleControls);
		FixSpreadStyleControlContext spreadStyleControlContext = getFixSpreadStyleControlContext();
		spreadStyleControlContext.setFormView(getView());
		spreadStyleControls.forEach(stylecontrol -> stylecontrol.controlFix(spreadStyleControlContext));

		if (spreadStyleControlContext.getAreasStyles().size() > 0){
		    getspreadContainer().setCellStyle(spreadStyleControlContext.getAreasStyles());
		}

		if (spreadStyleControlContext.getRowEnumCells().size() > 0){
			// Row and column enum lists go in separate calls. Plain enum cells pass true as the
			// last flag, and F7 enum cells pass false.
			getspreadContainer().setFListCells(spreadStyleControlContext.getRowEnumCells(),true,true);
        }
		if (spreadStyleControlContext.getColEnumCells().size() > 0){
			getspreadContainer().setFListCells(spreadStyleControlContext.getColEnumCells(),true,true);
        }
		if (spreadStyleControlContext.getRowF7EnumCells().size() > 0){
			getspreadContainer().setFListCells(spreadStyleControlContext.getRowF7EnumCells(),true,false);
        }
        if (spreadStyleControlContext.getColF7EnumCells().size() > 0){
        	getspreadContainer().setFListCells(spreadStyleControlContext.getColF7EnumCells(),true,false);
        }

	}

	/**
	 * @param areaInfo
	 * @param isMul    是否多选
	 * @param parentview
	 */
	public void openF7Form(AreaInfo areaInfo, boolean isMul, IFormView parentview) {
		// Without an area or a parent view there is nothing to open, so the call does nothing.
		if (areaInfo == null || parentview == null) {
			return;
		}
		Map<String, Map<String, String>> varValus = null;
		MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
		// 如果是浮动区域，打开特殊的选择界面
		ECell cell = multiAreaManager.getData().getDataSheet().getECellNotAdd(areaInfo.getRelativerow(),
				areaInfo.getRelativecol());

		// 特殊处理常量情况————如果指标单元格设置了枚举常量
		if(cell == null || !cell.isFloatCell()){
			// Cells that are missing or not float cells go to the metric enum path. varValus is
			// still null here; that method resolves the variables itself.
			openMetricEnumF7(areaInfo, varValus, cell);
			return ;
		}

		if (IDUtils.isNotNull(getTaskProcessId())) {
			varValus = ReportVarUtil.getVarValues(getProcessType(), getModelId(), getTaskProcessId(),
					getTemplateModel().getTemplateBaseInfo().getVarBase());
		}
		// The old float area is removed before the new one is stored, so no earlier click's area
		// is left in the cache.
		getPageCache().remove("floatarea");

		// The float area is one row wide and covers the columns after the row partition
		// dimensions. For example, with x_start 0, x_end 10 and 2 row dimensions, c is 2 and cc is
		// 8.
		int r = areaInfo.getRow_start() + areaInfo.getRelativerow();
		int c = multiAreaManager.getAreaRange().getX_start() + multiAreaManager.getRowpartitionDims().size();
		int rc = 1;
		int cc = multiAreaManager.getAreaRange().getX_end() - multiAreaManager.getRowpartitionDims().size();

		CellArea floatarea = new CellArea(r, c, rc, cc);
		getPageCache().put("floatarea", SerializationUtils.serializeToBase64(floatarea));
		UserObject floatCellUserObject = AutoFloatHelper.getFloatCellUserObject(multiAreaManager, areaInfo.getRelativerow(),
				areaInfo.getRelativecol());
		// The float area is already cached at this point; without the float cell's user object no
		// picker is opened.
		if (floatCellUserObject == null) {
			return;
		}
		IRowColDimensionEntry dimensionEntry = (IRowColDimensionEntry) floatCellUserObject
				.get("scope");
		Integer floatSeq = (Integer) floatCellUserObject.get("floatSeq");
		Integer rangeType = (Integer) floatCellUserObject.get("rangeType");
		String dimNumber = dimensionEntry.getDimension().getNumber();

		Dimension dimension = this.getModelCacheHelper().getDimension(dimNumber);
		Long dimensionId = dimension != null ? dimension.getId() : null;
		String memberModel = dimension != null ? dimension.getMemberModel() : null;
		Long modelId = this.getModelId();

		Long viewId = DimensionViewServiceHelper.getViewId(getSpreadManager().getDimemsionViews(), dimNumber,
				multiAreaManager.getAreaIndex());
		// If the sheet has no view for this dimension, the view bound to the template's dataset is
		// used. Dimensions in NoViewDimNums skip this step.
		if (IDUtils.isEmptyLong(viewId) && !View.NoViewDimNums.contains(dimNumber)) {
			IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
			viewId = modelCache.getViewByDataSetAndDimNumber(this.getTemplateModel().getTemplateBaseInfo().getDatasetID(), dimNumber);
		}
		List<QFilter> qFilters = new ArrayList<>(16);
		// Only rangeType 1 starts as "not all leaf". Any other value, or null, starts as true.
		boolean isAllLeafChild = rangeType == null || rangeType != 1;
		Set<IDimensionMember> floatRangeMember = FixSpreadManagerHelper.getFloatRangeMember(dimNumber,
				multiAreaManager.getAreaIndex(), floatSeq, multiAreaManager.getEbSpreadManager());
		for (IDimensionMember dimensionMember : floatRangeMember) {
			boolean isExclude = dimensionMember.getIsExclude();
			// Only included members with the ALL_DETAIL scope count here. A non-leaf member among
			// them forces leaf-only selection.
			if (isExclude || dimensionMember.getScope() != RangeEnum.ALL_DETAIL.getIndex()) {
				continue;
			}
			// 按变量解析成员编码
			if (IDUtils.isNotNull(getTaskProcessId())) {
				// This writes the resolved number back into the range member, so the next loop
				// looks up the same resolved number.
				dimensionMember.setNumber(ReportVarUtil.getRealDimByVar(modelId, dimensionMember.getNumber(), dimNumber, varValus));
			}

			Member member = this.getModelCacheHelper().getMember(dimNumber, viewId, dimensionMember.getNumber());
			if (member != null && !member.isLeaf()) {
				isAllLeafChild = true;
			}
		}
		Set<String> filterNums = null;
		Map<Long, Set<Integer>> memberIdRanges = new HashMap<>(16);
		Map<Long, Set<Integer>> excludeIdRanges = new HashMap<>(16);

		// Builds member id to scope sets, keeping included and excluded members apart. Range
		// members whose number has no cached member are dropped.
		for (IDimensionMember member : floatRangeMember) {
			boolean isExclude = member.getIsExclude();
			member.setNumber(ReportVarUtil.getRealDimByVar(modelId, member.getNumber(), dimNumber, varValus));
			Member m = this.getModelCacheHelper().getMember(dimensionEntry.getDimension().getNumber(), viewId, member.getNumber());
			if (m != null) {
				if (isExclude) {
					Set<Integer> scopeSet = excludeIdRanges.computeIfAbsent(m.getId(), k -> new HashSet<>(16));
					scopeSet.add(member.getScope());
				} else {
					Set<Integer> scopeSet = memberIdRanges.computeIfAbsent(m.getId(), k -> new HashSet<>(16));
					scopeSet.add(member.getScope());
				}
				// With no rangeType, leaf-only stays on only while no included scope expands to a
				// non-leaf member.
				if (rangeType == null && isAllLeafChild && !isExclude) {
					List<Member> members = getModelCacheHelper().getMember(dimNumber, viewId, member.getNumber(), member.getScope());
					Optional<Member> first = members.stream().filter(x -> !x.isLeaf()).findFirst();
					if(first.isPresent()){
						isAllLeafChild = false;
					}
				}
			}
		}
		QFilter memberRangeFilter = MemberF7Utils.getMemberRangeFilter(memberModel, modelId, dimensionId, IDUtils.toLong(viewId), memberIdRanges);
		Set<Long> exMemberIds = MemberF7Utils.getExcludeMemberId(dimNumber, modelId, IDUtils.toLong(viewId), excludeIdRanges);
		// Excluded ids are subtracted from the range. No-view dimensions filter on "id" and view
		// dimensions on "memberid".
		if(memberRangeFilter != null){
			if(CollectionUtils.isNotEmpty(exMemberIds)){
				if (View.NoViewDimNums.contains(dimNumber)) {
					memberRangeFilter.and(new QFilter("id", "not in", exMemberIds));
				} else {
					memberRangeFilter.and(new QFilter("memberid", "not in", exMemberIds));
				}
			}
			qFilters.add(memberRangeFilter);
		}else {
			// With no resolvable range, an "in" on an empty list makes the picker show no members
			// at all, rather than the whole dimension.
			if (View.NoViewDimNums.contains(dimNumber)) {
				qFilters.add(new QFilter("id", "in", Collections.emptyList()));
			} else {
				qFilters.add(new QFilter("memberid", "in", Collections.emptyList()));
			}
		}
		// filterNums stays null (no number restriction) unless the template filter yields at least
		// one member.
		List<Map<String, List<MemberCondition>>> filterMemList = getFilterWithFilterAndCentralized();
		if (CollectionUtils.isNotEmpty(filterMemList)) {
			// 通过模板过滤出来的维度成员编码集合
			MemberPropCache memberPropCache = getModelPropCache(modelId);
			Set<String> filterMember = ReportDimFilterUtils.getFilterMember(filterMemList, memberPropCache, getModelCacheHelper(), dimNumber, getSpreadManager(), getCurrentEntityNumber());
			if (CollectionUtils.isNotEmpty(filterMember)) {
				filterNums = filterMember;
			}
		}

		if (SysDimensionEnum.Account.getNumber().equals(dimensionEntry.getDimension().getNumber())) {
			// Account members are limited to the template's dataset.
			qFilters.add(new QFilter("dataset", "=", this.getTemplateModel().getTemplateBaseInfo().getDatasetID()));
		}
		boolean excludeOrgFilter = SpreadConfigUtils.getFloatReportNeedFilterCurrentEntity();
		// Outside preview, entity members are limited to the current entity and its descendants,
		// matched by the "!"-separated long number prefix. The filter is skipped when the config
		// call returns true.
		if (SysDimensionEnum.Entity.getNumber().equals(dimensionEntry.getDimension().getNumber()) && !this.getIsPreview() && !excludeOrgFilter) {
			qFilters.add(new QFilter("number", "=", getCurrentEntityNumber()).or("longnumber", "like", getCurrentEntityLongNumber() + "!%"));
		}
		// The relation range either seeds filterNums or narrows it by intersection, so it can only
		// reduce the allowed numbers.
		if(checkDimNeedRelationFilter(dimNumber)){
			//筛选行维度与其他维度的关联配置范围
			Set<String> relationMems = getRowDimRelationMemNum(dimNumber);
			if(filterNums == null){
				filterNums = new HashSet<>(relationMems);
			}else{
				filterNums.retainAll(relationMems);
			}
		}
		Set<Long> seletedIds = null;
		boolean isQuickAddNew = false;
		UserObject userObject = getUserObject(multiAreaManager, areaInfo.getRelativerow(), areaInfo.getRelativecol());
		// The member already in the cell is preselected, but only if its number still resolves in
		// this view.
		if (userObject != null) {
			if (userObject.get("number") != null) {
				Member selectedMember = this.getModelCacheHelper().getMember(dimNumber, viewId,
						String.valueOf((Object) userObject.get("number")));
				if (selectedMember != null) {
					seletedIds = Sets.newLinkedHashSet();
					seletedIds.add(selectedMember.getId());
				}
			}
			if (userObject.get("isQuickAddNew") != null
					&& Boolean.parseBoolean(String.valueOf((Object) userObject.get("isQuickAddNew")))) {
				isQuickAddNew = true;
			}
		}

		// 报表粘贴界面，回调给粘贴校验插件
		if ("eb_fixreportpaste".equals(((FormView) parentview).getFormId())) {
			FloatPasteCheckPlugin floatPasteCheckPlugin = null;
			List<IFormPlugin> plugins = parentview.getService(FormViewPluginProxy.class).getPlugIns();
			for (IFormPlugin plugin : plugins) {
				if (plugin instanceof FloatPasteCheckPlugin) {
					floatPasteCheckPlugin = (FloatPasteCheckPlugin) plugin;
					break;
				}
			}
			if (floatPasteCheckPlugin != null) {
				CloseCallBack closeCallBack = new CloseCallBack(floatPasteCheckPlugin, "cellF7");
				String pasteValue = parentview.getPageCache().get("pasteValue");
				String selectedId = parentview.getPageCache().get("selectedId");
				if (pasteValue != null) {
					// The pasted text narrows the list by a "like" match on name.
					qFilters.add(new QFilter("name", "like", "%" + pasteValue + "%"));
				}
				// A selectedId cached on the parent view replaces the cell's preselection. If
				// there is none, the preselection is cleared.
				if (selectedId != null) {
					seletedIds = Sets.newLinkedHashSet();
					seletedIds.add(IDUtils.toLong(selectedId));
				} else {
					seletedIds = null;
				}
				// The paste form always opens as single select, whatever isMul is.
				mulCustomF7(parentview, dimNumber, qFilters, seletedIds, closeCallBack, filterNums, viewId,
						isAllLeafChild, isQuickAddNew, false);
			}
		} else if ("excel".equals(parentview.getPageCache().get("sourceFrom")) && "true".equals(parentview.getPageCache().get("selectExist"))) {
			CloseCallBack closeCallBack = new CloseCallBack(this, "cellF7");
			String pasteValue = parentview.getPageCache().get("pasteValue");
			String selectedId = parentview.getPageCache().get("selectedId");
			if (pasteValue != null) {
				qFilters.add(new QFilter("name", "like", "%" + pasteValue + "%"));
			}
			if (selectedId != null) {
				seletedIds = Sets.newLinkedHashSet();
				seletedIds.add(IDUtils.toLong(selectedId));
			} else {
				seletedIds = null;
			}
			mulCustomF7(parentview, dimNumber, qFilters, seletedIds, closeCallBack, filterNums, viewId, isAllLeafChild,
					isQuickAddNew, isMul);
		} else {
			CloseCallBack closeCallBack = new CloseCallBack(this, "cellF7");
			closeCallBack.setControlKey("cellf7");
			// The default picker opens on this plugin's own view under control key "cellf7".
			mulCustomF7(this.getView(), dimNumber, qFilters, seletedIds, closeCallBack, filterNums, viewId,
					isAllLeafChild, isQuickAddNew, isMul);
		}
	}

	/**
	 * Opens the enum list only when the cell's metric has the ENUM data type. In every other case
	 * nothing is shown.
	 */
	private void openMetricEnumF7(AreaInfo areaInfo, Map<String, Map<String, String>> varValus, ECell cell) {

		// 数据区域之外的单元格不处理
		IEbSpreadManager spreadManager = getSpreadManager();
		MultiAreaManager.ValueArea valueAreaStart = areaInfo.getMultiAreaManager().getValueAreaStart();
		// Columns left of the first data column are header cells, so they never open the enum
		// list.
		if(areaInfo.getRelativecol() + areaInfo.getCol_start() < valueAreaStart.getData_col_start()){
			return;
		}

		String metricNumber = null;

		Integer metricDateType = null;
		// The metric is looked up first in the sheet page dimensions, then in the area page
		// dimensions, then on the cell's row, then on its column. The first match wins.
		if (spreadManager != null) {
			Map<String, PageViewDimMember> pageViewDims = spreadManager.getPageViewDims();
			if (!pageViewDims.isEmpty()) {
				for (Map.Entry<String, PageViewDimMember> stringPageViewDimMemberEntry : pageViewDims.entrySet()) {
					if (stringPageViewDimMemberEntry.getKey().equals(SysDimensionEnum.Metric.getNumber())) {
						metricNumber = stringPageViewDimMemberEntry.getValue().getNumber();
						// 度量如果是枚举值, 需要打开界面列表，而不是数字F7
						metricDateType = spreadManager.getMetricDatatypeMap().get(metricNumber);
						break;
					}
				}
			}
			// 用户可以单独设置指标z轴，要考虑这种情况。
			if(kd.bos.dataentity.utils.StringUtils.isEmpty(metricNumber)){
				Map<String, PageViewDimMember> areaPageViewDims = areaInfo.getMultiAreaManager().getAreaPageViewDims();
				if (!areaPageViewDims.isEmpty()) {
					for (Map.Entry<String, PageViewDimMember> stringPageViewDimMemberEntry : areaPageViewDims.entrySet()) {
						if (stringPageViewDimMemberEntry.getKey().equals(SysDimensionEnum.Metric.getNumber())) {
							metricNumber = stringPageViewDimMemberEntry.getValue().getNumber();
							metricDateType = spreadManager.getMetricDatatypeMap().get(metricNumber);
							break;
						}
					}
				}
			}

			// 指标有可能在行侧，也有可能在列侧
			// 判断一下，是否在行侧
			if(kd.bos.dataentity.utils.StringUtils.isEmpty(metricNumber)){
				Map<String, CellDimMember> colpartitionDimMemsByCol = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
				if(colpartitionDimMemsByCol != null){
					CellDimMember cellDimMember = colpartitionDimMemsByCol.get(SysDimensionEnum.Metric.getNumber());
					if(cellDimMember != null){
						metricNumber = cellDimMember.getDimMemberNumber();
						metricDateType = spreadManager.getMetricDatatypeMap().get(metricNumber);
					}
				}
			}
			if(kd.bos.dataentity.utils.StringUtils.isEmpty(metricNumber)){
				Map<String, CellDimMember> colpartitionDimMemsByCol = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(areaInfo.getRelativecol());
				if(colpartitionDimMemsByCol != null){
					CellDimMember cellDimMember = colpartitionDimMemsByCol.get(SysDimensionEnum.Metric.getNumber());
					if(cellDimMember != null){
						metricNumber = cellDimMember.getDimMemberNumber();
						metricDateType = spreadManager.getMetricDatatypeMap().get(metricNumber);
					}
				}
			}



			if (!kd.bos.dataentity.utils.StringUtils.isEmpty(metricNumber)) {
				if (IDUtils.isNotNull(getTaskProcessId())) {
					varValus = ReportVarUtil.getVarValues(getProcessType(), getModelId(), getTaskProcessId(),
							getTemplateModel().getTemplateBaseInfo().getVarBase());
				}
				String realDimByVar = ReportVarUtil.getRealDimByVar(getModelId(), metricNumber,
						SysDimensionEnum.Metric.getNumber(), varValus);

				// Metric members are looked up with view id 0.
				Member member = this.getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(), 0L, realDimByVar);
				if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(realDimByVar) && member != null && metricDateType != null
						&& MetricDataTypeEnum.getByIndex(metricDateType) == MetricDataTypeEnum.ENUM) {
					// 弹出度量枚举列表界面
					FormShowParameter form = new FormShowParameter();
					form.setFormId("eb_metricenumlist");
					form.getOpenStyle().setShowType(ShowType.Modal);
					form.setCustomParam("memberId", member.getId());
					form.setCustomParam("model", getModelId());

					form.setShowTitle(false);
					// The cell's current value is passed along so the list can show the existing
					// choice.
					if(cell != null && cell.getValue() !=null){
						form.setCustomParam("select", cell.getValue());
					}

					IFormPlugin parentPlugin = getParentPlugin();

					// The close callback goes to the parent plugin, and only when one exists.
					// Without one the list opens with no callback.
					if(parentPlugin != null){
						form.setCloseCallBack(new CloseCallBack(parentPlugin, "enumSelectCloseCallBack"));
					}

					this.getView().showForm(form);

				} else {
					log.info("number:{} ,number{}", realDimByVar, member);
				}
			} else {
				return;
			}
		}
	}

	/**
	 * Returns null instead of throwing when the manager, its data or its sheet is missing, or when
	 * the cell is absent.
	 */
	private UserObject getUserObject(MultiAreaManager multiAreaManager, int realrow, int realcol) {
		if (multiAreaManager == null || multiAreaManager.getData() == null
				|| multiAreaManager.getData().getDataSheet() == null) {
			return null;
		}

		ECell cell = multiAreaManager.getData().getDataSheet().getECellNotAdd(realrow, realcol);
		if (cell != null) {
			return cell.getUserObject();
		}
		return null;
	}

	protected void invokeDeleteRowCol(boolean resolveSpread) {
		// 此处只需要多语字典即可.
		boolean resolveMultiLang = TemplateMultiLangService.getInstance().openMultiLang(getModelId());
		FixReportRowColDeleteHelper.invokeDeleteRowCol(this.getTemplateModel(), this.getSpreadManager(), this.getSpreadContainer(),
				this.getView(), resolveSpread, resolveMultiLang);
	}

	/**
	 * Sets the display flags on the shared spread manager and returns that same instance.
	 */
	private IEbSpreadManager buildSpreadManager(boolean isshowdimnumber, boolean isshowmetricnumber) {
		IEbSpreadManager spreadManager = this.getSpreadManager();
		spreadManager.setShowNumber(isshowdimnumber);
		spreadManager.setShowMetricNumber(isshowmetricnumber);
		// The report is built only when the template has area ranges. The cached variables are set
		// first, so they are in place for the build.
		if (this.templateModel.getAreaRanges() != null && this.templateModel.getAreaRanges().size() > 0) {
			setCacheVar(this.templateModel, SpreadTypeEnum.SPREADTYPE_REPORT.getIndex());
			spreadManager.buildReportManager(this.templateModel);
		}
		return spreadManager;
	}

	/**
	 * Takes the new unit from the last character of the key, so only single-character units can be
	 * chosen here. An empty template unit counts as "0", and choosing the current unit does
	 * nothing.
	 */
	public void dataUnitChange(String key) {
		// 单位变化修改单元格的值
		String dataunit = getTemplateModel().getTemplateBaseInfo().getDataunit();
		if (kd.bos.util.StringUtils.isEmpty(dataunit)) {
			dataunit = "0";
		}
		String changeunit = key.substring(key.length() - 1);
		if (dataunit.equals(changeunit)) {
			return;
		}

		// The new unit is cached before the cells are rescaled. The formula cells, the period
		// distribution panel and the adjustment record page are then refreshed from the new unit.
		cacheDataUnit(changeunit);

		refreshDataWhenUnitChange(dataunit, changeunit, true);

		TemplateFormulaUtil.getInstance().refreshUnitFormulaCell(this.getSpreadContainer(),this.getSpreadManager().getFormulaMap(), changeunit);
		setStatusBarContent("","","");

		PeriodDistributionHelper.changeUnit(this.getParentPlugin(), this, changeunit);

		// The adjustment record details are rebuilt only while that page is open for this process.
		// A failure there is logged and does not undo the unit change.
		if (getPageCache().get("adjPageModel_" + getProcessId()) != null) {
			IFormPlugin parentPlugin = getParentPlugin();
			AbstractFormPlugin plugin = null;
			if (parentPlugin instanceof BgTaskExecutePlugin) {//填报过程重新生成明细
				plugin = (BgTaskExecutePlugin) parentPlugin;
			} else if (parentPlugin instanceof ReportPreparationListPlugin) {//填报列表批量计算后重新生成明细
				plugin = (ReportPreparationListPlugin) parentPlugin;
			}
			try {
				AdjustRecordHelper.showAllRecords(plugin, this, null);
			} catch (Exception e) {
				log.error("error", e);
			}
		}

	}

	/**
	 * The unit is written to both the cached template base info and the template model, so that
	 * either one read later holds the same value.
	 */
	void cacheDataUnit(String changeunit) {
		BgTemplate templateBaseInfo = getTemplateBaseInfo();
		if(templateBaseInfo != null) {
			templateBaseInfo.setDataunit(changeunit); // 模板上的数据单位也要刷新！
			getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateBaseInfo));
		}

		// 模板缓存中的数据单位也要刷新
		getTemplateModel().getTemplateBaseInfo().setDataunit(changeunit);
		cacheTemplateModel();

		// 把变更后的值放到缓存，以供删除批注时调用接口使用（涉及面板间传值）
		if (IDUtils.isNotNull(getProcessId())) {
			getPageCache().put("cacheDataUnit" + getProcessId(), changeunit);
		}
	}

	/**
	 * Rescales the numeric cells of every area by the unit change. When needSendToView is set, it
	 * also sends all changed cells to the view in one batch and then caches the spread manager.
	 */
	private void refreshDataWhenUnitChange(String oldunit, String newunit, boolean needSendToView) {
		// Factor is 10^new / 10^old. For example, old "0" and new "3" gives 1000, and old "3" and
		// new "1" gives 0.01. Both units must parse as non-negative integers, or parseInt or pow
		// throws.
		BigDecimal changebigdecimal = BigDecimal.TEN.pow(Integer.parseInt(newunit)).divide(BigDecimal.TEN.pow(Integer.parseInt(oldunit)));

		Map<String, Pair<Boolean, BigDecimal>> unitSettings = OlapQuerySync.getUnitSettings(getTemplateModel());

		IEbSpreadManager ebSpreadManager = getSpreadManager();
		if (ebSpreadManager == null) {
			return;
		}

		List<MultiAreaManager> multiAreaManagers = ebSpreadManager.getMultiAreaManager();
		List<Map<String, Object>> parameters = new ArrayList<>(16);

		String metricNumberPageView = getMetricNumberFromPageView();
		String metricNumber = null;
		for (MultiAreaManager multiAreaManager : multiAreaManagers) {
			PageViewDimMember pageViewDimMember = multiAreaManager.getAreaPageViewDims().get(SysDimensionEnum.Metric.getNumber());
			String metricNumberAreaPageView = pageViewDimMember == null ? null : pageViewDimMember.getNumber();

			ISheet sheet = multiAreaManager.getData().getDataSheet();
			MultiAreaManager.ValueArea valueStart = multiAreaManager.getValueAreaStart();
			int valueStartRow = valueStart.getRow_start();
			int valueStartCol = valueStart.getCol_start();

			for (int row = sheet.getValueAreaRowStart(); row <= sheet.getRealMaxRows(); row++) {
				Map<String, CellDimMember> rowdims = multiAreaManager.getRowpartitionDimMemsByRow(row);
				if (rowdims == null || rowdims.size() == 0) {
					continue;
				}

				for (int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); col++) {
					Map<String, CellDimMember> coldims = multiAreaManager.getColpartitionDimMemsByCol(col);
					if (coldims == null || coldims.size() == 0) {
						continue;
					}

					// The metric is taken from the page view first, then from the area page view,
					// and last from the row dimensions, falling back to the column dimensions.
					if (metricNumberPageView != null) {
						metricNumber = metricNumberPageView;
					} else if (metricNumberAreaPageView != null) {
						metricNumber = metricNumberAreaPageView;
					} else {
						CellDimMember cellDimMember = rowdims.get(SysDimensionEnum.Metric.getNumber());
						if (cellDimMember == null) {
							cellDimMember = coldims.get(SysDimensionEnum.Metric.getNumber());
						}
						if (cellDimMember instanceof MetricCellDimMember) {
							metricNumber = ((MetricCellDimMember) cellDimMember).getDimMemberNumber();
						}
					}

					if (metricNumber == null) {
						continue;
					}

					ECell cell = sheet.getECellNotAdd(row, col);
					if (cell == null) {
						continue;
					}

					Object value = cell.getValue();
					if (value instanceof Long || value instanceof BigDecimal) {
						Pair<Boolean, BigDecimal> unitSetting = unitSettings.get(metricNumber);
						// A value is scaled unless its metric has a unit setting whose first flag
						// is FALSE. A metric with no setting is scaled.
						if (unitSetting == null || !Boolean.FALSE.equals(unitSetting.p1)) {
							if (value instanceof Long) {
								value = BigDecimal.valueOf(((Long) value).longValue()).divide(changebigdecimal);
							} else if (value instanceof BigDecimal) {
								value = ((BigDecimal) value).divide(changebigdecimal);
							}
						}
					}

					cell.setValue(value);

					if (needSendToView) {
						Map<String, Object> valMap = new HashMap<>(16);
						// The view expects absolute positions, so the value area's start is added
						// to the row and column.
						valMap.put(SpreadProperties.UpdataValueMethod.R.k(), valueStartRow + row);
						valMap.put(SpreadProperties.UpdataValueMethod.C.k(), valueStartCol + col);
						valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
						parameters.add(valMap);
					}
				}
			}
		}

		if (needSendToView) {

			getspreadContainer().updateCellValue(parameters);

			cacheSpreadManager();
		}
	}

	protected Object getSpreadDataModelService() {
		return new FixSpreadJsAction(this,getSpreadKey());
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(new String[]{"toolbarap"});
	}

	@Override
	public String getSpreadKey() {
		return "report";
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String key = closedCallBackEvent.getActionId();

		SpreadSelector selector = getSpreadSelector();
		ebSpreadManager = getSpreadManager();
		if(ebSpreadManager == null){
			return;
		}
		try {
			// The finally block ends the spread proxy on every path inside this switch, including
			// the early returns.
			switch (key) {
				case "cellF7": {
					Object returndata = closedCallBackEvent.getReturnData();
					if(returndata == null){
						return;
					}
					String spreadF7ClickStr = this.getPageCache().get("spreadF7Click");
					// The cell that opened the dialog was cached when it was clicked. It replaces
					// the current selection, which may have moved since.
					if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(spreadF7ClickStr)) {
						selector = (SpreadSelector) ObjectSerialUtil.deSerializedBytes(spreadF7ClickStr);
					}
					AreaInfo areaInfo = ebSpreadManager.getAreaInfoByRowCol(selector.getStartRow(), selector.getStartCol());
					List<Map<String, Object>> updateMembers = new ArrayList<>();
					if (areaInfo != null) {
						List<Member> insertMembers = getMembersFormReturnData(returndata, areaInfo);
						LinkedHashMap<Integer, Member> prevFloatMembers = null;
						// The selected row already takes the first member, so only size - 1 rows
						// are inserted.
						if (insertMembers != null && insertMembers.size() > 1) { //多个时才插入行
							//left、上表达式浮动处理
							insertFloatRows(selector, insertMembers.size() - 1, insertMembers.get(0).getDimension().getNumber(), false, true);
							// Collected after the rows are inserted. The float members to the left
							// of the selected cell are repeated onto every new row below.
							prevFloatMembers = getPrevFloatMembers(areaInfo);
						}
						AutoFloatHelper autoFloatHelper = new AutoFloatHelper(this.getView(), ebSpreadManager, this.getspreadContainer(), this.getTemplateModel());
						autoFloatHelper.setMemberDisplayType(this.getMemberDisplayType());
						autoFloatHelper.setActionType("cellF7"); //调整的位置
						autoFloatHelper.setValueIntoSpreadManager(insertMembers, areaInfo.getMultiAreaManager(), selector.getStartRow(), selector.getStartCol(), true, updateMembers);
						//上表达式浮动处理
						if (prevFloatMembers != null && !prevFloatMembers.isEmpty()) {
							int size = insertMembers.size();
							for (Map.Entry<Integer, Member> entry : prevFloatMembers.entrySet()) {
								List<Member> members = Lists.newArrayListWithExpectedSize(size);
								for (int i = 0; i < size; i++) {
									members.add(entry.getValue());
								}
								// The key is the distance to the left of the selected column. For
								// example, a key of 2 writes into column startCol - 2.
								autoFloatHelper.setValueIntoSpreadManager(members, areaInfo.getMultiAreaManager(), selector.getStartRow(), selector.getStartCol() - entry.getKey().intValue(), true, updateMembers);
							}
						}

						cacheSpreadManager();

						//如果打开了调整记录页面，需要刷新
						if (!updateMembers.isEmpty()) {
							// The changed members are always kept in the adjustment cache. The
							// open record page is told only when it exists for this process.
							AdjustRecordHelper.saveAdjCellsCache(this.getView().getPageId() + "#" + ebSpreadManager.getReportProcessId(), updateMembers);
							if(this.getView().getPageCache().get("adjPageModel_" + this.getProcessId()) != null){
								CommandParam cmd = new CommandParam("bgm_rptpreparation", "eb_adjustrecord", "changeMember", new Object[]{updateMembers});
								this.sendMsg(this.getView(), cmd);
							}
						} 
						return; 
					}else {
						log.error("cellF7 closedCallBack get areInfo is null, selector=" + selector);		
					}
					break;
				}
				case "floatpasteupdate": {
					Object returndata = closedCallBackEvent.getReturnData();
					if(returndata == null){
						return;
					}

					// The return data is a serialized List<FloatPasteInfo> string, not the list
					// itself.
					List<FloatPasteInfo> floatPasteInfos =  (List<FloatPasteInfo>) ObjectSerialUtil.deSerializedBytes((String)returndata);

					// Member properties are reloaded before the paste is applied, so the pasted
					// members resolve against current properties.
					MemberPropCacheService.rebulid(this.getModelId());//加载成员属性到缓存

					Map<String, Set<String>> dimRelationMap = getDimRelationMap();
					for (FloatPasteInfo floatPasteInfo : floatPasteInfos) {
						// The relation cache is dropped when any pasted dimension takes part in a
						// dimension relation.
						if (dimRelationMap.containsKey(floatPasteInfo.getDimNumber())) {
							removeRelationCache();
						}
					}

					floatPasteUpdate(floatPasteInfos);
					break;
				}
				case "insertFloatRows": {
					Integer count = null;
					if (closedCallBackEvent.getReturnData() != null) {
						try {
							// Anything that is not an integer is turned into a KDBizException.
							// Missing return data leaves count as null.
							count = Integer.valueOf(closedCallBackEvent.getReturnData() + "");
						} catch (Exception e) {
							throw new KDBizException(e.getMessage());
						}
					}
					String dimNumber = this.getPageCache().get("floatDimNumber");
					insertFloatRows(selector, count, dimNumber, true, true);
					break;
				}
				case "customSort": {
					Object returnData = closedCallBackEvent.getReturnData();
					if (returnData != null) {
						Map<String, Object> data = (Map<String, Object>) returnData;
						String sortInfo = this.getPageCache().get(getSortInfoKey());
						// The dialog result is used only when it holds exactly the two entries
						// dimList and areaIndex.
						if (data != null && data.size() == 2) {
							List<FixReportSortDiminfoDto> dimList = (List<FixReportSortDiminfoDto>) data.get("dimList");
							String areaIndex = (String) data.get("areaIndex");
							if (CollectionUtils.isNotEmpty(dimList) && kd.bos.dataentity.utils.StringUtils.isNotEmpty(areaIndex)) {
								//原来有数据说明是更新
								if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(sortInfo)) {
									// The sort settings are one JSON map from area index to the
									// sort dimensions of that area. Saving replaces that area's
									// entry.
									Map<String, List<FixReportSortDiminfoDto>> map = SerializationUtils.fromJsonString(sortInfo, Map.class);
									map.put(areaIndex, dimList);
									this.getPageCache().put(getSortInfoKey(), SerializationUtils.toJsonString(map));
								} else { //原来没有数据 说明是新增
									Map<String, List<FixReportSortDiminfoDto>> map = new HashMap<>(16);
									map.put(areaIndex, dimList);
									this.getPageCache().put(getSortInfoKey(), SerializationUtils.toJsonString(map));
								}
								//根据排序方案刷新界面
								refreshBySortChange();
							} else if (CollectionUtils.isEmpty(dimList) && kd.bos.dataentity.utils.StringUtils.isNotEmpty(areaIndex)) {
								//原来有数据说明是全部删除
								if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(sortInfo)) {
									// An empty dimList removes the area's sort. The view is
									// refreshed even when nothing was stored.
									Map<String, List<FixReportSortDiminfoDto>> map = SerializationUtils.fromJsonString(sortInfo, Map.class);
									map.remove(areaIndex);
									this.getPageCache().put(getSortInfoKey(), SerializationUtils.toJsonString(map));	
								}
								//根据排序方案刷新界面
								refreshBySortChange();
							}
						}
					}
					break;
				}
				case "enumSelectCloseCallBack": {
					Object returndata = closedCallBackEvent.getReturnData();
					if (returndata instanceof List) {
						List<String> result = (List<String>) returndata;
						// The selected enum values are stored in the cell as one string joined by
						// ";".
						String join = String.join(";", result);
						String spreadF7ClickStr = this.getPageCache().get("spreadF7Click");
						if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(spreadF7ClickStr)) {
							selector = (SpreadSelector) ObjectSerialUtil.deSerializedBytes(spreadF7ClickStr);
						}
						AreaInfo areaInfo = this.getSpreadManager().getAreaInfoByRowCol(selector.getStartRow(), selector.getStartCol());
						if (areaInfo != null) {
							ECell eCellNotAdd = areaInfo.getMultiAreaManager().getData().getECell(areaInfo.getRelativerow(), areaInfo.getRelativecol());
							if (eCellNotAdd != null) {
								Object oldValue = eCellNotAdd.getValue();
								// Under approval adjustment, the old and new values are recorded
								// in the adjustment cache. Otherwise the cell is only flagged as
								// changed.
								if (ApproveAdjustUtils.getInstance().approveAdjust(getModelId(), getSpreadManager().getReportProcessId(), this.getView(), getApproveBillId())) {
									Map<String, String> memberMap = getMemberMapByCell(eCellNotAdd.getRow() + areaInfo.getRow_start(), eCellNotAdd.getCol() + areaInfo.getCol_start());
									try {
										IModelCacheHelper modelCacheHelper = getSpreadManager().getModelCacheHelper();
										AdjustParam adjustParam = CommonUtils.getAdjustParam(modelCacheHelper.getModelobj().getId());
										Long bizModelId = ebSpreadManager.getBusModelid();
										Long datasetId = ebSpreadManager.getDatasetid();
										Map<String, Long> dimensionViews = ebSpreadManager.getDimemsionViews();
										Map<String, String> dimViewMap = AdjustDecomposeServiceHelper.getDimViewMapFix(dimensionViews, memberMap, modelCacheHelper, areaInfo.getMultiAreaManager().getAreaIndex());
										AdjustServiceHelper.canAdjust(modelCacheHelper, bizModelId, datasetId, dimViewMap, memberMap, adjustParam, getView().getPageCache().get("current_report_status"));
									} catch (KDBizException e) {
										// A rejected adjustment shows the reason and returns
										// before the cell is written.
										getView().showTipNotification(e.getMessage());
										return;
									}
									String jsonKey = JSON.toJSONString(AdjustServiceHelper.removeCustomDimNoneMember(memberMap,getModelCacheHelper()));
									String posStr = ExcelUtils.xy2Pos(eCellNotAdd.getCol() + areaInfo.getCol_start(), eCellNotAdd.getRow() + areaInfo.getRow_start());
									String cacheKey = getView().getPageId() + "#" + getProcessId();
									AdjustRecordHelper.saveAdjCellsCache(cacheKey, posStr, jsonKey, oldValue, join);
									if (this.getView().getPageCache().get("adjPageModel_" + getProcessId()) != null) {
										CommandParam cmd = new CommandParam("bgm_rptpreparation", "eb_adjustrecord", "updateValue", new Object[]{posStr, jsonKey, oldValue, join});
										sendMsg(this.getView(), cmd);
									}
								} else {
									eCellNotAdd.setChangeVal(true);
								}
								eCellNotAdd.setValue(join);
								// The cell gets the "ut" update time, and the sheet is marked as
								// changed, so that the edit is picked up as changed data.
								eCellNotAdd.setUserObject("ut",TimeServiceHelper.now());
								areaInfo.getMultiAreaManager().getData().getDataSheet().setIsdatachanged(true);
								getspreadContainer().updateCellValue2(Collections.singletonList(new ECell(selector.getStartRow(), selector.getStartCol(), join)));
								cacheSpreadManager();
							}
						}
					}
					break;
				}
				default:
					return;
			}
		} finally {
			endSpreadProxy();
		}
	}

	/**
	 * Returns members from float cells left of the selected column in the same row, keyed by their
	 * distance from it. A cell counts only if it has both a value and a "number" user object. The
	 * scan runs from column 0, so the farthest cell comes first. The map is empty when the
	 * selection is in the first column.
	 */
	private LinkedHashMap<Integer, Member> getPrevFloatMembers(AreaInfo areaInfo) {
		LinkedHashMap<Integer,Member> result = new LinkedHashMap<>(16);
		if (areaInfo != null) {
			int relativeRow = areaInfo.getRelativerow(), relativeCol = areaInfo.getRelativecol();
			List<IHeaderInfo> rowHeaders = areaInfo.getMultiAreaManager().getRowHeaders();

			if (relativeCol > 0) {
				ISheet sheet = areaInfo.getMultiAreaManager().getData().getDataSheet();
				Map<String, Long> dimViews = getTemplateModel().getDimemsionViews();
				for (int i = 0; i < relativeCol; i++) {
					ECell eCell = sheet.getECellNotAdd(relativeRow, i);
					if (eCell != null && eCell.isFloatCell()) {
						String memNumber = (String) eCell.getUserObject("number");
						if (eCell.getValue() != null && memNumber != null) {
							// The row headers are indexed by column here, so header i gives the
							// dimension of the float cell in column i.
							IHeaderInfo headerInfo = rowHeaders.get(i);
							if (headerInfo != null) {
								String dimNumber = headerInfo.getNumber();

								Member member = getModelCacheHelper().getMember(dimNumber, DimensionViewServiceHelper.getViewId(dimViews, dimNumber, areaInfo.getMultiAreaManager().getAreaIndex()), memNumber);
								if (member != null) {
									result.put(relativeCol - i, member);
								}
							}
						}
					}
				}
			}
		}
		return result;
	}

    /**
     * Inserts count float rows at the selector's start cell. It does nothing if the selector,
     * count or dimension number is missing, or if the start cell lies in no area.
     */
    private void insertFloatRows(SpreadSelector currentSelector, Integer count,String dimenNumber,boolean cacheSpreadManager, boolean needUpdatUI) {
        if (currentSelector == null || count == null || kd.bos.dataentity.utils.StringUtils.isEmpty(dimenNumber)) {
            return;
        }
        ebSpreadManager = getSpreadManager();
        logger.info("insertFloatRows count=" + count + ",selector=" + currentSelector + ",ebSpreadManager=" + ebSpreadManager + ",dimNumber=" + dimenNumber);
        if (currentSelector == null || ebSpreadManager == null || dimenNumber == null || count == null) {
            return;
        }
        AreaInfo areaInfo = ebSpreadManager.getAreaInfoByRowCol(currentSelector.getStartRow(), currentSelector.getStartCol());
        IModelCacheHelper modelCacheHelper = getModelCacheHelper(ebSpreadManager.getModelobj().getId());
        Dimension timeDim = modelCacheHelper.getDimension(dimenNumber);

        logger.info("insertFloatRows areaInfo = " + (areaInfo == null ? "null" : areaInfo.getMultiAreaManager().getAreaRange()));
        if (areaInfo != null) {
            UserObject userObject = getUserObject(areaInfo.getMultiAreaManager(), areaInfo.getRelativerow(),areaInfo.getRelativecol());
            List<Member> members = Lists.newArrayListWithExpectedSize(count);
            for (int i = 0; i < count; i++) {
				// Only the first new row reuses the number and name stored on the anchor cell.
				// Every other row gets a blank member with id 0, so the inserted rows start empty.
				if(i==0 && userObject!=null && userObject.getUserObject("number")!=null && userObject.getUserObject("name")!=null) {
					Member member = new Member();
	                member.setNumber((String) userObject.getUserObject("number"));
	                member.setName((String) userObject.getUserObject("name"));
	                member.setDimension(timeDim);
	                members.add(member);
				}else {
					Member member = new Member();
	                member.setId(0L);
	                member.setNumber("");
	                member.setName("");
	                member.setDimension(timeDim);
	                members.add(member);
				}
            }

            AutoFloatHelper autoFloatHelper1 = new AutoFloatHelper(getView(), getSpreadManager(), getspreadContainer(), getTemplateModel());
            autoFloatHelper1.setActionType("insertFloatRows");
            autoFloatHelper1.setMemberDisplayType(getMemberDisplayType());
            autoFloatHelper1.setValueIntoSpreadManager(members, areaInfo.getMultiAreaManager(), currentSelector.getStartRow(), currentSelector.getStartCol(), needUpdatUI,false,null);
            // This set holds the rows just inserted. Every cached row index at or below the
            // smallest of them must move down by the set's size.
            Set<Integer> insertedRowCols = autoFloatHelper1.getInsertedRowCols();
            if (CollectionUtils.isNotEmpty(insertedRowCols)) {
                Integer min = Collections.min(insertedRowCols);
                int size = insertedRowCols.size();
                // Row totals and the template filter keep their rows hidden on screen.
                // needHiddenRow and hiddenByTemplateFilter only shift their cached indexes.
                updateCache(min, size, "totalRowHidden", true);
                updateCache(min, size, "needHiddenRow", false);
                String hiddenInfo = getPageCache().get("hiddenRowAndColInfo");
				if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(hiddenInfo)) {
                    Map<String, List<Integer>> map = SerializationUtils
                            .fromJsonString(hiddenInfo, Map.class);
                    if (CollectionUtils.isNotEmpty(map.get("row"))) {
                        List<Integer> row = map.get("row");
						// Rows equal to min move too, because the inserted rows push down the row
						// that was at the insertion point. For example, inserting 2 rows at row 10
						// with row 12 hidden shows row 12 and hides row 14.
						Set<Integer> needUpdate = row.stream().filter(x -> x.intValue() >= min.intValue()).collect(Collectors.toSet());
                        if (CollectionUtils.isNotEmpty(needUpdate)) {
                        	List<Integer> temp = new ArrayList<>(needUpdate.size());
    						// Show the old positions before hiding the new ones. Otherwise a row
    						// that was in both sets, such as row 11 when hidden rows are 10 and 11
    						// and size is 1, would end up visible.
    						getspreadContainer().setRowsVisible(new ArrayList<Integer>(needUpdate), true);
    						row.removeAll(needUpdate);
    						for(Integer integer:needUpdate) {
    							temp.add(Integer.valueOf(integer.intValue()+size));
    						}
    						row.addAll(temp);
    						// Re-hide the whole updated list, not only the shifted rows. Only the
    						// "row" entry is shifted; any column entry in this cache stays as it
    						// was.
    						getspreadContainer().setRowsVisible(row, false);
                            map.put("row", row);
                            getPageCache().put("hiddenRowAndColInfo", JSONUtils.toString(map));
                        }
                    }
                }
				updateCache(min, size, "templateFilter", true);
				updateCache(min, size, "hiddenByTemplateFilter", false);
            }
            if (cacheSpreadManager) {
                cacheSpreadManager();
            }
        }
    }

	/**
	 * Shifts the row indexes cached under the given key by size for every index at or after min,
	 * then writes them back. When needUpdatUI is true, it also shows the old rows first and hides
	 * the new rows second, for the same overlap reason as above. A missing or empty entry is left
	 * untouched.
	 */
	private void updateCache(Integer min, int size, String totalRowHidden2, boolean needUpdatUI) {
		String totalRowHidden = getPageCache().get(totalRowHidden2);
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(totalRowHidden)) {
			Set<Integer> history = (Set<Integer>) JSONUtils.parse(totalRowHidden, Set.class);
			Set<Integer> needUpdate = history.stream().filter(x -> x.intValue() >= min.intValue()).collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(needUpdate)) {
            	if(needUpdatUI) {
            		getspreadContainer().setRowsVisible(new ArrayList<Integer>(needUpdate), true);
            	}
            	List<Integer> temp = new ArrayList<>(needUpdate.size());
				history.removeAll(needUpdate);
				for(Integer integer:needUpdate) {
					temp.add(Integer.valueOf(integer.intValue()+size));
				}
				if(needUpdatUI) {
					getspreadContainer().setRowsVisible(temp, false);
				}
				history.addAll(temp);
                getPageCache().put(totalRowHidden2, JSONUtils.toString(history));
            }
        }
	}

    private void removeRelationCache() {
        Long processId = getProcessId();
        ReportHelper.removeDimMemRelationCache(getView().getPageCache(), processId);
    }

	/**
	 * Each paste position is converted to a point where y is the row and x is the column. The
	 * spread manager is cached once after all infos are applied, not once per info.
	 */
	private void floatPasteUpdate(List<FloatPasteInfo> infos) {
		IModelCacheHelper modelCacheHelperUpdated = getModelCacheHelper(getModelId(), true);
		for(FloatPasteInfo info:infos) {
			Member tempm = modelCacheHelperUpdated.getMember(info.getDimNumber(),  info.getViewId(), info.getNumber());
			Point point = ExcelUtils.pos2Point(info.getPosition());
			AreaInfo areaInfo = ebSpreadManager.getAreaInfoByRowCol(point.y,point.x);
			
			AutoFloatHelper floatHelper = new AutoFloatHelper(getView(), ebSpreadManager, getspreadContainer(), getTemplateModel());
			floatHelper.setMemberDisplayType(getMemberDisplayType());
			floatHelper.setValueIntoSpreadManager(Lists.newArrayList(tempm), areaInfo.getMultiAreaManager(), point.y, point.x, true,null);
		}
		cacheSpreadManager();
	}

	/**
	 * Applies an F7 selection to a spread cell. Cells at or past the data start are value cells;
	 * all other cells are float header cells. endSpreadProxy runs on every exit path, including
	 * the early returns.
	 */
	public void setSpreadF7Item(F7ItemFillBackArgs arg) {
		try {
		    AreaInfo areaInfo = null;
		    if (getSpreadManager() == null || (areaInfo = getSpreadManager().getAreaInfoByRowCol(arg.getR(), arg.getC())) == null) {
		        return;
		    }
			
			MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
			if(arg.getR()>=multiAreaManager.getValueAreaStart().getData_row_start() && arg.getC()>=multiAreaManager.getValueAreaStart().getData_col_start()) {
				// 处理枚举翻译,直接替换掉数值区的内容
				Long id = arg.getId();
				QFilter f = new QFilter("entryid", "=", id);
				// Only entries found in eb_enumvalue are handled in the value area. Any other
				// selection there returns without changing the cell.
				if (QueryServiceHelper.exists("eb_enumvalue", new QFilter[] {f})) {
					// 通过枚举取值，记录审批台账
					ECell cell = multiAreaManager.getData().getECell(areaInfo.getRelativerow(), areaInfo.getRelativecol());
					Object oldValue = cell.getValue();
	                cell.setValue(arg.getName());
	                
	                // 是否需要审批后续调整
					Long modelId = getSpreadManager().getModelobj().getId();
					boolean needApproveAjust = ApproveAdjustUtils.getInstance().approveAdjust(modelId,
							getSpreadManager().getReportProcessId(), getView(), getApproveBillId());
					// When approval adjustment applies, the change is recorded in the adjustment
					// cache instead of being marked as a plain change. If canAdjust rejects it, a
					// tip is shown and the spread manager is not cached.
					if (needApproveAjust) {
	                	Map<String, String> row2Memmap = getMemberMapByCell(cell.getRow() + areaInfo.getRow_start(), cell.getCol() + areaInfo.getCol_start());
	                	try {
	                		IModelCacheHelper modelCacheHelper = getSpreadManager().getModelCacheHelper();
							AdjustParam param = CommonUtils.getAdjustParam(modelId);
							Long bizModelId = ebSpreadManager.getBusModelid();
							Long datasetId = ebSpreadManager.getDatasetid();
							Map<String, Long> dimemsionViews = ebSpreadManager.getDimemsionViews();
							Map<String, String> viewDimemsionMap = AdjustDecomposeServiceHelper.getDimViewMapFix(dimemsionViews, row2Memmap, modelCacheHelper, areaInfo.getMultiAreaManager().getAreaIndex());
							AdjustServiceHelper.canAdjust(modelCacheHelper, bizModelId, datasetId, viewDimemsionMap, row2Memmap, param, getView().getPageCache().get("current_report_status"));
						} catch (KDBizException e) {
							getView().showTipNotification(e.getMessage());
							return;
						}
	                	//去除自定义维度成员的none成员
	                	String jsonKey = JSON.toJSONString(AdjustServiceHelper.removeCustomDimNoneMember(row2Memmap, getModelCacheHelper()));
	                	String posString = ExcelUtils.xy2Pos(cell.getCol() + areaInfo.getCol_start(), cell.getRow() + areaInfo.getRow_start());
	                	// The key pageId#processId must match the one used for the member-change
	                	// records below, so both kinds of change land in the same adjustment
	                	// cache.
	                	String cacheKey = getView().getPageId() + '#' + getProcessId();
	                	AdjustRecordHelper.saveAdjCellsCache(cacheKey, posString, jsonKey, oldValue, arg.getName());
	                	
	    				Object adjPageModel = getView().getPageCache().get("adjPageModel_" + getProcessId());
	    				// The adjustment record page is only notified when its model exists in the
	    				// page cache.
	    				if (adjPageModel != null) {
							CommandParam cmd = new CommandParam("bgm_rptpreparation", "eb_adjustrecord", "updateValue", new Object[] {posString, jsonKey, oldValue, arg.getName()});
							sendMsg(getView(), cmd);
						}
	                	
	                } else {
	    				cell.setChangeVal(true);
	                }
					// 记录本格有变化
					cell.setUserObject("ut", TimeServiceHelper.now());
					areaInfo.getMultiAreaManager().getData().getDataSheet().setIsdatachanged(true);
					
					getspreadContainer().updateCellValue2(Collections.singletonList(new ECell(arg.getR(), arg.getC(),arg.getName())));
					cacheSpreadManager();
			      }
				
				return;
			}
			Map<String, Integer> rowDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getRowHeaders());
			Map<String, Integer> colDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getColHeaders());
			// A float-on value of 0 means the area floats on rows. In that case the dimension
			// comes from the row headers, indexed by the cell's relative column; otherwise it
			// comes from the column headers, indexed by the relative row.
			boolean floatonrow = areaInfo.getMultiAreaManager().getFloatonWhere()==0;
			
			Map<String, Long> dimemsionViews = getSpreadManager().getDimemsionViews();
			
			String dimnumber;
			if(floatonrow) {
				dimnumber =TemplateHelper.getDimNumByPos(rowDimIndex, areaInfo.getRelativecol());
			} else {
				dimnumber = TemplateHelper.getDimNumByPos(colDimIndex, areaInfo.getRelativerow());
			}

			List<Member> members = Lists.newArrayListWithExpectedSize(128);
			if(kd.bos.dataentity.utils.StringUtils.isEmpty(arg.getName()) && kd.bos.dataentity.utils.StringUtils.isEmpty(arg.getNumber())) {
				 // With both name and number empty, members is set to null, which is how the
				 // helper is asked to clear the float cell.
				 members = null;	
			}else {
				 Member member = getModelCacheHelper().getMember(dimnumber, DimensionViewServiceHelper.getViewId(dimemsionViews, dimnumber,areaInfo.getMultiAreaManager().getAreaIndex()), arg.getNumber());
				 // An unknown member number leaves the spread unchanged.
				 if(member == null) return;
				 members.add(member);
			}
	
			IEbSpreadManager spreadManager = getSpreadManager();
			List<Map<String, Object>> updateMembers = new ArrayList<>();
			AutoFloatHelper autoFloatHelper = new AutoFloatHelper(getView(), spreadManager, getspreadContainer(), getTemplateModel());
			autoFloatHelper.setMemberDisplayType(getMemberDisplayType());
			autoFloatHelper.setActionType("cellf7");
			autoFloatHelper.setValueIntoSpreadManager(members, areaInfo.getMultiAreaManager(), arg.getR(), arg.getC(),true,updateMembers);
			
			// The helper fills updateMembers, so it is empty when no member actually changed.
			if(!updateMembers.isEmpty()) {
				AdjustRecordHelper.saveAdjCellsCache(getView().getPageId() + '#' + ebSpreadManager.getReportProcessId(), updateMembers);
				Object adjPageModel = getView().getPageCache().get("adjPageModel_" + getProcessId());
				if (adjPageModel != null) {
					CommandParam cmd = new CommandParam("bgm_rptpreparation", "eb_adjustrecord", "changeMember", new Object[] {updateMembers});
					sendMsg(getView(), cmd);
				}
			}
			cacheSpreadManager();
		}finally {
			endSpreadProxy();
		}
	}

	/**
	 * The model is built only once and then returned as is. It is taken from the page cache, then
	 * from the show parameter, and an empty FixTemplateModel is used when neither holds one.
	 */
	@Override
	public ITemplateModel getTemplateModel() {
		
		if(templateModel != null) return templateModel;
		String template = getPageCache().get("TemplateModel");
		if(kd.bos.dataentity.utils.StringUtils.isEmpty(template)) template = (String) getView().getFormShowParameter().getCustomParam("TemplateModel");
		if(kd.bos.dataentity.utils.StringUtils.isEmpty(template)){
			templateModel = new FixTemplateModel();
		}else{
			templateModel = FixtemplateSerializerUtil.read(template);
            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(getCurrentEntityViewId())) {
                long currentEntityViewId = Long.parseLong(getCurrentEntityViewId());
                Optional<IPageDimensionEntry> optional = templateModel.getPagemembentry().stream().filter(entry -> SysDimensionEnum.Entity.getNumber().equals(entry.getDimension().getNumber())).findFirst();
                // The entity view id overrides the template only when it is positive and the
                // template has an Entity page dimension.
                if (currentEntityViewId > 0 && optional.isPresent()) {
                    templateModel.getDimemsionViews().put(SysDimensionEnum.Entity.getNumber(), currentEntityViewId);
                }
            }
		}
		BgTemplate templateBaseInfo = getTemplateBaseInfo();
		if (templateBaseInfo != null) {
			// A base info that has only a dataset gets its business model resolved from that
			// dataset.
			if (templateBaseInfo.getBizModel() == null && templateBaseInfo.getDatasetID() != null) {
				Long bizModelId = getModelCacheHelper().getBusModelByDataSet(templateBaseInfo.getDatasetID());
				templateBaseInfo.setBizModel(bizModelId);
			}
			templateModel.setTemplateBaseInfo(templateBaseInfo);
		}

		// The changed data unit applies only when a report process is present.
		if (IDUtils.isNotNull(getProcessId())) {
			String changedUnit = getSettingDataUnit();
			if (templateModel.getTemplateBaseInfo() != null
					&& kd.bos.dataentity.utils.StringUtils.isNotEmpty(changedUnit)) {
				templateModel.getTemplateBaseInfo().setDataunit(changedUnit);
			}
		}
		setTemplatePageEntity(templateModel);
		// 应用用户自定义样式
		templateModel.getAreaRanges().forEach(multiAreaSetting -> multiAreaSetting.setUserStyle(getUserStyleFromSysParam(templateModel.getModelId())));
		if (isCentralBill() && CollectionUtils.isNotEmpty(templateModel.getFilterDims())) {
			ApproveBillInfo approveBillInfo = getApproveBillInfo();
			if(approveBillInfo!=null) {
				Set<String> centralRelDimInfo = CentralRelationShotService.getInstance().getCentralRelDimInfo(approveBillInfo.getFid());
				log.info("template filterDim:{} ,central dim:{}",templateModel.getFilterDims(),centralRelDimInfo);
				// For central bills, the filter dimensions covered by the central relation are
				// removed from the model itself.
				templateModel.getFilterDims().removeAll(centralRelDimInfo);
				log.info("after hidden filter:{}",templateModel.getFilterDims());
			}
			
		}
		return templateModel;
	}

	/**
	 * The given model replaces the cached one, so getTemplateModel returns it without rebuilding.
	 */
	@Override
	public void setTemplateModel(ITemplateModel templateModel) {
		this.templateModel = templateModel;
	}

	// 模板信息设置
	private BgTemplate getTemplateBaseInfo(){
		BgTemplate baseInfo = null;
        String templateinfo = getPageCache().get("bgtemplate_info");
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(templateinfo)) {
            templateinfo = (String)this.getView().getFormShowParameter().getCustomParam("bgtemplate_info");
        }
		if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(templateinfo)){
			baseInfo = (BgTemplate) ObjectSerialUtil.deSerializedBytes(templateinfo);
		}
		return baseInfo;
	}

	@Override
	public Long getModelId() {
		Long _modelId = IDUtils.toLong(getPageCache().get("KEY_MODEL_ID"));
		if (IDUtils.isNull(_modelId)) {
			_modelId = IDUtils.toLong(PluginUtils.getCustomParams(getView(), "KEY_MODEL_ID"));
			if (IDUtils.isNotNull(_modelId)) {
				getPageCache().put("KEY_MODEL_ID", _modelId.toString());
			}
		}
		if (IDUtils.isNull(_modelId)) {
			BgTemplate bgTemplate = getTemplateBaseInfo();
			if (bgTemplate != null) {
				_modelId = bgTemplate.getModelID();
			} else {
				_modelId = getTemplateModel().getModelId();
			}
			if (IDUtils.isNotNull(_modelId)) {
				getPageCache().put("KEY_MODEL_ID", _modelId.toString());
			}
		}
		return _modelId;
	}

	/**
	 * This writes to the same key that getTemplateModel reads first. It does nothing before the
	 * model has been built or set.
	 */
	public void cacheTemplateModel() {
		if(templateModel != null) getPageCache().put("TemplateModel", FixtemplateSerializerUtil.toJson(templateModel));
	}

    @Override
    public IEbSpreadManager getSpreadManager() {
        if (this.ebSpreadManager != null) {
            return this.ebSpreadManager;
        }

        String serial = this.getPageCache().getBigObject("spread_mananger_cache_key");
        // Restore only runs when the cached serial contains "areaManager". Otherwise the field
        // stays null and null is returned, so every caller has to handle a missing manager.
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(serial) && serial.contains("areaManager")) {
            ebSpreadManager = FixSpreadManagerSerializerUtil.read(getTemplateId(), serial);
            Long reportProcessId = getProcessId();
            ((FixSpreadManager) ebSpreadManager).setAreaFloatDimEntryMap(() -> {
                String areaFloatSerial = getPageCache().getBigObject("spread_mananger_area_float_cache_key_" + reportProcessId);
                if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(areaFloatSerial)) {
                    return (Map) SerializationUtils.deSerializeFromBase64(areaFloatSerial);
                }
                return Collections.emptyMap();
            });
            if (CollectionUtils.isNotEmpty(this.ebSpreadManager.getMultiAreaManager())) {
                for (MultiAreaManager areaManager : this.ebSpreadManager.getMultiAreaManager()) {
                    areaManager.setSheetSupplier(() -> {
                        try {
                            // This key must match the one written in cacheSpreadManager. For
                            // example, process 1001 and area index 2 give
                            // "spread_mananger_area_data_cache_key_1001_2".
                            String cacheKey = "spread_mananger_area_data_cache_key_" +
                                    reportProcessId + "_" + areaManager.getAreaIndex();
                            String sheetSerial = getPageCache().getBigObject(cacheKey);
                            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(sheetSerial)) {
                                return ObjectMapperCache.getObjectMapper(ESheet.class)
                                        .readValue(sheetSerial, ESheet.class);
                            }
                            // When no sheet was cached for an area, a blank sheet with its value
                            // area starting at row 0, column 0 is returned instead of null.
                            ESheet sheet = new ESheet();
                            sheet.setValueAreaColStart(0);
                            sheet.setValueAreaRowStart(0);
                            return sheet;
                        } catch (Exception e) {
                            log.error(e.getMessage(), e);
                            // Any read failure is logged and rethrown as KDBizException, so a
                            // corrupt cached sheet stops the caller rather than yielding an empty
                            // area.
                            throw new KDBizException("ESheetDeserializer error. " + e.getMessage());
                        }
                    });
                }
            }
        }

        return ebSpreadManager;
    }

    @Override
    public void cacheSpreadManager() {
        this.cacheSpreadManager(false);
    }

    public void cacheSpreadManager(boolean isDefer) {
        // A deferred call only sets the flag. destory then writes the main serial, but not the
        // float dim map or the per-area sheets.
        if (isDefer) {
            this.isCacheSpreadManager = true;
        } else if (this.ebSpreadManager != null) {
            getPageCache().putBigObject("spread_mananger_cache_key", FixSpreadManagerSerializerUtil.toJson(getTemplateId(), ebSpreadManager));
            Long reportProcessId = this.getProcessId();
            Map<String, Map<String, Map<Integer, List<IRowColDimensionEntry>>>> areaFloatDimEntryMap =
                    ((FixSpreadManager) ebSpreadManager).getAreaFloatDimEntryMap(false);
            // The float dim map is stored only when non-null. Otherwise any value cached earlier
            // under this process id is left as it was.
            if (areaFloatDimEntryMap != null) {
                getPageCache().putBigObject("spread_mananger_area_float_cache_key_" + reportProcessId,
                        SerializationUtils.serializeToBase64(areaFloatDimEntryMap));
            }

            if (CollectionUtils.isNotEmpty(this.ebSpreadManager.getMultiAreaManager())) {
                try {
                    for (MultiAreaManager areaManager : this.ebSpreadManager.getMultiAreaManager()) {
                        // Areas with no data or no data sheet are skipped, so any sheet cached
                        // earlier for that area index stays in the page cache.
                        if (areaManager.getData() != null && areaManager.getData().getDataSheet() != null) {
                            String sheetJson = ObjectMapperCache.getObjectMapper(ESheet.class)
                                    .writeValueAsString(areaManager.getData().getDataSheet());
                            String cacheKey = "spread_mananger_area_data_cache_key_" +
                                    reportProcessId + "_" + areaManager.getAreaIndex();
                            getPageCache().putBigObject(cacheKey, sheetJson);
                        }
                    }
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    throw new KDBizException("ESheetSerializer error. " + e.getMessage());
                }
            }
        }
    }

    @Override
    public void destory() {
        super.destory();
        if (this.isCacheSpreadManager) {
            // When the manager is null, null is passed as the cached serial. The flag is reset
            // afterwards whether or not anything was written.
            this.getPageCache().putBigObject("spread_mananger_cache_key",
                    this.ebSpreadManager == null ? null : FixSpreadManagerSerializerUtil.toJson(getTemplateId().longValue(), ebSpreadManager));
        }
        this.isCacheSpreadManager = false;
    }

    @Override
    public Map<String, Long> getDefaultDimMember() {
        return defaultDimMember;
    }

    @Override
    public void setDefaultDimMember(Map<String, Long> defaultDimMember) {
        this.defaultDimMember = defaultDimMember;
        // The entity member id is also kept in the page cache as a string. If the map has no
        // entity entry, an earlier "defaultEntityId" value is not removed.
        if (this.defaultDimMember != null) {
            Long defaultOrgId = this.defaultDimMember.get(SysDimensionEnum.Entity.getNumber());
            if (Objects.nonNull(defaultOrgId)) {
                this.getPageCache().put("defaultEntityId", String.valueOf(defaultOrgId));
            }
        }
    }

    @Override
    public Map<String, String> getCellMember() {
        return cellMember;
    }

    @Override
    public void setCellMember(Map<String, String> cellMember) {
        this.cellMember = cellMember;
    }

    @Override
    public Map<String, QFilter> getExtraQfilter() {
        return extraQfilter;
    }

    @Override
    public void setExtraQfilter(Map<String, QFilter> extraQfilter) {
        this.extraQfilter = extraQfilter;
    }

    public String getDrillthrough_key() {
        return drillthrough_key;
    }

    public void setDrillthrough_key(String drillthrough_key) {
        this.drillthrough_key = drillthrough_key;
    }

    //右键菜单隐藏
    protected List<ContextMenuItemsEnum> getHideContextMenuItems() {
        return Lists.newArrayList(
                ContextMenuItemsEnum.CLEARCONTENTS,
                ContextMenuItemsEnum.INSERTROWS,
                ContextMenuItemsEnum.INSERTCOLUMNS,
                ContextMenuItemsEnum.INSERTROWMANY,
                ContextMenuItemsEnum.INSERTCOLUMNMANY,
                ContextMenuItemsEnum.DELETEROWS,
                ContextMenuItemsEnum.DELETECOLUMNS,
                ContextMenuItemsEnum.INSERTSHEET,
                ContextMenuItemsEnum.DELETESHEET,
                ContextMenuItemsEnum.SORT,
                ContextMenuItemsEnum.SLICERSORTASCEND,
                ContextMenuItemsEnum.SLICERSORTDESCEND,
                ContextMenuItemsEnum.INSERTCOMMENT,
                ContextMenuItemsEnum.RICHTEXT,
                ContextMenuItemsEnum.EDITCOMMENT,
                ContextMenuItemsEnum.DELETECOMMENT,
                ContextMenuItemsEnum.TOGGLECOMMENT,
                ContextMenuItemsEnum.HIDEROWS,
                ContextMenuItemsEnum.UNHIDEROWS,
                ContextMenuItemsEnum.HIDECOLUMNS,
                ContextMenuItemsEnum.UNHIDECOLUMNS,
                ContextMenuItemsEnum.HIDESHEET,
                ContextMenuItemsEnum.UNHIDESHEET,
                ContextMenuItemsEnum.REMOVESLICER,
                ContextMenuItemsEnum.DELETEROWORCOLUMNS,
                ContextMenuItemsEnum.INSERTROWORCOLUMNS
        );
    }

    //工具栏隐藏
    protected List<ToolBarItemsEnum> getHideToolBarItems() {
        return Lists.newArrayList(
                ToolBarItemsEnum.FONTSTYLE,
                ToolBarItemsEnum.FONTDECORATION,
                ToolBarItemsEnum.FOREANDBACKCOLOR,
                ToolBarItemsEnum.CELLSBORDER,
                ToolBarItemsEnum.CLEARCELLS,
                ToolBarItemsEnum.CELLSFORMAT,
                ToolBarItemsEnum.TEXTALIGN,
                ToolBarItemsEnum.TEXTINDENT,
                ToolBarItemsEnum.LOCKCELLS,
                ToolBarItemsEnum.MERGECELLS,
                ToolBarItemsEnum.DATAVALIDATION,
                ToolBarItemsEnum.INSERTROWANDCOL,
                ToolBarItemsEnum.SWITCHVIEW,
                ToolBarItemsEnum.UPLOADFILE,
                ToolBarItemsEnum.VERTICALALIGN
        );
    }

    protected List<Integer> getHideMetricColIndex() {
        return null;
    }

    protected List<Integer> getHideMetricRowIndex() {
        return null;
    }

    protected String getSpreadSerialFromDb() {
        QFilter qFilter = new QFilter("id", "=", getTemplateId());
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "eb_templateentity", "spreadserial", new QFilter[]{qFilter}, null)) {
            // Only the first row for the template id is read. Null means no template row exists,
            // and try-with-resources closes the data set on every path.
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                return row.getString("spreadserial");
            }
            return null;
        }
    }

    protected SpreadLockContext getSpreadContext() {
        return null;
    }

    protected FixSpreadLockContext getFixSpreadContext() {
        return new FixSpreadLockContext(this.getSpreadManager(), this.getTemplateModel());
    }

    @Override
    protected SpreadStyleControlContext getSpreadStyleControlContext() {
        return null;
    }

    protected FixSpreadStyleControlContext getFixSpreadStyleControlContext() {
        FixSpreadStyleControlContext spreadStyleControlContext = new FixSpreadStyleControlContext(this.getSpreadManager(), this.getTemplateModel());
        return spreadStyleControlContext;
    }

    /**
     * 表格锁定控制器
     */
    @Override
    public void resolveSpreadLockController(List<ISpreadLockControl> spreadLockControls) {

        // Built-in controllers are added in this fixed order before any custom ones, so custom
        // controllers always come last in the list.
        spreadLockControls.add(new FixPageViewDimNoLeafController(this.getView()));

        // The approve bill is queried once and shared by the approve-lock and adjust-decompose
        // controllers.
        ApproveBillInfo approveBillInfo = ApproveBillHelper.queryBill(getApproveBillId());

        spreadLockControls.add(new FixTaskFlowLockCellController(this.getView()));
        spreadLockControls.add(new FixApproveNeedLockCellController(getReportProcessId4ApproveLock(), this.getView(), approveBillInfo));
        spreadLockControls.add(new FixNoLeafCellLockController());
        spreadLockControls.add(new RealFixNoLeafCellLockController());
        spreadLockControls.add(new DimRelationLockController(this.getView()));
        spreadLockControls.add(new FixRollCellLockController());
        spreadLockControls.add(new FixDataLockCellLockController());
        spreadLockControls.add(new AdjustDecomposeCellLockController(this.getView(), approveBillInfo));
        spreadLockControls.add(new FixActualChangesLeafCellLockController());
        spreadLockControls.add(new FixMetricCellLockController());

        //自定义锁定控制器
        FormConfig bgm_report_control_fix = FormMetadataCache.getFormConfig("bgm_report_lock_fix");
        // Only enabled plugins are loaded. A class is added only if it directly declares
        // ISpreadLockControl, because getInterfaces does not return interfaces inherited from a
        // superclass. It must also have an accessible no-arg constructor for newInstance.
        bgm_report_control_fix.getPlugins().forEach(p -> {
            try {
                if (p.isEnabled()) {
                    Class<?> aClass = Class.forName(p.getClassName());
                    Class<ISpreadLockControl> iSpreadLockControlClass = ISpreadLockControl.class;
                    Class<?>[] interfaces = aClass.getInterfaces();
                    for (Class<?> anInterface : interfaces) {
                        if (anInterface.equals(iSpreadLockControlClass)) {
                            ISpreadLockControl customControl = (ISpreadLockControl) aClass.newInstance();
                            spreadLockControls.add(customControl);
                        }
                    }
                }
            } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
                logger.error("获取自定义样式控制器失败", e);
            }
        });
    }

    protected void resolveSpreadStyleController(List<ISpreadStyleControl> spreadStyleControls) {
        spreadStyleControls.add(new FixSheetMetricDimStyleController());
        spreadStyleControls.add(new FixEnumMetricCellController());
        //自定义样式控制器
        FormConfig bgm_report_style_fix = FormMetadataCache.getFormConfig("bgm_report_style_fix");
        // Same loading rules as the lock controllers: enabled plugins only, direct
        // ISpreadStyleControl implementations only, each built through its no-arg constructor, and
        // added after the two built-in style controllers.
        bgm_report_style_fix.getPlugins().forEach(p -> {
            try {
                if (p.isEnabled()) {
                    Class<?> aClass = Class.forName(p.getClassName());
                    Class<ISpreadStyleControl> iSpreadLockControlClass = ISpreadStyleControl.class;
                    Class<?>[] interfaces = aClass.getInterfaces();
                    for (Class<?> anInterface : interfaces) {
                        if (anInterface.equals(iSpreadLockControlClass)) {
                            ISpreadStyleControl customControl = (ISpreadStyleControl) aClass.newInstance();
                            spreadStyleControls.add(customControl);
                        }
                    }
                }
            } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
                logger.error("获取自定义样式控制器失败", e);
            }
        });
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        if ("cellf7".equals(e.getKey())) {
            // The "cellf7" control is created per request and forwards its close callback to this
            // plugin.
            e.setControl(new FixReportProcess.CellF7Control(this));
        }
    }

    @Override
    public String getMutexKey() {
        // Returns null when no mutex key has been put in the page cache.
        return getPageCache().get("mutexKey");
    }

    /**
     * Minimal control whose only job is to pass closed-callback events from the cell F7 back to
     * the owning plugin.
     */
    private static class CellF7Control extends Control implements ICloseCallBack {
        private IFormPlugin formPlugin;

        public CellF7Control(IFormPlugin formPlugin) {
            this.formPlugin = formPlugin;
        }

        @Override
        public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
            formPlugin.closedCallBack(closedCallBackEvent);
        }

    }

    @Override
    public Map<String, String> getDimMapping() {
        // The page cache takes precedence over the show parameter. If both are empty, a new empty
        // mutable map is returned.
        String f7serial = this.getPageCache().get("f7_mapping_cache");
        if (f7serial == null) {
            f7serial = (String) this.getView().getFormShowParameter().getCustomParam("f7_mapping_key");
        }
        Map<String, String> dim_f7Key = new HashMap<>(16);
        if (kd.bos.util.StringUtils.isNotEmpty(f7serial)) {
            dim_f7Key = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(f7serial);
        }
        return dim_f7Key;
    }

    @Override
    public boolean beginSaveReportData() {
        IEbSpreadManager ebSpreadManager = this.getSpreadManager();
        // Without a spread manager or any area range, nothing is saved, yet success is shown and
        // true is returned.
        if (ebSpreadManager == null || this.getTemplateModel() == null || this.getTemplateModel().getAreaRanges() == null || this.getTemplateModel().getAreaRanges().isEmpty()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "FixReportProcess_0", "epm-eb-formplugin", new Object[0]));
            return true;
        }
        String dataunit = this.getTemplateModel().getTemplateBaseInfo().getDataunit();
        BigDecimal unit = null;
        // The data unit is a power of ten. For example, "3" gives 10^3 = 1000, while "" or "0"
        // leaves unit null. A non-numeric value throws NumberFormatException and a negative one
        // throws ArithmeticException, both before the try block.
        if (kd.bos.util.StringUtils.isNotEmpty(dataunit) && !"0".equals(dataunit)) {
            int dataUnit = Integer.parseInt(dataunit);
            unit = BigDecimal.TEN.pow(dataUnit);
        }
        try {
            // The modified flag is cleared before saving and stays cleared even if the save below
            // throws.
            this.setModified(false);
            //保存是前先校验表格类型是否是否允许编辑
            resolveSpreadLock(false);
            // resolveSpreadLock must run first so this check sees the current lock state. A fully
            // locked page skips the save but still reports success and returns true.
            if (this.wholePageIsLocked()) {
                //非法保存 不做任何事
                logger.info("wholePageIsLocked " + this.getProcessId());
            } else {
                Map<String, String> pageViewMemberMap = new HashMap<>(16);
                Map<String, PageViewDimMember> pageviewdims = ebSpreadManager.getPageViewDims();

                // Page view dimensions are passed to the save by member number, keyed by
                // dimension.
                for (Map.Entry<String, PageViewDimMember> pageviewdim : pageviewdims.entrySet()) {
                    pageViewMemberMap.put(pageviewdim.getKey(), pageviewdim.getValue().getNumber());
                }
                boolean b = this.doSaveReportData(pageViewMemberMap);
                // When doSaveReportData returns false, no success notice is shown and false is
                // passed back to the caller.
                if (!b) {
                    return b;
                }
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "FixReportProcess_0", "epm-eb-formplugin", new Object[0]));
            return true;
        } catch (KDBizException ex) {
            this.logger.error(ex);
            // Empty dimension members (EB030001) show a tip for 10000 ms, and EB070001 shows the
            // exception message. Both return false without writing an operation log.
            if (ex.getErrorCode().getCode().equals("EB030001")) {
                this.getView().showTipNotification(ResManager.loadResFormat("请检查维度成员数据，维度成员为空，%1", "FixReportProcess_6", "epm-eb-formplugin", new Object[]{ThrowableHelper.getMessage(ex)}), 10000);
                return false;
            } else if (ex.getErrorCode().getCode().equals("EB070001")) {
                this.getView().showTipNotification(ex.getMessage());
                return false;
            } else {
                // Any other business exception is recorded as a failed "save" operation and
                // rethrown wrapped, so the caller sees an exception rather than false.
                MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("报表保存", "FixReportProcess_4", "epm-eb-formplugin");
                MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("OLAP保存失败。", "FixReportProcess_7", "epm-eb-formplugin");
                this.writeLog(null, "save", opNameBridge, opDescBridge, null);
                throw new KDBizException(ResManager.loadResFormat("olap保存失败，%1", "FixReportProcess_8", "epm-eb-formplugin", new Object[]{ThrowableHelper.getMessage(ex)}));
            }
        } catch (Exception e) {
            // Non-business exceptions follow the same path: log, record the failed save operation,
            // then rethrow as KDBizException.
            this.logger.error(e);
            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("报表保存", "FixReportProcess_4", "epm-eb-formplugin");
            MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("OLAP保存失败。", "FixReportProcess_7", "epm-eb-formplugin");
            this.writeLog(null, "save", opNameBridge, opDescBridge, null);
            throw new KDBizException(ResManager.loadResFormat("olap保存失败，%1", "FixReportProcess_8", "epm-eb-formplugin", new Object[]{ThrowableHelper.getMessage(e)}));
        }

    }

    /**
     * 保存时，取消重复合并集合是否存在校验
     */
    private String repeatConfirmAction = "";

    /**
     * 是否需要校验保存重复和保存完整性（数据组合）
     */
    private boolean needCheckRepeatAndComplete = false;

    /**
     * Builds one BGCell for every saveable value cell in every multi-area and groups them by area
     * index. It returns false without saving when the user still has to confirm, leaving the data
     * in the page cache. It returns true after doSave. It throws KDBizException when any enum
     * metric holds a value outside its enumeration, and nothing is saved in that case.
     */
    public boolean doSaveReportData(Map<String, String> pageViewMemberMap) {
        // 模板锁定单元格是否需要保存
        Boolean needSaveTemplateLockCell = (Boolean) CommonUtils.getMetaDataFieldDefaultValue("eb_global_param", "templatelockcellneedsave", ()->false);
        log.info("needSaveTemplateLockCell:{}", needSaveTemplateLockCell);
		BigDecimal unit = null;
		// Default multiplier for numeric values. A metric's own unit replaces it only when its
		// setting has p1 FALSE and a non-null p2.
		BigDecimal templateUnit = OlapQuerySync.getDataUnit(getTemplateModel().getTemplateBaseInfo().getDataunit());
        // 模板：数据单位设置  key:度量编码，p1：true为模板单位 ；p2：单位的数值
        Map<String, Pair<Boolean, BigDecimal>> unitSettings = OlapQuerySync.getUnitSettings(getTemplateModel());
        //有聚合属性的度量
        Set<String> metricNumberHasAgg = MetricUtils.getMetricNumberHasAgg(getModelId());

        IEbSpreadManager ebSpreadManager = getSpreadManager();

        //模板数据集的维度
        Long datasetId = getTemplateModel().getTemplateBaseInfo().getDatasetID();
        List<Dimension> dimensions = getModelCacheHelper().getDimensionList(datasetId);

        List<String> dimNumbers = dimensions.stream().map(BaseCache::getNumber)
                .collect(Collectors.toList());

        //不合法的枚举
        Map<String, Set<Object>> invalidEnumValues = new HashMap<>(16);

        //存放浮动行信息
        List<FloatRows> floatRowsList = new ArrayList<>(16);
        List<Integer> hiddenRow = new ArrayList<Integer>(16);
        List<Integer> hiddenCol = new ArrayList<Integer>(16);
        // Hidden positions are stored as absolute sheet indexes under "row" and "col". They are
        // compared against row + rowStart and col + colStart below, not against area-relative
        // indexes.
        String hiddenInfo = getPageCache().get("hiddenRowAndColInfo");
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(hiddenInfo)) {
            Map<String, List<Integer>> map = (Map<String, List<Integer>>) SerializationUtils.fromJsonString(hiddenInfo, Map.class);
            if (CollectionUtils.isNotEmpty(map.get("row")))//隐藏的行
                hiddenRow = map.get("row");
            if (CollectionUtils.isNotEmpty(map.get("col")))//隐藏的列
                hiddenCol = map.get("col");
        }
        //cell按分区存放
        Map<String, List<BGCell>> partitionDatas = new LinkedHashMap<>(10);
        //重置cell按分区存放
        Map<String, List<BGCell>> partitionResetDatas = new LinkedHashMap<>(10);
        //用户输入的cell-map，判断重复cell使用
        Map<String, BGCell> cellMap = new HashMap<>(128);

        FixReportProcessValidate.Builder processValidate = new FixReportProcessValidate.Builder(this.getView());
        List<MultiAreaManager> multiAreaManagers = getSpreadManager().getMultiAreaManager();
        Map<MembersKey, Long> cellTagKeys = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(multiAreaManagers)) {
            // Cell tag IDs are only loaded when some area floats on rows. Otherwise cellTagKeys
            // stays empty, and the tag re-keying for changed float members is skipped entirely.
            boolean hasFloatAtZero = multiAreaManagers.stream().anyMatch(x -> (x.getFloatonWhere() == 0));
            if (hasFloatAtZero) {
                cellTagKeys = AttachmentHelper.getCellTagKeys(getModelId(), getSpreadManager());
            }
        }
        List<String> dimensionNums = new ArrayList<>(16);
        Map<MembersKey, Long> needUpdateCellTag = new HashMap<>(16);
        Map<String, String> tempMemberKeyMap = new HashMap<>(16);

        if (!cellTagKeys.isEmpty()) {
            Map<String, Integer> dimIndex = AttachmentHelper.getDimIndex(getSpreadManager().getAlldimensionWithMembers());
            Map<String, Integer> stringIntegerMap = AttachmentHelper.sortDimNumByPos(dimIndex);
            // Dimension numbers ordered by position. They fill slots 1..n of the MembersKey arrays
            // built below.
            dimensionNums = new ArrayList<>(stringIntegerMap.keySet());
        }
        for (MultiAreaManager multiAreaManager : getSpreadManager().getMultiAreaManager()) {

            //存放浮行下标，如果遇到添加的浮动行，则 浮动行的标志 + 1
            Integer floatIndex = null;

            MultiAreaManager.ValueArea valueAreaStart = multiAreaManager.getValueAreaStart();

            int rowStart = valueAreaStart.getRow_start();
            int colStart = valueAreaStart.getCol_start();
            String areaIndex = multiAreaManager.getAreaIndex();
            ISheet sheet = multiAreaManager.getData().getDataSheet();
            int floatOnWhere = multiAreaManager.getFloatonWhere();

            Set<String> toDeleteRowCols = multiAreaManager.getToDeleteData();
            Set<String> updatedData = multiAreaManager.getUpdatedData();
            // The loop bounds are widened to cover every "row&col" deletion key. Deleted positions
            // beyond the sheet's current extent are then still visited and written.
            int rows = sheet.getRealMaxRows();
            int cols = sheet.getRealMaxCols();
            if (toDeleteRowCols != null) {
                Iterator<String> itor = toDeleteRowCols.iterator();
                while (itor.hasNext()) {
                    String rcs = itor.next();
                    String[] rc = rcs.split("&");
                    int dRow = Integer.parseInt(rc[0]);
                    int dCol = Integer.parseInt(rc[1]);
                    if (dRow > rows) {
                        rows = dRow;
                    }
                    if (dCol > cols) {
                        cols = dCol;
                    }
                }
            }

            for (int row = sheet.getValueAreaRowStart(); row <= rows; row++) {
                //只有行维度配置了叶子成员，才处理
                Map<String, CellDimMember> rowdims = multiAreaManager.getRowpartitionDimMemsByRow(row);
                //行上的所有单元格
                List<ECell> rowCells = multiAreaManager.getData().getDataSheet().getRow(row);
                //行内存在浮动范围标记的单元格
                if (CollectionUtils.isNotEmpty(rowCells)) {
                    // Each row carrying a "scope" marker advances floatIndex: the first gives 0,
                    // the next 1, and so on. The count runs before the empty-dimension and
                    // hidden-row skips, so skipped rows still advance it. Rows before the first
                    // marker leave it null, and no FloatRows is created for them.
                    Optional<ECell> scope = rowCells.stream().filter(x -> null != x.getUserObject("scope")).findFirst();
                    if (scope.isPresent()) {
                        //增加一个浮动行
                        if (floatIndex == null) {
                            floatIndex = 0;
                        } else {
                            floatIndex += 1;
                        }
                    }
                }
                if (rowdims == null || rowdims.size() == 0) {
                    continue;
                }
                if (hiddenRow.contains(row + rowStart)) {//过滤掉隐藏行
                    continue;
                }

                //已加载的成员D1#M1#P1#Y1
                Map<String, String> updatedDimMembers = new HashMap<>(16);
                Map<String, String> loadedDimMembers = new LinkedHashMap<>(16);
                String dimNumber = null;
                List<String> tempMember = new ArrayList<>(16);
                StringBuilder hisMemberString = new StringBuilder();
                boolean isFloatRow = false;
                boolean isHistory = false;
                boolean isAdd = false;
                List<String> tempDim = new ArrayList<>(16);

                if (0 == floatOnWhere) {
                    for (ECell rowCell : rowCells) {
                        if (rowCell.isFloatCell()) {
                            isFloatRow = true;//存在浮动行
                            Object numberLoaded;
                            if ((numberLoaded = rowCell.getUserObject("numberLoaded")) != null && (dimNumber = (String) rowCell.getUserObject("dimNumber")) != null) {
                                loadedDimMembers.put(dimNumber, (String) numberLoaded);
                                // Records the originally loaded member only when this row was
                                // edited and the member differs from the current one. These
                                // entries drive the reset cells built further down.
                                if (updatedData.contains(String.valueOf(row)) && !numberLoaded.equals(rowCell.getUserObject("number")))
                                    updatedDimMembers.put(dimNumber, (String) numberLoaded);
                            }
                            if (rowCell.getUserObject("number") != null) {
                                String hisVal = (String) rowCell.getUserObject("hisVal");
                                isAdd = rowCell.getUserObject("isAdd") == null ? false : (boolean) rowCell.getUserObject("isAdd");

                                if (StringUtils.isNotEmpty(hisVal)) {
                                    // Members are joined with "_" and the trailing separator is
                                    // cut before use. For example, "A_B_" becomes "A_B".
                                    hisMemberString.append(hisVal).append("_");
                                    isHistory = true;
                                } else {
                                    hisMemberString.append((String) rowCell.getUserObject("number")).append("_");
                                }
                                //记录浮动成员及其维度
                                tempMember.add((String) rowCell.getUserObject("number"));
                                if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(dimNumber)) {
                                    tempDim.add(dimNumber);
                                }
                            }
                        }
                    }
                }

                boolean isEmptyRow = true;
                boolean isAddFloatInfo = false;
                for (int col = sheet.getValueAreaColStart(); col <= cols; col++) {
                    Map<String, CellDimMember> coldims = multiAreaManager.getColpartitionDimMemsByCol(col);
                    if (coldims == null || coldims.size() == 0) {
                        continue;
                    }
                    if (hiddenCol.contains(col + colStart)) {//过滤掉隐藏列
                        continue;
                    }

                    ECell cell = sheet.getECellNotAdd(row, col);
                    boolean isdelete = multiAreaManager.getToDeleteData().contains(row + ebSpreadManager.getDeleteSepar() + col);
                    //行内存在有值的单元格
                    if (isEmptyRow && cell != null && cell.getValue() != null) {
                        isEmptyRow = false;
                    }
                    //添加浮动行信息
                    if (0 == floatOnWhere && !isEmptyRow
                            && !isAddFloatInfo && tempMember.size() > 0 && isFloatRow) {
                        //tempMember保存当前的浮动成员
                        // 如浮动顺序  1#2#3   2#4#5
                        boolean isinclude = false;
                        for (FloatRows floatRows : floatRowsList) {
                            // Float rows are grouped by the pair (float index, area index). A new
                            // FloatRows is created only when no group for that pair exists yet.
                            if (floatRows.getSeq() == floatIndex && floatRows.getNumber().equals(areaIndex)) {
                                FloatRows.FloatRow floatRow = new FloatRows.FloatRow();
                                floatRow.setColItems(tempMember);
                                if (isAdd) {
                                    floatRow.setAdd(isAdd);
                                }
                                //重载历史成员时添加历史成员信息
                                if (isHistory && hisMemberString.length() > 0) {
                                    hisMemberString.setLength(hisMemberString.length() - 1);
                                    floatRow.setHisColItemString(hisMemberString.toString());
                                }
                                floatRows.getFloatRows().add(floatRow);
                                isinclude = true;
                                isAddFloatInfo = true;
                                break;
                            }
                        }
                        if (!isinclude && floatIndex != null) {
                            FloatRows floatRows = new FloatRows(areaIndex, floatIndex, tempDim);
                            FloatRows.FloatRow floatRow = new FloatRows.FloatRow();
                            floatRow.setColItems(tempMember);
                            if (isAdd) {
                                floatRow.setAdd(isAdd);
                            }
                            //重载历史成员时添加历史成员信息
                            if (isHistory && hisMemberString.length() > 0) {
                                hisMemberString.setLength(hisMemberString.length() - 1);
                                floatRow.setHisColItemString(hisMemberString.toString());
                            }
                            List<FloatRows.FloatRow> existingRows = floatRows.getFloatRows();
                            if (existingRows == null) {
                                existingRows = new ArrayList<>(16);
                                existingRows.add(floatRow);
                                floatRows.setFloatRows(existingRows);
                            } else {
                                floatRows.getFloatRows().add(floatRow);
                            }
                            floatRowsList.add(floatRows);
                            isAddFloatInfo = true;
                        }
                    }

                    // Deleted positions are processed even when the cell has no value, so the
                    // removal is written. Property cells are never saved.
                    if ((isdelete || (cell != null && cell.getValue() != null))
                            && !TemplateHelper.checkPropertyCell(cell)) {

                        // When the global parameter is on, only cells in lockedCells are skipped
                        // and the cell-level "l" flag is ignored, so template-locked cells get
                        // saved. The key is the absolute "row&col" position.
                        if (needSaveTemplateLockCell ?
                                lockedCells.contains(rowStart + row + "&" + (colStart + col))
                                :
                                (Boolean.TRUE.equals(cell.getUserObject("l"))
                                        || lockedCells.contains(rowStart + row + "&" + (colStart + col))))
                            continue;//锁定单元格，不需要保存拉
                        //当前行+当前列+多区域的所有维度数据 记录保存单元格
                        BGCell data = new BGCell(new HashMap<>(pageViewMemberMap));

                        String metricNumber = null;
                        MetricDataTypeEnum metricDataTypeEnum = MetricDataTypeEnum.CURRENCY;
                        //选择的全部维度，的维度成员
                        for (Map.Entry<String, PageViewDimMember> pageviewdim : ebSpreadManager.getPageViewDims().entrySet()) {
                            if ("Metric".equals(pageviewdim.getKey())) {
                                metricNumber = pageviewdim.getValue().getNumber();
                                metricDataTypeEnum = MetricDataTypeEnum.getByIndex(getSpreadManager().getMetricDatatypeMap().get(metricNumber));
                            }
                            data.getMemberMap().put(pageviewdim.getKey(), pageviewdim.getValue().getNumber());
                        }
                        //多区域选择的全部维度，的维度成员
                        for (Map.Entry<String, PageViewDimMember> areapageviewdim : multiAreaManager.getAreaPageViewDims().entrySet()) {
                            if ("Metric".equals(areapageviewdim.getKey())) {
                                metricNumber = areapageviewdim.getValue().getNumber();
                                metricDataTypeEnum = MetricDataTypeEnum.getByIndex(getSpreadManager().getMetricDatatypeMap().get(metricNumber));
                            }
                            data.getMemberMap().put(areapageviewdim.getKey(), areapageviewdim.getValue().getNumber());
                        }

                        //设置维度成员
                        boolean needContinue = false;
                        for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry : rowdims.entrySet()) {
                            CellDimMember cellDimMember = stringCellDimMemberEntry.getValue();
                            String memNumber;

                            if (cellDimMember == null || kd.bos.dataentity.utils.StringUtils.isEmpty(cellDimMember.getDimMemberNumber())) {
                                //未设置维度，是否为已删除的浮动成员
                                if (isdelete && (memNumber = loadedDimMembers.get(stringCellDimMemberEntry.getKey())) != null) {

                                } else {
                                    needContinue = true;
                                    break;
                                }
                            } else {
                                memNumber = cellDimMember.getDimMemberNumber();
                            }

                            if (cellDimMember instanceof MetricCellDimMember) {
                                metricNumber = cellDimMember.getDimMemberNumber();
                                metricDataTypeEnum = MetricDataTypeEnum.getByIndex(((MetricCellDimMember) cellDimMember).getDatatype() + "");
                            }
                            data.getMemberMap().put(stringCellDimMemberEntry.getKey(), memNumber);
                        }
                        if (needContinue) {
                            continue;
                        }

                        for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry : coldims.entrySet()) {
                            CellDimMember cellDimMember = stringCellDimMemberEntry.getValue();
                            if (cellDimMember == null) {
                                needContinue = true;
                                break;
                            }

                            if (cellDimMember instanceof MetricCellDimMember) {
                                metricNumber = cellDimMember.getDimMemberNumber();
                                metricDataTypeEnum = MetricDataTypeEnum.getByIndex(((MetricCellDimMember) cellDimMember).getDatatype() + "");
                            }
                            data.getMemberMap().put(stringCellDimMemberEntry.getKey(), cellDimMember.getDimMemberNumber());
                        }
                        if (needContinue) {
                            continue;
                        }

                        // Blank members can still come from page views or column dims. Such a cell
                        // is never saved.
                        if(data.getMemberMap().values().stream().anyMatch(kd.bos.dataentity.utils.StringUtils::isBlank)){
                            //包含空成员的单元格不保存
                            continue;
                        }

                        List<BGCell> datas = partitionDatas
                                .computeIfAbsent(areaIndex, k -> new ArrayList<>(16));
                        // The cell is added before its value is set. The list holds the same
                        // object, so the setValue and deduplication below still apply to it.
                        datas.add(data);

                        Object value = cell.getValue();
						// Only BigDecimal values are scaled. For example, 12.5 entered with a unit
						// of 10000 is stored as 125000.
						if (value instanceof BigDecimal) {
                            //默认模板单位
							unit = templateUnit;
							Pair<Boolean, BigDecimal> unitSetting = unitSettings.get(metricNumber);
							if (unitSetting != null &&
									Boolean.FALSE.equals(unitSetting.p1) &&
									unitSetting.p2 != null) {
								unit = unitSetting.p2;
							}
							if (unit != null) {
								BigDecimal bigDecimal = (BigDecimal) value;
								value = bigDecimal.multiply(unit);
							}
						}

                        //判断枚举是否有效
                        if (metricDataTypeEnum == MetricDataTypeEnum.ENUM && value != null && !checkEnumValueIsValid(metricNumber, value)) {
                            Set<Object> invalids = invalidEnumValues.computeIfAbsent(metricNumber, f -> new HashSet<>(16));
                            invalids.add(value);
                        }

                        //判断日期类型数据是否合法
                        if (metricDataTypeEnum == MetricDataTypeEnum.DATE && value != null) {
                            checkDataIsDate(value);
                        }

                        data.setValue(value);

                        data.setUpdateTime(IDUtils.toLong(cell.getUserObject("ut")));
                        //合并集成
                        data.setMi("true".equals(cell.getUserObject("mi", "false")));

                        String cellKey = data.getKey2(dimensions);
                        // The same dimension combination can appear in more than one place on the
                        // sheet, and the newer update time wins. An older duplicate takes over the
                        // newer value, time and mi flag, so every entry for that key carries the
                        // same data. With equal times each cell keeps its own value, and the map
                        // keeps the first one.
                        BGCell otherCell = cellMap.computeIfAbsent(cellKey, k -> data);
                        if (otherCell.getUpdateTime() > data.getUpdateTime()) {
                            data.setValue(otherCell.getValue());
                            data.setUpdateTime(otherCell.getUpdateTime());
                            data.setMi(otherCell.isMi());

                        } else if (otherCell.getUpdateTime() < data.getUpdateTime()) {
                            cellMap.put(cellKey, data);
                        }

                        if (updatedDimMembers.size() > 0) {
                            // The reset cell carries the current members with the edited float
                            // dimensions put back to their loaded members, and no value is
                            // assigned to it here. It is kept only if no user-entered cell has the
                            // same key.
                            BGCell toResetData = new BGCell(new HashMap<>(data.getMemberMap()));
                            toResetData.setMi(data.isMi());
                            updatedDimMembers.forEach((k, v) -> {
                                //保存将数据维度成员设置为原来的数据
                                String s = toResetData.getMemberMap().put(k, v);
                            });
                            //修改用户重置维度的值时，单元ID也保持一致
                            if (!cellTagKeys.isEmpty() && CollectionUtils.isNotEmpty(dimensionNums)) {
                                Map<String, String> memberMap = data.getMemberMap();
                                // Slot 0 is left null and members fill slots 1..n in dimensionNums
                                // order. The lookup only matches keys in cellTagKeys built with
                                // this same layout.
                                Object[] values = new Object[dimensionNums.size() + 1];
                                tempMemberKeyMap.clear();
                                for (Map.Entry<String, String> entry : data.getMemberMap().entrySet()) {
                                    if (updatedDimMembers.containsKey(entry.getKey())) {
                                        tempMemberKeyMap.put(entry.getKey(), updatedDimMembers.get(entry.getKey()));
                                    } else {
                                        tempMemberKeyMap.put(entry.getKey(), entry.getValue());
                                    }
                                }
                                // 把成员放在 Object[] 中
                                for (int i = 0; i < dimensionNums.size(); i++) {
                                    String member = tempMemberKeyMap.get(dimensionNums.get(i));
                                    values[i + 1] = member;
                                }
                                MembersKey membersKey = new MembersKey(values);
                                // 通过成员的key 获取单元ID
                                Long cellTagId = cellTagKeys.get(membersKey);

                                if (IDUtils.isNotNull(cellTagId)) {
                                    for (int i = 0; i < dimensionNums.size(); i++) {
                                        String member = memberMap.get(dimensionNums.get(i));
                                        values[i + 1] = member;
                                    }
                                    membersKey = new MembersKey(values);

                                    needUpdateCellTag.put(membersKey, cellTagId);
                                }

                            }

                            List<BGCell> resetDatas = partitionResetDatas.computeIfAbsent(areaIndex, k -> new ArrayList<>(16));
                            resetDatas.add(toResetData);
                        }
                    }
                }

                if (loadedDimMembers.size() > 0) {
                    Collection<String> values = loadedDimMembers.values();
                    StringJoiner joiner = new StringJoiner("#");
                    values.forEach(joiner::add);
                }
            }

            //是否由 点击保存单元格触发
            if ((0 == floatOnWhere) && ("true".equals(getView().getPageCache().get("isFromItemClickSave")) || needCheckRepeatAndComplete)) {
                processValidate.multiAreaManager(multiAreaManager)
                        .refreshedRows(getRefreshedRows())
                        .build().validate();
            }
            // The changed flag is cleared for each area as it is processed. This happens before
            // the enum check below can throw.
            multiAreaManager.getData().getDataSheet().setIsdatachanged(false);
        }

        //检查非法枚举
        if (!invalidEnumValues.isEmpty()) {
            StringBuilder stringBuilder = new StringBuilder();
            for (Map.Entry<String, Set<Object>> entry : invalidEnumValues.entrySet()) {
                stringBuilder.append(ResManager.loadResFormat("%1不在度量枚举%2范围内。",
                        "FixReportProcess_42", "epm-eb-formplugin", entry.getValue(), entry.getKey()));
            }

            throw new KDBizException(stringBuilder.toString());
        }

        //合并集成
        boolean canMergerIntegration = MergerIntegrationUtils.canMergerIntegration(getSpreadManager(), getView());

        //对于未覆盖全部CellDatas的重置数据，将未被覆盖的data保留下来
        partitionDatas.forEach((partition, partitionCells) -> {
            List<BGCell> partitionResets = partitionResetDatas.get(partition);
            if (CollectionUtils.isNotEmpty(partitionResets)) {
                Map<String, List<BGCell>> userInputDatas = partitionCells.stream().collect(Collectors.groupingBy(e -> e.getKey2(dimensions)));
                partitionResets.removeIf(e -> userInputDatas.containsKey(e.getKey2(dimensions)));

                if (CollectionUtils.isNotEmpty(partitionResets) && canMergerIntegration) {
                    for (BGCell resetData : partitionResets) {
                        // Only metrics with an aggregation attribute that are not already flagged
                        // mi are checked. The result is cached per metric in mergerIntegrationMap,
                        // so each metric is evaluated once.
                        if (metricNumberHasAgg.contains(resetData.getMemberMap().get(SysDimensionEnum.Metric.getNumber())) && !resetData.isMi()) {
                            //按度量缓存是否可合并集成
                            String metricMember = resetData.getMemberMap().get(SysDimensionEnum.Metric.getNumber());
                            Boolean mergerIntergation = mergerIntegrationMap.computeIfAbsent(metricMember, k -> MergerIntegrationUtils.canMergerIntegration(getSpreadManager(), metricMember, getView()));
                            resetData.setMi(mergerIntergation);
                        }
                    }
                }
                //有值的单元格 是否要将单元 进行mi赋值
                if (CollectionUtils.isNotEmpty(partitionCells) && canMergerIntegration) {
                    for (BGCell cellData : partitionCells) {
                        if (metricNumberHasAgg.contains(cellData.getMemberMap().get(SysDimensionEnum.Metric.getNumber())) && !cellData.isMi()) {
                            //按度量缓存是否可合并集成
                            String metricMember = cellData.getMemberMap().get(SysDimensionEnum.Metric.getNumber());
                            Boolean mergerIntergation = mergerIntegrationMap.computeIfAbsent(metricMember, k -> MergerIntegrationUtils.canMergerIntegration(getSpreadManager(), metricMember, getView()));
                            cellData.setMi(mergerIntergation);
                        }
                    }
                }

                // Runs only when the partition had reset cells. Partitions without them keep just
                // the user-entered cells.
                partitionCells.addAll(partitionResets);
            }
        });

        FixReportProcessValidate build = processValidate.build();
        // 合并重复保存单元，如果存在重复合并集合，提示用户进行保存并取消
        build.joinerRepeatHandler();

        boolean confirmed = build.isFromItemClickSave(repeatConfirmAction, needCheckRepeatAndComplete);
        if (!confirmed) {
            // Without confirmation, the three collections are serialized into the page cache under
            // fixed keys and the method returns false. They can then be saved after the user
            // confirms, without rebuilding them from the sheet.
            getPageCache().put("confirm_save_cell_data_CacheKey", SerializationUtils.serializeToBase64(partitionDatas));
            getPageCache().put("confirm_save_float_member_CacheKey", SerializationUtils.serializeToBase64(floatRowsList));
            //保存 对应的单元ID
            getPageCache().put("confirm_save_cell_tag_CacheKey", SerializationUtils.serializeToBase64(needUpdateCellTag));

            return false;
        }

        //最终保存处理
        this.doSave(floatRowsList, partitionDatas, needUpdateCellTag);

        return true;
    }

    /**
     * 保存数据
     *
     * @param floatRowsList
     * @param partitionDatas
     * @param needUpdateCellTag
     */
    private void doSave(List<FloatRows> floatRowsList, Map<String, List<BGCell>> partitionDatas, Map<MembersKey, Long> needUpdateCellTag) {

        //保存浮动行配置 维度成员组合信息
        this.saveFloatInfo(floatRowsList);

        // Float area info is stored before the cells go to OLAP. Attachment tags are updated
        // after.
        saveToOlap(partitionDatas);

        if (!needUpdateCellTag.isEmpty()) {
            Map<String, String> dimMemberInfoMap = new HashMap<>(16);
            // Rewrites the members key of existing attachment rows so they follow the saved cells.
            String updateDetailSql = "update t_eb_reportattachment set fmodifytime= ?, fmodifierid=?, fmemberskey=? where fid=?";
            List<Object[]> updateParameters = new ArrayList<>(16);
            Long datasetId = getTemplateModel().getTemplateBaseInfo().getDatasetID();
            List<Dimension> dimensions = getModelCacheHelper().getDimensionList(datasetId);
            List<String> dimNumbers = dimensions.stream().map(BaseCache::getNumber).collect(Collectors.toList());
            Map<String, Integer> dimIndex = AttachmentHelper.getDimIndex(getSpreadManager().getAlldimensionWithMembers());
            List<String> dimensionNums = new ArrayList<>(AttachmentHelper.sortDimNumByPos(dimIndex).keySet());
            for (Map.Entry<MembersKey, Long> membersKeyLongEntry : needUpdateCellTag.entrySet()) {
                MembersKey key = membersKeyLongEntry.getKey();
                for(int i=0; i <dimensionNums.size();i++){
                    String dimNumber = dimensionNums.get(i);
                    // The key is read from slot i+1, so slot 0 of the members key is never used.
                    // Dimension i in position order must line up with key slot i+1, or members get
                    // stored under the wrong dimension.
                    String key1 = key.getKeys()[i+1];
                    dimMemberInfoMap.put(dimNumber,key1);
                }
                // Members are reordered by dataset dimension order and then by key before being
                // serialized.
                Map<String, String> result = AttachmentHelper.sortDimByDataSet(dimMemberInfoMap, dimNumbers);
                result = AttachmentHelper.sortDimNumByKey(result);
                // Parameter order must match the placeholders. The map value is the attachment
                // fid.
                updateParameters.add(new Object[]{TimeServiceHelper.now(), UserUtils.getUserId(), SerializationUtils.toJsonString(result), membersKeyLongEntry.getValue()});
            }
            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(updateParameters)) {
                DB.executeBatch(BgBaseConstant.epm, updateDetailSql, updateParameters);
            }
        }

        // Same cache key as the adjust cache read during saveToOlap. Clearing it stops the next
        // save from reusing these adjust entries.
        AdjustRecordCacheHelper.clearCache(getView().getPageId() +"#"+ getProcessId());
    }

    /**
     * 保存电子表格浮动区域信息
     *
     * @param floatRowsList
     */
    private void saveFloatInfo(List<FloatRows> floatRowsList) {
        // Skips only when the list is empty and this is an import. An empty list from a normal
        // save is still stored.
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(floatRowsList) && isImportData()) {// 导入数据且无浮动区域信息时不保存
            return;
        }
        Long taskProId = this.getCurrentReportId();
        String pageMembersKey = this.getPageMembersKey();
        QFilter filter = new QFilter("reportid", "=", taskProId);
        filter.and(new QFilter("memberkey", "like",
                pageMembersKey));
        DynamicObject dynamicObject;
        boolean exists = QueryServiceHelper.exists("eb_reportfloatmember", filter.toArray());

        if (exists) {
            dynamicObject = BusinessDataServiceHelper.loadSingle("eb_reportfloatmember",
                    "id,creater,createdate,reportid,modifier,modifydate,floatmemberinfo,memberkey", filter.toArray());
        } else {
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_reportfloatmember");
            dynamicObject.set("creater", UserUtils.getUserId());
            dynamicObject.set("createdate", TimeServiceHelper.now());
            dynamicObject.set("modelid", getModelId());
            dynamicObject.set("reportid", taskProId);
        }
        // Duplicates are removed before merging with history, because the merges look rows up by
        // equality.
        this.distinctFloatMember(floatRowsList);

        // 调整和导入功能单独处理
        if ("false".equals(getPageCache().get("isFromItemClickSave"))) {
            // 手动导入功能处理
            this.importHandleHistorySortInfo(floatRowsList);
        } else {
            // 影响全局的操作需要使用历史排序信息
            // 设置了过滤
            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(getFilterWithFilterAndCentralized())
                    && reportHasFilter()) {
                // The result replaces the list to be stored. When history exists, the returned
                // list is the merged history, so areas that exist only in the new list are not
                // carried over.
                floatRowsList = this.handleFilterSortInfo(floatRowsList);
            }
        }

        // 更新信息
        dynamicObject.set("modifier", UserUtils.getUserId());
        dynamicObject.set("modifydate", TimeServiceHelper.now());
        dynamicObject.set("floatmemberinfo", SerializationUtils.serializeToBase64(floatRowsList)); // 更新实体
        dynamicObject.set("memberkey", pageMembersKey);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * 这张报表有过滤吗
     * @return
     */
    private boolean reportHasFilter() {
        List<Map<String, List<MemberCondition>>> filterWithFilterAndCentralized = getFilterWithFilterAndCentralized();
        if (CollectionUtils.isEmpty(filterWithFilterAndCentralized) || filterWithFilterAndCentralized.size() > 1) {
            return true;
        } else {
            // 只有模板过滤时视为没有过滤
            if (filterWithFilterAndCentralized.get(0).size() == 1 && filterWithFilterAndCentralized.get(0).containsKey("templateFilter")) {
                return false;
            }
            return true;
        }
    }

    private void distinctFloatMember(List<FloatRows> floatRowsList) {
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(floatRowsList)) {
            for (FloatRows floatinfo : floatRowsList) {
                List<FloatRows.FloatRow> floatRows = floatinfo.getFloatRows();
                this.distinctOneFloatAreaMember(floatRows);
            }
        }
    }

    /**
     * Removes duplicate rows in place and keeps the last occurrence of each, judged by FloatRow
     * equals and hashCode. Example: [A,B,A,C,B] records indexes 0 and 1, so the result is [A,C,B].
     */
    private void distinctOneFloatAreaMember(List<FloatRows.FloatRow> floatRows) {
        List<Integer> removeIndexList = new ArrayList<>(16);
        Map<FloatRows.FloatRow, Integer> map = new HashMap<>(floatRows.size());
        for (int i = 0; i < floatRows.size(); i++) {
            FloatRows.FloatRow row = floatRows.get(i);
            // 前一个相同的成员,后移
            Integer index = map.get(row);
            if (index != null) {
                removeIndexList.add(index);
            }
            map.put(row, i);
        }
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(removeIndexList)) {
            // Indexes are found out of order, e.g. [A,B,B,A] yields [1,0]. They must be ascending,
            // because each removal shifts later rows left by one and the offset subtracts the
            // count already removed.
            Collections.sort(removeIndexList);
            int offset = 0;
            for (Integer integer : removeIndexList) {
                int removeIndex = integer - offset;
                if (removeIndex >= 0 && removeIndex < floatRows.size()) {
                    floatRows.remove(removeIndex);
                    offset++;
                }
            }
        }
    }

    /**
     * 手动导入处理
     *
     * @param floatRows
     */
    private void importHandleHistorySortInfo(List<FloatRows> floatRows) {
        List<FloatRows> floatMemberInfo = this.getFloatMemberInfo();
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(floatMemberInfo)) {
            return;
        }
        for (FloatRows historyRow : floatMemberInfo) {
            // Areas are paired by FloatRows equality. Only paired areas are merged.
            for (FloatRows floatRow : floatRows) {
                if (historyRow.equals(floatRow)) {
                    List<FloatRows.FloatRow> importFloatRow = floatRow.getFloatRows();
                    List<FloatRows.FloatRow> historyFloatRow = historyRow.getFloatRows();
                    // The LinkedHashMap keeps the stored history order. If a row appears twice,
                    // the later one is kept.
                    LinkedHashMap<FloatRows.FloatRow, FloatRows.FloatRow> histFloatRowMap = historyFloatRow.stream()
                            .collect(Collectors.toMap(k -> k, v -> v, (o1, o2) -> o2, LinkedHashMap::new));
                    // History rows that the import also contains are dropped here, so the import
                    // decides their position.
                    importFloatRow.forEach(histFloatRowMap::remove);
                    if (MapUtils.isNotEmpty(histFloatRowMap)) {
                        // History rows missing from the import are kept and placed before the
                        // imported rows. Example: history [A,B,C] and import [C,D] give [A,B,C,D].
                        importFloatRow.addAll(0, histFloatRowMap.values());
                    }
                }
            }
        }
    }

    /**
     * 过滤成员处理
     *
     * @param floatRows
     */
    private List<FloatRows> handleFilterSortInfo(List<FloatRows> floatRows) {
        List<FloatRows> floatMemberInfo = this.getFloatMemberInfo();
        if (org.apache.commons.collections4.CollectionUtils.isEmpty(floatMemberInfo)) {
            return floatRows;
        }
        for (FloatRows historyRow : floatMemberInfo) {
            for (FloatRows floatRow : floatRows) {
                if (!historyRow.equals(floatRow)) {
                    continue;
                }
                List<FloatRows.FloatRow> filterFloarRow = floatRow.getFloatRows();
                List<FloatRows.FloatRow> historyFloatRow = historyRow.getFloatRows();
                /**
                 *  1. 把过滤的项调整顺序
                 */
                List<FloatRows.FloatRow> changeFloarRow = filterFloarRow.stream().filter(x -> kd.bos.dataentity.utils.StringUtils.isNotEmpty(x.getHisColItemString())).collect(Collectors.toList());
                // hisColItemString is matched against the history row's col items joined with "_".
                // A value of "a_b" renames a history row whose items are ["a","b"]. If two keys
                // are equal, the later row wins.
                Map<String, List<String>> changeMap = changeFloarRow.stream().collect(Collectors.toMap(FloatRows.FloatRow::getHisColItemString, FloatRows.FloatRow::getColItems, (o1, o2) -> o2));
                boolean hasChangeRow = false;
                for (FloatRows.FloatRow row : historyFloatRow) {
                    String key = String.join("_", row.getColItems());
                    if (changeMap.containsKey(key)) {
                        row.setColItems(changeMap.get(key));
                        hasChangeRow = true;
                    }
                }
                if (hasChangeRow) {
                    // 调整顺序后，可能会有重行的元素，需要过滤一下
                    this.distinctOneFloatAreaMember(historyFloatRow);
                }
                /*
                 *     2.   把新添加项以插入方式添加到原有序列中
                 */
                Set<FloatRows.FloatRow> historyFloatSet = new HashSet<>(historyFloatRow);
                int i = -1;
                for (FloatRows.FloatRow addRow : filterFloarRow) {
                    i += 1;

                    if (addRow.getAdd()) {
                        // 新增行插入到其前一个元素之后，前一个元素不在原有序列中时直接添加到末尾
                        // 取 added  - 1 的元素
                        int index = i - 1;
                        FloatRows.FloatRow insertRow;
                        if (index < 0) {// add = true， 但是索引是0
                            insertRow = filterFloarRow.get(0);
                        } else {
                            insertRow = filterFloarRow.get(index);
                        }
                        if (!historyFloatSet.add(addRow)) { // 新添加的元素在任务实体中存在
                            continue;
                        }
                        String key = String.join("_", insertRow.getColItems());
                        int insertIndex = -1;
                        if (historyFloatSet.contains(insertRow)) {
                            insertIndex = findInsertIndex(historyFloatRow, key);
                        }
                        if (insertIndex >= 0) {
                            // The row goes right after its anchor. Example: history [A,B,C] with
                            // anchor B gives [A,B,new,C].
                            historyFloatRow.add(insertIndex + 1, addRow);
                        } else {
                            historyFloatRow.add(addRow);
                        }
                    } else { // 非新增行，原有序列中不存在时添加到末尾
                        if (!historyFloatSet.add(addRow)) {
                            continue;
                        }
                        historyFloatRow.add(addRow);
                    }
                }
            }
        }

        return floatMemberInfo;
    }

    /**
     * Returns the first row whose col items joined with "_" equal the key, or -1 if none does.
     */
    private int findInsertIndex(List<FloatRows.FloatRow> historyRows, String key) {
        for (int i = 0; i < historyRows.size(); i++) {
            FloatRows.FloatRow floatRow = historyRows.get(i);
            if (key.equals(floatRow.getColItems().stream().collect(Collectors.joining("_")))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 保存到OLAP
     *
     * @param partitionDatas
     */
    protected void saveToOlap(Map<String, List<BGCell>> partitionDatas) {
        BgTemplate templateBaseInfo = getTemplateBaseInfo();
        IEbSpreadManager spreadManager = this.getSpreadManager();
        if (templateBaseInfo != null && MapUtils.isNotEmpty(partitionDatas) && spreadManager != null) {
            Long modelId = templateBaseInfo.getModelID();
            Long datasetId = templateBaseInfo.getDatasetID();
            Long currentOrgId = IDUtils.toLong(getPageCache().get("current_org"));
            Long templateId = templateBaseInfo.getId();
            DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(
                    "eb_reportprocess",
                    "status",
                    new QFilter[] { new QFilter("id", "=", this.getProcessId()) });
            // Adjust records are written only when the model allows approval adjustment, the
            // process record exists, and its status is incomplete or underway.
            Boolean isAdjust = CommonUtils.approveAdjust(getModelId()) && dy != null &&  Arrays.asList(BgTaskStateEnum.INCOMPLETE.getNumber(),BgTaskStateEnum.UNDERWAY.getNumber()).contains(dy.getString("status"));

            // Partitions with no cells send no request.
            List<SaveRequest> saveRequestList = partitionDatas.entrySet().stream().map((entry) -> {
                String partition = entry.getKey();
                List<BGCell> cells = entry.getValue();
                if (CollectionUtils.isEmpty(cells)) {
                    return null;
                }
                if (this.logCacheEnabled()) {
                    // The same cache key is reused, so only the last partition's cells are kept.
                    getPageCache().put("enableLogCache_saveDatas", Arrays.toString(cells.toArray()));
                }
                Map<String, Long> viewMap = DimensionViewServiceHelper.getViewIds(spreadManager.getDimemsionViews(), partition);
                return new SaveRequest(modelId,datasetId, cells, viewMap);
            }).filter(Objects::nonNull).collect(Collectors.toList());
            /*
                保存数据到上下文
             */
            this.putInSaveDataContext(templateBaseInfo);

            if (isAdjust) {
                try {
                    List<SaveRequest> adjustSaveRequest = new ArrayList<>(saveRequestList.size());
                    /*
                     若打开的任务状态为未上报，那么在这里把有汇总的指标的mi数据做一下过滤
                     */
                    if (BgTaskStateEnum.INCOMPLETE.getNumber().equals(dy.getString("status"))) {
                        Set<String> metricNumberHasAgg = MetricUtils.getMetricNumberHasAgg(getModelId());
                        if (CollectionUtils.isNotEmpty(metricNumberHasAgg)) {
                            for (SaveRequest saveRequest : saveRequestList) {
                                SaveRequest adjustSave = new SaveRequest();
                                try {
                                    BeanUtils.copyProperties(adjustSave, saveRequest);
                                } catch (Exception e) {
                                    log.error("copyproperties error:", e);
                                }
                                adjustSaveRequest.add(adjustSave);
                                if (CollectionUtils.isNotEmpty(saveRequest.getDatas())) {
                                    List<BGCell> adjustData = new ArrayList<>(16);
                                    for (BGCell data : saveRequest.getDatas()) {
                                        String metricNumber = data.getMemberMap().get(SysDimensionEnum.Metric.getNumber());
                                        if (!(metricNumberHasAgg.contains(metricNumber) && data.isMi())) {
                                            adjustData.add(data);
                                        }
                                    }
                                    adjustSave.setDatas(adjustData);
                                }
                            }
                        }
                    }

                    List<AdjustSaveDto> saveCaches = AdjustRecordCacheHelper.getAdjustRecordCache(getView().getPageId() +"#"+ getProcessId());
                    // If nothing was filtered, adjustSaveRequest is empty and the full request
                    // list is used.
                    AdjustRecordHelper.saveAdjustRecords(getTemplateModel(), saveCaches, CollectionUtils.isNotEmpty(adjustSaveRequest) ? adjustSaveRequest : saveRequestList, getProcessId(), isImportData());
                    if(!isImportData()){
                        AdjustRecordHelper.saveAdjusts(saveCaches, getTemplateModel(), getSpreadManager(), getModelCacheHelper(), this);
                    }
                } catch (Exception e) {
                    log.error("saveAdjust-error", e);
                    AdjustRecordCacheHelper.clearCache(getView().getPageId() +"#"+ getProcessId());
                    setModified(false);
                    throw e;
                }
            }
            // Runs after the adjust records, so a failure there leaves OLAP data untouched.
            OlapReportService.getInstance().reportSave(new RuleTemplateInfo(modelId, templateId, currentOrgId, spreadManager.getAlldimensionWithMembers()), saveRequestList);
            // A missing process record passes an empty status.
            handleDataSave(saveRequestList, dy != null ? dy.getString("status") : "");
        }
        if (spreadManager != null) {
            // Pending deletions are cleared even when nothing was saved.
            spreadManager.getMultiAreaManager().forEach(area -> area.getToDeleteData().clear());
        }
        BgTemplate bgTemplate = getTemplateBaseInfo();
        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("报表保存","FixReportProcess_4","epm-eb-formplugin");
        MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("报表%1$s保存成功。","FixReportProcess_5","epm-eb-formplugin");
        // The save log is written even when no data was sent.
        writeLog(bgTemplate == null ? null : bgTemplate.getNumber(), "save", opNameBridge, opDescBridge, new String[]{bgTemplate == null ? "" : bgTemplate.getName()});
        CacheServiceHelper.clearFloatDataByCache();
        try {
            // Notifies the adjust record page only when its page-model entry exists. Errors here
            // are only logged, and the data save stands.
            if (getPageCache().get("adjPageModel_" + getProcessId()) != null) {
                IFormPlugin parentPlugin = getParentPlugin();
                // 校验页面从那个入口打开的
                String json = null;
                if(parentPlugin instanceof BgTaskExecutePlugin){
                    BgTaskExecutePlugin plugin = (BgTaskExecutePlugin)parentPlugin;
                    json = plugin.getView().getPageCache().get("basePageJson_" + getProcessId());
                }else if(parentPlugin instanceof ReportPreparationListPlugin){
                    ReportPreparationListPlugin plugin = (ReportPreparationListPlugin)parentPlugin;
                    json = plugin.getView().getPageCache().get("basePageJson_" + getProcessId());
                }
                AdjustRecordParam adjustRecordParam = null;
                // If the parent is neither of the two plugins, json is null and a null parameter
                // is sent.
                if (json != null) {
                    Map<String, String> pageJson = (Map) JSONUtils.parse(json, HashMap.class);
                    Map<String,String> rowColMaps = new HashMap<>(16);
                    adjustRecordParam = AdjustRecordHelper.buildAdjParam(this, pageJson.get("pageModel"), "true".equals(pageJson.get("isShowAll")), rowColMaps);
                }

                CommandParam cmd = new CommandParam("bgm_rptpreparation", "eb_adjustrecord", "afterSave", new Object[]{adjustRecordParam});
                sendMsg(getView(), cmd);
            }
        } catch (Exception e) {
            log.error("saveAdjust-error", e);
        }
    }

    /**
     * 数据保存时需要触发的动作
     * @param saveRequestList
     * @param reportStatus
     */
    public void handleDataSave(List<SaveRequest> saveRequestList, String reportStatus) {
        // With no requests, no handler runs.
        if (CollectionUtils.isEmpty(saveRequestList)) {
            return;
        }
        List<IReportDataHandle> handleList = new ArrayList<>(16);

        // 财务与管理口径一致化、合并过程数据交互
        IReportDataHandle mergerIntegrationDataHandle = new FixMergerIntegrationDataHandle();
        handleList.add(mergerIntegrationDataHandle);

        ReportDataHandleContext fixReportDataHandleContext = new ReportDataHandleContext(getSpreadManager(), getTemplateModel());
        fixReportDataHandleContext.setSaveRequestList(saveRequestList);
        fixReportDataHandleContext.setFormView(getView());
        fixReportDataHandleContext.setReportStatus(reportStatus);
        // 数据导入的时候不走之后的逻辑
        if (isImportData()) {
            fixReportDataHandleContext.getParams().put("isDataImport", "true");
            return;
        }
        String entity = null;
        // The entity comes from the first cell of the first non-empty request, so one entity per
        // save is assumed.
        for (SaveRequest saveRequest : saveRequestList) {
            List<BGCell> datas = saveRequest.getDatas();
            if (CollectionUtils.isNotEmpty(datas)) {
                entity = datas.get(0).getMemberMap().get(SysDimensionEnum.Entity.getNumber());
                break;
            }
        }
        /**
         *把拆分合并的下级编码传递下去,用于后面的比对
         */
        Set<DynamicObject> currentEntityOffsetChildren = getCurrentEntityOffsetChildren(entity);
        // Offset child numbers are passed only when there are any.
        if (CollectionUtils.isNotEmpty(currentEntityOffsetChildren)) {
            Set<String> number = currentEntityOffsetChildren.stream().map(x -> x.getString("number")).collect(Collectors.toSet());
            fixReportDataHandleContext.getParams().put("offsetChildren", number);
        }
        for (IReportDataHandle iReportDataHandle : handleList) {
            iReportDataHandle.handleDataFix(fixReportDataHandleContext);
        }
    }

    public Map<String, Map<String, Set<String>>> getAllDimMemNumWithArea(boolean needAllFloatMember) {

        IEbSpreadManager spreadManager = getSpreadManager();
        if (spreadManager == null) {
            return Collections.emptyMap();
        }
        FixSpreadManager fixSpreadManager = (FixSpreadManager) spreadManager;
        List<MultiAreaManager> areaManagerList = fixSpreadManager.getMultiAreaManager();
        if (CollectionUtils.isEmpty(areaManagerList)) {
            return Collections.emptyMap();
        }
        Map<String, PageViewDimMember> pageViewDims = fixSpreadManager.getPageViewDims();
        // Each page-view dimension maps to a one-element set holding its member number; on a
        // duplicate key the later entry wins.
        Map<String, Set<String>> pageViewMems = pageViewDims.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, v -> Sets.newHashSet(v.getValue().getNumber()), (o1, o2) -> o2));
        // areaIndex, <dim, mems>
        Map<String, Map<String, Set<String>>> resultMap = new LinkedHashMap<>(16);
        for (MultiAreaManager areaManager : areaManagerList) {
            String areaIndex = areaManager.getAreaIndex();
            Map<String, Set<String>> areaMap = resultMap.computeIfAbsent(areaIndex, k -> new LinkedHashMap<>(20));
            areaMap.putAll(pageViewMems);
            areaManager.getAreaPageViewDims().forEach((dimNumber, dimMember) -> {
                // Runs after putAll, so an area's own page-view member replaces the report-level
                // one for the same dimension.
                Set<String> set = areaMap.put(dimNumber, Sets.newHashSet(dimMember.getNumber()));
            });
            // row
            Map<String, Integer> rowDimPosMap = areaManager.getRowDimPosMap();
            areaManager.getRowpartitionDimMems().forEach(rowDimMems -> {
                for (Map.Entry<String, Integer> dimPos : rowDimPosMap.entrySet()) {
                    // Row members are looked up by header position, not by dimension number. Null,
                    // property and blank-number members add nothing.
                    CellDimMember dimMember = rowDimMems.get(dimPos.getValue());
                    if (dimMember == null || dimMember.isProperty()
                        || kd.bos.dataentity.utils.StringUtils.isBlank(dimMember.getDimMemberNumber())) {
                        continue;
                    }
                    String dimNumber = dimPos.getKey();
                    Set<String> memSet = areaMap.computeIfAbsent(dimNumber, k -> new HashSet<>(10));
                    memSet.add(dimMember.getDimMemberNumber());
                }
            });
            // col
            Map<String, Integer> colDimPosMap = areaManager.getColDimPosMap();
            areaManager.getColpartitionDimMems().forEach(colDimMems -> {
                for (Map.Entry<String, Integer> dimPos : colDimPosMap.entrySet()) {
                    CellDimMember dimMember = colDimMems.get(dimPos.getValue());
                    if (dimMember == null || dimMember.isProperty()
                        || kd.bos.dataentity.utils.StringUtils.isBlank(dimMember.getDimMemberNumber())) {
                        continue;
                    }
                    String dimNumber = dimPos.getKey();
                    Set<String> memSet = areaMap.computeIfAbsent(dimNumber, k -> new HashSet<>(10));
                    memSet.add(dimMember.getDimMemberNumber());
                }
            });
        }
        // Float members are resolved only on request. Without this flag the result holds only
        // page-view, row and column members.
        if (needAllFloatMember) {
        // amend floatInfos
        Long modelId = getModelId();
        Long dataset = this.templateModel.getTemplateBaseInfo().getDatasetID();
        Map<String, Map<String, String>> varValues = ReportVarUtil.getVarValues(getSpreadManager().getProcessType(),
            modelId, IDUtils.toLong(getSpreadManager().getProcessId()),
            this.templateModel.getTemplateBaseInfo().getVarBase());
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        for (IMultiAreaSetting areaRange : this.templateModel.getAreaRanges()) {
            Map<String, Set<String>> floatDimMemMap = new HashMap<>(16);
            if (areaRange.getFloatInfos() != null && areaRange.getFloatInfos().size() > 0) {
                // Counts float infos within one area range. Every entry of the first float info is
                // parsed with 0, the second with 1, and so on.
                int floatSeq = 0;
                for (MultiAreaSetting.FloatInfo floatInfo : areaRange.getFloatInfos()) {
                    for (IRowColDimensionEntry rowColDimensionEntry : floatInfo.getPartition()
                        .getRowColDimensionEntries()) {
                        // floatDimMemMap update
                        fixSpreadManager
                            .parseFloatMember(dataset, varValues, areaRange, floatInfo, rowColDimensionEntry,
                                memberPropCache, floatDimMemMap, floatSeq);
                    }
                    floatSeq++;
                }
            }
            // areaIndex, <dim, mems>
                String areaIndex = areaRange.getAreaRangeStart();
                Map<String, Set<String>> areaMap = resultMap
                    .computeIfAbsent(areaIndex, k -> new LinkedHashMap<>(20));
                floatDimMemMap.forEach((dimNumber, value) -> {
                    Set<String> memSet = areaMap.computeIfAbsent(dimNumber, k -> new HashSet<>(10));
                    memSet.addAll(value);
                });
            }
        }
        return resultMap;
    }

    /**
     * Returns an empty map when there is no spread manager, when the cell is outside every area,
     * or when the cell lies before the data start row or column. Point.y is the row and point.x
     * the column.
     */
    public Map<String, String> getAllDimMembNumByCell(Point point) {
        AreaInfo areaInfo = null;
        Map<String, String> dimNums = new HashMap<>(16);
        if (getSpreadManager() == null) {
            return dimNums;
        }
        if ((areaInfo = getSpreadManager().getAreaInfoByRowCol(point.y, point.x)) == null) { //点的是非重叠区
            return dimNums;
        }
        int realRowIndex = areaInfo.getRow_start();
        int readColIndex = areaInfo.getCol_start();
        //数据区偏移值
        kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager.ValueArea rangeIndexs = areaInfo.getMultiAreaManager().getValueAreaStart();
        //是非数据区
        if (point.x < rangeIndexs.getData_col_start() || point.y < rangeIndexs.getData_row_start()) {
            return dimNums;
        }
        CellDimMember cellDimMember = null;
        // Column and row offsets are relative to the area's start, not the sheet origin.
        Map<String, CellDimMember> colPartMembs = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(point.x - readColIndex);
        for (String dimNum : areaInfo.getMultiAreaManager().getColpartitionDims()) {
            if (colPartMembs != null) {
                cellDimMember = colPartMembs.get(dimNum);
                if (cellDimMember != null) {
                    dimNums.put(dimNum, cellDimMember.getDimMemberNumber());
                } else {
                    // A partition dimension with no member for this cell is kept with a null
                    // value.
                    dimNums.put(dimNum, null);
                }
            }
        }
        Map<String, CellDimMember> rowPartMembs = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(point.y - realRowIndex);
        for (String dimNum : areaInfo.getMultiAreaManager().getRowpartitionDims()) {
            if (rowPartMembs != null) {
                cellDimMember = rowPartMembs.get(dimNum);
                if (cellDimMember != null) {
                    dimNums.put(dimNum, cellDimMember.getDimMemberNumber());
                } else {
                    dimNums.put(dimNum, null);
                }
            }
        }
        // Page-view members are written after row and column members, so they override them. Area
        // page-view members come last and override the report-level ones.
        for (Map.Entry<String, PageViewDimMember> pvMemb : getSpreadManager().getPageViewDims().entrySet()) {
            dimNums.put(pvMemb.getKey(), pvMemb.getValue().getNumber());
        }
        for (Map.Entry<String, PageViewDimMember> areaHideDimMemb : areaInfo.getMultiAreaManager().getAreaPageViewDims().entrySet()) {
            dimNums.put(areaHideDimMemb.getKey(), areaHideDimMemb.getValue().getNumber());
        }
        return dimNums;
    }

    public void spreadF7LookUpData(LookUpDataArgs args) {

        AreaInfo areaInfo = getSpreadManager().getAreaInfoByRowCol(args.getR(), args.getC());
        if (areaInfo == null) {
            return;
        }
        log.info("argsValue:{}", args.getValue());
        MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
        //区分 成员 与 枚举值
        if (args.getR() < multiAreaManager.getValueAreaStart().getData_row_start() || args.getC() < multiAreaManager.getValueAreaStart().getData_col_start()) {
            memberF7LookupData(args, areaInfo);
        } else {
            enumValueLookupData(args, areaInfo);
        }
    }

    private void memberF7LookupData(LookUpDataArgs args, AreaInfo areaInfo) {


        if (args == null || areaInfo == null) {
            return;
        }

        ECell cell = areaInfo.getMultiAreaManager().getScopeCell(areaInfo.getRelativerow(), areaInfo.getRelativecol());
        //列表或预览态下 ： 可能为null
        if (cell == null || cell.getUserObject("scope") == null) {
            return;
        }

        // Defaults to 10 when no end count is given. A request of 50 or more becomes -1, which
        // also switches the display text to name plus number. For example, an end count of 20
        // gives 20, and 60 gives -1.
        int size = args.getCountEnd() > 0 ? args.getCountEnd() : 10;
        if (size >= 50) {
            size = -1;
        }
        IRowColDimensionEntry dimensionEntry = (IRowColDimensionEntry) cell.getUserObject("scope");
        //浮动序号
        Integer floatSeq = cell.getUserObject("floatSeq", 0);
        Integer rangeType = cell.getUserObject("rangeType", 0);
        // 当点击的是普通维度参数，根据平行关系过滤
        String dimNumber = dimensionEntry.getDimension().getNumber();
        Set<String> relationMems = new HashSet<>(16);
        Boolean inDimRelation = checkDimNeedRelationFilter(dimNumber);
        // Relation members are collected only for dimensions that need relation filtering;
        // otherwise an empty set is passed.
        if (inDimRelation) {
            relationMems = getRowDimRelationMemNum(dimNumber);
        }

        Long modelId = getModelId();

        Map<String, Map<String, String>> varValus = null;
        // Variable values are resolved only when a task process id exists; otherwise null is
        // passed to the search.
        if (IDUtils.isNotNull(getTaskProcessId())) {
            varValus = ReportVarUtil.getVarValues(getProcessType(), modelId, getTaskProcessId(),
                    getTemplateModel().getTemplateBaseInfo().getVarBase());
        }

        // 成员过滤
        List<Map<String, List<MemberCondition>>> filterMemberMap = getFilterWithFilterAndCentralized();
        Set<String> filterMember = new HashSet<>(16);
        if (CollectionUtils.isNotEmpty(filterMemberMap)) {
            MemberPropCache memberPropCache = getModelPropCache(modelId);
            filterMember = ReportDimFilterUtils.getFilterMember(filterMemberMap, memberPropCache, getModelCacheHelper(), dimNumber, getSpreadManager(),
                    getCurrentEntityNumber());
        }

        // The search text is trimmed here, so args.getValue() must not be null.
        List<Member> members = areaInfo.getMultiAreaManager().resolveScopeFuzzySearch(dimensionEntry, args.getValue().trim(),
                size, inDimRelation, relationMems, varValus, getCurrentEntityNumber(), getCurrentEntityLongNumber(), rangeType, filterMember, floatSeq
        );
        List<Object> arrs = new ArrayList<>(members.size());
        int i = 0;
        for (Member member : members) {

            // The row index advances only for members that are kept, so indexes stay contiguous
            // from 0.
            if (member.isDisable()) {
                continue;
            }

            // Each lookup row is [index, member number, display text]. The enum filter below reads
            // element 2 as the display text.
            List<Object> arr = new ArrayList<>(16);
            arr.add(i++);
            //隐藏
            arr.add(member.getNumber());
            if (size == -1) {
                //全显
                arr.add(member.getName() + " " + member.getNumber());
            } else {
                arr.add(member.getName());
            }
            arrs.add(arr);
        }

        getspreadContainer().setLookupData(new ECell(args.getR(), args.getC()), arrs);
    }

    private void enumValueLookupData(LookUpDataArgs args, AreaInfo areaInfo) {
        if (args == null || areaInfo == null || areaInfo.getMultiAreaManager() == null) {
            return;
        }
        MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
        String metricDimMember = null;
        List<CellDimMember> cellDimMembers = null;
        // 页面维
        PageViewDimMember pageViewDimMember = getSpreadManager().getPageViewDims()
                .get(SysDimensionEnum.Metric.getNumber());
        if (pageViewDimMember != null) {
            Set<String> mems = ebSpreadManager.getAlldimensionWithMembers()
                    .get(SysDimensionEnum.Metric.getNumber());
            if (mems != null && mems.size() > 0) {
                // Takes the first element of the report-wide metric member set, not the page-view
                // member's own number.
                metricDimMember = mems.iterator().next();
            }
        } else {
            // 片维
            PageViewDimMember apvd = multiAreaManager.getAreaPageViewDims()
                    .get(SysDimensionEnum.Metric.getNumber());
            if (apvd != null && apvd.getNumber() != null) {
                metricDimMember = apvd.getNumber();
            } else {
                // 行维
                if (multiAreaManager.getRowpartitionDims().contains(SysDimensionEnum.Metric.getNumber())) {
                    // Position is relative to the data start row. Out-of-range positions leave the
                    // lookup without data.
                    int dimMemPos = args.getR() - multiAreaManager.getValueAreaStart().getData_row_start();
                    if (dimMemPos < 0 || dimMemPos >= multiAreaManager.getRowpartitionDimMems().size()) {
                        return;
                    }
                    cellDimMembers = multiAreaManager.getRowpartitionDimMems().get(dimMemPos);
                    // 列维
                } else if (multiAreaManager.getColpartitionDims().contains(SysDimensionEnum.Metric.getNumber())) {
                    int dimMemPos = args.getC() - multiAreaManager.getValueAreaStart().getData_col_start();
                    if (dimMemPos < 0 || dimMemPos >= multiAreaManager.getColpartitionDimMems().size()) {
                        return;
                    }
                    cellDimMembers = multiAreaManager.getColpartitionDimMems().get(dimMemPos);
                }
                if (cellDimMembers != null) {
                    for (CellDimMember cellDimMember : cellDimMembers) {
                        // Only the first metric member in the row or column is used.
                        if (cellDimMember != null && cellDimMember.isMetric() && cellDimMember.getDimMemberNumber() != null) {
                            metricDimMember = cellDimMember.getDimMemberNumber();
                            break;
                        }
                    }
                }
            }
        }
        if (metricDimMember != null) {
            Member member = getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(), null, metricDimMember);
            if (member != null) {
                List<Object> arrs = getMetricEnumValue(member.getId());
                if (CollectionUtils.isEmpty(arrs)) {
                    return;
                }
                // Blank or whitespace-only input keeps the full enum list. Otherwise rows are
                // matched case-insensitively on element 2, which must be a String.
                if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(args.getValue())
                        && kd.bos.dataentity.utils.StringUtils.isNotEmpty(args.getValue().trim())) {
                    List<Object> enumname = arrs.stream()
                            .filter(x -> ((String) ((List) x).get(2))
                                    .toLowerCase().contains(args.getValue().trim().toLowerCase()))
                            .collect(Collectors.toList());
                    arrs = enumname;
                }
                getspreadContainer().setLookupData(new ECell(args.getR(), args.getC()), arrs);
            }
            // Runs even when no member was found and then receives null. It is not reached when
            // the enum list is empty, because of the earlier return.
            afterEnumSpreadF7LookUpData(member);
        }
    }

    private void initVersion() {
        // A global id is stored in the page cache so that getReportVersion can read it back when
        // the field is not yet set.
        version = String.valueOf(DBServiceHelper.genGlobalLongId());
        getPageCache().put("reportVersion", version);
    }

    public String getReportVersion() {
        if (version != null) {
            return version;
        }
        // May return null if initVersion has not run for this page.
        version = getPageCache().get("reportVersion");
        return version;
    }

    @Override
    public boolean isModified() {
        // Relation-graph views, and their child views, always report as unmodified.
        if (getSpreadManager() == null || getSpreadManager().getMultiAreaManager() == null || isGraphRelation()) {
            return false;
        }
        List<MultiAreaManager> multiAreaManagers = getSpreadManager().getMultiAreaManager();
        for (MultiAreaManager multiAreaManager : multiAreaManagers) {
            // One changed area is enough to mark the whole report as modified.
            if (multiAreaManager.getData().getDataSheet().isIsdatachanged()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setModified(boolean modified) {
        if (getSpreadManager() == null) {
            return;
        }
        List<MultiAreaManager> multiAreaManagers = getSpreadManager().getMultiAreaManager();
        for (MultiAreaManager multiAreaManager : multiAreaManagers) {
            multiAreaManager.getData().getDataSheet().setIsdatachanged(modified);
        }
    }

    /**
     * 是关联表单
     */
    private boolean isGraphRelation() {
        String entityId = getView().getEntityId();
        IFormView parentView = getView().getParentView();
        // An empty string for a missing parent lets the equality check simply fail.
        String parentEntityId = parentView != null ? parentView.getEntityId() : "";
        return "eb_relation_graph".equals(entityId) || "eb_relation_graph".equals(parentEntityId);
    }

    private String getDimByAreaInfo(AreaInfo areaInfo) {
        String dimnumber = getDimByAreaInfo(areaInfo, areaInfo.getRelativerow(), areaInfo.getRelativecol());
        return dimnumber;
    }

    private String getDimByAreaInfo(AreaInfo areaInfo, int relationRow, int relationCol) {
        // 0: the area floats on rows
        boolean floatonrow = areaInfo.getMultiAreaManager().getFloatonWhere() == 0;
        String dimnumber = "";
        if (floatonrow) {
            Map<String, Integer> rowDimIndex = TemplateHelper.getDimPosMap(areaInfo.getMultiAreaManager().getRowHeaders());
            dimnumber = TemplateHelper.getDimNumByPos(rowDimIndex, relationCol);
        } else {
            Map<String, Integer> colDimIndex = TemplateHelper.getDimPosMap(areaInfo.getMultiAreaManager().getColHeaders());
            dimnumber = TemplateHelper.getDimNumByPos(colDimIndex, relationRow);
        }
        return dimnumber;
    }

    private List<Member> getMembersFormReturnData(Object returndata, AreaInfo areaInfo) {
        String dimnumber = getDimByAreaInfo(areaInfo);
        ListSelectedRowCollection rows = (ListSelectedRowCollection) returndata;
        List<Member> insertMembers = new ArrayList<Member>(rows.size());
        Map<String, Long> dimensionViews = getSpreadManager().getDimemsionViews();
        Long viewId = DimensionViewServiceHelper.getViewId(dimensionViews, dimnumber, areaInfo
                        .getMultiAreaManager().getAreaIndex());

        for (int i = 0; i < rows.size(); i++) {
            ListSelectedRow row = rows.get(i);
            // The primary key is converted through its string form, so it must parse as a long. A
            // non-numeric key throws NumberFormatException.
            Long id = Long.valueOf(row.getPrimaryKeyValue() + "");
            Member member = getModelCacheHelper().getMember(dimnumber, viewId, id);
            if (member != null) {
                insertMembers.add(member);
            } else {
                log.error("Cannot find member: id=" + row.getPrimaryKeyValue() + ", viewId=" + viewId + ", dimnumber=" + dimnumber);
            }
        }
        return insertMembers;
    }

	/**
	 * Adds the "report drill" menu only for a single selected cell. The cell must carry a template
	 * number that matches a template in the current model. Preview mode never shows it.
	 */
	protected void showTemplateHyperLink(SpreadSelector selector) {
		getView().getEntityId();

		if (getIsPreview()) {
			return;
		}
		AreaInfo areaInfo = null;

		// Cached link info and the menu item are cleared first. This stops a previous selection's
		// template from being offered for the current cell.
		this.getPageCache().remove("templateInfo");
		this.getPageCache().remove("cellMemberInfo");
		getspreadContainer().deleteContextMenuItems("reportHyperLink");

		Long templateId = 0L;


		if (selector != null && getSpreadManager() != null && ((areaInfo = getSpreadManager().getAreaInfoByRowCol(selector.getStartRow(), selector.getStartCol())) != null && areaInfo.getRelativerow() >= 0 && areaInfo.getRelativecol() >= 0)) {

			if (selector.getStartRow() == selector.getEndRow() && selector.getStartCol() == selector.getEndCol()) {//选中单个单元格


				MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
				if (!multiAreaManager.isHasCellHyperLinkInfo()) {
					return;
				}
				ISheet dataSheet = multiAreaManager.getData().getDataSheet();

				String rect = getSpreadSelector().getRect();
				CellArea e = new CellArea(rect);

				ECell cell;
				try {
					// The selection's sheet coordinates are shifted into the data sheet by
					// subtracting the value area start. For example, row 10 and column 5 with a
					// value area starting at row 3, column 2 reads data cell (7, 3). Any lookup
					// error is logged, and the method returns with no menu.
					cell = dataSheet.getECell(e.getR() - multiAreaManager.getValueAreaStart().getRow_start(), e.getC() - multiAreaManager.getValueAreaStart().getCol_start());
				} catch (Exception ex) {
					log.error("获取单元格错误");
					return;
				}

				if (cell == null) {
					log.info("cell is null");
					return;
				}
				Point point = ExcelUtils.pos2Point(selector.getStartPosition());
				// Member info is cached before the template lookup. It therefore stays cached even
				// when no template is found below.
				Map<String, String> allDimMembNumByCell = getAllDimMembNumByCell(point);
				if (allDimMembNumByCell != null) {
					this.getPageCache().put("cellMemberInfo", SerializationUtils.toJsonString(allDimMembNumByCell));
				}


				String templateName = "";
				Object templatenumber = cell.getUserObject("templatenumber");
				if (templatenumber == null) {
					return;
				}

				// The template is looked up by number within the current model only.
				QFilter qFilter = new QFilter("number", "=", templatenumber);
				qFilter.and(new QFilter("model", "=", getModelId()));
				DynamicObject dynamicObject1 = BusinessDataServiceHelper.loadSingle("eb_templateentity", "id", new QFilter[]{qFilter});
				if (dynamicObject1 != null) {
					templateId = dynamicObject1.getLong("id");
				}

				if (IDUtils.isNull(templateId)) {
					return;
				}
				Object templateName1 = cell.getUserObject("templateName");
				if (templateName1 != null) {
					templateName = String.valueOf(templateName1);
				}
				Map<String, Object> templateInfo = new HashMap<>(2);
				templateInfo.put("id", templateId);

				// replace removes every "[" and not only the leading one. For example, "[A]"
				// becomes "A]".
				if (templateName.startsWith("[")) {
					templateName = templateName.replace("[", "");
				}
				templateInfo.put("name", templateName);

				this.getPageCache().put("templateInfo", SerializationUtils.toJsonString(templateInfo));
				getspreadContainer().addContextMenuItems("reportHyperLink", ResManager.loadKDString("报表联查", "FixReportSortUtils_4", "epm-eb-formplugin"), new ContextMenuWorkArea().setViewport(true));

			}

		} else {
			//非数据预算表格的 手动编辑 超链接excel
			getspreadContainer().deleteContextMenuItems("reportHyperLink");
			if (selector != null && selector.getStartRow() == selector.getEndRow() && selector.getStartCol() == selector.getEndCol()) {//选中单个单元格
				// This branch runs only when the start cell is in no area. A cell in an area with
				// a negative relative row or column gets no link menu at all.
				if (areaInfo == null && getSpreadManager() != null && !getSpreadManager().getOutAreaHyperLink().isEmpty()) {//单元格的超链接
					List<String> curRactHyperLink = getCurRactHyperLink(getSpreadSelector(), getSpreadManager().getOutAreaHyperLink());
					if (CollectionUtils.isNotEmpty(curRactHyperLink)) {
						// Only the first overlapping hyperlink key is used. Which key is first
						// follows the key order of the map.
						Map<String, String> map = getSpreadManager().getOutAreaHyperLink().get(curRactHyperLink.get(0));
						if (map == null || map.get("number") == null) {
							return;
						}
						QFilter qFilter = new QFilter("number", "=", map.get("number"));
						qFilter.and(new QFilter("model", "=", getModelId()));
						DynamicObject dynamicObject1 = BusinessDataServiceHelper.loadSingle("eb_templateentity", "id,name", new QFilter[]{qFilter});
						if (dynamicObject1 == null) {
							return;
						}
						templateId = dynamicObject1.getLong("id");

						if (IDUtils.isNull(templateId)) {
							return;
						}
						Map<String, Object> templateInfo = new HashMap<>(2);
						templateInfo.put("id", templateId);
						templateInfo.put("name", dynamicObject1.getString("name"));

						this.getPageCache().put("templateInfo", SerializationUtils.toJsonString(templateInfo));
						getspreadContainer().addContextMenuItems("reportHyperLink", ResManager.loadKDString("报表联查", "FixReportSortUtils_4", "epm-eb-formplugin"), new ContextMenuWorkArea().setViewport(true));
					}

				}
			}

		}


	}

	/**
	 * Returns the keys of out-of-area hyperlinks whose ranges overlap the current selection.
	 * Returns null when the selector is null or the map is empty. outAreaHyperLink must not be
	 * null.
	 */
	public List<String> getCurRactHyperLink(SpreadSelector spreadSelector, Map<String, Map<String, String>> outAreaHyperLink) {
		if (spreadSelector != null && !outAreaHyperLink.isEmpty()) {
			String rect = spreadSelector.getRect();
			List<String> collect = outAreaHyperLink.keySet().stream().filter(e -> ExcelUtils.isOverlap(rect, e)).collect(Collectors.toList());
			return collect;

		}
		return null;
	}

	/**
	 * 动态显示排序菜单
	 *
	 * @param selector
	 */
	protected void showSortMenu(SpreadSelector selector) {

		if (getIsPreview()) {
			// 预览模式下不显示排序菜单
			return;
		}

		AreaInfo areaInfo = null;

		getspreadContainer().deleteContextMenuItems("showSortMenu");


		if (selector != null && getSpreadManager() != null && ((areaInfo = getSpreadManager().getAreaInfoByRowCol(selector.getStartRow(), selector.getStartCol()))) != null && areaInfo.getRelativerow() >= 0 && areaInfo.getRelativecol() >= 0) {

			// -1 无浮动
			if (areaInfo.getMultiAreaManager().getFloatonWhere() == -1) {
				return;
			}
			AreaInfo areaInfoend = getSpreadManager().getAreaInfoByRowCol(selector.getEndRow(), selector.getEndCol());

			// The selection's start and end must fall in the same area group.
			if (areaInfoend == null || !areaInfo.getMultiAreaManager().getAreaIndex().equals(areaInfoend.getMultiAreaManager().getAreaIndex())) {//选区的开始结束跨分组
				return;
			}

			MultiAreaManager.ValueArea valueAreaStart = areaInfo.getMultiAreaManager().getValueAreaStart();

			//如果不在整行的维度名称上

			RangeModel areaRange = areaInfo.getMultiAreaManager().getAreaRange();
			RangeModel rangeSelect = new RangeModel(selector.getStartRow(), selector.getEndRow(), selector.getStartCol(), selector.getEndCol());

			// The dimension header block runs from the value area's first row to the area's last
			// row. Its columns run from the value area's first column up to the column before the
			// data columns. For example, col_start 2 and data_col_start 5 give columns 2 to 4.
			RangeModel dimRange = new RangeModel(valueAreaStart.getRow_start(), areaRange.getY_end(), valueAreaStart.getCol_start(), valueAreaStart.getData_col_start() - 1);

			// Sorting is offered only when the whole selection lies inside that header block.
			if (!ExcelUtils.isInDimRange(rangeSelect, dimRange)) {
				return;
			}

			getspreadContainer().addContextMenuItems("showSortMenu", ResManager.loadKDString("排序", "FixReportSortUtils_0", "epm-eb-formplugin"), FixReportSortUtils.getSubMenus(), new ContextMenuWorkArea().setViewport(true));
		} else {
			getspreadContainer().deleteContextMenuItems("showSortMenu");
			return;

		}

	}

	/**
	 * 单元格右下角显示维度-成员信息
	 *
	 * @param selector
	 */
	protected void showDimensionInfoOnBottom(SpreadSelector selector) {
		AreaInfo areaInfo = null;
		if (selector != null && getSpreadManager() != null && ((areaInfo = getSpreadManager().getAreaInfoByRowCol(selector.getStartRow(), selector.getStartCol()))) != null && areaInfo.getRelativerow() >= 0 && areaInfo.getRelativecol() >= 0) {
			ECell cell = null;

			cell = areaInfo.getMultiAreaManager().getData().getDataSheet().getECellNotAdd(areaInfo.getRelativerow(), areaInfo.getRelativecol());
			String dimnumber = null;
			String floatDimNumber = null;
			String propertyName = "";

			//边上
			Map<String, CellDimMember> dimMemberMap = new LinkedHashMap<>();
			boolean onfloatcell = false;
			MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();


			//列表维度属性分区 顺延property填值需求
			int rowPropetyCount = 0;
			int colPropetyCount = 0;
			//列表维度属性分区 顺延property填值需求
			Map<String, Integer> rowDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getRowHeaders());
			Map<String, Integer> colDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getColHeaders());
			if (multiAreaManager != null && multiAreaManager.getDimPropertys() != null) {
				//表格范围内分区 可能有多组维度属性隐藏 属性列需要顺延，获取分区属性个数
				rowPropetyCount += FixTemplateProcessHelper.getPropertyCount(multiAreaManager.getDimPropertys(), multiAreaManager.getRowpartitionDims());
				colPropetyCount += FixTemplateProcessHelper.getPropertyCount(multiAreaManager.getDimPropertys(), multiAreaManager.getColpartitionDims());
			}


			if (areaInfo.getMultiAreaManager().getFloatonWhere() == 0) {//行浮动
				//点选到条件行的维度列
				if (areaInfo.getRelativecol() < areaInfo.getMultiAreaManager().getRowpartitionDims().size() + rowPropetyCount) {
					cell = areaInfo.getMultiAreaManager().getData().getDataSheet().getECellNotAdd(areaInfo.getRelativerow(), areaInfo.getRelativecol());

					//列表维度属性分区 顺延property填值需求
					dimnumber = TemplateHelper.getDimNumByPos(rowDimIndex, areaInfo.getRelativecol());

					onfloatcell = true;
					//点选到该维度浮动单元格
					if (cell != null && cell.isFloatCell()) {
						floatDimNumber = dimnumber;
					}
				}
			} else if (areaInfo.getMultiAreaManager().getFloatonWhere() == 1) {//列浮动
				//点选到条件列的维度区
				if (areaInfo.getRelativerow() < areaInfo.getMultiAreaManager().getColpartitionDims().size() + colPropetyCount) {
					cell = areaInfo.getMultiAreaManager().getData().getDataSheet().getECellNotAdd(areaInfo.getRelativerow(), areaInfo.getRelativecol());
					//列表维度属性分区 顺延property填值需求
					dimnumber = TemplateHelper.getDimNumByPos(colDimIndex, areaInfo.getRelativerow());
					onfloatcell = true;

				}
			}

			if (!onfloatcell) {
				Map<String, CellDimMember> rowMems = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
				if (rowMems != null) {
					dimMemberMap.putAll(rowMems);
				}

				Map<String, CellDimMember> colMems = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(areaInfo.getRelativecol());

				if (colMems != null) {
					dimMemberMap.putAll(colMems);
				}
				Map<String, PageViewDimMember> pageViewDimMemberMap = areaInfo.getMultiAreaManager().getAreaPageViewDims();
				if (pageViewDimMemberMap != null) {
					for (Map.Entry<String, PageViewDimMember> entry : pageViewDimMemberMap.entrySet()) {
						dimMemberMap.put(entry.getKey(), new CellDimMember(entry.getValue().isIsleaf(), entry.getValue().getNumber()));
					}
				}

				//万一点击到边角单元格 单元格维度个数与所选列表数据不一致 对其不响应

				if (dimMemberMap.size() != getTemplateModel().getRowcolDims().size()) {
					setStatusBarContent("", "", "");
					getspreadContainer().deleteContextMenuItems("insertFloatRows");//插入浮动行移除
					return;
				}//if
			}//if

			StringBuilder sb = new StringBuilder();
			Map<String, Long> dimensionViews = getSpreadManager().getDimemsionViews();
			// This is written on every call, including null when no float cell is selected.
			getPageCache().put("floatDimNumber", floatDimNumber);
			if (floatDimNumber != null) {
				getspreadContainer().addContextMenuItems("insertFloatRows", ResManager.loadKDString("插入浮动行", "ContextMenuItemsEnum_33", "epm-eb-spread"), new ContextMenuWorkArea().setViewport(true));
			} else {
				getspreadContainer().deleteContextMenuItems("insertFloatRows");

			}

			if (cell != null && dimnumber != null) {
				Dimension dim = getModelCacheHelper().getDimension(dimnumber);
				if (dim != null) {
					sb.append(dim.getName()).append("：");
					// A property cell shows its text only when it carries both typename and
					// memnum. A plain cell needs a number.
					if (TemplateHelper.checkPropertyCell(cell)) {
						if (cell.containsUserObjectKey("typename") && cell.containsUserObjectKey("memnum")) {
							String cellValue = cell.getValue() == null ? "" : cell.getValue().toString();
							String property = ResManager.loadResFormat("属性[%1：%2]", "FixReportProcess_11", "epm-eb-formplugin", new Object[]{cell.getUserObject("typename"), cellValue});
							Member m = getModelCacheHelper().getMember(dimnumber, DimensionViewServiceHelper.getViewId(dimensionViews, dimnumber, areaInfo.getMultiAreaManager().getAreaIndex()), String.valueOf((Object) cell.getUserObject("memnum")));
							if (m != null) {
								sb.append(m.getNumber()).append(" ").append(m.getName()).append(" ").append(property).append("，");
							}
						}
					} else if (cell.containsUserObjectKey("number")) {
						Member m = getModelCacheHelper().getMember(dimnumber, DimensionViewServiceHelper.getViewId(dimensionViews, dimnumber, areaInfo.getMultiAreaManager().getAreaIndex()), String.valueOf((Object) cell.getUserObject("number")));
						if (m != null) {
							sb.append(m.getNumber()).append(" ").append(m.getName()).append("，");
						}
					}
				}

			} else {
				for (Map.Entry<String, CellDimMember> entry : dimMemberMap.entrySet()) {
					if (entry.getValue() == null) {
						continue;
					}
					Dimension dim = getModelCacheHelper().getDimension(entry.getKey());
					if (dim != null) {
						sb.append(dim.getName()).append("：");
					} else {
						continue;
					}
					Member m = getModelCacheHelper().getMember(entry.getKey(), DimensionViewServiceHelper.getViewId(dimensionViews, entry.getKey(), areaInfo.getMultiAreaManager().getAreaIndex()), entry.getValue().getDimMemberNumber());
					if (m != null) {
						sb.append(m.getNumber()).append(" ").append(m.getName()).append("，");
					}
				}
			}
			if (sb.length() > 0) {
				// Drops the last character, which is the trailing "，" when the last member
				// resolved.
				sb.setLength(sb.length() - 1);

				setStatusBarContent("", sb.toString(), "");
			}
		} else {
			setStatusBarContent("", "", "");
			getspreadContainer().deleteContextMenuItems("insertFloatRows");//插入浮动行移除
			return;

		}

	}

	/**
	 * 保存后刷新整个报表
	 */
	private void refreshSpreadAfterSave() {
		refreshDefaultDimMember();

		setFilterMemberMap(getFilterWithFilterAndCentralized());
		afterCreateNewData(null);

		handleFilterHidden(getFilterWithFilterAndCentralized());
		SpreadSelector selector = getSpreadSelector();
		if (selector != null) {
			getSpreadContainer().setSelections(new CellArea(selector.getStartRow(), selector.getStartCol(), 1, 1), true);
		}
	}

	//刷新默认维度
	protected void refreshDefaultDimMember() {
		Map<String, String> mapping = getDimMapping();
		if (mapping == null) {
			throw new KDBizException(ResManager.loadKDString("页面维维度映射为空，请打开页面重试。", "FixReportProcess_12", "epm-eb-formplugin"));
		}
		Map<String, Long> defaultDimMember = new HashMap<>(16);
		mapping.forEach((f7key, dimnumber) -> {
			DynamicObject dynamicObject = (DynamicObject) getModel().getValue(f7key);
			if (dynamicObject != null) {
				defaultDimMember.put(dimnumber, dynamicObject.getLong("id"));
			}
			// The entity field's own F7 filter is passed on as an extra filter under the Entity
			// dimension number. This happens only when the control exists and has a filter.
			if (f7key.equals("ebf7_entity")) {//单位，特殊处理
				BasedataEdit basedataEdit = (BasedataEdit) getView().getControl(f7key);
				if (basedataEdit != null && basedataEdit.getQFilter() != null) {
					Map<String, QFilter> extraQfilter = new HashMap<>(16);
					extraQfilter.put(SysDimensionEnum.Entity.getNumber(), basedataEdit.getQFilter());
					setExtraQfilter(extraQfilter);
				}


			}

		});
		// Stored serialized in the page cache under "defaultDimMember".
		getPageCache().put("defaultDimMember", ObjectSerialUtil.toByteSerialized(defaultDimMember));
	}

	@Override
	public void cellValueUpdate(CellValueEvent cellValueEvent) {
		super.cellValueUpdate(cellValueEvent);
		ECell cell = cellValueEvent.getCell();
		// Cancels edits while float members are inserted, on property cells and on fixed member
		// cells.
		if (floatMembersInserted() || cell == null || "1".equals(cell.getUserObject("isproperty"))||"true".equals(cell.getUserObject("fixMember"))) {// 维度、属性
			cellValueEvent.setCancel(true);
			return;
		}
		AreaInfo areaInfo = cellValueEvent.getAreaInfo();

		String metricMember = null;
		MetricDataTypeEnum metricDataType = null;
		// The metric comes from the page-view dimensions first, then from the area page-view
		// dimensions, and last from the row or column partition of the cell.
		PageViewDimMember pageViewDimMember = getSpreadManager().getPageViewDims().get(SysDimensionEnum.Metric.getNumber());
		if (pageViewDimMember == null) {
			pageViewDimMember = areaInfo.getMultiAreaManager().getAreaPageViewDims().get(SysDimensionEnum.Metric.getNumber());
		}
		if (pageViewDimMember != null) {// 成员维度
			Member cacheMember = getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(), null, pageViewDimMember.getNumber());
			if (cacheMember != null) {
				metricMember = cacheMember.getNumber();
				metricDataType = MetricDataTypeEnum.getByIndex(cacheMember.getDatatype());
			}
		}
		if (metricDataType == null) {// 单元格维度
			MetricCellDimMember metricCellDimMember = getMetricCellDimMember(areaInfo);
			if (metricCellDimMember != null) {
				metricMember = metricCellDimMember.getDimMemberNumber();
				metricDataType = MetricDataTypeEnum.getByIndex(metricCellDimMember.getDatatype());
			}
		}
		boolean changed = false;
		if (metricDataType != null) {
			if (MetricDataTypeEnum.RATE == metricDataType || MetricDataTypeEnum.CURRENCY == metricDataType || MetricDataTypeEnum.NONMONETARY == metricDataType) {// 这三种都是数字类型
				changed = checkDataIsDouble(cellValueEvent);

			} else if (MetricDataTypeEnum.DATE == metricDataType) {
				changed = checkDataIsDate(cellValueEvent);
			} else if (MetricDataTypeEnum.ENUM == metricDataType) {
				// Excel clients skip enum validation. An invalid value is cleared, and changed
				// stays false, so nothing is recorded.
				if (isExcelClient() || checkEnumValueIsValid(metricMember, cellValueEvent.getNewValue())) {// 枚举值校验
					changed = true;
				} else {
					cellValueEvent.setSetValueNull(true);// 设置为空
				}
			} else if (MetricDataTypeEnum.TEXT == metricDataType) {
				changed = checkTextIsValid(cellValueEvent);
			} else {
				changed = true;
			}
			// Imported data is never recorded here.
			if (changed && !isImportData()) {
				Object newValue = cellValueEvent.getNewValue();
				//如果文本类型新值大于最大长度600，用重置值
				if(MetricDataTypeEnum.TEXT == metricDataType&&newValue!=null&&newValue.toString().length()>600){
					newValue = cellValueEvent.getResetValue();
				}
				// Cell row and column are relative to the area, so the area start is added to get
				// sheet coordinates.
				Map<String, String> memberMap = getMemberMapByCell(cell.getRow() + areaInfo.getRow_start(), cell.getCol() + areaInfo.getCol_start());
				if (memberMap != null && !memberMap.isEmpty()) {  //不存在维度不录入
					List<Integer> hiddenRow = new ArrayList<>(16);
					List<Integer> hiddenCol = new ArrayList<>(16);
					int rowStart = areaInfo.getRow_start();
					int colStart = areaInfo.getCol_start();
					String hiddenInfo = getPageCache().get("hiddenRowAndColInfo");
					if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(hiddenInfo)) {
						Map<String, List<Integer>> map = (Map<String, List<Integer>>) SerializationUtils.fromJsonString(hiddenInfo, Map.class);
						if (CollectionUtils.isNotEmpty(map.get("row"))) {
							hiddenRow = map.get("row");
						}
						if (CollectionUtils.isNotEmpty(map.get("col"))) {
							hiddenCol = map.get("col");
						}
					}
					// Hidden rows and columns are cached in sheet coordinates. An edit there
					// returns before the data sheet is marked as changed.
					if (hiddenRow.contains(cell.getRow()+rowStart) || hiddenCol.contains(cell.getCol()+colStart)) {
						return;
					}
					String metric = metricMember;
					//判断是否允许合并录入
					Boolean mergerIntergation = mergerIntegrationMap.computeIfAbsent(metricMember,k -> MergerIntegrationUtils.canMergerIntegration(getSpreadManager(), metric,getView()));
					//导入数据不走合并录入了
					if (isImportData()){
					    mergerIntergation = false;//导入数据不合并录入
                    }
					boolean isMergerInterfation = false;
					if (mergerIntergation) {
						try {
							// Loaded lazily; an empty result is fetched again on the next edit.
							if(CollectionUtils.isEmpty(hasAggMertic)) {
								hasAggMertic = MetricUtils.getMetricNumberHasAgg(getModelId());
							}
							Set<DynamicObject> currentEntityOffsetChildren = getCurrentEntityOffsetChildren(memberMap.get(SysDimensionEnum.Entity.getNumber()));
							boolean result = MergerIntegrationUtils.checkCellCanMergerIntergation(areaInfo, memberMap, getSpreadManager(), getModelCacheHelper(), cell.getRow(), cell.getCol(),hasAggMertic,currentEntityOffsetChildren);
							if (result) {
								cell.setUserObject("mi","true");
								isMergerInterfation = true;
							}
						} catch (KDException e){
							//这里因为单元格修改事件不会添加错误数据可以直接添加
							String cacheErrorMsg = getPageCache().get("cacheErrorMsg");
							Set<String> errorMsg ;
							if(kd.bos.dataentity.utils.StringUtils.isEmpty(cacheErrorMsg)){
								errorMsg=new HashSet<>(16);
							}else {
								errorMsg=(Set<String>)SerializationUtils.fromJsonString(cacheErrorMsg,Set.class);
							}
							errorMsg.add(e.getMessage());
							getPageCache().put("cacheErrorMsg",SerializationUtils.toJsonString(errorMsg));
							cellValueEvent.setCancel(true);
							return;
						} catch (Exception e){
							log.error("checkCellMergerIngergation error :" , e);
							throw new KDBizException(e.getMessage());
						}
					}
					String cacheKey = getView().getPageId() + "#" + getProcessId();
					// Adjustment records are kept only for edits not taken by merged entry and
					// only while the report is incomplete or underway.
					if(!isMergerInterfation && (BgTaskStateEnum.INCOMPLETE.getNumber().equals(getPageCache().get("current_report_status")) || BgTaskStateEnum.UNDERWAY.getNumber().equals(getPageCache().get("current_report_status")))) {
						getDimenDataLocalCache(getTemplateModel().getTemplateBaseInfo().getDatasetID(), cell.getRow() + areaInfo.getRow_start(), cell.getCol() + areaInfo.getCol_start());

						Object value = getUnitValue(cellValueEvent.getNewValue(), metricDataType, memberMap.get(SysDimensionEnum.Metric.getNumber()));
						Object oldValue = getUnitValue(cellValueEvent.getOldValue(), metricDataType,memberMap.get(SysDimensionEnum.Metric.getNumber()));
						String jsonKey = JSON.toJSONString(AdjustServiceHelper.removeCustomDimNoneMember(memberMap,getModelCacheHelper()));
						// xy2Pos takes the column first and the row second.
						String posStr = ExcelUtils.xy2Pos(cell.getCol() + areaInfo.getCol_start(), cell.getRow() + areaInfo.getRow_start());
						AdjustRecordHelper.saveAdjCellsCache(cacheKey, posStr, jsonKey, oldValue, value);
						// The adjustment record page is told only when its page model is cached
						// for this process.
						if (getView().getPageCache().get("adjPageModel_"+getProcessId()) != null) {
							CommandParam cmd = new CommandParam("bgm_rptpreparation", "eb_adjustrecord",
									"updateValue", new Object[]{posStr, jsonKey, oldValue,value});
							sendMsg(getView(), cmd);
						}
					}
					areaInfo.getMultiAreaManager().getData().getDataSheet().setIsdatachanged(true);
				}
				if (MetricDataTypeEnum.ENUM == metricDataType) {
					// Shows the original input, the enum name, again instead of the stored value.
					cell.setValue(cellValueEvent.getOriginValue());//回显名称
				}
			}
		}


	}

	private String getMetricNumberFromPageView() {
		PageViewDimMember pageViewDimMember = getSpreadManager().getPageViewDims().get(SysDimensionEnum.Metric.getNumber());
		if (pageViewDimMember != null) {
			return pageViewDimMember.getNumber();
		}
		return null;
	}

	private MetricCellDimMember getMetricCellDimMember(AreaInfo areaInfo) {
		// Returns null when the area has neither a relative row nor a relative column. The row
		// partition is checked before the column partition.
		if (areaInfo != null && (areaInfo.getRelativerow() >= 0 || areaInfo.getRelativecol() >= 0)) {
			Map<String, CellDimMember> dimMemberMap = null;
			if (areaInfo.getRelativerow() >= 0) {
				dimMemberMap = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
				if (dimMemberMap != null && dimMemberMap.get(SysDimensionEnum.Metric.getNumber()) instanceof MetricCellDimMember) {
					return (MetricCellDimMember) dimMemberMap.get(SysDimensionEnum.Metric.getNumber());
				}
			}
			if (areaInfo.getRelativecol() >= 0) {
				dimMemberMap = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(areaInfo.getRelativecol());
				if (dimMemberMap != null && dimMemberMap.get(SysDimensionEnum.Metric.getNumber()) instanceof MetricCellDimMember) {
					return (MetricCellDimMember) dimMemberMap.get(SysDimensionEnum.Metric.getNumber());
				}
			}
		} else {
			return null;
		}
		return null;
	}

	public void drillthrough(Object param) {
		try {
			IBgTaskExecutePlugin taskPlugin = new BgTaskExecutePlugin();
			taskPlugin.setView(getView());
			taskPlugin.initialize();
			// The task plugin shares this view. It gets the process id, the process type and the
			// cached report pojo before the command runs.
			taskPlugin.getView().getPageCache().put("processId", getProcessId() + "");
			taskPlugin.getView().getPageCache().put("processType", getProcessType());
			CacheUtils.put(taskPlugin.getView().getPageCache(), ReportOrTaskPojo.class.getName(), CacheUtils.get(getPageCache(), ReportOrTaskPojo.class.getName()));

			new ShowInfoCommand("drillthrough").execute(taskPlugin);
		} catch (KDBizException e) {
			getView().showErrorNotification(e.getMessage());
		} catch (Exception e) {
			// Any failure other than a business error is reported as an invalid cell selection.
			getView().showErrorNotification(ResManager.loadKDString("请选择有效的单元格。", "FixReportProcess_14", "epm-eb-formplugin", new Object[0]));
		}

	}

	@Override
	public void virtualModelCallBack(Object dataInfo) {
		// Re-entrancy guard kept in the page cache; the finally block always resets it, unless
		// this early return is taken.
		if("true".equals(this.getPageCache().get("refreshInprogress"))){
			return;
		}
		try {
			if(dataInfo instanceof LinkedHashMap) {
				getPageCache().put("refreshInprogress","true");
				LinkedHashMap<String, Integer> data = (LinkedHashMap<String, Integer>)((LinkedHashMap)dataInfo).get("data");
				String prevTopRow = this.getPageCache().get("prevTopRow");
				Integer topRow = data.get("topRow");
				boolean isUpScore = false;
				if( kd.bos.dataentity.utils.StringUtils.isNotEmpty(prevTopRow) ) {
					int preIndex = Integer.parseInt(prevTopRow);
					// Scrolling counts as upward only when the new top row is above the one stored
					// by the last refresh; on the first call it counts as downward.
					isUpScore = topRow < preIndex;
				}
				OlapQuerySync.ViewArea viewArea = new OlapQuerySync.ViewArea(data.get("topRow"),data.get("bottomRow"),data.get("leftCol"),data.get("rightCol"));
				viewArea = handleFixViewPort(viewArea, data.get("fixedViewport"));
				OlapQuerySync.ViewArea viewAreaToRefresh = viewAreaToRefresh(viewArea,isUpScore);
				if (viewAreaToRefresh != null && getSpreadManager() != null) {
					cacheLastViewArea(viewAreaToRefresh);
					// Stores the start row of the area actually refreshed, not the raw top row, so
					// the next call compares against what was loaded.
					this.getPageCache().put("prevTopRow",viewAreaToRefresh.getStartrow()+"");
					removeRemarkCol();
					refreshCellData(viewAreaToRefresh);
				}else{
					if (getVersionConstrastResultFromCache() != null ||
							kd.bos.dataentity.utils.StringUtils.isNotEmpty((String) getView().getFormShowParameter().getCustomParam("reportfloatrows"+getProcessId()))) {
						updateCellColorByVersionConstrast(null,false);
					}
					// Returning here, or from the catch block, skips the filter and style
					// restoration below.
					return;
				}
			}

		} catch (Exception ex) {
			logger.error(ex);
			getView().showErrorNotification(ThrowableHelper.getMessage(ex));
			return;
		}finally {
			getPageCache().put("refreshInprogress","false");
		}

		//恢复过滤成员并更新表格样式
		String  memberCacheStr = getPageCache().get(this.getProcessId()+"filterMemberCache");
		Map<String, List<MemberCondition>> memberCacheMap = new HashMap<>(16);
		if(kd.bos.util.StringUtils.isNotEmpty(memberCacheStr)){
			memberCacheMap = (Map<String, List<MemberCondition>>)ObjectSerialUtil.deSerializedBytes(memberCacheStr);
		}
		setFilterMemberMap(Collections.singletonList(memberCacheMap));
		handleFilterHidden(getFilterWithFilterAndCentralized());
		updateCellColorByExamineCheckResult(Collections.emptyList(), Collections.emptyMap());
		setRemarkColStyle("remarkColRel" + getProcessId());
		updateCellColorByVersionConstrast(null,false);
		endSpreadProxy();
	}

	@Override
	protected OlapQuerySync.ViewArea viewAreaToRefresh(OlapQuerySync.ViewArea viewArea,boolean isUpScore) {
		OlapQuerySync.ViewArea viewAreaToRefresh = super.viewAreaToRefresh(viewArea, isUpScore);
		return viewAreaToRefresh;
	}

	/**
	 * Widens the rows of the view area to cover the first fixed viewport whose top and bottom rows
	 * are not both refreshed yet; columns stay as they are. For example, a view of rows 50..80
	 * with a fixed viewport of rows 0..3 becomes rows 0..80.
	 */
	private OlapQuerySync.ViewArea handleFixViewPort(OlapQuerySync.ViewArea viewArea, Object fixViewPortObj) {
		if (viewArea != null && fixViewPortObj instanceof ArrayList) {
			ArrayList fixViewPorts = (ArrayList) fixViewPortObj;
			refreshRows = this.getRefreshedRows();
			for (Object vpObject : fixViewPorts) {
				if (vpObject instanceof LinkedHashMap) {
					Integer fixTopRow = (Integer) ((LinkedHashMap<String, Object>) vpObject).get("topRow");
					Integer fixBottomRow = (Integer) ((LinkedHashMap<String, Object>) vpObject).get("bottomRow");
					// A fixed viewport counts as loaded only when both of its edge rows are in the
					// refreshed rows.
					if (refreshRows.contains(fixTopRow) && refreshRows.contains(fixBottomRow)) {
						continue;
					}
					Integer topRow = Math.min(fixTopRow, viewArea.getStartrow());
					Integer bottomRow =  Math.max(fixBottomRow, viewArea.getEndrow());
					logger.info("handleFixViewPort "+vpObject+": "+viewArea+" changed to topRow="+topRow+", bottomRow="+bottomRow);
					return new OlapQuerySync.ViewArea(topRow, bottomRow, viewArea.getStartcol(), viewArea.getEndcol());
				}
			}
		}
		return viewArea;
	}

    /**
     * Builds the member sets for the rows in viewArea, one leaf map and one total map per area,
     * plus the row and column member-number tuples. Returns null when there is no spread manager,
     * no areas, or no area yields a complete map.
     */
    public ReportMemberModel getAllDimensionMembers(OlapQuerySync.ViewArea viewArea){
        FixSpreadManager fixSpreadManager = (FixSpreadManager) getSpreadManager();
        List<MultiAreaManager> multiAreaManagers;
        if (fixSpreadManager == null || (multiAreaManagers = fixSpreadManager.getMultiAreaManager()) == null) {
            return null;
        }
        //返回rangemembernumberset集合,每个sheet一个map
        List<Map<String, Set<CellDimMember>>> membersWithinView = new ArrayList<>(16);
        List<Map<String, List<String[]>>> rowMemberRelList = new ArrayList<>(16);
        Map<String, List<String[]>> colMemberRelMap = new HashMap<>(16);

        for (MultiAreaManager multiAreaManager : multiAreaManagers) {
            //每个sheet一个map,key为维度number,value为member集合
            String areaIndex = multiAreaManager.getAreaIndex();
            List<String> row_dimnums = multiAreaManager.getRowpartitionDims();
            List<String> col_dimnums = multiAreaManager.getColpartitionDims();
            List<List<CellDimMember>> rowPartitionDimMems = multiAreaManager.getRowpartitionDimMems();
            Map<String, Integer> rowDimPosMap = DimPropertyHelper.getDimPosMap(multiAreaManager.getRowHeaders());
            Map<String, Integer> colDimPosMap = DimPropertyHelper.getDimPosMap(multiAreaManager.getColHeaders());

            List<Set<CellDimMember>> leafRowDimMems = new ArrayList<>(16);
            List<Set<CellDimMember>> totalRowDimMems = new ArrayList<>(16);
            row_dimnums.forEach(e -> leafRowDimMems.add(new HashSet(16)));
            row_dimnums.forEach(e -> totalRowDimMems.add(new HashSet(16)));

            Map<String,Set<CellDimMember>> leafMemberWithinView = new HashMap<>(16);
            Map<String, List<String[]>> leafRowMemberRelMap = new HashMap<>(16);
            Map<String,Set<CellDimMember>> totalMemberWithinView = new HashMap<>(16);
            Map<String, List<String[]>> totalRowMemberRelMap = new HashMap<>(16);

            List<String[]> leafRowMemberRelList = leafRowMemberRelMap.computeIfAbsent(areaIndex, k -> new ArrayList<>(1000));
            List<String[]> totalRowMemberRelList = totalRowMemberRelMap.computeIfAbsent(areaIndex, k -> new ArrayList<>(1000));
            List<String[]> colRelList = colMemberRelMap.computeIfAbsent(areaIndex, k -> new ArrayList<>(1000));
            boolean hasRowMembers = false;

            MultiAreaManager.ValueArea valueAreaStart = multiAreaManager.getValueAreaStart();
            int row_start = valueAreaStart.getRow_start();
            int relatedRow = -1;
            int endRow = viewArea.getEndrow();
            if(this.getExportTypeEnum() == null){
                // Without an export type the scan also covers every partition row, not just the
                // visible ones; with an export type only the view's rows are read.
                endRow = Math.max(viewArea.getEndrow(), rowPartitionDimMems.size());
            }

            Set<Integer> refreshedRows = this.getRefreshedRows();
            //获取行维度所有成员
            for(int row = viewArea.getStartrow(); row <= endRow; ++row
            ) {
                relatedRow = row - row_start;

                if (this.outsideViewArea(refreshedRows,row, relatedRow)) continue;
                List<CellDimMember> row_dimMembers = rowPartitionDimMems.get(relatedRow);
                if(row_dimMembers==null || row_dimMembers.size() == 0){
                    continue;
                }
                Boolean isFullDim = DimPropertyHelper.isFullDimCells(rowDimPosMap, row_dimMembers);
                if(isFullDim) {
                    int rowDimPos = 0;
                    String[] rowMemberRel = new String[row_dimnums.size()];

                    //判断合计行
                    boolean isTotalRow = false;
                    for (CellDimMember cellDimMember : row_dimMembers) {
                        if(isTotalRow) {
                            break;
                        }
                        if (cellDimMember == null) {
                            continue;
                        }
                        if (cellDimMember.isProperty()) {
                            continue;
                        }
                        // A row counts as a total row as soon as any non-null, non-property member
                        // is not a leaf; the loop breaks on the first such member, so one parent
                        // member is enough to route the whole row to the total sets.
                        isTotalRow = !cellDimMember.isIsleaf();

                    }
                    for(CellDimMember cellDimMember : row_dimMembers){
                        if (cellDimMember == null){
                            continue;
                        }
                        if(cellDimMember.isProperty()){
                            continue;
                        }
                        if(isTotalRow){
                            totalRowDimMems.get(rowDimPos).add(cellDimMember);
                        }else{
                            leafRowDimMems.get(rowDimPos).add(cellDimMember);
                        }
                        rowMemberRel[rowDimPos] = cellDimMember.getDimMemberNumber();
                        // The slot advances only for real dimension members, so properties and
                        // nulls do not shift later dimensions out of their row_dimnums position.
                        rowDimPos ++;
                    }
                    if(isTotalRow) {
                        totalRowMemberRelList.add(rowMemberRel);
                    }else{
                        leafRowMemberRelList.add(rowMemberRel);
                    }
                    hasRowMembers = true;
                }
            }

            // Column and page dimensions are collected only when at least one full row was found;
            // otherwise the area's maps stay empty and are dropped below.
            if(hasRowMembers) {
                //行维度和行关系添加完整,对行维度成员去重
                for (int i = 0; i < row_dimnums.size(); i++) {
                    Set<CellDimMember> leafMembers = leafMemberWithinView.computeIfAbsent(row_dimnums.get(i),k -> new HashSet<>(16));
                    leafMembers.addAll(leafRowDimMems.get(i));
                    Set<CellDimMember> totalMembers = totalMemberWithinView.computeIfAbsent(row_dimnums.get(i),k -> new HashSet<>(16));
                    totalMembers.addAll(totalRowDimMems.get(i));
                }

                //列维度
                List<List<CellDimMember>> colPartitionDimMems = multiAreaManager.getColpartitionDimMems();
                // One array per column entry, null entries included, so colRelList stays indexed
                // by colCounter.
                colPartitionDimMems.forEach(e -> colRelList.add(new String[col_dimnums.size()]));

                //内层列维度循环
                int colDimIndex = 0;
                for (String col_dimnum : col_dimnums) {
                    Set<CellDimMember> leafMembers = leafMemberWithinView.computeIfAbsent(col_dimnum,k -> new HashSet<>(16));
                    Set<CellDimMember> totalMembers = totalMemberWithinView.computeIfAbsent(col_dimnum,k -> new HashSet<>(16));
                    int colDimPos = colDimPosMap.get(col_dimnum);
                    for (int colCounter = 0; colCounter < colPartitionDimMems.size(); colCounter++) {
                        List<CellDimMember> m = colPartitionDimMems.get(colCounter);
                        if (m == null) {
                            continue;
                        }
                        String[] colRelArr = colRelList.get(colCounter);

                        CellDimMember cellDimMember = m.get(colDimPos);
                        if(cellDimMember == null){
                            continue;
                        }
                        if(cellDimMember.isProperty()){
                            continue;
                        }
                        leafMembers.add(cellDimMember);
                        // Column members go into both sets: the leaf/total split is decided by
                        // rows only.
                        totalMembers.add(cellDimMember);

                        colRelArr[colDimIndex] = cellDimMember.getDimMemberNumber();
                    }
                    colDimIndex++;
                }
                Map<String, PageViewDimMember> areaPageViewDims = multiAreaManager.getAreaPageViewDims();
                for (Map.Entry<String, PageViewDimMember> entry : areaPageViewDims.entrySet()) {
                    Set<CellDimMember> leafMembers = leafMemberWithinView.computeIfAbsent(entry.getKey(),k -> new HashSet<>(16));
                    leafMembers.add(new CellDimMember(entry.getValue().isIsleaf(), entry.getValue().getNumber(), multiAreaManager.getAreaIndex()));
                    Set<CellDimMember> totalMembers = totalMemberWithinView.computeIfAbsent(entry.getKey(),k -> new HashSet<>(16));
                    totalMembers.add(new CellDimMember(entry.getValue().isIsleaf(), entry.getValue().getNumber(), multiAreaManager.getAreaIndex()));
                }
            }
            // Members that still lack a partition are stamped with this area's index, so members
            // from different areas stay apart.
            for(Set<CellDimMember> cellDimMembers : leafMemberWithinView.values()){
                cellDimMembers.forEach(e -> {
                    if(e.getPartition() == null){
                        e.setPartition(areaIndex);
                    }
                });
            }
            for(Set<CellDimMember> cellDimMembers : totalMemberWithinView.values()){
                cellDimMembers.forEach(e -> {
                    if(e.getPartition() == null){
                        e.setPartition(areaIndex);
                    }
                });
            }
            // The leaf map and the total map are added as separate entries, and only when every
            // dimension has at least one member; rowMemberRelList gets its entry at the same time,
            // so both lists keep matching indexes. An area can therefore add zero, one or two
            // entries.
            if (!leafMemberWithinView.isEmpty() && leafMemberWithinView.entrySet().stream().noneMatch(x-> x.getValue().isEmpty())) {
                membersWithinView.add(leafMemberWithinView);
                rowMemberRelList.add(leafRowMemberRelMap);
            }

            if (!totalMemberWithinView.isEmpty() && totalMemberWithinView.entrySet().stream().noneMatch(x-> x.getValue().isEmpty())) {
                membersWithinView.add(totalMemberWithinView);
                rowMemberRelList.add(totalRowMemberRelMap);
            }
        }
        if(CollectionUtils.isEmpty(membersWithinView)){
            return null;
        }

        //添加前端选中的，存在于模型中而不存在于可视化区域的维度成员，如果和其它维度同排列，添加表模型或全量维度成员
        List<Map<String, Set<CellDimMember>>> alldimensionWithMembers = new ArrayList<>(16);
        alldimensionWithMembers.addAll(membersWithinView);
        for (Map.Entry<String, Set<String>> entry : fixSpreadManager.getAlldimensionWithMembers().entrySet()) {
            for(Map<String,Set<CellDimMember>> stringSetMap : membersWithinView) {
                // computeIfAbsent only fills dimensions the view did not produce; when the model
                // set is null, toSetCellDimMember returns null and nothing is stored.
                // alldimensionWithMembers holds the same map objects, so these additions show up
                // in the returned model.
                stringSetMap.computeIfAbsent(entry.getKey(), f -> toSetCellDimMember(entry.getValue()));
            }
        }
        return new ReportMemberModel(alldimensionWithMembers, rowMemberRelList, colMemberRelMap);
    }

    protected boolean outsideViewArea(Set<Integer> refreshedRows,int row, int relatedRow) {
        // Parsed as (view present && row already refreshed) || relatedRow < 0, so rows above the
        // value area are always skipped, while refreshed rows are skipped only when a view is
        // attached.
        return this.getView() != null && refreshedRows.contains(row) || relatedRow < 0;
    }

    private Set<CellDimMember> toSetCellDimMember(Set<String> origin){
        if(origin != null){
            Set<CellDimMember> target = new HashSet<>(origin.size());
            origin.forEach(
                    e -> target.add(new CellDimMember(e))
                    );
            return target;
        }
        return null;
    }

    //根据选中区域的左上角(起始cell)获取维度和成员
    public Map<String, String> getMemberMapByCell(String range) {
        Map<String, String> allDimMap = new LinkedHashMap<>(16);

        int col = getSpreadSelector().getStartCol();
        int row = getSpreadSelector().getStartRow();
        AreaInfo areaInfo = getSpreadManager().getAreaInfoByRowCol(row, col);
//		区域标识-1的区域不能做任务
        if (areaInfo == null || areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0) {
            return allDimMap;
        }
        Map<String, CellDimMember> dimMemberMap = new LinkedHashMap<>();
        Map<String, CellDimMember> rowMems = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
        if(rowMems != null) {
            dimMemberMap.putAll(rowMems);
        }
        Map<String, CellDimMember> colMems = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(areaInfo.getRelativecol());
        if(colMems != null) {
            dimMemberMap.putAll(colMems);
        }
        for(Map.Entry<String, CellDimMember> entry : dimMemberMap.entrySet()){
            // A null member on the selected row or column means the cell is not fully bound, so an
            // empty map is returned.
            if(entry.getValue() == null) {
                return allDimMap;
            }
        }
        Map<String, PageViewDimMember> pageViewDimMemberMap = areaInfo.getMultiAreaManager().getAreaPageViewDims();
        if (pageViewDimMemberMap != null) {
            for (Map.Entry<String, PageViewDimMember> entry : pageViewDimMemberMap.entrySet()) {
                dimMemberMap.put(entry.getKey(), new CellDimMember(entry.getValue().isIsleaf(), entry.getValue().getNumber()));
            }
        }
        // Gives up unless the cell plus page dimensions cover exactly the template's row/column
        // dimensions.
        if (dimMemberMap.size() != getTemplateModel().getRowcolDims().size()) {
            return allDimMap;
        }

        Map<String, String> rowColDimMap = dimMemberMap.entrySet()
                .stream()
                .collect(Collectors.toMap(key -> key.getKey(),
                        value -> (value.getValue()).getDimMemberNumber()));

        Map<String, Set<String>> allDimMems =
                areaInfo.getMultiAreaManager().getEbSpreadManager().getAlldimensionWithMembers();

        for(Map.Entry<String, Set<String>> dimMem: allDimMems.entrySet()) {
        	String curDim = dimMem.getKey();
        	if (rowColDimMap.containsKey(curDim) ) {
        		allDimMap.put(dimMem.getKey(), rowColDimMap.get(curDim));
        	} else {
        		// Dimensions not on the cell take the first member of their model set, in that
        		// set's iteration order, or "" when the set is null or empty.
        		String curMem = "";
        		if (dimMem.getValue() != null && dimMem.getValue().size() > 0) {
        			curMem = dimMem.getValue().iterator().next();
        		}
        		allDimMap.put(dimMem.getKey(), curMem);
        	}
        }
        // 根据维度集排列维度顺序
        Long datasetId = getTemplateModel().getTemplateBaseInfo().getDatasetID();
        List<Dimension> dimensions = getModelCacheHelper().getDimensionList(datasetId);
        List<String> orderDims = dimensions.stream().map(dimsion -> dimsion.getNumber()).collect(Collectors.toList());
        // The result follows the dataset's dimension order, not the order collected above.
        Map<String, String> result = AttachmentHelper.sortDimByDataSet(allDimMap, orderDims);
        return result;
    }

    /**
     *
     * @param memberskeyStr
     *            成员数据标识
     * @param remark
     *            备注
     * @param isShow
     *            是否显示
     */
    //刷新cellTag图标，根据传递的成员主键遍历模板单元格
    @Override
    public int refreCellTags(String memberskeyStr, String remark, Boolean isShow) {
        Map<String, Integer> dimindexs = getDimIndex();
        dimindexs = AttachmentHelper.sortDimNumByPos(dimindexs);
        List<String> allDimNums = dimindexs.keySet().stream().collect(Collectors.toList());
        MembersKey selMembersKey = AttachmentHelper.getMembersKeyByStr(memberskeyStr, allDimNums);
        MembersKey membersKey = new MembersKey();
        List<String> attachementRanges = new ArrayList<>(16);
        Map<String,String> rangesRemarkMap = new HashMap<>(16);
        List<MultiAreaManager> multiAreaManager = getSpreadManager().getMultiAreaManager();
        for (MultiAreaManager areaManager : multiAreaManager) {
            areaManager.getValueAreaStart();
            Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaManager.getAreaRange().toString(),areaManager.getStartpoint());
            List<String> row_dimnums = areaManager.getRowpartitionDims();
            List<String> col_dimnums = areaManager.getColpartitionDims();
            int rowHeadDimsCount = row_dimnums.size();
            int colHeadDimsCount = col_dimnums.size();
            if(areaManager.getDimPropertys() != null){
                rowHeadDimsCount += DimPropertyHelper.getPropertyCount(areaManager.getDimPropertys(), row_dimnums);
                colHeadDimsCount += DimPropertyHelper.getPropertyCount(areaManager.getDimPropertys(), col_dimnums);
            }
            areaManager.getData().getDataSheet();
            for (int row = 0; row < areaManager.getRowpartitionDimMems().size(); row++) {
                int relativerow = row;
                if (areaManager.getFloatonWhere() == 1) {
                    // With floatonWhere 1 the column header rows sit above the data, so the row
                    // offset includes them; with 0 the row headers sit to the left and shift the
                    // column instead. Header counts include property rows and columns.
                    relativerow += colHeadDimsCount;
                }
                List<CellDimMember> row_dimMembers = areaManager.getRowpartitionDimMems().get(row);
                for (int col = 0; col < areaManager.getColpartitionDimMems().size(); col++) {
                    List<CellDimMember> col_dimMembers = areaManager.getColpartitionDimMems().get(col);
                    if (col_dimMembers == null || col_dimMembers.size() == 0) {
                        continue;
                    }
                    // Columns whose member count differs from the column header count are not
                    // value columns and are skipped.
                    if (col_dimMembers.size() != colHeadDimsCount) {
                        continue;
                    }
                    membersKey = new MembersKey();
                    String metricType = getDimNumbers(membersKey, dimindexs, row_dimnums, col_dimnums,
                            row_dimMembers, col_dimMembers, areaManager);
                    // A null metric type means getDimNumbers could not build a full key, so the
                    // cell is not compared.
                    if (metricType != null) {
                        int relativecol = col;
                        if (areaManager.getFloatonWhere() == 0) {
                            relativecol += rowHeadDimsCount;
                        }
                        if(selMembersKey.equals(membersKey)){
                            // Sheet position is the area-relative cell plus the area's absolute
                            // data start point.
                            String axis = ExcelUtils.xy2Pos(relativecol + dataPoint.x, relativerow + dataPoint.y);
                            attachementRanges.add(axis);
                            rangesRemarkMap.put(axis,remark);
                        }
                    }
                }
            }
        }
        if(attachementRanges.size() > 0){
            //界面cellTags数据刷新
            AttachmentHelper.setTaskCellTagsByRange(attachementRanges,isShow,spreadContainer);
        }
        if(rangesRemarkMap.size() > 0){
            //界面cellComment数据刷新
            AttachmentHelper.setCellCommonByRange(rangesRemarkMap,isShow,spreadContainer);
        }

        // Number of cells whose member key matched the selected key.
        return attachementRanges.size();
    }

    /**
     *
     * 清除传入位置的格标注和批注
     *
     */
    @Override
    public int resetCellTags(List<Map<String, String>> rangeList) {
        List<Map<String, Object>> commentList = new ArrayList<>(16);
        List<Map<String, Object>> cellTagList = new ArrayList<>(16);
        for(Map<String, String> rangeMap : rangeList){
            for (Map.Entry<String,String> entry : rangeMap.entrySet()) {
                // Each entry's key and value are parsed as integer cell coordinates; non-numeric
                // text throws NumberFormatException.
                Map<String, Object> comment = AttachmentHelper.getComment(Integer.parseInt(entry.getKey()),Integer.parseInt(entry.getValue()),"",false);
                Map<String, Object> cellTag = AttachmentHelper.getCellTag(Integer.parseInt(entry.getKey()),Integer.parseInt(entry.getValue()),false, 1);
                commentList.add(comment);
                cellTagList.add(cellTag);
            }
        }

        if(cellTagList.size() > 0){
            //清除cellTag数据
            AttachmentHelper.setTaskCellTagsByRange(cellTagList,spreadContainer);
        }

        if(commentList.size() > 0){
            //清除comment数据
            AttachmentHelper.setCellCommonByRange(commentList,spreadContainer);
        }
        // Count of cleared cells, one per map entry across all maps.
        return cellTagList.size();
    }

    public Set<String> getRowDimRelationMemNum(String dim) {
        Map<String, String> dimMemberMap = getBeforeDimRowMemberMapByCell();
        return getDimRelationMemNum(dim, dimMemberMap);
    }

    /**
     * Builds the view, page and preceding row members at the selected cell. Outside the value area
     * only the view and page members are returned.
     */
    public Map<String, String> getBeforeDimRowMemberMapByCell() {
        //数据源的视图维度列表
        List<String> viewDims = getTemplateModel().getViewpointmembentry()
                .stream()
                .map(pageEntry -> pageEntry.getDimension().getNumber())
                .collect(Collectors.toList());
        List<String> pageDims = getTemplateModel().getPagemembentry()
                .stream()
                .map(pageEntry -> pageEntry.getDimension().getNumber())
                .collect(Collectors.toList());
        viewDims.addAll(pageDims);

        Map<String, String> dimMap = getSpreadManager().getPageViewDims()
                .entrySet()
                .stream()
                .filter(kvEntry -> viewDims.contains(kvEntry.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey,
                        value -> (value.getValue()).getNumber(),
                        (o1, o2) -> o2,
                        LinkedHashMap::new));
        int col = getSpreadSelector().getStartCol();
        int row = getSpreadSelector().getStartRow();
        AreaInfo areaInfo = getSpreadManager().getAreaInfoByRowCol(row, col);
        if (areaInfo == null || areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0) {
            return dimMap;
        }
        String dim = getDimByAreaInfo(areaInfo);
        MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();

        // 得到某一块区域上的mems，覆盖视图、页面维度
        Map<String, PageViewDimMember> areaPageViewDims = areaInfo.getMultiAreaManager()
                .getAreaPageViewDims();
        if (MapUtils.isNotEmpty(areaPageViewDims)) {
            // The area's own page/view members override the sheet-wide ones and may add dimensions
            // not listed in the template.
            areaPageViewDims.forEach((k,v) -> dimMap.put(k,v.getNumber()));
        }

        Map<String, CellDimMember> rowMems = multiAreaManager.getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
        List<String> rowpartitionDims = multiAreaManager.getRowpartitionDims();
        for (String rowdim : rowpartitionDims) {
            // Only the row dimensions that precede the current area's dimension are taken; the
            // current one and those after it are left out.
            if (dim.equals(rowdim)) {
                break;
            }
            if (rowMems.get(rowdim) != null) {
                dimMap.put(rowdim, rowMems.get(rowdim).getDimMemberNumber());
            }
        }
        return dimMap;
    }

    /**
     * 获取当前选中单元格的成员和行维度map（含属性），空成员默认赋值为""
     */
    @Override
    public Map<String, String> getRowMemberMapByCell() {
        Map<String, String> dimMap = new LinkedHashMap<>(16);
        int col = this.getSpreadSelector().getStartCol();
        int row = this.getSpreadSelector().getStartRow();
        AreaInfo areaInfo = this.getSpreadManager().getAreaInfoByRowCol(row, col);
        // Selections outside an area's value range give an empty map.
        if (areaInfo == null || areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0) {
            return dimMap;
        }
        Map<String, CellDimMember> dimMemberMap = new LinkedHashMap<>();
        Map<String, CellDimMember> rowMems = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
        if (rowMems != null) {
            dimMemberMap.putAll(rowMems);
        }
        dimMap = dimMemberMap.entrySet()
                .stream()
                .collect(Collectors.toMap(key -> key.getKey(),
                        value -> value.getValue() == null ? "" : value.getValue().getDimMemberNumber()
                ));
        return dimMap;
    }

    /**
     * 获取当前单元格所在区域的循环维度
     */
    public List<String> getRowFloatDimByCell() {
        List<String> dimList = new ArrayList<>(16);

        Map<String, ECell> dimCellMap = getRowFloatDimCellByCell();
        // Null or empty loop dimension info gives an empty list.
        if (dimCellMap == null || dimCellMap.size() == 0) {
            return dimList;
        }

        dimList = dimCellMap.keySet()
                .stream()
                .collect(Collectors.toList());
        return dimList;
    }

    /**
     * 获取当前选中单元格所在区域的循环维度信息
     */
    public Map<String, ECell> getRowFloatDimCellByCell() {
        int col = this.getSpreadSelector().getStartCol();
        int row = this.getSpreadSelector().getStartRow();
        // Uses the top-left cell of the current selection.
        return getRowFloatDimCellByCell(row, col);
    }

    /**
     * 根据单元格，获取行浮动维度单元格
     * @param row 行号
     * @param col 列号
     * @return {[dimNum:ECell]}
     */
    public Map<String, ECell> getRowFloatDimCellByCell(int row, int col) {
        Map<String, ECell> dimCellMap = new LinkedHashMap<>(16);
        AreaInfo areaInfo = this.getSpreadManager().getAreaInfoByRowCol(row, col);
        if (areaInfo == null ||
                areaInfo.getRelativerow() < 0 ||
                areaInfo.getRelativecol() < 0) {
            return dimCellMap;
        }

        List<ECell> rowCells = areaInfo.getMultiAreaManager().getData().getDataSheet()
                .getRow(areaInfo.getRelativerow());
        String dimNum = "";
        for(ECell rowCell : rowCells) {
            if(rowCell == null) {
                continue;
            }
            if(rowCell.isFloatCell()) {
                dimNum = this.getDimByAreaInfo(areaInfo, rowCell.getRow(), rowCell.getCol());
                dimCellMap.put(dimNum, rowCell);
            }
        }
        return dimCellMap;
    }

    public void resetDimPropertyName() {
        try {
            ITemplateModel templateModel = this.getTemplateModel();
            // The same index i is used for the template's area ranges and the spread manager's
            // area managers, so both lists must hold the areas in the same order and with at least
            // as many managers as ranges.
            for (int i = 0; i < templateModel.getAreaRanges().size(); i++) {
                IMultiAreaSetting multiAreaSetting = templateModel.getAreaRanges().get(i);
                MultiAreaManager areaManager = this.getSpreadManager().getMultiAreaManager().get(i);

                //先更新维度属性
                Map<String, List<PropertyObj>> newPropertyMap = TemplateHelper.reloadHeadDimensionPropertys(templateModel.getModelId(), multiAreaSetting.getDimPropertys());
                // Header dimension properties are reloaded before the cell values so that the
                // property-driven cell update below works from the refreshed setting, even for
                // areas that are then skipped as empty.
                multiAreaSetting.setDimPropertys(newPropertyMap);

                //在更新value
                List<List<ECell>> ecellLists = areaManager.getData().getDataSheet().getTable();
                if(ecellLists == null || ecellLists.size() == 0) {
                    continue;
                }
                List<ECell> updateECells =  DimPropertyHelper.getUpdatePropertyCells(ecellLists, templateModel.getModelId(), this.getMemberDisplayType());
                if (updateECells.isEmpty()) {
                    continue;
                }
                //设置更新cell所在行列号
                String[] startPointSplit = areaManager.getStartpoint().split(":");
                Point startPoint = new Point(areaManager.getAreaRange().getX_start() + Integer.parseInt(startPointSplit[0]), areaManager.getAreaRange().getY_start() + Integer.parseInt(startPointSplit[1]));
                updateECells = FixTemplateProcessHelper.getRealECells(updateECells, startPoint);
                // 更新
                ISpreadContainer spreadContainer = getspreadContainer();
                spreadContainer.updateCellValue2(updateECells);

            }
            // The template model is cached only once every area has been processed; an exception
            // skips this and leaves earlier areas' sheet updates in place.
            this.cacheTemplateModel();

        } catch (Exception e) {
            this.getView().showTipNotification(ResManager.loadKDString("维度属性值更新失败。", "FixReportProcess_15", "epm-eb-formplugin", new Object[0]));
        }
    }

    public Map<String, String> getMemberMapByCell(int row, int col) {
        return ReportHelper.getMemberMapByCellFix(this.getSpreadManager(), row, col);
    }

    public void mulCustomF7(IFormView formView, String dimNumber, List<QFilter> qFilters, Set<Long> seletedIds, CloseCallBack closeCallBack, Set<String> filters, Long viewId, boolean isOnlyLeaf, boolean isQuickAddNew, boolean multiSelect) {
        Long modelId = this.getTemplateModel().getTemplateBaseInfo().getModelID();
        Long dataSetId = this.getTemplateModel().getTemplateBaseInfo().getDatasetID();
        Long dataModelId = this.getTemplateModel().getTemplateBaseInfo().getBizModel();
        MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
        f7Param.setDatasetId(dataSetId);
        // When the template has no business model, it is looked up from the dataset instead.
        if (IDUtils.isNull(dataModelId)) {
            dataModelId = DatasetServiceHelper.getInstance().getBizModelIdByDataSetId(dataSetId);
        }
        f7Param.setMultiSelect(multiSelect);
        f7Param.setBusModelId(dataModelId);
        f7Param.setSelectIds(seletedIds);
        f7Param.setViewId(viewId);
        f7Param.setOnlySelLeaf(isOnlyLeaf);
        Set<Long> selectRangeIds = NewF7Utils.transMemberNumber(dimNumber, f7Param.getViewId(), filters, this.getModelCacheHelper());
        f7Param.setSelectRangeIds(selectRangeIds);
        if (qFilters != null) {
            f7Param.addCustomFilter(qFilters);
        }
        // The float F7 scope check can stop the dialog from opening, e.g. when it handles the
        // selection itself.
        boolean isOpenF7 = this.backFloatF7Scopes(dimNumber, f7Param, seletedIds, isQuickAddNew);
        if (isOpenF7) {
            NewF7Utils.openF7(formView, f7Param, closeCallBack);
        }
    }

    @Override
    public void buildSpreadRowColDimension(int memberDisplayType, Map<String, List<PropertyObj>> propertyMap) {
        List<String> longDisplayDimNums = ReportHelper.getLongDisplayDimNums(memberDisplayType, getModelCacheHelper());
        FixSpreadManager spreadManager = (FixSpreadManager)this.getSpreadManager();
        List<MultiAreaManager> multiAreaManagers = spreadManager.getMultiAreaManager();
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        List<ECell> eCells = new LinkedList<>();
        boolean nameUniqueBoolean;
        // The name-uniqueness flag comes from parameter BG067 for new EB models and BG068
        // otherwise; it is only passed on when exporting a template.
        if (modelCacheHelper.getModelobj().isModelByNewEB()){
            nameUniqueBoolean =ParamQueryServiceHelper.getBoolean(modelCacheHelper.getModelobj().getId(), ParamEnum.BG067);
        }else{
            nameUniqueBoolean =ParamQueryServiceHelper.getBoolean(modelCacheHelper.getModelobj().getId(), ParamEnum.BG068);
        }
        for (MultiAreaManager multiAreaManager: multiAreaManagers) {
            // Only row-floating areas (floatonWhere 0) get their row header cells rebuilt here;
            // other areas are left untouched.
            if (multiAreaManager.getFloatonWhere() == 0) {
                //如果行浮动
                MultiAreaManager.ValueArea valueArea = multiAreaManager.getValueAreaStart();
                int rowStart = valueArea.getRow_start();
                int colStart = valueArea.getCol_start();
                List<String> rowDims = multiAreaManager.getRowpartitionDims();
                List<List<CellDimMember>> rowDimMems = multiAreaManager.getRowpartitionDimMems();
                Map<String, Integer> rowDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getRowHeaders());

                String longName = "";
                int index = 0;
                for (int i = 0; i < rowDims.size(); i++) {
                    String dimNumber = rowDims.get(i);
                    Long viewId = IDUtils.toLong(DimensionViewServiceHelper.getViewId(spreadManager.getDimemsionViews(), dimNumber, multiAreaManager.getAreaIndex()));
                    // Unboxing this value throws if a row partition dimension is missing from the
                    // row headers.
                    int colPos = rowDimIndex.get(dimNumber);
                    // index is the row offset from the value area start and restarts for each
                    // dimension, so every dimension walks the same rows.
                    index = 0;
                    for (List<CellDimMember> oneRowDimMembers: rowDimMems) {
                        // A null row still advances index so later rows stay aligned with their
                        // sheet rows.
                        if(oneRowDimMembers == null){
                            index++;
                            continue;
                        }
                        CellDimMember cellDimMember = oneRowDimMembers.get(colPos);
                        if (cellDimMember != null) {
                            String memNumber = cellDimMember.getDimMemberNumber();
                            String format = cellDimMember.getFormat();
                            ECell c = new ECell();
                            c.setRowAndCol(rowStart + index, colStart + colPos);
                            Member member = modelCacheHelper.getMember(dimNumber, viewId, memNumber);
                            // The displayed number falls back to the member's number, or to the
                            // raw member number when the member is not in the cache.
                            String showNumber = member == null ? memNumber : (member.getShowNumber() == null ? member.getNumber() : member.getShowNumber());
                            //是否导出模板
                            if (isExportTemplate()) {
                                setRowColMemberForExportTemplate(member,c,memNumber,nameUniqueBoolean);

                            } else {
                                // A non-empty format other than REPORT is a total-row title
                                // format; a missing member then leaves the cell value unset,
                                // except for NONE, which shows only prefix and suffix.
                                if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(format) && !TotalRowTitleFormtEnum.REPORT.getIndex().equals(format)){
                                    if(TotalRowTitleFormtEnum.NONE.getIndex().equals(format)){
                                        c.setValue(cellDimMember.getPrefix() + cellDimMember.getSuffix());
                                    }else if(member != null){
                                        String simpleName = kd.bos.dataentity.utils.StringUtils.isBlank(member.getSimpleName()) ? member.getName() : member.getSimpleName();
                                        if(TotalRowTitleFormtEnum.NAME.getIndex().equals(format)){
                                            c.setValue(getCellValue(cellDimMember,member.getName()));
                                        }else if(TotalRowTitleFormtEnum.SIMPLE.getIndex().equals(format)){
                                            c.setValue(getCellValue(cellDimMember,simpleName));
                                        }else if(TotalRowTitleFormtEnum.NAMENUMBER.getIndex().equals(format)){
                                            c.setValue(getCellValue(cellDimMember,member.getName() + "("+showNumber+")"));
                                        }else if(TotalRowTitleFormtEnum.SIMPLENUMBER.getIndex().equals(format)){
                                            c.setValue(getCellValue(cellDimMember,simpleName + "("+showNumber+")"));
                                        }

                                    }
                                } else {
                                    if (MemberDisplayTypeEnum.NUMBER.getIndex() == memberDisplayType) {
                                        // With the REPORT format the prefix and suffix are wrapped
                                        // around the number; otherwise the bare number is shown.
                                        memNumber = TotalRowTitleFormtEnum.REPORT.getIndex().equals(format) ?getCellValue(cellDimMember,showNumber) : showNumber;
                                        c.setValue(memNumber);
                                    } else {
                                        if (member != null) {
                                            String notLongDisplayString = DisplayUtils.getNotLongDisplayString(DisplayUtils.getMemberDisplayTypeEnum(memberDisplayType), member.getName(), showNumber, member.getSimpleName());
                                            if(TotalRowTitleFormtEnum.REPORT.getIndex().equals(format)){
                                                notLongDisplayString = getCellValue(cellDimMember,notLongDisplayString);
                                            }
                                            c.setValue(notLongDisplayString);
                                            c.setUserObject("dimnumber", dimNumber);
                                            String longNumber = member.getLongNumber();
                                            if (modelCacheHelper != null && StringUtils.isNotEmpty(longNumber)) {
                                                longName = member.getLongName(modelCacheHelper.getParentsByOrder(viewId,member,false));
                                            }
                                            // Long display types replace the value set above with
                                            // the long name or long number for the dimensions
                                            // listed in longDisplayDimNums.
                                            this.setCellValueByLongDisplayType(memberDisplayType, c, longDisplayDimNums, longName, longNumber);
                                            //length运算，长短名称格式重新设置
                                            if(DisplayUtils.displayLongNameNumberBoolean(memberDisplayType)){
                                                // The long form is wrapped with prefix and suffix
                                                // again after being set, since the long display step
                                                // overwrote the wrapped value.
                                                c.setValue(getCellValue(cellDimMember,(String) c.getValue()));
                                            }

                                        }
                                    }
                                }

                            }

                            eCells.add(c);
                        }
                        index ++;
                    }

                }

            }
        }

        // Nothing is sent to the spread when no header cell was built.
        if (eCells.size() > 0) {
            getspreadContainer().updateCellValue2(eCells);
            // 修改eCells的style数值格式为文本类型
            AreasStyle areasStyle = new AreasStyle();
            CellStyleInfo styleInfo = new CellStyleInfo();
            // "@" marks the cells as text so member numbers that look numeric are not reformatted
            // by the spread; each cell gets its own 1x1 range.
            styleInfo.setFm("@");
            areasStyle.setStyle(styleInfo);

            List<CellArea> cellAreas = new LinkedList<>();
            eCells.forEach(e -> cellAreas.add(new CellArea(e.getRow(), e.getCol(), 1, 1)));
            areasStyle.setRange(cellAreas);
            getSpreadContainer().setCellStyle(Collections.singletonList(areasStyle));
        }

    }

    /**
     * A null prefix or suffix is skipped rather than concatenated, e.g. prefix "Total: ", value
     * "A", suffix null gives "Total: A".
     */
    private String getCellValue(CellDimMember cellDimMember,String value){
        String s = "";
        if(cellDimMember.getPrefix() != null){
            s+= cellDimMember.getPrefix();
        }
        s += value;
        if(cellDimMember.getSuffix() != null){
            s+= cellDimMember.getSuffix();
        }
        return s;
    }

    /**
     * 导出模板，需子类复写
     * @return 是否导出模板
     */
    public boolean isExportTemplate() {
        return false;
    }

    /**
     * 模板类型
     */
    public ReportExportTypeEnum getExportTypeEnum() {
        return null;
    }

    /**
     * 是否模板导入
     */
    public boolean isImportData() {
        return false;
    }

    /**导出模板时，行列维度拼接格式需子类复写
     */
    public void setRowColMemberForExportTemplate(Member member, ECell c, String memNumber, boolean nameUniqueBoolean) {

    }

    public void periodDistribution(Object param) {
        // The current task id is read from the page cache; a disabled task blocks period
        // distribution with an error instead of running it.
        if (BgTaskExecuteHelper.isTaskNotEnable(IDUtils.toLong(this.getPageCache().get("current_task")))) {
            this.getView().showErrorNotification(ResManager.loadKDString("该任务未启用，无法进行操作。", "CommitCommand_3", "epm-eb-formplugin", new Object[0]));
        } else {
            checkPanelOpen(RightPanelEnum.PERIODDISTRIBUTION);
            new PeriodDistributionCommand2().execute(this);
        }

    }

    public void insertFloatRows(Object param) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setShowTitle(true);
        formShowParameter.setFormId("eb_insertfloatrows");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The dialog result comes back to the parent plugin under the action "insertFloatRows".
        formShowParameter.setCloseCallBack(new CloseCallBack(parentPlugin, "insertFloatRows"));
        this.getView().showForm(formShowParameter);
    }

    public void openAdjustmementPage(Object param) {
        try {
            this.showAdjustTrialPage(true, false);
        } catch (Exception exp) {
            // Locks held in dLockList are released before the failure is rethrown as a system
            // error.
            ReportAdjustUtils.unlock(this.dLockList);
            logger.error("FixReportProcess.openAdjustmementPage error:", exp);
            throw new KDException(exp, BosErrorCode.systemError, new Object[]{exp.getMessage()});
        }

    }

    public void orderByAsc(Object param) {
        Map<String, Object> sortMap = this.getSortDimnumber(false);
        String sortInfo = this.getPageCache().get(this.getSortInfoKey());
        // getSortDimnumber(false) returns either null or a map with exactly "areaIndex" and
        // "dimList"; sorting needs a non-empty dimension list and area index.
        if (sortMap != null && sortMap.size() == 2) {
            List<String> dimList = (List)sortMap.get("dimList");
            String areaIndex = (String)sortMap.get("areaIndex");
            if (CollectionUtils.isNotEmpty(dimList) && kd.bos.dataentity.utils.StringUtils.isNotEmpty(areaIndex)) {
                List<FixReportSortDiminfoDto> sortDtoList = new ArrayList(dimList.size());

                FixReportSortDiminfoDto temp;
                for(int i = 0; i < dimList.size(); ++i) {
                    // One sort entry per selected dimension, with its position in the selection
                    // passed as i.
                    temp = new FixReportSortDiminfoDto("0", "0", i, dimList.get(i), false);
                    sortDtoList.add(temp);
                }

                Map map;
                // Sort info is kept per area index, so existing entries of other areas are
                // preserved and only this area's entry is replaced.
                if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(sortInfo)) {
                    map = SerializationUtils.fromJsonString(sortInfo, Map.class);
                    map.put(areaIndex, sortDtoList);
                    this.getPageCache().put(this.getSortInfoKey(), SerializationUtils.toJsonString(map));
                } else {
                    map = new HashMap(16);
                    map.put(areaIndex, sortDtoList);
                    this.getPageCache().put(this.getSortInfoKey(), SerializationUtils.toJsonString(map));
                }

                // The report is refreshed only when the sort info actually changed.
                this.refreshBySortChange();
            }
        }

    }

    /**
     * Collects the dimension numbers to sort by from the current selection; returns null when
     * there is no selection or its start cell is not inside an area's data.
     */
    private Map<String, Object> getSortDimnumber(boolean isCustom) {
        SpreadSelector spreadSelector = this.getSpreadSelector();
        AreaInfo areaInfo = null;
        if (spreadSelector != null && this.getSpreadManager() != null && (areaInfo = this.getSpreadManager().getAreaInfoByRowCol(spreadSelector.getStartRow(), spreadSelector.getStartCol())) != null && areaInfo.getRelativerow() >= 0 && areaInfo.getRelativecol() >= 0) {
            List<String> sortDimnumberList = new ArrayList(16);
            MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
            int rowPropetyCount = 0;
            int colPropetyCount = 0;
            Map<String, Integer> rowDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getRowHeaders());
            Map<String, Integer> colDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getColHeaders());
            if (multiAreaManager != null && multiAreaManager.getDimPropertys() != null) {
                rowPropetyCount += FixTemplateProcessHelper.getPropertyCount(multiAreaManager.getDimPropertys(), multiAreaManager.getRowpartitionDims());
                colPropetyCount += FixTemplateProcessHelper.getPropertyCount(multiAreaManager.getDimPropertys(), multiAreaManager.getColpartitionDims());
            }

            ECell cell;
            String dimnumber;
            if (areaInfo.getMultiAreaManager().getFloatonWhere() == 0) {
                // The selected column must lie in the row header part, which is the row dimensions
                // plus their property columns.
                if (areaInfo.getRelativecol() < areaInfo.getMultiAreaManager().getRowpartitionDims().size() + rowPropetyCount) {
                    // A custom sort offers every row header dimension instead of just the selected
                    // ones.
                    if (isCustom) {
                        sortDimnumberList.addAll(rowDimIndex.keySet());
                    } else {
                        // A selection ending before its start gives a negative count and adds no
                        // dimensions.
                        int selectColCount = spreadSelector.getEndCol() - spreadSelector.getStartCol();
                        if (selectColCount >= 0) {
                            for(int i = 0; i <= selectColCount; ++i) {
                                // Empty header cells in the selection are skipped rather than
                                // added.
                                cell = areaInfo.getMultiAreaManager().getData().getDataSheet().getECellNotAdd(areaInfo.getRelativerow(), areaInfo.getRelativecol() + i);
                                if (cell != null) {
                                    dimnumber = TemplateHelper.getDimNumByPos(rowDimIndex, areaInfo.getRelativecol() + i);
                                    sortDimnumberList.add(dimnumber);
                                }
                            }
                        }
                    }
                }
            } else if (areaInfo.getMultiAreaManager().getFloatonWhere() == 1 && areaInfo.getRelativerow() < areaInfo.getMultiAreaManager().getColpartitionDims().size() + colPropetyCount) {
                if (isCustom) {
                    sortDimnumberList.addAll(colDimIndex.keySet());
                } else {
                    int selectrowCount = spreadSelector.getEndRow() - spreadSelector.getStartRow();
                    if (selectrowCount >= 0) {
                        for(int i = 0; i <= selectrowCount; ++i) {
                            cell = areaInfo.getMultiAreaManager().getData().getDataSheet().getECellNotAdd(areaInfo.getRelativerow() + i, areaInfo.getRelativecol());
                            if (cell != null) {
                                dimnumber = TemplateHelper.getDimNumByPos(colDimIndex, areaInfo.getRelativerow() + i);
                                sortDimnumberList.add(dimnumber);
                            }
                        }
                    }
                }
            }

            // Both keys are always present; dimList is empty when the selection lies outside the
            // header part.
            Map<String, Object> sortMap = new HashMap(2);
            sortMap.put("areaIndex", areaInfo.getMultiAreaManager().getAreaIndex());
            sortMap.put("dimList", sortDimnumberList);
            return sortMap;
        } else {
            return null;
        }
    }

	/**
	 * 自定义排序
	 * 
	 * @param param
	 */
	public void orderByCustom(Object param) {
		Map<String, Object> sortMap = getSortDimnumber(true);

		// Proceeds only when the map holds exactly two entries and "dimList" is non-empty;
		// otherwise the sort form is not opened and nothing happens.
		if (sortMap != null && sortMap.size() == 2 && CollectionUtils.isNotEmpty((List<Map<String, String>>) sortMap.get("dimList"))) {
			FormShowParameter form = new FormShowParameter();
			form.setFormId("eb_report_customsort");
			form.getOpenStyle().setShowType(ShowType.Floating);
			// The close callback goes to parentPlugin under the id "customSort", so the result of
			// the sort form is handled there, not in this class.
			CloseCallBack closeCallBack = new CloseCallBack(parentPlugin, "customSort");
			form.setCloseCallBack(closeCallBack);

			String historyInfo = getPageCache().get(getSortInfoKey());
			if (StringUtils.isNotEmpty(historyInfo)) {
				// 读取页面缓存已有的自定义排序信息，传给自定义设置也页面
				Map<String, List<Map<String, Object>>> sortInfoMap = (Map<String, List<Map<String, Object>>>) SerializationUtils.fromJsonString(historyInfo, Map.class);
				// Sort history is keyed by area index, so each area keeps its own sort settings.
				List<Map<String, Object>> sortInfo = sortInfoMap.get(sortMap.get("areaIndex"));

				if (CollectionUtils.isNotEmpty(sortInfo)) {
					// 只取自定义的作为填充
					List<Map<String, Object>> temp = new ArrayList<>(sortInfo.size());
					for (Map<String, Object> map : sortInfo) {
						// Only entries flagged "custom" are passed on as history; other stored
						// entries for the area are left out.
						if (map.containsKey("custom") && (Boolean) map.get("custom")) {
							temp.add(map);
						}
					}
					if (temp.size() > 0) {
						// 根据排序序号重新排序
						temp.sort((a, b) -> {
							return Integer.compare((int) a.get("index"), (int) b.get("index"));
						});
						form.setCustomParam("historyInfo", SerializationUtils.toJsonString(temp));
					}
				}
			}

			form.setCustomParam("sortMap", SerializationUtils.toJsonString(sortMap));
			form.setCustomParam("modelid", getModelId());
			form.setCaption(ResManager.loadKDString("排序设置", "FixReportProcess_33", "epm-eb-formplugin"));
			getView().showForm(form);
		}
	}

	/**
	 * 降序排序
	 * 
	 * @param param
	 */
	public void orderByDesc(Object param) {
		// Descending needs both "dimList" and a non-empty "areaIndex"; if either is missing, the
		// cache is left unchanged and nothing is refreshed.
		Map<String, Object> sortMap = getSortDimnumber(false);
		String sortInfo = getPageCache().get(getSortInfoKey());
		if (sortMap != null && sortMap.size() == 2) {
			List<String> dimList = (List<String>) sortMap.get("dimList");
			String areaIndex = (String) sortMap.get("areaIndex");
			if (CollectionUtils.isNotEmpty(dimList) && StringUtils.isNotEmpty(areaIndex)) {
				List<FixReportSortDiminfoDto> sortDtoList = new ArrayList<>(dimList.size());
				// 降序按照维度在界面的显示顺序（即选择维度窗口的顺序）即可
				for (int i = 0; i < dimList.size(); i++) {
					FixReportSortDiminfoDto temp = new FixReportSortDiminfoDto("1", "0", i, dimList.get(i), false);
					sortDtoList.add(temp);
				}
				if (StringUtils.isNotEmpty(sortInfo)) {
					Map<String, List<FixReportSortDiminfoDto>> map = (Map<String, List<FixReportSortDiminfoDto>>) SerializationUtils.fromJsonString(sortInfo, Map.class);
					// Only this area's entry is replaced; sort settings stored for other areas are
					// kept.
					map.put(areaIndex, sortDtoList);
					getPageCache().put(getSortInfoKey(), SerializationUtils.toJsonString(map));
				} else {
					Map<String, List<FixReportSortDiminfoDto>> map = new HashMap<>(16);
					map.put(areaIndex, sortDtoList);
					getPageCache().put(getSortInfoKey(), SerializationUtils.toJsonString(map));
				}

				// spread中刷新排序
				refreshBySortChange();
			}
		}
	}

	/**
	 * 打开调整日志页面
	 * 
	 * @param param
	 */
	public void openAdjuestmementLogPage(Object param) {
		showAdjustTrialPage(true, true);
	}

	/**
	 * 显示调整试算页面
	 * 
	 * @param isExecCheck
	 */
	public void showAdjustTrialPage(boolean isExecCheck, boolean isRecord) {
		try {
			Long modelId = getModelId();

			BgTemplate templateBaseInfo = getTemplateBaseInfo();
			// The parent-entity approval check runs only for adjustments, not for the log view
			// (isRecord). A missing template is checked as id 0.
			if (!isRecord && ApproveOptimization.getInstance().isParentEntityInApprove(getView(), templateBaseInfo != null ? templateBaseInfo.getId() : 0L,
					modelId)) {
				throw new KDBizException(ResManager.loadKDString("上级组织报表已提交，不允许审批调整。", "Fn_25", "epm-eb-formplugin"));
			}

			FormShowParameter parameter = new FormShowParameter();

			if (isExecCheck) {
				// 动态维度数据
				ReportAdjustUtils.loadDynamicDimenData(parameter, modelId, getTemplateModel());

				parameter.setCustomParam("reportProcessId", getProcessId());
				Long approveBillId = getApproveBillId();
				// With no approve bill id on this view, the id is looked up from the report
				// process.
				if (IDUtils.isNull(approveBillId)) {
					approveBillId = getApproveBillIdByReportProcessId(getProcessId());
				}
				parameter.setCustomParam("approveBillId", approveBillId);
				parameter.setCustomParam("taskApproveBill", approveBillId);
				// 获取本次调整的格子的数据
				loadTableData(parameter, isRecord);
			}

			// 公共参数
			visitNewPage(parameter, isRecord, (parentPlugin == null ? this : parentPlugin));

		} catch (KDBizException e) {
			// Any business error, including one from loadTableData, is shown as a tip and the page
			// is not opened.
			getView().showTipNotification(e.getMessage());
		}
	}

	/**
	 * 获取选中的数据
	 * 
	 * @param parameter
	 */
	private void loadTableData(FormShowParameter parameter, boolean isRecord) {
		IModelCacheHelper modelCacheHelper = getModelCacheHelper();
		// 获取选择的数据
		Long modelId = getSpreadManager().getModelobj().getId();
		Long bizModelId = 0L;
		Long datasetId = 0L;
		BgTemplate templateBaseInfo = getTemplateBaseInfo();
		if (templateBaseInfo != null) {
			bizModelId = templateBaseInfo.getBizModel();
			datasetId = templateBaseInfo.getDatasetID();
		}
		int startCol = getSpreadSelector().getStartCol();
		int endCol = getSpreadSelector().getEndCol();

		int startRow = getSpreadSelector().getStartRow();
		int endRow = getSpreadSelector().getEndRow();
		List<Map<String, String>> selectedDimensions = new ArrayList<>(10);
		List<Map<String, String>> selectedDimViewMap = new ArrayList<>(10);
		AdjustParam adjustParam = CommonUtils.getAdjustParam(modelId);

		Set<String> rowSet = new LinkedHashSet<>(10);
		Set<String> colSet = new LinkedHashSet<>(10);

		// Every cell in the selected rectangle is visited, with both ends included. The first
		// invalid cell aborts the whole selection, and the message is prefixed with that cell's
		// position.
		for (int i = startRow; i <= endRow; i++) {
			for (int j = startCol; j <= endCol; j++) {
				// 判断是否是多维区域

				AreaInfo areaInfo = getSpreadManager().getAreaInfoByRowCol(i, j);
				indexName = BasedataUtil.loadIndexName(j, i) + ":";

				if (areaInfo == null || areaInfo.getMultiAreaManager() == null) {
					String msg = ResManager.loadKDString("无效数据区域", "Fn_19", "epm-eb-formplugin");
					throw new KDBizException(indexName + msg);
				}
				// 获取行维信息
				List<String> rowpartitionDims = areaInfo.getMultiAreaManager().getRowpartitionDims();
				// Rows and columns are converted to offsets from the area's start before the
				// dimension members are looked up.
				Map<String, CellDimMember> rowpartitionDimMems = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(i - areaInfo.getRow_start());
				if (rowpartitionDims == null || rowpartitionDims.size() == 0 || rowpartitionDimMems == null || rowpartitionDimMems.isEmpty()) {
					String msg = ResManager.loadKDString("缺少行维数据", "FixReportProcess_18", "epm-eb-formplugin");
					throw new KDBizException(indexName + msg);
				}
				// 获取列维信息
				List<String> colpartitionDims = areaInfo.getMultiAreaManager().getColpartitionDims();
				Map<String, CellDimMember> colpartitionDimMems = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(j - areaInfo.getCol_start());
				if (colpartitionDims == null || colpartitionDims.size() == 0 || colpartitionDimMems == null || colpartitionDimMems.isEmpty()) {
					String msg = ResManager.loadKDString("缺少列维数据", "FixReportProcess_17", "epm-eb-formplugin");
					throw new KDBizException(indexName + msg);
				}
				Map<String, String> dimenData = getDimenDataLocalCache(datasetId, i, j);
				if (dimenData == null || dimenData.isEmpty()) {
					String msg = ResManager.loadKDString("无效数据区域", "Fn_19", "epm-eb-formplugin");
					throw new KDBizException(indexName + msg);
				}

				/**
				 * 当前行列下的视图维度的成员编码
				 */
				Map<String, Long> dimemsionViews = templateModel.getDimensionView();
				Map<String, String> dimViewMap = ReportAdjustUtils.getDimViewMapFix(dimemsionViews, dimenData, modelCacheHelper, areaInfo.getMultiAreaManager()
						.getAreaIndex());

				// The log view (isRecord) skips the adjustability and dimension-relation checks
				// and only collects the cell data.
				if (!isRecord) {
					try {

						// 校验单元格是否可调整，异常信息前拼接单元格位置
						ReportAdjustUtils.canAdjust(modelCacheHelper, bizModelId, datasetId, dimViewMap, dimenData, adjustParam, getSpreadManager().getReportProcessId());

						ReportAdjustUtils.checkDimsRelation(getView(), modelCacheHelper, dimenData, getSpreadManager());

					} catch (KDBizException e) {
						throw new KDBizException(indexName + e.getMessage());
					}
				}

				selectedDimensions.add(dimenData);
				selectedDimViewMap.add(dimViewMap);

				// The linked sets drop duplicate dimensions across cells and keep them in
				// first-seen order.
				rowSet.addAll(rowpartitionDims);
				colSet.addAll(colpartitionDims);
			}
		}

		// This check compares the selected cells with each other. The message is prefixed with the
		// position of the last cell visited.
		if (!isRecord && AdjustServiceHelper.hasRelationShip(modelId, selectedDimensions, templateModel.getDimensionView())) {
			String fn9 = ResManager.loadKDString("单元格之间存在上下级关系，不允许调整。", "Fn_9", "epm-eb-formplugin");
			throw new KDBizException(indexName + fn9);
		}

		Map<String, List<String>> rowAndCol = new HashMap<>(16);
		rowAndCol.put("cols", new ArrayList<>(colSet));
		rowAndCol.put("rows", new ArrayList<>(rowSet));

		// When trylocks returns true, the locks in dLockList are released and the method returns
		// before the adjustment data is added to the parameter.
		if (!isRecord && ReportAdjustUtils.trylocks(modelId, selectedDimensions, selectedDimViewMap, this::addLockKey)) {
			// 获取锁，解锁
			ReportAdjustUtils.unlock(dLockList);
			return;
		}
		// 处理下多单元调整一起显示的参数
		ReportAdjustUtils.dealAdjustParameter(parameter, selectedDimensions, selectedDimViewMap, rowAndCol, getDataUnit());

	}

	/**
	 * Cached per dataset, page-view members and cell. For example, dataset 12, page member numbers
	 * "P1" and "M2", and cell row 3, column 4 give the key "12_P1M2_3_4". Member numbers are
	 * joined without a separator.
	 */
	public Map<String, String> getDimenDataLocalCache(Long datasetId, int i, int j) {
		Map<String, PageViewDimMember> pageViewDims = getSpreadManager().getPageViewDims();
		String dimenStr = pageViewDims.values().stream().map(pageViewDimMember -> pageViewDimMember.getNumber()).collect(Collectors.joining());
		String join = String.join("_", datasetId.toString(), dimenStr, String.valueOf(i), String.valueOf(j));

		Map<String, String> dimenData = (Map<String, String>) cacheDimenData.get(join);
		// An empty cached map counts as a miss, so cells with no members are looked up again on
		// every call.
		if (dimenData == null || dimenData.size() == 0) {
			dimenData = getMemberMapByCell(i, j);
			cacheDimenData.put(join, dimenData);
		}
		return dimenData;
	}

	/**
	 * 是否需要刷新报表控件
	 */
	private boolean needRefreshSpread = true;

	public void setRepeatConfirmAction(String repeatConfirmAction) {
		this.repeatConfirmAction = repeatConfirmAction;
	}

	public void setNeedRefreshSpread(boolean needRefreshSpread) {
		this.needRefreshSpread = needRefreshSpread;
	}

	public void setNeedCheckRepeatAndComplete(boolean needCheckRepeatAndComplete) {
		this.needCheckRepeatAndComplete = needCheckRepeatAndComplete;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String key = messageBoxClosedEvent.getCallBackId();
		logger.info("FixReportProcess.confirmCallBack {}", key);

		// 重复保存确认
		if ("repeat_confirm".equals(key)) {
			MessageBoxResult result = messageBoxClosedEvent.getResult();

			// 取消动作
			if ((result.getValue() == MessageBoxResult.Cancel.getValue())) {
				// 回退样式
				String areaStyleListStr = getView().getPageCache().get("areaStyleListCacheKey");
				if (StringUtils.isEmpty(areaStyleListStr)) {
					// If no saved style is cached, the method returns early and the three pending
					// save entries stay in the cache.
					return;
				}
				List<AreasStyle> areasStyleList = (List<AreasStyle>) SerializationUtils.deSerializeFromBase64(areaStyleListStr);
				getView().getPageCache().remove("areaStyleListCacheKey");
				// 设置单元格样式
				spreadContainer.setCellStyle(areasStyleList);

				// 回退缓存
				getPageCache().remove("confirm_save_float_member_CacheKey");
				getPageCache().remove("confirm_save_cell_data_CacheKey");
				getPageCache().remove("confirm_save_cell_tag_CacheKey");
			}
			// 确定动作
			else if (result.getValue() == MessageBoxResult.Yes.getValue()) {
				// Any result other than Yes or Cancel leaves the pending save data in the cache.
				confirmSave();
			}
		}

		else if ("confirmSort".equals(key)) {
			MessageBoxResult result = messageBoxClosedEvent.getResult();

			// 按确定排序保存
			if ((result.getValue() == MessageBoxResult.Yes.getValue())) {
				// Yes saves and then refreshes. Any other answer clears the modified flag, so the
				// unsaved edits are dropped on refresh.
				super.saveReportData();
				refreshSperadView();
			} else {
				setModified(false);
				refreshSperadView();
			}
		}

	}

	/**
	 * 重复报表重复保存确认后保存
	 */
	private void confirmSave() {
		// The three pending entries are read back in the form they were cached before the repeat
		// prompt.
		try {
			List<FloatRows> floatRows = (List<FloatRows>) SerializationUtils
					.deSerializeFromBase64(getPageCache().get("confirm_save_float_member_CacheKey"));
			Map<String, List<BGCell>> partitionDatas = (Map<String, List<BGCell>>) SerializationUtils
					.deSerializeFromBase64(getPageCache().get("confirm_save_cell_data_CacheKey"));
			Map<MembersKey, Long> needUpdateCellTag = (Map<MembersKey, Long>) SerializationUtils
					.deSerializeFromBase64(getPageCache().get("confirm_save_cell_tag_CacheKey"));

			doSave(floatRows, partitionDatas, needUpdateCellTag);
		} catch (Exception e) {
			// Any failure is logged and written to the operation log, then raised again as a
			// business error. No refresh or success message follows it.
			logger.error(e.getMessage(), e);
			MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("报表保存", "FixReportProcess_4", "epm-eb-formplugin");
			MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("OLAP保存失败。", "FixReportProcess_7", "epm-eb-formplugin");
			writeLog(null, "save", opNameBridge, opDescBridge, null);
			// 提示异常信息
			throw new KDBizException(
					ResManager.loadResFormat("olap保存失败，%1", "FixReportProcess_8", "epm-eb-formplugin", ThrowableHelper.getMessage(e)));
		}
		// needRefreshSpread defaults to true, so the report is refreshed unless a caller turns
		// this off.
		if (needRefreshSpread) {
			refreshSpreadAfterSave();
		}
		getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "FixReportProcess_0", "epm-eb-formplugin"));
	}

	/**
	 * 快捷新增
	 * 
	 * @param param
	 */
	public void quickAddNew(Object param) {
		// Only a map whose "cell" value is itself a map is handled; any other input is ignored
		// without notice.
		if (param instanceof Map && ((Map<?, ?>) param).get("cell") instanceof Map) {
			Map<String, String> cell = (Map<String, String>) ((Map<?, ?>) param).get("cell");
			doQuickAddNew(cell);
		}
	}

    /**
     * Handles a value typed or pasted into a floating cell. It finds the float setup of the area
     * at (r, c) and matches the value against the members in scope. The Excel client gets the
     * resulting FloatPasteInfo through the page cache; other clients get the fuzzy search form.
     */
    @Override
    public void doQuickAddNew(Map cell) {
        // 解析参数
        Integer r = (Integer) cell.get("r");
        Integer c = (Integer) cell.get("c");
        Object v = cell.get("v");// 粘贴内容
        // Missing coordinates, a null value or a value that is blank after trimming end the call
        // with no effect.
        if (r == null || c == null) {
            return;
        }
        if (v == null) {
            return;
        }
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(String.valueOf(v).trim())) {
            // 获取当前area
            AreaInfo areaInfo = this.getSpreadManager().getAreaInfoByRowCol(r.intValue(),
                c.intValue());
            if (areaInfo == null) {
                return;
            }
            // 获取范围单元格信息
            MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
            ECell scopeCell = multiAreaManager.getScopeCell(areaInfo.getRelativerow(),
                areaInfo.getRelativecol());
            // The cell has no float setup, so there is nothing to match against.
            if (scopeCell == null) {
                return;//没有浮动设置
            }
            String stringValue = String.valueOf(v);
            // 获取行列维度分录
            IRowColDimensionEntry dimensionEntry = (IRowColDimensionEntry) scopeCell.getUserObject(
                "scope");
            // The float segment defaults to 0 when the scope cell does not carry one.
            Integer floatSeq = scopeCell.getUserObject("floatSeq", Integer.valueOf(0)); // 浮动轴段
            IDimension dimension = dimensionEntry.getDimension();
            String parentNum = dimensionEntry.getDefaultParentNum();
            //1、校验有无排除成员
            Set<String> exMemberNumber = new HashSet(16);
            // Collects the numbers of every member removed by an exclusion in the float range.
            // Each excluded member is expanded by its own scope through the model cache, using the
            // view id of the entry.
            Set<IDimensionMember> floatRangeMember = FixSpreadManagerHelper.getFloatRangeMember(
                dimension.getNumber(), multiAreaManager.getAreaIndex(), floatSeq,
                multiAreaManager.getEbSpreadManager());
            for (IDimensionMember member : floatRangeMember) {
                boolean isExclude = member.getIsExclude();
                if (isExclude) {
                    List<Member> excludedMembers = this.getModelCacheHelper().getMember(
                        dimensionEntry.getDimension().getNumber(),
                        IDUtils.toLong(((DefaultRowColDimensionEntry) dimensionEntry).getViewId()),
                        member.getNumber(), member.getScope());
                    if (CollectionUtils.isNotEmpty(excludedMembers)) {
                        exMemberNumber.addAll(
                            excludedMembers.stream().map(x -> x.getNumber()).collect(
                                Collectors.toSet()));
                    }
                }
            }
            //2、新增子成员，父成员在排除集，提示规避
            boolean canAdd = true;
            if (CollectionUtils.isNotEmpty(exMemberNumber)) {
                // Quick add under a default parent that is itself excluded is refused with a
                // business error, so the template float settings must be changed first.
                if (dimensionEntry.isQuickAddNew() && exMemberNumber.contains(
                    dimensionEntry.getDefaultParentNum())) {
                    throw new KDBizException(
                        ResManager.loadKDString("新增成员默认上级在浮动设置移除成员范围内，请调整模板浮动成员设置。",
                            "AutoFloatHelper_4", "epm-eb-spread", new Object[0]));
                } // 本次不用上级新增子
                if (dimensionEntry.isQuickAddNew() && exMemberNumber.contains(
                    dimensionEntry.getDefaultParentNum())) {
                    canAdd = false;
                }
            }
            //3、构建入参
            if (dimension != null && parentNum != null) {
                String dimNumber = dimension.getNumber();
                Map<String, Long> dimensionViews = getSpreadManager().getDimemsionViews(); // 维度-视图
                Long viewId = DimensionViewServiceHelper.getViewId(dimensionViews, dimNumber,
                    multiAreaManager.getAreaIndex());
                FloatPasteInfo floatPasteInfo = new FloatPasteInfo();
                floatPasteInfo.setDimNumber(dimNumber);
                floatPasteInfo.setViewId(viewId);
                // Point takes the column first and then the row.
                floatPasteInfo.setPosition(new Point(c, r).toString());
                floatPasteInfo.setPasteValue(stringValue);
                if (canAdd) {
                    floatPasteInfo.setParentNumber(parentNum);
                } else {
                    floatPasteInfo.setQuickAddNew(false);
                }
                floatPasteInfo.setQuickAddNew(dimensionEntry.isQuickAddNew());
                // 维度属性信息
                Map<String, List<PropertyObj>> dimPropertys = multiAreaManager.getDimPropertys();
                if (dimPropertys != null) {
                    List<PropertyObj> propertyObjs = dimPropertys.get(
                        dimensionEntry.getDimension().getNumber());
                    floatPasteInfo.setDimPropertys(propertyObjs);
                    // Property member objects are only filled for the Excel client and only when
                    // the dimension has properties.
                    if ((propertyObjs != null && propertyObjs.size() > 0) && isExcelClient()) {
                        PasteCheckUtils.getInstance().setPropMemberObj(propertyObjs, floatPasteInfo);
                    }
                }
                Member latestMember = null;
                // The view id resolved for this area is written onto the entry before the entry is
                // passed to scope resolution below.
                if (IDUtils.isNotNull(viewId)) {
                    ((DefaultRowColDimensionEntry) dimensionEntry).setViewId(String.valueOf(viewId));
                }
                // 获取范围包含的成员
                Set<Member> memberScope = new HashSet(16);
                Set<Member> searchResult = multiAreaManager.getEbSpreadManager()
                    .resolveScopeByDimensionEntry(dimensionEntry, multiAreaManager.getAreaIndex(),
                        floatSeq);
                if (searchResult != null) {
                    // Matching is exact and case sensitive on either name or number, and disabled
                    // members are skipped. The first match in the iteration order of the result
                    // set becomes the selected member. Every match goes into memberScope for the
                    // default property lookup.
                    for (Member member : searchResult) {
                        // 2. filter by search key
                        if (!member.isDisable() && (stringValue.equals(member.getName())
                            || stringValue.equals(member.getNumber()))) {
                            if (latestMember == null) {
                                latestMember = member;
                            }
                            memberScope.add(member);
                        }
                    }
                }
                Map<String, Map<String, String>> defaultProp = PasteCheckUtils.getInstance()
                    .getPropByMember(memberScope);
                floatPasteInfo.setDefaultProp(defaultProp);
                // A match fills checkResult 1, deal 2 and the selected id, number and name. No
                // match leaves only checkResult 0 and deal 1.
                if (latestMember != null) {
                    floatPasteInfo.setCheckResult(1);
                    floatPasteInfo.setDeal(2);
                    floatPasteInfo.setSelectedId(latestMember.getId());
                    floatPasteInfo.setNumber(latestMember.getNumber());
                    floatPasteInfo.setName(latestMember.getName());
                } else {
                    floatPasteInfo.setCheckResult(0);
                    floatPasteInfo.setDeal(1);
                }
                floatPasteInfo.setAreaIndex(multiAreaManager.getAreaIndex());
                // The Excel add-in reads the info from page cache key "floatPasteInfo" as Jackson
                // JSON. A serialization failure becomes a business exception.
                if (isExcelClient()) {    //excel-addin  json转
                    ObjectMapper objectMapper = new ObjectMapper();
                    try {
                        getView().getPageCache().put("floatPasteInfo",
                            objectMapper.writeValueAsString(floatPasteInfo));
                    } catch (JsonProcessingException e) {
                        throw new KDBizException("floatPasteInfos Serialization error");
                    }
                } else {//正常逻辑需要打开插件处理增加成员保存操作再写回
                    FloatPasteCheckPlugin floatPasteCheckPlugin = new FloatPasteCheckPlugin();
                    floatPasteCheckPlugin.setModelId(getModelId());
                    floatPasteCheckPlugin.setModelCacheHelper(getModelCacheHelper());
                    try {
                        // The form expects dimension number to list of infos, so the single info
                        // is wrapped in a one-entry map.
                        Map<String, List<FloatPasteInfo>> floatPasteInfoMap = new LinkedHashMap<>(
                            1);
                        floatPasteInfoMap.put(floatPasteInfo.getDimNumber(),
                            Lists.newArrayList(floatPasteInfo));
                        FormShowParameter form = createForm(floatPasteInfoMap);
                        this.getView().showForm(form);
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                        this.getView().showErrorNotification(e.getMessage());
                    }
                }
            }
        }
    }

    @NotNull
    private FormShowParameter createForm(Map<String, List<FloatPasteInfo>> floatPasteInfos) {
        FormShowParameter form = new FormShowParameter();
        form.setFormId("eb_fixreportpaste");
        form.getOpenStyle().setShowType(ShowType.Floating);
        // The close callback targets parentPlugin with action "floatpasteupdate", so the form
        // result is handled there and not in this class.
        CloseCallBack closeCallBack = new CloseCallBack(this.parentPlugin, "floatpasteupdate");
        form.setCloseCallBack(closeCallBack);
        // The map is handed over byte-serialized, not as JSON.
        form.setCustomParam("floatPasteInfoMap", ObjectSerialUtil.toByteSerialized(floatPasteInfos));
        form.setCustomParam("modelid", this.getModelCacheHelper().getModelobj().getId());
        form.setCustomParam("reportVersion",
            this.getView().getService(IPageCache.class).get("reportVersion"));
        form.setCaption(
            ResManager.loadKDString("浮动表模糊搜索结果", "FixReportProcess_22", "epm-eb-formplugin",
                new Object[0]));
        return form;
    }

    /**
     * 替换公式结果值
     */
    @Override
    protected void replaceFormulaCellValue(int displayTypeIndex) {
        // With neither formulas nor out-of-area hyperlinks on the template there is nothing to
        // replace.
        ITemplateModel templateModel = this.getTemplateModel();
        if ((templateModel.getFormulaMap() == null || templateModel.getFormulaMap().isEmpty())
                && (templateModel.getOutAreaHyperLink() == null || templateModel.getOutAreaHyperLink().isEmpty())) {
            return;
        }
        // 模板基本信息
        String dataUnit = templateModel.getTemplateBaseInfo().getDataunit();
        // 模型Id
        Long modelId = templateModel.getModelId();

        // Stays 0 when there is no current entity view.
        Long entityViewId = 0L;
        String currentEntityViewId = this.getCurrentEntityViewId();
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(currentEntityViewId)) {
            entityViewId = IDUtils.toLong(currentEntityViewId);
        }

        String entityPageView = null;
        // The entity name is only looked up when Entity is not a row or column dimension. It uses
        // the first number the member set yields.
        if(!templateModel.getRowcolDims().contains(SysDimensionEnum.Entity.getNumber())) {
            Set<String> numbers = this.getSpreadManager().getAlldimensionWithMembers()
                    .get(SysDimensionEnum.Entity.getNumber());
            if(numbers != null && !numbers.isEmpty()) {
                // 主体编码
                String entityNumberPageView = numbers.iterator().next();

                Long viewId = templateModel.getDimemsionViews().get(SysDimensionEnum.Entity.getNumber());

                Member member = this.getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(),
                        viewId, entityNumberPageView);
                if(member != null) {
                    // 主体名称（页面当前成员名称）
                    entityPageView = member.getName();
                }
            }
        }
        Map<String, Object> datasMap = TemplateFormulaUtil.ofDatasMap(getProcessType(), getTaskProcessId(),
            getCurrentEntityNumber(), dataUnit, modelId, displayTypeIndex, entityViewId, entityPageView);

        // 获得页面维度成员名称
        Map<String, String> dimMemMap = new HashMap<>(16);
        IEbSpreadManager spreadManager = this.getSpreadManager();
        if(spreadManager != null) {
            Map<String, Long> dimensionViewMap = spreadManager.getDimemsionViews();
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            Map<String, PageViewDimMember> pageDimMemMap = spreadManager.getPageViewDims();
            // Builds dimension number to member name for every page dimension. A dimension with no
            // view entry is looked up with view 0.
            for(Map.Entry<String, PageViewDimMember> entry : pageDimMemMap.entrySet()) {
                String dimNumber = entry.getKey();
                Long dimViewId = dimensionViewMap.get(dimNumber) == null ? 0L : dimensionViewMap.get(dimNumber);
                Member member = modelCacheHelper.getMember(dimNumber, dimViewId, entry.getValue().getNumber());
                if (member != null) {
                    dimMemMap.put(dimNumber, member.getName());
                }
            }
        }

        TemplateFormulaUtil.getInstance().replaceFormulaCellValue(this.getSpreadContainer(),
                this.getSpreadManager().getFormulaMap(), datasMap, dimMemMap);

    }

    /**
     * 替换非本表超链接链接信息
     */
    @Override
    protected void replaceOutAreaLinkInfoCellValue() {
        TemplateFormulaUtil.getInstance().replaceOutAreaLinkInfoCellValue(this.getspreadContainer(),
                this.getSpreadManager().getOutAreaHyperLink());
    }

    //数据详情ui功能
    @Override
    public void dataDetailsItem(Object param) {
        // Without a spread manager no detail page is opened.
        if (this.getSpreadManager() == null) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        List<MultiAreaManager> multiAreaManager = this.getSpreadManager().getMultiAreaManager();
        List<String> rowAndColDims = new ArrayList(10);
        // Row and column partition dimensions of every area go into one list for the detail page.
        for (MultiAreaManager areaManager : multiAreaManager) {
            addDims(rowAndColDims, areaManager.getRowpartitionDims());
            addDims(rowAndColDims, areaManager.getColpartitionDims());
        }
        this.getPageCache().put("eb_datadetails_dim_key", JSON.toJSONString(rowAndColDims));
        this.getModelCacheHelper().getModelobj().getDimension().stream().forEach(dimension -> {
            dimenCnName.put(dimension.getNumber(), dimension.getName());
        });
        this.getPageCache().put("eb_datadetails_cn_key", JSON.toJSONString(dimenCnName));

        // 获取数据集id
        Long datasetId = 0L;
        BgTemplate templateBaseInfo = this.getTemplateBaseInfo();
        if (templateBaseInfo != null) {
            datasetId = templateBaseInfo.getDatasetID();
        }
        Map<String, Map<String, String>> dimensionData = new LinkedHashMap<>(16); // 新建缓存数据的集合，key是单元格位置，value是维度与成员值
        int startCol = this.getSpreadSelector().getStartCol();
        int endCol = this.getSpreadSelector().getEndCol();
        int startRow = this.getSpreadSelector().getStartRow();
        int endRow = this.getSpreadSelector().getEndRow();
        // Selection bounds are inclusive, and cells with no dimension data are left out of the
        // map.
        for (int i = startRow; i <= endRow; i++) {
            for (int j = startCol; j <= endCol; j++) {
                indexName = BasedataUtil.loadIndexName(j, i);// excel对应的的行列转单元格
                Map<String, String> dimenData = this.getDimenDataLocalCache(datasetId, i, j);
                if (dimenData == null || dimenData.size() == 0) {
                    continue;
                }
                dimensionData.put(indexName, dimenData);
            }
        }
        // The data key is only written when at least one cell had data. Otherwise the cache keeps
        // whatever that key held before.
        if (dimensionData.size() > 0) {
            this.getPageCache().put("eb_datadetails_data_key", JSON.toJSONString(dimensionData,
                    SerializerFeature.SortField));
        }
        visitDataDetailsPage(showParameter);
    }

    @Override
    protected void   hideOrShowMenu() {
        IEbSpreadManager ebSpreadManager = getSpreadManager();
        if (ebSpreadManager == null) {
            return;
        }
        IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
        // Stops when there is no model cache or when hideOrShowMenuForNotBgm returns true.
        if (modelCacheHelper == null || hideOrShowMenuForNotBgm(modelCacheHelper.getModelobj())) {
            return;
        }
        Map<String, PageViewDimMember> pageViewDims = ebSpreadManager.getPageViewDims();
        //是否可以数据详情
        PageViewDimMember pageViewDimMember = null;
        if (pageViewDims != null && pageViewDims.size() > 0) {
            pageViewDimMember = pageViewDims.get(SysDimensionEnum.ChangeType.getNumber());
        }
        // Without a ChangeType page member every area is checked in turn. The loop stops at the
        // first area that fails, so a single failing area leaves data details hidden.
        if (pageViewDimMember == null) {
            //检查是否可以数据详情
            List<MultiAreaManager> multiAreaManager = ebSpreadManager.getMultiAreaManager();
            for (MultiAreaManager areaManager : multiAreaManager) {
                boolean flag = checkRowAndCol(areaManager.getRowpartitionDims(),
                        areaManager.getRowpartitionDimMems(), areaManager.getColpartitionDims(),
                        areaManager.getColpartitionDimMems());
                hideOrShowDataDetails(flag);
                if (!flag) {
                    break;
                }
            }
        } else {
            // A ChangeType page member of "DataIntegration" hides data details, and any other
            // member shows it.
            String number = pageViewDimMember.getNumber();
            hideOrShowDataDetails(!"DataIntegration".equals(number));
        }

    }

    /**
     * Entity numbers come from the Entity page member if there is one, otherwise from the
     * partitions of every area. Column partitions are only searched when the row search returns a
     * negative index.
     */
    private FormShowParameter getFormShowParameterForDataUpdate() {
        FormShowParameter formShowParameter = new FormShowParameter();
        //主体
        PageViewDimMember pageViewDimMember = this.getSpreadManager().getPageViewDims().get(SysDimensionEnum.Entity.getNumber());
        Set<String> entitys = new HashSet<>(10);
        if (pageViewDimMember != null) {
            String number = pageViewDimMember.getNumber();
            entitys.add(number);
        } else {
            List<MultiAreaManager> multiAreaManager = this.getSpreadManager().getMultiAreaManager();
            if (multiAreaManager != null) {
                for (MultiAreaManager areaManager : multiAreaManager) {
                    //主体成员
                    int index = collectRowOrColDims(entitys, areaManager.getRowpartitionDims(), areaManager.getRowpartitionDimMems(), SysDimensionEnum.Entity.getNumber());
                    if (index < 0) {
                        collectRowOrColDims(entitys, areaManager.getColpartitionDims(),
                                areaManager.getColpartitionDimMems(), SysDimensionEnum.Entity.getNumber());
                    }
                }
            }
        }

        formShowParameter.setCustomParam("ENTITY_NUMBER_LIST", new ArrayList<>(entitys));

        dealBudgetIdsForSort(formShowParameter);
        return formShowParameter;
    }

    private void dealBudgetIdsForSort(FormShowParameter formShowParameter) {
        // The reversed comparator orders keys from largest to smallest, so the first value in the
        // map is the one stored under the largest key. Equal keys overwrite each other.
        Map<Double, Long> map = new TreeMap<>(new Comparator<Double>() {
            public int compare(Double o1, Double o2) {
                return o2.compareTo(o1);
            }
        });
        String periodDimKey = SysDimensionEnum.BudgetPeriod.getNumber();
        IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
        IEbSpreadManager spreadManager = this.getSpreadManager();
        PageViewDimMember budgetPeriodPageViewDims = spreadManager.getPageViewDims().get(periodDimKey);
        if (budgetPeriodPageViewDims != null) {
            String number = budgetPeriodPageViewDims.getNumber();
            // The period member is looked up with a null view.
            Member member = modelCacheHelper.getMember(periodDimKey, null, number);
            loadAllLeafMember(map, Collections.singletonList(member));
        } else {
            Set<String> entitys = new HashSet<>(10);
            List<MultiAreaManager> multiAreaManager = spreadManager.getMultiAreaManager();
            for (MultiAreaManager areaManager : multiAreaManager) {
                //期间成员
                int index = collectRowOrColDims(entitys, areaManager.getRowpartitionDims(), areaManager.getRowpartitionDimMems(), periodDimKey);
                if (index < 0) {
                    collectRowOrColDims(entitys, areaManager.getColpartitionDims(),
                            areaManager.getColpartitionDimMems(), periodDimKey);
                }
            }
            List<Member> collect = entitys.stream()
                    .map(memberNumber -> modelCacheHelper.getMember(periodDimKey, null, memberNumber))
                    .collect(Collectors.toList());
            loadAllLeafMember(map, collect);
        }
        // BUDGETPERIOD_KEY is only set when at least one leaf period was collected.
        if (map.size() > 0) {
            List<Long> periodList = map.entrySet().stream().map((entry) -> {
                return entry.getValue();
            }).collect(Collectors.toList());
            //默认选中开始期间最大的编码
            formShowParameter.setCustomParam("BUDGETPERIOD_KEY", periodList.get(0));
        }
    }

    /**
     * F7浮动范围选择之后执行的动作
     */
    @Override
    protected boolean backFloatF7Scopes(String dimNumber, MemberF7Parameter f7Param, Set<Long> seletedIds, boolean isQuickAddNew){
        // Always returns true and does nothing after the F7 scope selection.
        return true;
    }

    @Override
    protected List<String> getF7Result(String dimNumber, MemberF7Parameter f7Param) {
        // The F7 parameter goes into the page cache under "Member_F7_Cache" before the list plugin
        // is bound to this view and initialized.
        this.getPageCache().put("Member_F7_Cache", JSON.toJSONString(f7Param));
        ExcelMemberListPropF7 F7List = new ExcelMemberListPropF7();
        SetFilterEvent evt = new SetFilterEvent(new Object());
        F7List.setView(this.getView());
        F7List.initialize();
        // setFilter fills evt, which is then handed to queryF7Members together with the list's F7
        // parameter.
        F7List.setFilter(evt);
        return this.queryF7Members(evt, F7List.getF7Parameter());
    }

    protected List<String> queryF7Members(SetFilterEvent evt, MemberF7Parameter f7Param) {

        List<String> data = new ArrayList<>();

        QFBuilder builder = new QFBuilder();
        builder.add(evt.getMergeQFilters());


        // The DataSet is closed by try-with-resources even if reading fails. Only "number" is
        // fetched, in the F7 order.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                f7Param.entityNumber(), "number", builder.toArrays(), f7Param.orderBy())) {


            while (dataSet.hasNext()) {

                Row row = dataSet.next();

                data.add(row.getString("number"));

            }

        }

        return data;
    }

    /**
     * A null set and an empty set both mean no float members were inserted.
     */
    public boolean floatMembersInserted() {
        return insertedRowCols != null && insertedRowCols.size() > 0;
    }

    /**
     * A null set and an empty set both mean no float members were updated.
     */
    public boolean floatMembersUpdated() {
        return updatedRowCols != null && updatedRowCols.size() > 0;
    }

    /**
     *  @param dimIndex 所有维度和位置的索引
     * @param membersKeySet 要获取位置的成员集合，如果成员不在，则不获取
     * @return 返回单元集合
     */
    @Override
    public Map<MembersKey, List<ECell>> getCellByMemberMap(Map<String, Integer> dimIndex, Set<MembersKey> membersKeySet) {
        super.getCellByMemberMap(dimIndex, membersKeySet);

        // Stays empty when no key matches; callers get an empty map, never null.
        Map<MembersKey, List<ECell>> resultMap = new HashMap<>(membersKeySet.size());

        FixSpreadManager spreadManager = (FixSpreadManager) this.getSpreadManager();
        List<MultiAreaManager> multiAreaManagers = spreadManager.getMultiAreaManager();

        Map<String, PageViewDimMember> pageViewDims = spreadManager.getPageViewDims();


        Iterator<MembersKey> iterator = membersKeySet.iterator();

        while (iterator.hasNext()) {
            MembersKey membersKey = iterator.next();
            for (Map.Entry<String, PageViewDimMember> entry : pageViewDims.entrySet()) {
                String dimNum = entry.getKey();
                PageViewDimMember member = entry.getValue();

                // 不是同一个成员
                if (!member.getNumber().equals(membersKey.getKeys()[dimIndex.get(dimNum)])) {
                    iterator.remove();
                    break;
                }
            }
        }

        // Every key failed the report-level page view, so no area is searched.
        if (CollectionUtils.isEmpty(membersKeySet)) {
            return resultMap;
        }



        for (MultiAreaManager multiAreaManager : multiAreaManagers) {

            Map<String, PageViewDimMember> areaPageViewDims = multiAreaManager.getAreaPageViewDims();

            // Each area filters a copy, so a key dropped by one area's page dimensions is still
            // tried in the next area.
            Set<MembersKey> subMemKeySet = new HashSet<>(membersKeySet);
            Iterator<MembersKey> subIte = subMemKeySet.iterator();
            while (subIte.hasNext()) {
                MembersKey membersKey = subIte.next();
                for (Map.Entry<String, PageViewDimMember> entry : areaPageViewDims.entrySet()) {
                    String dimNum = entry.getKey();
                    PageViewDimMember member = entry.getValue();

                    // 不是同一个成员
                    if (!member.getNumber().equals(membersKey.getKeys()[dimIndex.get(dimNum)])) {
                        subIte.remove();
                        break;
                    }
                }
            }

            if (CollectionUtils.isEmpty(subMemKeySet)) {
                continue;
            }


            Map<MembersKey, List<Integer>> matchRowMap = new HashMap<>(100);
            Map<Integer, Map<String, String>> matchRowMemMap = new HashMap<>(100);
            this.findMatchRows(multiAreaManager, dimIndex, subMemKeySet, matchRowMap, matchRowMemMap);

            // With no matching row or no matching column, this area cannot contain any of the
            // cells.
            if (MapUtils.isEmpty(matchRowMap)) {
                continue;
            }

            Map<MembersKey, List<Integer>> matchColMap = new HashMap<>(100);
            Map<Integer, Map<String, String>> matchColMemMap = new HashMap<>(100);
            this.findMatchCols(multiAreaManager, dimIndex, subMemKeySet, matchColMap, matchColMemMap);

            if (MapUtils.isEmpty(matchColMap)) {
                continue;
            }


            findMatchCells(multiAreaManager, dimIndex, resultMap, matchRowMap, matchColMap, matchRowMemMap, matchColMemMap);

        }


        return resultMap;
    }

    /**
     * When no manager is given, the area is found from the row and column. Returns null when there
     * is no area or no cell at that position.
     */
    public ECell getECell(MultiAreaManager multiAreaManager, int row, int col) {
        if (multiAreaManager == null) {
            AreaInfo areaInfo = this.getSpreadManager().getAreaInfoByRowCol(row, col);
            multiAreaManager = areaInfo.getMultiAreaManager();
        }
        if (multiAreaManager != null) {
            ECell eCell = multiAreaManager.getData().getECell(row, col);

            if (eCell != null) {
                // Returns the result of cloneECell rather than the stored cell itself.
                return ECell.cloneECell(eCell);
            }

        }
        return null;
    }

    private void findMatchRows(MultiAreaManager multiAreaManager,
                               Map<String, Integer> dimIndex,
                               Set<MembersKey> membersKeySet,
                               Map<MembersKey, List<Integer>> matchRowMap,
                               Map<Integer, Map<String, String>> matchRowMemMap) {

        MultiAreaManager.ValueArea valueAreaStart = multiAreaManager.getValueAreaStart();

        int rowStart = valueAreaStart.getData_row_start();

        List<String> rowDims = multiAreaManager.getRowpartitionDims();
        List<List<CellDimMember>> rowDimMems = multiAreaManager.getRowpartitionDimMems();

        Map<String, Integer> rowDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getRowHeaders());

        Map<String, Set<MembersKey>> memStrMap = new HashMap<>(membersKeySet.size());
        for (MembersKey membersKey : membersKeySet) {
            List<String> memNumList = new ArrayList<>(rowDims.size());
            for (String dimNum : rowDims) {
                memNumList.add(String.valueOf(membersKey.getKeys()[dimIndex.get(dimNum)]));
            }
            // Keys are grouped by their row-dimension members joined with commas. Keys that differ
            // only in column dimensions share one group, so one header row matches all of them.
            Set<MembersKey> set = memStrMap.computeIfAbsent(String.join(",", memNumList), k -> new HashSet<>(8));
            set.add(membersKey);
        }

        int rowIndex = -1;
        for (List<CellDimMember> oneRowDimMembers : rowDimMems) {
            rowIndex++;

            // Rows without a member for every row dimension cannot form a full key and are
            // skipped; their index still advances.
            if (oneRowDimMembers == null || oneRowDimMembers.size() < rowDims.size()) {
                continue;
            }

            List<String> memNumList = new ArrayList<>(rowDims.size());
            Map<String, String> memberMap = new HashMap<>(rowDims.size());
            for (String dimNum : rowDims) {
                Integer position = rowDimIndex.get(dimNum);
                // The position comes from the row header layout, not from the order of rowDims.
                CellDimMember cellDimMember = oneRowDimMembers.get(position);
                if (cellDimMember != null) {
                    String memNumber = cellDimMember.getDimMemberNumber();
                    // Blank members are left out of the joined key, so such a row rarely matches.
                    // With rowDims [A,B] and a key of a1,b1, the key string is "a1,b1"; a row
                    // whose B is blank gives "a1" and is skipped.
                    if (kd.bos.dataentity.utils.StringUtils.isNotBlank(memNumber)) {
                        memNumList.add(memNumber);
                        memberMap.put(dimNum, memNumber);
                    }
                }
            }

            Set<MembersKey> keySet = memStrMap.get(String.join(",", memNumList));
            if (keySet != null) {
                // rowIndex also counts skipped rows, so the absolute row stays aligned with the
                // sheet. With a data row start of 5, the third entry (index 2) is row 7.
                int matchRow = rowStart + rowIndex;
                // Keyed by absolute row, so later cell matching can read the header members of
                // that row.
                matchRowMemMap.put(matchRow, memberMap);

                keySet.forEach(membersKey -> {
                    List<Integer> matchRows = matchRowMap.computeIfAbsent(membersKey, k -> new ArrayList<>(10));
                    matchRows.add(matchRow);
                });
            }

        }

    }

    private void findMatchCols(MultiAreaManager multiAreaManager,
                               Map<String, Integer> dimIndex,
                               Set<MembersKey> membersKeySet,
                               Map<MembersKey, List<Integer>> matchColMap,
                               Map<Integer, Map<String, String>> matchColMemMap) {

        MultiAreaManager.ValueArea valueAreaStart = multiAreaManager.getValueAreaStart();

        int colStart = valueAreaStart.getData_col_start();

        List<String> colDims = multiAreaManager.getColpartitionDims();
        List<List<CellDimMember>> colDimMems = multiAreaManager.getColpartitionDimMems();


        Map<String, Set<MembersKey>> memStrMap = new HashMap<>(membersKeySet.size());
        for (MembersKey membersKey : membersKeySet) {
            List<String> memNumList = new ArrayList<>(colDims.size());
            for (String dimNum : colDims) {
                memNumList.add(String.valueOf(membersKey.getKeys()[dimIndex.get(dimNum)]));
            }
            Set<MembersKey> set = memStrMap.computeIfAbsent(String.join(",", memNumList), k -> new HashSet<>(8));
            set.add(membersKey);
        }


        int colIndex = -1;
        for (List<CellDimMember> oneColDimMembers : colDimMems) {
            colIndex++;

            if (oneColDimMembers == null || oneColDimMembers.size() < colDims.size()) {
                continue;
            }

            List<String> memNumList = new ArrayList<>(colDims.size());
            Map<String, String> memberMap = new HashMap<>(colDims.size());

            for (int i = 0; i < colDims.size(); i++) {
                String dimNum = colDims.get(i);
                // Column members are read by their position in colDims, while rows look the
                // position up from the row headers. Each column's list must follow the order of
                // getColpartitionDims.
                CellDimMember cellDimMember = oneColDimMembers.get(i);
                if (cellDimMember != null) {
                    String memNumber = cellDimMember.getDimMemberNumber();
                    if (kd.bos.dataentity.utils.StringUtils.isNotBlank(memNumber)) {
                        memNumList.add(memNumber);
                        memberMap.put(dimNum, memNumber);
                    }
                }
            }


            Set<MembersKey> keySet = memStrMap.get(String.join(",", memNumList));
            if (keySet != null) {
                // Same offset rule as rows: a data column start of 3 with index 4 gives column 7.
                int matchCol = colStart + colIndex;
                matchColMemMap.put(matchCol, memberMap);

                keySet.forEach(membersKey -> {
                    List<Integer> matchCols = matchColMap.computeIfAbsent(membersKey, k -> new ArrayList<>(10));
                    matchCols.add(matchCol);
                });
            }

        }


    }

    // 通过排序重新刷新数据
    private void refreshBySortChange() {

        // Ask first only when there are unsaved changes and the report is not locked by a mutex.
        // The answer is handled by parentPlugin under "confirmSort". Otherwise refresh at once.
        if (this.isModified() && this.canSaveReport()) {
            // 先询问用户是否需要保存
            this.getView().showConfirm(
                    ResManager.loadKDString("是否保存数据后再进行排序？", "FixReportProcess_34", "epm-eb-formplugin", new Object[]{}),
                    MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("confirmSort", parentPlugin)
            );
        } else {
            refreshSperadView();
        }

    }

    private void refreshSperadView() {

        // Each host page has its own toolbar key and refresh item. For any other parent type
        // nothing is refreshed.
        if (parentPlugin instanceof ReportPreparationListPlugin) {

            parentPlugin.itemClick(new ItemClickEvent(this.getView().getControl("toolbarap"), "refresh", null));

        } else if (parentPlugin instanceof BgTaskExecutePlugin) {

            parentPlugin.itemClick(new ItemClickEvent(this.getView().getControl("toolbaraprpt"), "refresh", null));

        } else if (parentPlugin instanceof ReportQueryListPagePlugin) {

            parentPlugin.itemClick(new ItemClickEvent(this.getView().getControl("toolbarap"), "refresh1", null));

        } else if (parentPlugin instanceof WorkbenchReportPlugin) {

            parentPlugin.itemClick(new ItemClickEvent(this.getView().getControl("toolbaraprpt"), "btn_refresh", null));
        }
    }

    // 当前报表是否可以保存（未被互斥锁定）
    private boolean canSaveReport() {

        // The page cache holds strings. Only the exact value "true" marks the report as locked;
        // absent or any other value allows saving.
        if ("true".equals(this.getPageCache().get("lockedbymutex"))) {
            return false;
        }
        return true;
    }

    private String getSortInfoKey() {

        // The process id is part of the key, so sort info for different processes in the same page
        // cache stays apart.
        return "sortInfo" + this.getProcessId();
    }

    /**
     * 超链打开单元格 打开报表
     */
    public void reportHyperLink(Object params) {
        // Without cached template info there is no target template, so the hyperlink is ignored
        // and only logged.
        String templateInfoStr = getPageCache().get("templateInfo");
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(templateInfoStr)) {
            log.info("reportHyperLink templateId is null");
            return;
        }
        Map<String, Object> templateInfo = (Map<String, Object>) SerializationUtils.fromJsonString(templateInfoStr, Map.class);
        Long processId = getProcessId();
        DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache("eb_reportprocess", "entity,version,datatype,period,template",
                new QFilter[]{new QFilter("id", "=", IDUtils.toLong(processId))});
        if (dy == null) {
            log.info("current process info null");
            return;
        }
        Object templateId = templateInfo.get("id");
        QFilter qFilter = new QFilter("template", "=", templateId);
        // Finds the process for the linked template that shares the current process's entity,
        // version, data type and period. The linked report opens on the same slice as the one the
        // link was clicked in.
        qFilter.and(new QFilter("entity", "=", dy.getLong("entity.id")))
                .and(new QFilter("version", "=", dy.getLong("version.id")))
                .and(new QFilter("datatype", "=", dy.getLong("datatype.id")))
                .and(new QFilter("period", "=", dy.getLong("period.id")));

        //查询该报表是否已存在

        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_reportprocess", "id,template", new QFilter[]{qFilter});

        if (dynamicObject == null) {
            getView().showErrorNotification(ResManager.loadResFormat("未找到%1，请联系管理员。", "FixReportProcess_36", "epm-eb-formplugin", templateInfo.get("name")));
            return;
        }

        // Quotes are grouped by process type. A null or empty map means no task or report
        // references the linked process, so it cannot be opened.
        Map<ProcessTypeEnum, Set<ReportProcessQuote>> reportProcessQuoteMap = ReportProcessQuoteService.getInstance()
                .getReportProcessQuote(Long.valueOf(dynamicObject.getLong("id")), this.getModelId());
        if (reportProcessQuoteMap == null || reportProcessQuoteMap.size() == 0) {
            getView().showErrorNotification(ResManager.loadResFormat("未找到%1，请联系管理员。", "FixReportProcess_36", "epm-eb-formplugin", templateInfo.get("name")));
            return;
        }

        String entityId = getView().getEntityId();
        //点击导航，需要生成节点，保持当前页面不刷新
        if ("eb_executetask".equals(entityId)) {
            Set<ReportProcessQuote> reportProcessQuotes = reportProcessQuoteMap.get(ProcessTypeEnum.TASK);
            // Null and empty sets are both rejected here.
            if (!CollectionUtils.isNotEmpty(reportProcessQuotes)) {
                getView().showErrorNotification(ResManager.loadResFormat("未找到%1，请联系管理员。", "FixReportProcess_36", "epm-eb-formplugin", templateInfo.get("name")));
                return;
            }
            IFormPlugin parentPlugin = getParentPlugin();
            if (parentPlugin instanceof BgTaskExecutePlugin) {
                BgTaskExecutePlugin parentPlugin1 = (BgTaskExecutePlugin) parentPlugin;
                ReportProcessQuote next = reportProcessQuotes.iterator().next();
                // Prefers the quote for the task currently selected in the parent. Otherwise it
                // keeps the first element of the set, whose order the set decides.
                Optional<ReportProcessQuote> first = reportProcessQuotes.stream().filter(x -> x.getReportOrTaskIdLong().equals(IDUtils.toLong(parentPlugin1.getPageCache().get("current_task")))).findFirst();
                if (first.isPresent()) {
                    next = first.get();
                }
                // Node ids carry a level suffix. With source 10, entity 20, task 30, process 40
                // and template 50 the ids are "10_1", "10_20_2", "20_30_3" and "40_50_4". A
                // repeated link therefore yields the same ids.
                TreeNode levelOneNode = new TreeNode("#", next.getSourceId() + "_1", "");

                TreeNode levelTwoNode = new TreeNode(levelOneNode.getId(), next.getSourceId() + "_" + dy.getLong("entity.id") + "_2", "");

                TreeNode levelThreeNode = new TreeNode(levelTwoNode.getId(), dy.getLong("entity.id") + "_" + next.getReportOrTaskIdLong() + "_3", "");

                TreeNode levelfourNode = new TreeNode(levelThreeNode.getId(), next.getReportProcessId() + "_" + templateId + "_4", dynamicObject.getString("template.name"));

                // "pi" and "pia" both carry sourceId2.
                LinkedHashMap<String, String> map = new LinkedHashMap<>(16);
                map.put("rp", dynamicObject.getString("template.templatetype"));
                map.put("ti", templateId + "");
                map.put("pi", next.getSourceId2() + "");
                map.put("ovi", next.getSourceId3() + "");
                map.put("on", dy.getString("entity.number"));
                map.put("pia", next.getSourceId2() + "");
                if (isCentralBill()) {
                    map.put(CentralOptimization.CENTRAL_BILL, String.valueOf(this.getApproveBillId()));
                }
                levelfourNode.setData(map);

                TreeNode cacheLeftRoot = parentPlugin1.getCacheLeftRoot();
                if (cacheLeftRoot != null) {
                    // Each level is looked up before it is added. Repeated hyperlinks reuse
                    // existing nodes instead of attaching duplicates. A missing level is attached
                    // under the node found or created one level up.
                    TreeNode leveOne = cacheLeftRoot.getTreeNode(levelOneNode.getId(), 2);
                    if (leveOne == null) {
                        cacheLeftRoot.addChild(levelOneNode);
                        leveOne = levelOneNode;
                    }
                    TreeNode leveTow = cacheLeftRoot.getTreeNode(levelTwoNode.getId(), 3);
                    if (leveTow == null) {
                        leveOne.addChild(levelTwoNode);
                        leveTow = levelTwoNode;
                    }
                    TreeNode leveThree = cacheLeftRoot.getTreeNode(levelThreeNode.getId(), 4);
                    if (leveThree == null) {
                        leveTow.addChild(levelThreeNode);
                        leveThree = levelThreeNode;
                    }
                    TreeNode leveFour = cacheLeftRoot.getTreeNode(levelfourNode.getId(), 5);
                    if (leveFour == null) {
                        leveThree.addChild(levelfourNode);
                    }
                    // The changed tree is written back so the parent's cached copy keeps the new
                    // nodes.
                    parentPlugin1.cacheLeftRoot(cacheLeftRoot);
                }

                // Marks the linked template as current and records that this process was opened by
                // a hyperlink, both in the parent's cache.
                parentPlugin1.getPageCache().put("current_rpt", templateId + "");
                parentPlugin1.getPageCache().put("openByHyperLink_" + dynamicObject.getLong("id"), dynamicObject.getString("id"));

                String linkProcessId = dynamicObject.getString("id");
                // The member info already stored for the linked process is kept under the "Old"
                // key before it is replaced. Skipping this would lose it when the new one is
                // written.
                String oldCellMemberInfo = parentPlugin1.getPageCache().get(linkProcessId + "cellMemberInfo");
                if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(oldCellMemberInfo)) {
                    parentPlugin1.getPageCache().put(linkProcessId + "cellMemberInfoOld", oldCellMemberInfo);
                }
                parentPlugin1.getPageCache().put(linkProcessId + "cellMemberInfo", getPageCache().get("cellMemberInfo"));

                // This branch does nothing when the parent is not a BgTaskExecutePlugin.
                parentPlugin1.openReportPage(next.getSourceId2() + "", -1);
            }
        }

        else if ("bgm_rptpreparation".equals(entityId)) {
            Set<ReportProcessQuote> reportProcessQuotes = reportProcessQuoteMap.get(ProcessTypeEnum.REPORT);
            if (!CollectionUtils.isNotEmpty(reportProcessQuotes)) {
                getView().showErrorNotification(ResManager.loadResFormat("未找到%1，请联系管理员。", "FixReportProcess_36", "epm-eb-formplugin", templateInfo.get("name")));
                return;
            }
            IFormPlugin parentPlugin = getParentPlugin();

            if (parentPlugin instanceof ReportPreparationListPlugin) {

                String linkProcessId = dynamicObject.getString("id");

                ReportPreparationListPlugin plugin = (ReportPreparationListPlugin) parentPlugin;

                // Prefers the quote for the parent's current scheme and falls back to the first
                // quote in the set.
                Optional<ReportProcessQuote> first = reportProcessQuotes.stream().filter(x -> x.getSourceId().equals(plugin.getSchemeId())).findFirst();
                if (first.isPresent()) {
                    plugin.getPageCache().put("HYPERLINK_REPORTPROCESSQUOTE_" + linkProcessId, SerializationUtils.toJsonString(first.get()));
                } else {
                    plugin.getPageCache().put("HYPERLINK_REPORTPROCESSQUOTE_" + linkProcessId, SerializationUtils.toJsonString(reportProcessQuotes.iterator().next()));
                }

                // Link info must be in the parent's cache before the report opens.
                setLinkInfo(linkProcessId, plugin.getPageCache(), "openByHyperLink_" + linkProcessId, linkProcessId);

                RptPluginCommonLogic rptPluginCommonLogic = plugin.getRptPluginCommonLogic();

                rptPluginCommonLogic.batchOpenReports(Collections.singletonList(IDUtils.toLong(linkProcessId)), getCurrentEntityViewId());
            }
        }
        //报表查询和集团工作台当前不需要生成节点
        else if ("eb_reportquery_new".equals(entityId) || "bgm_workbench".equals(entityId)) {
            IFormPlugin parentPlugin = getParentPlugin();
            // Report quotes take precedence. Task quotes are used only when no report quote
            // exists.
            Set<ReportProcessQuote> reportProcessQuotes = reportProcessQuoteMap.get(ProcessTypeEnum.REPORT);
            String linkProcessId = dynamicObject.getString("id");
            if (CollectionUtils.isEmpty(reportProcessQuotes)) {
                reportProcessQuotes = reportProcessQuoteMap.get(ProcessTypeEnum.TASK);
            }
            if (CollectionUtils.isNotEmpty(reportProcessQuotes)) {

                setLinkInfo(linkProcessId, ((AbstractFormPlugin) parentPlugin).getPageCache(), "openByHyperLink_" + dynamicObject.getLong("id"), dynamicObject.getString("id"));

                if (parentPlugin instanceof ReportQueryListPagePlugin) {
                    RptPluginCommonLogic.getInstance((ReportQueryListPagePlugin) parentPlugin).batchOpenReports(Collections.singletonList(dynamicObject.getLong("id")), getCurrentEntityViewId());
                } else if (parentPlugin instanceof WorkbenchReportPlugin) {
                    ReportEntryDto reportEntryDto = new ReportEntryDto();
                    // Only the first quote is used. Its process type decides whether task or
                    // scheme ids are filled in.
                    ReportProcessQuote quote = reportProcessQuotes.iterator().next();
                    ProcessTypeEnum processType = quote.getProcessTypeEnum();
                    reportEntryDto.setProcessType(processType);
                    if (processType == ProcessTypeEnum.TASK) {
                        reportEntryDto.setTaskPkgId(quote.getSourceId());
                        reportEntryDto.setTaskId(quote.getReportOrTaskIdLong());
                        reportEntryDto.setTaskProcessId(quote.getSourceId2());
                    } else {
                        reportEntryDto.setSchemeId(quote.getSourceId());
                        reportEntryDto.setAssignSchemeId(quote.getSourceId2());
                    }
                    reportEntryDto.setReportProcessId(dynamicObject.getLong("id"));
                    reportEntryDto.setTemplateId(dy.getLong("template.id"));
                    // 这个按钮只有打开当前节点数据的权限，目的是查看、不改变当前节点，这种情况固定设置成只读权限。
                    // 无论当前节点（上一节点默认单据）权限是什么，切换到当前节点，都只有只读权限
                    String status = BgTaskStateEnum.REPORT_LINK_READONLY.getNumber();
                    reportEntryDto.setTemplateNumber(dy.getString("template.number"));
                    reportEntryDto.setTemplateName(dy.getString("template.name"));
                    reportEntryDto.setTemplateType(dy.getString("template.templatetype"));
                    reportEntryDto.setEntityName(dy.getString("entity.name"));
                    reportEntryDto.setStatus(status);
                    reportEntryDto.setStatusName(BgTaskStateEnum.getNameByNumber(status));
                    reportEntryDto.setPeriodName(dy.getString("period.name"));
                    reportEntryDto.setVersionName(dy.getString("version.name"));
                    reportEntryDto.setDatatypeName(dy.getString("datatype.name"));
                    reportEntryDto.setPeriodId(dy.getLong("period.id"));
                    reportEntryDto.setVersionId(dy.getLong("version.id"));
                    reportEntryDto.setDatatypeId(dy.getLong("datatype.id"));
                    ((WorkbenchReportPlugin) parentPlugin).openHyperLinkReport(reportEntryDto);
                }
            } else {
                getView().showErrorNotification(ResManager.loadResFormat("未找到%1，请联系管理员。", "FixReportProcess_36", "epm-eb-formplugin", templateInfo.get("name")));
            }
        }
    }

    /**
     * Stores id2 under id, keeps any earlier member info for the process under the "Old" key, then
     * copies this view's "cellMemberInfo" over it.
     */
    private void setLinkInfo(String linkProcessId, IPageCache pageCache, String id, String id2) {
        pageCache.put(id, id2);
        String oldCellMemberInfo = pageCache.get(linkProcessId + "cellMemberInfo");
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(oldCellMemberInfo)) {
            pageCache.put(linkProcessId + "cellMemberInfoOld", oldCellMemberInfo);
        }
        pageCache.put(linkProcessId + "cellMemberInfo", getPageCache().get("cellMemberInfo"));
    }

    //缓存当前模板的筛选条件
    @Override
    public void setFilterMemberMap(List<Map<String, List<MemberCondition>>> filterMemberMap) {
        // Caches only the map carrying the "templateFilter" key, keyed by the current report id.
        // Nothing is written when the template has no filter dimensions or the list is empty.
        List<String> filterDims = this.getTemplateModel().getFilterDims();
        if (CollectionUtils.isNotEmpty(filterDims) && CollectionUtils.isNotEmpty(filterMemberMap)) {
            Optional<Map<String, List<MemberCondition>>> templateFilter = filterMemberMap.stream().filter(x -> x.containsKey("templateFilter")).findFirst();
            if (templateFilter.isPresent()) {
                this.getPageCache().put(this.getCurrentReportId() + "filterMemberCache",
                        ObjectSerialUtil.toByteSerialized(templateFilter.get()));
            }
        }
    }

    //单据过滤和集中填报过滤一起
    @Override
    public List<Map<String, List<MemberCondition>>> getFilterWithFilterAndCentralized() {
        // A null or empty central filter is replaced by a new list so the template filters can
        // still be appended.
        List<Map<String, List<MemberCondition>>> centralizedFilter = getReportFilter();
        CommonServiceHelper.handleLog(log, "centralizedFilter", JSONUtils.toString(centralizedFilter));
        if (CollectionUtils.isEmpty(centralizedFilter)) {
            centralizedFilter = new ArrayList<>(16);
        }
        centralizedFilter.addAll(getFilterMemberMap());
        return centralizedFilter;
    }

    /**
     * 从缓存读取模板筛选条件，移除不属于模板筛选维度的条目
     */
    public List<Map<String, List<MemberCondition>>> getFilterMemberMap() {
        // The cache may hold a single HashMap, as written by setFilterMemberMap, or a list of
        // maps. Both shapes are handled below.
        String filterMemberCacheStr = this.getPageCache().get(this.getCurrentReportId() + "filterMemberCache");
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(filterMemberCacheStr)) {
            return new ArrayList<>(16);
        }
        //模板的筛选维度
        List<String> filterDims = this.getTemplateModel().getFilterDims();
        // With no filter dimensions on the template, cached conditions are ignored and an empty
        // list is returned.
        if (CollectionUtils.isEmpty(filterDims)) {
            return new ArrayList<>(16);
        }
        Object result = ObjectSerialUtil.deSerializedBytes(filterMemberCacheStr);

        boolean floatReportNeedFilterCurrentEntity = SpreadConfigUtils.getFloatReportNeedFilterCurrentEntity();

        //判断返回的是不是list
        if (result instanceof HashMap) {
            Map<String, List<MemberCondition>> map = (Map<String, List<MemberCondition>>) result;
            List<String> needRemove = new ArrayList<>(16);
            for (String s : map.keySet()) {
                // A key is kept if it is "templateFilter" or one of the template's filter
                // dimensions. The default entity key is also kept unless the float-report config
                // asks to filter the current entity. All other keys are removed.
                if (!s.equals("templateFilter") &&
                        ((!s.equals(SysDimensionEnum.Entity.getNumber() + "$default")) || floatReportNeedFilterCurrentEntity) &&
                        !filterDims.contains(s)) {
                    // Keys are collected first and removed afterwards. Removing them while
                    // iterating the key set would throw a ConcurrentModificationException.
                    needRemove.add(s);
                }
            }
            if (CollectionUtils.isNotEmpty(needRemove)) {
                for (String s : needRemove) {
                    map.remove(s);
                }
            }
            return Collections.singletonList(map);
        } else {
            List<Map<String, List<MemberCondition>>> list = (List<Map<String, List<MemberCondition>>>) result;
            for (Map<String, List<MemberCondition>> map : list) {
                List<String> needRemove = new ArrayList<>(16);
                for (String s : map.keySet()) {
                    if (!s.equals("templateFilter") &&
                            ((!s.equals(SysDimensionEnum.Entity.getNumber() + "$default")) || floatReportNeedFilterCurrentEntity) &&
                            !filterDims.contains(s)) {
                        needRemove.add(s);
                    }
                }
                if (CollectionUtils.isNotEmpty(needRemove)) {
                    for (String s : needRemove) {
                        map.remove(s);
                    }
                }
            }
            return list;
        }
    }

    /*
     * 处理过滤轴隐藏
     */
    @Override
    public void handleFilterHidden(List<Map<String, List<MemberCondition>>> filterMemberList) {
        // An empty filter clears the stored hidden rows and columns so stale ones are not
        // reapplied.
        if (CollectionUtils.isEmpty(filterMemberList)) {
            getPageCache().remove("hiddenRowAndColInfo");
            return;
        }
        Long modelId = getModelId();
        List<Map<String, Set<String>>> filterMemberNumberList = new ArrayList<>(filterMemberList.size());

        MemberPropCache memberPropCache = getModelPropCache(modelId);
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Long bizModel = getTemplateModel().getTemplateBaseInfo().getBizModel();
        //处理筛选的维度
        ReportDimFilterUtils.resolveFilterMember(filterMemberList, memberPropCache, modelCacheHelper, filterMemberNumberList
                , bizModel, getCurrentEntityNumber(), getSpreadManager());
        //如果筛选条件为空，不处理
        if (CollectionUtils.isEmpty(filterMemberNumberList)) {
            return;
        }
        // A single area uses "col". With several areas, the overlap check decides how rows and
        // columns are handled.
        String areaOverLap = "col";
        if (getTemplateModel().getAreaRanges().size() > 1) {
            areaOverLap = FixTemplateProcessHelper.checkRowColOverlapOnAreas(getTemplateModel().getAreaRanges());
        }
        // Sets remove duplicate indexes when several areas hide the same row or column.
        Set<Integer> rowHidden = new HashSet<>(16);
        Set<Integer> colHidden = new HashSet<>(16);
        for (MultiAreaManager multiAreaManager : getSpreadManager().getMultiAreaManager()) {
            ReportDimFilterUtils.handleFixReportProcessFilterHidden(multiAreaManager,
                    filterMemberNumberList,
                    areaOverLap,
                    getSpreadManager().getDimemsionViews(),
                    0, rowHidden, colHidden);
        }

        if (CollectionUtils.isNotEmpty(rowHidden)) {
            getspreadContainer().setRowsVisible(new ArrayList<>(rowHidden), false);
        }
        if (CollectionUtils.isNotEmpty(colHidden)) {
            getspreadContainer().setColumnsVisible(new ArrayList<>(colHidden), false);
        }

        //最后将需要隐藏的行列放入缓存中，用于保存后再次展示
        Map<String, Set<Integer>> map = new HashMap<>(16);
        map.put("row", rowHidden);
        map.put("col", colHidden);
        getPageCache().put("hiddenRowAndColInfo", SerializationUtils.toJsonString(map));

    }

    /**
     * 获取集中填报单据的成员过滤
     *
     * @return List<Map < String, List < MemberCondition>>>
     */
    public List<Map<String, List<MemberCondition>>> getReportFilter() {
        return ApproveUtils.getInstance().getCentralDimRange(this.getApproveBillInfo());
    }

    protected String getReportProcessId4ApproveLock() {
        return ReportHelper.getReportProcessId4ApproveLock(getPageCache(), this.getApproveBillId(), this.getSpreadManager());
    }

    private Boolean isUserStyle = null;

    private boolean getUserStyleFromSysParam(Long modelId) {
        // Computed once per plugin instance. Later calls return the first result even when given a
        // different modelId.
        if (isUserStyle == null) {
            isUserStyle = "1".equals(CommonUtils.getReportColorType(modelId));
        }
        return isUserStyle;
    }

    protected void refreshOlapData(final OlapQuerySync olapQuerySync, final List<Map<String, Set<CellDimMember>>> allDimMems) {
        // The same counter is passed to the query and the refresh.
        Counter counter = new Counter();
        Map<MembersKey, Object> datas = olapQuerySync.onlyQueryData(counter, false);
        // With log cache enabled, the query input and output are also kept in the page cache as
        // JSON.
        if (logCacheEnabled()) {
            getPageCache().put("enableLogCache_queryDataInput", SerializationUtils.toJsonString(allDimMems));
            getPageCache().put("enableLogCache_queryDataOutput", SerializationUtils.toJsonString(datas));
        }
        olapQuerySync.refreshFixCellData(datas, counter);
    }

    /**
     * Always true for this plugin.
     */
    protected boolean isNewSerial() {
        return true;
    }

    protected void switchAdjustRecordPanel() {
        // The panel is switched only when an adjustment page model is cached under this process
        // id.
        if (getPageCache().get("adjPageModel_" + getProcessId()) != null) {
            AbstractFormPlugin plugin = null;
            String json = null;
            if (parentPlugin instanceof BgTaskExecutePlugin) {
                plugin = (BgTaskExecutePlugin)parentPlugin;
                json = plugin.getView().getPageCache().get("basePageJson_" + getProcessId());
            } else if (parentPlugin instanceof ReportPreparationListPlugin) {
                plugin = (ReportPreparationListPlugin)parentPlugin;
                json = plugin.getView().getPageCache().get("basePageJson_" + getProcessId());
            }
            // Only task-execution and report-preparation parents hold the base page JSON; any
            // other parent, or a missing JSON entry, leaves the panel unchanged.
            if (plugin == null || json == null) {
                return;
            }
            Map<String, String> pageJson = JSONUtils.parse(json, HashMap.class);
            // Failures while showing the records are only logged, so the report view keeps working
            // without the adjustment panel.
            try {
                AdjustRecordHelper.showAllRecords(plugin, this, pageJson);
            } catch (Exception e) {
                log.error("error", e);
            }
        }
    }

    /**
     * 审批调整维度成员关系校验
     */
    public void checkDimsRelation(IFormView view, IModelCacheHelper modelCache, Map<String, String> dimMemberMap,
        IEbSpreadManager ebSpreadManager) {
        Long reportProcessId = ebSpreadManager.getReportProcessId();
        // The period is read from the page cache, so CURRENT_PERIOD must be stored before this
        // check runs.
        Long periodId = IDUtils.toLong(view.getPageCache().get("CURRENT_PERIOD"));
        Map<String, Set<String>> dimRelationMap = ReportHelper.getDimRelationMap(view, reportProcessId);
        List<Long> dimRelationList = ReportHelper.getDimRelation(view, reportProcessId);
        Long bizModelId = ebSpreadManager.getBusModelid();
        // 判断新输入的所有成员是否在有效组合中
        boolean isInvalid =
            !DimensionRelationUtils.isValidRelation(modelCache, bizModelId, periodId, dimMemberMap, dimRelationMap,
                dimRelationList);
        // Entered members outside the valid dimension combinations stop the approval adjustment
        // with a localized business error.
        if (isInvalid) {
            throw new KDBizException(
                ResManager.loadKDString("不允许审批调整。审批调整仅限于维度成员关系定义的有效维度组合范围内。", "Fn_22", "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
    public void refreshSpreadStyle() {
        // A style refresh here only re-resolves the spread lock.
        resolveSpreadLock();
    }

}
