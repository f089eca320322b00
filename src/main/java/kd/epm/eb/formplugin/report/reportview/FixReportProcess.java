package kd.epm.eb.formplugin.report.reportview;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.template.TemplateUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.ebBusiness.template.multilang.entity.TemplateTitleLangCoreDto;
import kd.epm.eb.ebBusiness.template.multilang.helper.TemplateTitleHelper;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.utils.FixReportDynamicTitleUtils;
import kd.epm.eb.formplugin.utils.FixReportSortUtils;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.model.MenuItem;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;
import org.apache.commons.collections4.CollectionUtils;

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
    private Log logger = LogFactory.getLog(FixReportProcess.class);
    private String version;
    private Set<Integer> insertedRowCols = null;
    private Set<Integer> updatedRowCols = null;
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

    private boolean isFirstRefreshData = false;

}
