package kd.epm.eb.formplugin.report.reportview;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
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
import java.util.Stack;
import java.util.TreeMap;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.centralrelation.CentralRelationShotService;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.common.adjrecord.AdjustRecordCacheHelper;
import kd.epm.eb.common.adjrecord.AdjustRecordParam;
import kd.epm.eb.common.adjrecord.AdjustSaveDto;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.decompose.entity.AdjustParam;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.GroupNodeTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RightPanelEnum;
import kd.epm.eb.common.enums.SpreadTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.helper.template.TemplateProcessHelper;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.orm.EbTemplateVersionEnum;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.template.style.TemplateStylePojo;
import kd.epm.eb.common.utils.ApproveAdjustUtils;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.common.utils.adjustdecompose.BasedataUtil;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.ebBusiness.template.multilang.helper.TemplateFormulaSettingHelper;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.perioddistribution.helper.PeriodDistributionHelper;
import kd.epm.eb.formplugin.report.reportview.command.datahandle.IReportDataHandle;
import kd.epm.eb.formplugin.report.reportview.command.datahandle.MergerIntegrationDataHandle;
import kd.epm.eb.formplugin.report.reportview.command.datahandle.ReportDataHandleContext;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.PeriodDistributionCommand2;
import kd.epm.eb.formplugin.template.templateview.DynamicTemplateProcess;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.formplugin.utils.ReportAdjustUtils;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;
import kd.epm.eb.olap.service.OlapReportService;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.analyze.QuickAnalyzeMenuList;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.lockcontroller.lockcell.ActualChangesLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.AdjustDecomposeCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.ApproveNeedLockCellController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.DataDefaultBackgroundColorController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.DataLockCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.DataReadOnlyBackgroundColorController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.MemPermStyleController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.NoLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.PageViewDimNoLeafController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.ReadOnlyRowColCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.RealNoLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.RollCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.TaskFlowLockCellController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.fix.DimRelationLockController;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.SheetFrozenInfo;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellGroupNodeInfo;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.style.HorizontalAlignEnum;
import kd.epm.eb.spread.command.style.VerticalAlignEnum;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.command.stylecontroller.SpreadStyleControlContext;
import kd.epm.eb.spread.command.stylecontroller.styleset.AlignAndFontController;
import kd.epm.eb.spread.command.stylecontroller.styleset.ColDimCenterController;
import kd.epm.eb.spread.command.stylecontroller.styleset.EnumMetricCellController;
import kd.epm.eb.spread.command.stylecontroller.styleset.SheetMetricDimStyleController;
import kd.epm.eb.spread.command.stylecontroller.styleset.SheetRowColWidthController;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.domain.view.js.SpreadProperties;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.model.ReportMemberModel;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateFactory;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.pageviewpanel.PageViewPanelDraw;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.dynamic.EbSpreadManagerHelper;
import kd.epm.eb.spread.template.spreadmanager.dynamic.EbSpreadManagerV2;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.AttachmentHelper;
import kd.epm.eb.spread.utils.MergerIntegrationUtils;
import kd.epm.eb.spread.utils.ReportDimFilterUtils;
import kd.epm.eb.spread.utils.ReportHelper;
import kd.epm.eb.spread.utils.SpreadConfigUtils;
import kd.epm.eb.spread.utils.adjustdecompose.AdjustDecomposeServiceHelper;
import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * Report form plugin for the dynamic layout. Besides the base report behaviour it acts as F7
 * listener for page-dimension fields, supplies the template model to collaborators, handles
 * right-click actions and supports approval-bill editing. Fields such as ebSpreadManager,
 * spreadContainer, spreadLockContext, parentPlugin, mergerIntegrationMap, hasAggMertic,
 * cacheDimenData, dimenCnName, indexName and dLockList are not declared here and come from the
 * superclass.
 */
@SuppressWarnings("rawtypes")
public class DynamicReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport, ISpreadRightClickSupport,
		ApproveBillEditSupport {


    /**
     * Class-wide logger used by most error paths, such as parameter loading, save failures and
     * adjust-record refreshes.
     */
    private static Log log = LogFactory.getLog(DynamicReportProcess.class);

    /**
     * 工具栏
     */
    private static final String TOOLBARAP = "toolbarap";

    /**
     * No-argument form used when the platform creates the plugin itself. parentPlugin then stays
     * null, so showAdjustTrialPage passes this instance as the page owner and openMetricEnumF7
     * registers no close callback.
     */
    public DynamicReportProcess() {
        super();
    }

    /**
     * Used when another form plugin hosts this report. The parent receives the enum F7 close
     * callback and is inspected to reach the adjustment-record page cache.
     */
    public DynamicReportProcess(IFormPlugin parentPlugin) {
        super();
        this.parentPlugin = parentPlugin;
    }

    /**
     * Loaded lazily by getTemplateModel and then held for the rest of this instance's life.
     * setTemplateModel replaces it. cacheTemplateModel has to be called after changes so that a
     * later request rebuilds the same model from the page cache.
     */
    private ITemplateModel templateModel = null;

    // key:templateDimKey,value:MemberId
    private Map<String, Long> defaultDimMember;

    /**
     * Cell member mapping handed unchanged to the page view panel in rebuildPageView.
     */
    private Map<String, String> cellMember;

    /**
     * Starts as an empty map, so rebuildPageView passes a non-null filter map unless a caller sets
     * null through setExtraQfilter.
     */
    private Map<String, QFilter> extraQfilter = new HashMap<>(16);

    /**
     * 审批流上传时所带过来的维度值
     */
    private Map<String, List<Long>> approveBillDimMembers;

	/**
	 * Second logger, created under the template process class name. itemClick, confirmCallBack,
	 * the save path and controller loading write through it.
	 */
	@SuppressWarnings("static-access")
	private Log logger = LogFactory.getLog(DynamicTemplateProcess.class);



    /**
     * 穿透的key
     */
    private String drillthrough_key = null;

    /**
     * Defaults to true and is forwarded to PageViewPanelDraw each time the page view is rebuilt.
     */
    private boolean needCheckPerm = true;
    /**
     * Maps a row index to the set of locked column indexes, merged from every lockCells run whose
     * context was not stopped. putAll replaces a row's column set as a whole, so the latest run
     * wins for each row. isLockedCell reads it during save.
     */
    private Map<Integer, Set<Integer>> lockedKeys = new LinkedHashMap<>();

    /**
     * 设置是否需要验权
     */
    public void setNeedCheckPerm(boolean needCheckPerm) {
        this.needCheckPerm = needCheckPerm;
    }

    /**
     * 是否需要验权
     */
    public boolean isNeedCheckPerm() {
        return needCheckPerm;
    }

    /**
     * Always false here. A subclass returning true turns off edit tracking in cellValueUpdate, the
     * saving of adjustments and their entries, and the handlers run by handleDataSave.
     */
    public boolean isImportData(){
        return false;
    }



    /**
     * Creates the spread container bound to the "report" key returned by getSpreadKey; the other
     * methods reach the container created here.
     */
    @Override
    public void initialize() {
        super.initialize();
        spreadContainer = new SpreadContainer(this.getView(),getSpreadKey());
    }


    /**
     * After the base listeners, registers item clicks on the toolbar so itemClick receives its
     * buttons.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(TOOLBARAP);
    }

    /**
     * Dispatches toolbar buttons by item key, and unknown keys fall through. The finally block
     * runs endSpreadProxy and logs the collected stats even when a branch throws, such as a
     * dimension-count mismatch on save.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        LogStats stats = new LogStats("budget-oper-log : ");
        stats.add(evt.getItemKey());
        try{
            String key = evt.getItemKey();
            switch (key) {
                case "btn_save":
                {
                    // Save sequence: the dimension check throws before anything is written. After
                    // saving, the refreshed-row cache is cleared so the last view area is queried
                    // again. Rule calculation is switched off for that reload and switched back on
                    // afterwards.
                    checkDimensionNumber();
                    saveReportData();
                    removeRefreshRows();
                    setNeedCalcRule(false);
                    refreshCellData(getLastViewArea());
                    resetVirtualMode();
                    setNeedCalcRule(true);
                    break;
                }
                case "btn_shownumber":
                    // Toggles member numbers in the row and column headers without reloading data.
                    buildSpreadRowColDimension(true);
                    break;
                case "btn_closenumber":
                    buildSpreadRowColDimension(false);
                    break;
                case "show_dimname":
                    // Each display-type button re-renders the header members and then the formula
                    // cells with the same display index, so formula text and headers show members
                    // the same way.
                    buildSpreadRowColDimension(MemberDisplayTypeEnum.NAME.getIndex(), null);
                    replaceFormulaCellValue(MemberDisplayTypeEnum.NAME.getIndex());
                    break;
                case "show_dimnumber":
                    buildSpreadRowColDimension(MemberDisplayTypeEnum.NUMBER.getIndex(), null);
                    replaceFormulaCellValue(MemberDisplayTypeEnum.NUMBER.getIndex());
                    break;
                case "show_dimnamenumber":
                    buildSpreadRowColDimension(MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex(), null);
                    replaceFormulaCellValue(MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex());
                    break;
                case "btn_showsimname":
                    buildSpreadRowColDimension(MemberDisplayTypeEnum.SIMPLENAME.getIndex(), null);
                    replaceFormulaCellValue(MemberDisplayTypeEnum.SIMPLENAME.getIndex());
                    break;
                case "btn_showsimnamenum":
                    buildSpreadRowColDimension(MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex(), null);
                    replaceFormulaCellValue(MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex());
                    break;
                case "btn_showlongnumber":
                    buildSpreadRowColDimension(MemberDisplayTypeEnum.LONGNUMBER.getIndex(), null);
                    replaceFormulaCellValue(MemberDisplayTypeEnum.LONGNUMBER.getIndex());
                    break;
                case "btn_showlongname":
                    buildSpreadRowColDimension(MemberDisplayTypeEnum.LONGNAME.getIndex(), null);
                    replaceFormulaCellValue(MemberDisplayTypeEnum.LONGNAME.getIndex());
                    break;
                case "btn_showlongnamenum":
                    buildSpreadRowColDimension(MemberDisplayTypeEnum.LONGNAMENUMBER.getIndex(), null);
                    replaceFormulaCellValue(MemberDisplayTypeEnum.LONGNAMENUMBER.getIndex());
                    break;
                case "show_dimnumbername":
                    buildSpreadRowColDimension(MemberDisplayTypeEnum.NUMBERANDNAME.getIndex(), null);
                    replaceFormulaCellValue(MemberDisplayTypeEnum.NUMBERANDNAME.getIndex());
                    break;
                case "btn_shownumsimname":
                    buildSpreadRowColDimension(MemberDisplayTypeEnum.NUMBERSIMNAME.getIndex(), null);
                    replaceFormulaCellValue(MemberDisplayTypeEnum.NUMBERSIMNAME.getIndex());
                    break;
                case "btn_showlongnumname":
                    buildSpreadRowColDimension(MemberDisplayTypeEnum.LONGNUMBERNAME.getIndex(), null);
                    replaceFormulaCellValue(MemberDisplayTypeEnum.LONGNUMBERNAME.getIndex());
                    break;
                case "btn_close":
                    // Unsaved edits on sheet 0 trigger an OK/Cancel box whose callback id
                    // "isClose" is handled in confirmCallBack; a clean sheet closes at once.
                    if (getSpreadManager().getEbook().getSheet(0).isIsdatachanged()) {
                        this.getView().showConfirm(ResManager.loadKDString("数据已变更但未保存，确认退出？", "DynamicReportProcess_0", "epm-eb-formplugin", new Object[0]),
                                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("isClose", this));
                    } else {
                        this.getView().close();
                    }
                    break;
                // The last character of the key is the new unit exponent, e.g. "btn_unit4" gives
                // "4". dataUnitChange does nothing when it equals the current unit.
                case "btn_unit0":
                case "btn_unit2":
                case "btn_unit3":
                case "btn_unit4":
                case "btn_unit6":
                case "btn_unit8":
                    this.dataUnitChange(key);
                    break;
                case "btn_hideemptyrows":
                    // The visibility flags stored by these four buttons are read back by
                    // handleRowAndColVisable, which hides empty rows or columns again after a
                    // group node is expanded or collapsed.
                    hideShowEmptyRows(false);
                    getPageCache().put("isEmptyrowsVisible", "false");
                    break;
                case "btn_showemptyrows":
                    hideShowEmptyRows(true);
                    getPageCache().put("isEmptyrowsVisible", "true");
                    break;
                case "btn_hideemptycols":
                    hideShowEmptyCols(false);
                    getPageCache().put("isEmptycolsVisible", "false");
                    break;
                case "btn_showemptycols":
                    hideShowEmptyCols(true);
                    getPageCache().put("isEmptycolsVisible", "true");
                    break;
                case "data_update":
                {
                    // Opens the data update page with the entity numbers on screen and the chosen
                    // budget period id.
                    FormShowParameter formShowParameter = getFormShowParameterForDataUpdate();
                    visitDataUpdatePage(formShowParameter);
                    break;
                }
                case "btn_expandall":
                    // Expands every outline on the client, then rewrites the cached collapse state
                    // so it agrees with the screen.
                    getSpreadContainer().expandRowOrColOutlines(20, true, 0, true);
                    // 展开后，将缓存的折叠状态全部置为展开
                    cacheIndents(Boolean.FALSE);

                    break;
                case "btn_shrinkall":
                    // Collapses every outline and marks every cached indent node as collapsed.
                    getSpreadContainer().expandRowOrColOutlines(20,false,0,true);
                    // 折叠后，将缓存的折叠状态全部置为折叠
                    cacheIndents(Boolean.TRUE);
                    break;
                default:
                    break;
            }
        }finally {
            endSpreadProxy();
            logger.info(stats.toString());
        }
    }

    /**
     * 展开或折叠后，更新pageCache中暂存的折叠状态
     * @param collapsed
     */
    private void cacheIndents(Boolean collapsed) {
        // Sets every entry of the per-process indent map (page cache key processId +
        // "CacheKey_indent") to the same collapsed flag and keeps the keys. For {"a": true, "b":
        // false} and collapsed FALSE the cache becomes {"a": false, "b": false}. Nothing happens
        // without a process id, without the key, or when the stored map is empty.
        if (IDUtils.isNotNull(getProcessId())) {
            String strIndentParents = null;
            Long processId = getProcessId();
            Map<Object, Boolean> indentParents =null;
            if (IDUtils.isNotNull(processId) && (strIndentParents = getPageCache().get(processId + "CacheKey_indent")) != null) {
                indentParents = SerializationUtils.fromJsonString(strIndentParents, Map.class);

                if (indentParents != null &&  !indentParents.isEmpty()) {

                    Map<Object, Boolean> indentParentsRereshed = new HashMap<>(indentParents.size());
                    indentParents.forEach(
                            (k,v)->{
                                Boolean b = indentParentsRereshed.put(k, collapsed);
                            }
                    );
                    getPageCache().put(getProcessId() + "CacheKey_indent", SerializationUtils.toJsonString(indentParentsRereshed));
                }
            }

        }

    }

    /**
     * After showing or hiding empty rows, re-applies the combined central and template filters, so
     * rows hidden by filtering stay hidden and "hiddenRowAndColInfo" is rebuilt.
     */
    public void hideShowEmptyRows(boolean isVisible){
        hideShowEmptyRowCols(true,isVisible);
        handleFilterHidden(getFilterWithFilterAndCentralized());
    }

    /**
     * Columns only; filter hiding is not re-applied here.
     */
    public void hideShowEmptyCols(boolean isVisible){
        hideShowEmptyRowCols(false,isVisible);
    }

    /**
     * 显示/隐藏空白行列
     * @param isRow
     * @param isVisible
     */
    public void hideShowEmptyRowCols(boolean isRow,boolean isVisible){
        // Collects every value-area index, removes those holding at least one non-null cell, and
        // shows or hides what is left. The index set is also cached as "hidedRows" or "hidedCols"
        // when hiding, for export. Example: value rows 5..9 where only row 7 has a value hide rows
        // 5, 6, 8 and 9. When showing, a blank line is also left out if any of its header members
        // is missing from the model or disabled, so such lines are not revealed.
        IEbSpreadManager spreadManager = getSpreadManager();
        IModelCacheHelper modelCache = getModelCacheHelper(getModelId());
        Set<Integer> indexs = new HashSet<>(16);
        Set<Integer> indexsWithData = new HashSet<>(16);
        // Sheet 0 is the only sheet; without it nothing happens.
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        if(sheet != null){
            if (!isVisible){
                // Hiding needs every row's data loaded first. Otherwise rows never scrolled into
                // view would look blank and be hidden.
                refreshAllRows();
            }
            List<List<ECell>> table = sheet.getTable();
            List<ECell> cells = null;
            // Start indexes are inclusive; the real max row and column counts are exclusive.
            int rStart = sheet.getValueAreaRowStart();
            int rEnd = sheet.getRealMaxRows();
            int cStart = sheet.getValueAreaColStart();
            int cEnd = sheet.getRealMaxCols();
            if(isRow){//空白行
                for(int i = rStart;i < rEnd;i++){
                    indexs.add(i);
                    boolean hasData = false;
                    for(int j = cStart;j < cEnd;j++){
                        // Any non-null value counts as data, zero included.
                        if((cells = table.get(i)) != null && cells.get(j) != null && cells.get(j).getValue() != null){//有值
                            indexsWithData.add(i);
                            hasData = true;
                            break;
                        }
                    }
                    // Applies only to blank lines being shown: the first missing or disabled
                    // member drops the index from the set.
                    if (isVisible && !hasData){
                        Map<String, CellDimMember> rowDims = ebSpreadManager.getRowpartitionDimMemsByRow(i);
                        for (Map.Entry<String, CellDimMember> entry : rowDims.entrySet()){
                            CellDimMember value = entry.getValue();
                            // The member is looked up with the dimension's view from the manager.
                            Member member = modelCache.getMember(entry.getKey(), ebSpreadManager.getDimemsionViews().get(entry.getKey()),
                                    value.getDimMemberNumber());
                            if (member == null || member.isDisable()){
                                indexs.remove(i);
                                break;
                            }
                        }
                    }
                }
            }else{//空白列
                for(int i = cStart;i < cEnd;i++){
                    indexs.add(i);
                    boolean hasData = false;
                    for(int j = rStart;j < rEnd;j++){
                        if((cells = table.get(j)) != null && cells.get(i) != null && cells.get(i).getValue() != null){//有值
                            indexsWithData.add(i);
                            hasData = true;
                            break;
                        }
                    }
                    if (isVisible && !hasData){
                        Map<String, CellDimMember> colDims = ebSpreadManager.getColpartitionDimMemsByCol(i);
                        for (Map.Entry<String, CellDimMember> entry : colDims.entrySet()){
                            CellDimMember value = entry.getValue();
                            Member member = modelCache.getMember(entry.getKey(), ebSpreadManager.getDimemsionViews().get(entry.getKey()),
                                    value.getDimMemberNumber());
                            if (member == null || member.isDisable()){
                                indexs.remove(i);
                                break;
                            }
                        }
                    }
                }
            }
            // Lines with data are removed last, so an index with data is never shown or hidden
            // here, whatever the member check found.
            indexs.removeAll(indexsWithData);

            if(isRow){
                // Hiding stores the hidden set for doExportSpread. Showing drops the set, because
                // nothing is hidden any longer.
                getspreadContainer().setRowsVisible(Lists.newArrayList(indexs),isVisible);
                if (!isVisible){
                    getPageCache().put("hidedRows", SerializationUtils.toJsonString(indexs));
                } else {
                    getPageCache().remove("hidedRows");
                }
            }else{
                getspreadContainer().setColumnsVisible(Lists.newArrayList(indexs),isVisible);
                if (!isVisible){
                    getPageCache().put("hidedCols", SerializationUtils.toJsonString(indexs));
                } else {
                    getPageCache().remove("hidedCols");
                }
            }
        }
    }

    public void refreshAllRows(){
        // A null manager means the sheet is not built yet, so there is nothing to load.
        if (getSpreadManager() == null){
            return;
        }
        // Requests all value rows and columns 0 to 50 through virtualModelCallBack, the same path
        // a client scroll uses. Rows already marked refreshed are skipped when members are
        // collected.
        ISheet sheet = getSpreadManager().getEbook().getSheet(0);
        Map<String,Map<String,Integer>> dataInfo = new LinkedHashMap<>();
        Map<String,Integer> dataMap = new LinkedHashMap<>();
        dataMap.put("topRow",sheet.getValueAreaRowStart());
        dataMap.put("bottomRow",sheet.getRealMaxRows());
        dataMap.put("leftCol",0);
        dataMap.put("rightCol",50);
        dataInfo.put("data",dataMap);
        virtualModelCallBack(dataInfo);
    }

    /**
     * Only the drillthrough control is handled; drillthrough is called with a null argument.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "drillthrough":
                drillthrough(null);
                break;
            default:
                break;
        }
    }

    /**
     * Reports the dirty flag of sheet 0, but is always false inside the relation graph form or
     * when hosted by it.
     */
    @Override
    public boolean isModified(){
        return getSpreadManager() != null && getSpreadManager().getEbook() != null && getSpreadManager().getEbook().getSheet(0) != null &&
                !isGraphRelation() && getSpreadManager().getEbook().getSheet(0).isIsdatachanged();
    }

    /**
     * Same guard as isModified, so the relation graph never changes the dirty flag.
     */
    @Override
    public void setModified(boolean modified) {
        if (getSpreadManager() != null && getSpreadManager().getEbook() != null && getSpreadManager().getEbook().getSheet(0) != null
                && !isGraphRelation()){
            getSpreadManager().getEbook().getSheet(0).setIsdatachanged(modified);
        }
    }

    /**
     * True when this view or its parent view is the relation graph form.
     */
    private boolean isGraphRelation(){
        String entityId = getView().getEntityId();
        IFormView parentView = getView().getParentView();
        String parentEntityId = parentView != null ? parentView.getEntityId() : "";
        return "eb_relation_graph".equals(entityId) || "eb_relation_graph".equals(parentEntityId);
    }

    /**
     * 根据回调ID处理确认框结果
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // "isClose" closes the form on OK. Callback ids beginning with "viewdimchange_" come from
        // beforeF7Select. When the result equals Yes, the data is saved and pending deletions are
        // cleared. In every case the sheet is then marked clean and the manager re-cached, so the
        // page-dimension change is not blocked again.
        super.confirmCallBack(messageBoxClosedEvent);
        String key = messageBoxClosedEvent.getCallBackId();
        logger.info("DynamicReportProcess.confirmCallBack {}", key);
        if ("isClose".equals(key)) {//判断是否是关闭回调
            if (messageBoxClosedEvent.getResultValue().equals(MessageBoxResult.OK.name())) {
                this.getView().close();
            }
        } else if (key.startsWith("viewdimchange_")) {
            IEbSpreadManager ebSpreadManager = getSpreadManager();
            if (messageBoxClosedEvent.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
                saveReportData();
                ebSpreadManager.getToDeleteData().clear();
            }
            ebSpreadManager.getEbook().getSheet(0).setIsdatachanged(false);
            cacheSpreadManager();
        }
    }

    /**
     * Mock creation and an already initialised data model return early, so caches are not reset
     * twice. The steps then run in order: cache the member display type, refresh dimension
     * properties, forget refreshed rows, disabled-member lines and the last view area, and choose
     * virtual mode. Only after that is the base method called to render the sheet.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        if(isMockCreateNewData()){
            return;
        }

        // 数据模型已初始化时，不再次初始化
        if (e != null && e.getSource() instanceof FormDataModel && ((FormDataModel) e.getSource()).isInitialized()) {
            return;
        }
        // 缓存成员默认显示类型
        BgTemplate baseInfo = getTemplateBaseInfo();
        if (baseInfo != null) {
            cacheMemberDisplayType(baseInfo.getDimMemDefaultDisplayType());
        }
        updateDimProperty();
        this.removeRefreshRows();

        if (!isReportQueryProcess()){
            // Report query pages keep their empty-row state; other pages reset it.
            resetHideEmptyRows();
        }
        //清空禁用成员单元格缓存
        clearDisAbleMemberCache();
        //清空上次可视区域缓存
        cacheLastViewArea(null);
        if (isReportAnalysis()) {
            // The analysis form always uses virtual mode with the fixed argument 10. Other forms
            // follow the template's switch and default to on when no base info is cached.
            setVirtualMode(true, 10);
        } else {
            BgTemplate templateBaseInfo = getTemplateBaseInfo();
            setVirtualMode(templateBaseInfo != null ? templateBaseInfo.getVirtualModeSwitch() : true);
        }
        hideOrShowMenu();
        // 调用父类方法
        super.afterCreateNewData(e);
        getspreadContainer().closeToolbar();
    }

    /**
     * 根据维度是否被禁用，隐藏行列表格
     * @param isWhole 是否全部维度
     * @param isRow 是否行成员
     * @param index 被操作的维度
     * @param expandCnt 返回结果展开的层次
     */
    public void hideDisableMemberEmptyRowCols(Boolean isWhole, boolean isRow, int index, int expandCnt){
        // Hides lines whose header member is disabled, but only when the line holds no value. The
        // disabled lists come from getDisAbleMemberCache, which caches whole-sheet scans. Lines
        // with data are removed from the list before hiding, and nothing is made visible here.
        Pair<List<Integer>, List<Integer>> disAbleMemberCache = getDisAbleMemberCache(isWhole, isRow, index, expandCnt);
        List<Integer> disableRows = disAbleMemberCache.p1;
        List<Integer> disableCols = disAbleMemberCache.p2;
        IEbSpreadManager spreadManager = getSpreadManager();
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        if(sheet != null){
            List<List<ECell>> table = sheet.getTable();
            int rStart = sheet.getValueAreaRowStart();
            int rEnd = sheet.getRealMaxRows();
            int cStart = sheet.getValueAreaColStart();
            int cEnd = sheet.getRealMaxCols();
            List<ECell> cells = null;
            //隐藏指定行列的空行
            if (CollectionUtils.isNotEmpty(disableRows)){
                Iterator<Integer> rowIterator = disableRows.iterator();
                while (rowIterator.hasNext()){
                    Integer i = rowIterator.next();
                    for(int j = cStart;j < cEnd;j++){
                        // Any non-null value keeps the line, and the iterator removal takes it out
                        // of the list sent to the client.
                        if((cells = table.get(i)) != null && cells.get(j) != null && cells.get(j).getValue() != null){//有值
                            rowIterator.remove();
                            break;
                        }
                    }
                }
                getspreadContainer().setRowsVisible(Lists.newArrayList(disableRows), false);
            }
            if (CollectionUtils.isNotEmpty(disableCols)){
                Iterator<Integer> colIterator = disableCols.iterator();
                while (colIterator.hasNext()){
                    Integer i = colIterator.next();
                    for(int j = rStart;j < rEnd;j++){
                        if((cells = table.get(j)) != null && cells.get(i) != null && cells.get(i).getValue() != null){//有值
                            colIterator.remove();
                            break;
                        }
                    }
                }
                getspreadContainer().setColumnsVisible(Lists.newArrayList(disableCols), false);
            }

        }
    }

    /**
     * 清空禁用成员单元格的缓存
     */
    public void clearDisAbleMemberCache() {
        // Forces the next whole-sheet call to getDisAbleMemberCache to rescan.
        getPageCache().remove("disableMemberRowCol");
    }

	/**
	 * @param isWhole  true 全部 false 指定范围
	 * @param isRow true 行 false 列
	 * @param index 开始行或列
	 * @param expandCnt 行或列扩展数
	 */
	public Pair<List<Integer>, List<Integer>> getDisAbleMemberCache(Boolean isWhole, boolean isRow, int index, int expandCnt) {
		// Returns disabled row indexes in p1 and disabled column indexes in p2. Whole-sheet
		// requests are answered from "disableMemberRowCol" when present and stored there after a
		// scan; partial requests are always scanned and never cached. A line counts as disabled
		// when any header member is disabled in the model cache or flagged disabled on the cell
		// member. It is added only once because the inner loop breaks.
		String disableMemberRowCol = getPageCache().get("disableMemberRowCol");
		if (isWhole&& StringUtils.isNotEmpty(disableMemberRowCol)){
			return SerializationUtils.fromJsonString(disableMemberRowCol, Pair.class);
		}
		// 成员
		IModelCacheHelper modelCache = getModelCacheHelper();
		List<Integer> disableRows = new ArrayList<>();
		List<Integer> disableCols = new ArrayList<>();
		Pair<List<Integer>, List<Integer>> setSetPair = Pair.onePair(disableRows, disableCols);
		IEbSpreadManager spreadManager = getSpreadManager();
		ISheet sheet = spreadManager.getEbook().getSheet(0);
		if(null!=sheet){
			int rStart =sheet.getValueAreaRowStart();
			int rEnd = sheet.getRealMaxRows();
			int cStart = sheet.getValueAreaColStart();
			int cEnd = sheet.getRealMaxCols();

			if(!isWhole){
				if (isRow){
					// A partial range covers the index and the expandCnt lines after it: index 5
					// with expandCnt 3 scans 5, 6, 7 and 8 (end 9 is exclusive). The other axis
					// keeps its full value-area range.
					rStart = index;
					rEnd = index + expandCnt + 1;
				}else {
					cStart= index;
					cEnd = index + expandCnt + 1;
				}
			}

			Map<String, Long> dimemsionViews = ebSpreadManager.getDimemsionViews();

			for (int i = rStart; i < rEnd; i++) {
				Map<String, CellDimMember> rowDims = ebSpreadManager.getRowpartitionDimMemsByRow(i);
				for (Map.Entry<String, CellDimMember> entry:rowDims.entrySet()){
					CellDimMember value = entry.getValue();
					if (value==null){
						// 此部分的内容没有行 跳过
						continue;
					}
					// Each member is resolved in the view belonging to its own partition, so the
					// same dimension can use different views in different partitions.
					Long viewId = DimensionViewServiceHelper.getViewId(dimemsionViews, entry.getKey(), value.getPartition());
					Member member=modelCache.getMember(entry.getKey(), viewId,value.getDimMemberNumber());
					if (member!=null&&member.isDisable()){
						disableRows.add(i);
						break;
					}
					// The cell member's own disabled flag is checked as well, which also covers
					// members the model lookup did not find.
					if (value.isDisable()){
						disableRows.add(i);
						break;
					}
				}
			}

			for (int i = cStart; i < cEnd; i++) {
				Map<String, CellDimMember> colDims = ebSpreadManager.getColpartitionDimMemsByCol(i);
				for (Map.Entry<String, CellDimMember> entry:colDims.entrySet()){
					CellDimMember value = entry.getValue();
					if (value==null){
						// 此部分的内容没有行 跳过
						continue;
					}
					Long viewId = DimensionViewServiceHelper.getViewId(dimemsionViews, entry.getKey(), value.getPartition());
					Member member=modelCache.getMember(entry.getKey(), viewId,value.getDimMemberNumber());
					if (member!=null&&member.isDisable()){
						disableCols.add(i);
						break;
					}
					if (value.isDisable()){
						disableCols.add(i);
						break;
					}
				}
			}

		}
		// Only a whole-sheet result is cached, because a partial slice would not describe the
		// whole sheet.
		if (isWhole){
			getPageCache().put("disableMemberRowCol", SerializationUtils.toJsonString(setSetPair));
		}
		return setSetPair;
	}

	/**
	 * True only while firstRefreshData runs. refreshCellData uses it to show relation-graph locate
	 * tips on the first load and to skip re-caching the manager during that load.
	 */
	private boolean isFirstRefreshData = false;

	/**
	 * First data load. It reads the "defaultloadrow" child of parameter BG065 and falls back to
	 * 1000 on error, null or zero. With virtual mode on, that many rows are loaded; with it off,
	 * 500000 rows are requested so the whole sheet loads at once. Example: a parameter of 300 with
	 * virtual mode on requests rows 0 to 300. Attachment tags are set before the load.
	 */
	@Override
	protected void firstRefreshData() {
		isFirstRefreshData = true;
		super.firstRefreshData();
		setReportAttachmentContent();
		Integer count = 1000;
		try{
			count = (Integer)ParamQueryServiceHelper.getChildValue(getModelId(), ParamEnum.BG065,"defaultloadrow");
		}catch (Exception e) {
			log.error("load params error:", e);
		};

		if(null == count || count==0){
			count = 1000;
		}
		// Without template base info, the parameter count is used as is.
		int rowCount=count;

		BgTemplate templateBaseInfo = getTemplateBaseInfo();
		if(null != templateBaseInfo){
			if(templateBaseInfo.getVirtualModeSwitch()){
				// 打开虚拟模式
				rowCount = count;
			}else{
				rowCount = 500000;
			}
		}
		refreshRows(0, rowCount);
		isFirstRefreshData = false;
	}

	/**
	 * Sets attachment tags for the current page members. It needs a built manager and a non-null
	 * owner id.
	 */
	private void setReportAttachmentContent() {
		if(getSpreadManager()==null){
			return ;
		}
		Long taskProId = getProcessId();
		// For report-type processes the attachment owner is the report id in "current_report_id"
		// rather than the process id.
		if (ProcessTypeEnum.REPORT.getNumber().equals(getProcessType()))
			taskProId = IDUtils.toLong(getPageCache().get("current_report_id"));
		if (IDUtils.isNotNull(taskProId)) {
			String pageMembersKey = getPageMembersKey();
			setTaskAttachementTag(taskProId, pageMembersKey);
		}
	}

	/**
	 * Builds the same {"data": {topRow, bottomRow, leftCol, rightCol}} payload the client sends on
	 * scroll, with columns fixed to 0..50, and runs it through virtualModelCallBack.
	 */
	public void refreshRows(int topRow, int bottomRow) {
		Map<String, Map<String, Integer>> dataInfo = new LinkedHashMap<>();
		Map<String, Integer> dataMap = new LinkedHashMap<>();
		dataMap.put("topRow", topRow);
		dataMap.put("bottomRow", bottomRow);
		dataMap.put("leftCol", 0);
		dataMap.put("rightCol", 50);
		dataInfo.put("data", dataMap);
		virtualModelCallBack(dataInfo);
	}

	/**
	 * Runs in this order: enum list styles, group nodes for report queries, lock styles,
	 * style-controller styles, formula text in name display, the related remark column style, and
	 * finally afterRefreshSpread. That last step may re-render headers and hide empty lines.
	 * Formulas are converted once here in name display, and the display-type toolbar buttons
	 * convert them again.
	 */
	@Override
	protected void afterResolveStyles() {
		setEnumStyle();
		//报表查询进来需要查询节点合并
		if (isReportQueryProcess()) {
			applyGroupNodes();
		}
		SpreadLockContext spreadContext1 = getSpreadContext();
		if (spreadContext1 != null && CollectionUtils.isNotEmpty(spreadContext1.getAreasStyles())) {
			getspreadContainer().setCellStyle(spreadContext1.getAreasStyles());
		}

		SpreadStyleControlContext spreadStyleControlContext1 = getSpreadStyleControlContext();
		if (spreadStyleControlContext1 != null) {
			getspreadContainer().setCellStyle(spreadStyleControlContext1.getAreasStyles());
		}

		// 公式一次性转换，切换显示类型会转换
		replaceFormulaCellValue(MemberDisplayTypeEnum.NAME.getIndex());

		// 设置关联备注列样式
		setRemarkColStyle("remarkColRel" + getProcessId());

		afterRefreshSpread();

	}

	/**
	 * Sends enum cells of rows and columns with the flag pair (true, true) and F7 enum cells with
	 * (true, false); empty lists are skipped. Nothing happens without a style context.
	 */
	protected void setEnumStyle() {
		SpreadStyleControlContext spreadStyleControlContext = getSpreadStyleControlContext();
		if (spreadStyleControlContext == null) {
			return;
		}
		if (spreadStyleControlContext.getRowEnumCells().size() > 0) {
			getspreadContainer().setFListCells(spreadStyleControlContext.getRowEnumCells(), true, true);
		}
		if (spreadStyleControlContext.getColEnumCells().size() > 0) {
			getspreadContainer().setFListCells(spreadStyleControlContext.getColEnumCells(), true, true);
		}
		//设置F7样式
		if (spreadStyleControlContext.getRowF7EnumCells().size() >0){
			getspreadContainer().setFListCells(spreadStyleControlContext.getRowF7EnumCells(),true,false);
		}
		if (spreadStyleControlContext.getColF7EnumCells().size() >0){
			getspreadContainer().setFListCells(spreadStyleControlContext.getColF7EnumCells(),true,false);
		}
	}

	/**
	 * Builds outline groups for report query pages. Header cells with isLeaf FALSE become group
	 * nodes (EXPEND when unset), cells with isLeaf TRUE are sent as NONE, and cells without the
	 * flag are ignored. Column-header nodes use level minus 2 and the extra true flag, the same as
	 * in expandNode and collapseNode. Rows holding real column groups get height 60 with top,
	 * centred alignment.
	 */
	public void applyGroupNodes() {
		Set<CellGroupNodeInfo> groupNodeInfos = new HashSet<>(16);
		ISheet sheet = getSpreadManager().getEbook().getSheet(0);

		int dRowStart = sheet.getDimRowStart();
		int vRowStart = sheet.getValueAreaRowStart();

		int dColStart = sheet.getDimColStart();
		int vColStart = sheet.getValueAreaColStart();

		int maxRowCount = sheet.getMaxRowCount();
		int maxColCount = sheet.getMaxColumnCount();

		Set<ECell> rowLeafMemberCells = new HashSet<>(16);
		Set<ECell> colLeafMemberCells = new HashSet<>(16);

		List<Integer> groupRow = new ArrayList<>(16);

		// Row headers: every row, but only the dimension columns before the value area.
		for (int r = 0; r < maxRowCount; r++) {
			for (int c = dColStart; c < vColStart; c++) {

				ECell eCell = sheet.getECellNotAdd(r, c);
				if (eCell != null) {
					if (Boolean.FALSE.equals(eCell.getUserObject("isLeaf"))) {

						Integer groupNode = (Integer) eCell.getUserObject("groupNode");
						if (groupNode == null) {
							// The default is written back onto the cell so that later expand and
							// collapse read the same group state.
							groupNode = GroupNodeTypeEnum.EXPEND.getIndex();
						}
						Integer level = (Integer) eCell.getUserObject("level");
						eCell.setUserObject("groupNode", groupNode);
						groupNodeInfos.add(CellGroupNodeInfo.ofSmallRadix(eCell.getRow(), eCell.getCol(), groupNode, level));
					} else if (Boolean.TRUE.equals(eCell.getUserObject("isLeaf"))) {
						rowLeafMemberCells.add(eCell);
					}
				}
			}

		}

		for (int c = 0; c < maxColCount; c++) {
			// Column headers: every column, but only the dimension rows above the value area.
			for (int r = dRowStart; r < vRowStart; r++) {

				ECell eCell = sheet.getECellNotAdd(r, c);
				if (eCell != null) {
					if (Boolean.FALSE.equals(eCell.getUserObject("isLeaf"))) {
						Integer groupNode = (Integer) eCell.getUserObject("groupNode");
						if (groupNode == null) {
							groupNode = GroupNodeTypeEnum.EXPEND.getIndex();
						}
						Integer level = (Integer) eCell.getUserObject("level");
						eCell.setUserObject("groupNode", groupNode);
						groupNodeInfos.add(CellGroupNodeInfo.ofSmallRadix(eCell.getRow(), eCell.getCol(), groupNode, (level - 2), true));
						if (GroupNodeTypeEnum.NONE.getIndex() != groupNode) {
							groupRow.add(eCell.getRow());
						}
					} else if (Boolean.TRUE.equals(eCell.getUserObject("isLeaf"))) {
						colLeafMemberCells.add(eCell);
					}
				}

			}
		}
		// Leaf cells are sent only when at least one group node exists, so a sheet without
		// hierarchy gets no outline at all.
		if (groupNodeInfos.size() > 0) {
			rowLeafMemberCells.forEach(e -> {
				groupNodeInfos.add(CellGroupNodeInfo.ofSmallRadix(e.getRow(), e.getCol(), GroupNodeTypeEnum.NONE.getIndex(), (Integer) e.getUserObject("level")));
			});
			colLeafMemberCells.forEach(e -> {
				groupNodeInfos.add(CellGroupNodeInfo.ofSmallRadix(e.getRow(), e.getCol(), GroupNodeTypeEnum.NONE.getIndex(), (Integer) e.getUserObject("level") - 2));
			});
			getSpreadContainer().setGroupColNode(groupNodeInfos);
		}

		if (groupRow.size() > 0) {
			// Rows holding column group nodes get height 60, and an area starting at column 0 of
			// each such row is aligned top and centred.
			getspreadContainer().setRowsHeight(groupRow, 60);
			List<CellArea> cellAreas = new ArrayList<>(16);
			for (Integer integer : groupRow) {
				cellAreas.add(new CellArea(integer, 0, 1, sheet.getMaxColumnCount()));
			}
			spreadContainer.setCellStyle(Collections.singletonList(new AreasStyle(cellAreas, new CellStyleInfo().
					ofVa(VerticalAlignEnum.TOP).ofHa(HorizontalAlignEnum.Center))));
		}
	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
	}

	/**
	 * For page-dimension F7 fields (keys starting with "ebf7_") with unsaved edits, the selection
	 * is cancelled and the user is asked to save. The callback id carries the field key after
	 * "viewdimchange_".
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent b) {
		// 如果数据已改变必须阻止 打开维度设置

		String key = b.getProperty().getName();
		if (key != null && key.startsWith("ebf7_")) {
			if (getSpreadManager() != null) {
				ISheet defultSheet = getSpreadManager().getEbook().getSheet(0);
				if (defultSheet.isIsdatachanged()) {
					b.setCancel(true);
					getView().showConfirm(ResManager.loadKDString("数据已改变，确认保存数据？","DynamicReportProcess_1","epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("viewdimchange_" + key));
				}
			}
		}
	}

	/**
	 * Units are exponents of ten kept as strings, and an empty unit counts as "0". The new unit is
	 * cached first so the rescale, unit formulas and period distribution all see it. The status
	 * bar is then cleared, and an open adjustment-record view is shown again with the new unit.
	 */
	public void dataUnitChange(String key) {
		String dataunit = getTemplateModel().getTemplateBaseInfo()
				.getDataunit();
		dataunit = kd.bos.util.StringUtils.isEmpty(dataunit) ? "0" : dataunit;
		String changeunit = key.substring(key.length() - 1, key.length());
		if (dataunit.equals(changeunit)) {
			return;
		}
		cacheDataUnit(changeunit);
		refreshDataWhenUnitChange(getSpreadManager().getEbook().getSheet(0),
				dataunit, changeunit, true);
		TemplateFormulaUtil
				.getInstance()
				.refreshUnitFormulaCell(getSpreadContainer(),
						getTemplateModel().getFormulaMap(), changeunit);
		setStatusBarContent("", "", "");
		IFormPlugin parentPlugin = getParentPlugin();
		
		PeriodDistributionHelper.changeUnit(parentPlugin, this, changeunit);
		// 如果查询了调整记录 也刷新一次
		if(getPageCache().get("adjPageModel_" + getProcessId()) != null){
			// plugin stays null when the parent is neither task execution nor report preparation,
			// and showAllRecords then receives null. Its failures are only logged.
			AbstractFormPlugin plugin = null;
			if(parentPlugin instanceof BgTaskExecutePlugin){
				plugin = (BgTaskExecutePlugin)parentPlugin;
			}else if(parentPlugin instanceof ReportPreparationListPlugin){
				plugin = (ReportPreparationListPlugin)parentPlugin;
			}
			try {
				AdjustRecordHelper.showAllRecords(plugin, this, null);
			} catch (Exception e) {
				log.error("error", e);
			}
		}
	}

	/**
	 * 数据单位变更后缓存新数据单位：
	 * 缓存数据单位到模板基本信息，重算数据后需要用到 
	 * 缓存数据单位，任务上查询报表的时候，使用
	 */
	void cacheDataUnit(String changeunit) {
		// Stores the new unit in three places: the serialized base info under "bgtemplate_info",
		// the held template model (re-cached through cacheTemplateModel), and "cacheDataUnit" +
		// processId for report queries on the task. Without a process id the last key is not
		// written.
		BgTemplate templateBaseInfo = getTemplateBaseInfo();
		if (templateBaseInfo != null) {
			templateBaseInfo.setDataunit(changeunit);
			getPageCache().put("bgtemplate_info",
					ObjectSerialUtil.toByteSerialized(templateBaseInfo));
		}
		getTemplateModel().getTemplateBaseInfo().setDataunit(changeunit);		
		cacheTemplateModel();
		
		if (IDUtils.isNotNull(getProcessId())) {
			getPageCache().put("cacheDataUnit" + getProcessId(), changeunit);
		}
	}

	/**
	 * Factory for the OLAP query, so subclasses can supply their own. The query gets the
	 * refreshed-row set so that loaded rows are not queried again.
	 */
	protected OlapQuerySync newOlapQuerySnc(OlapQuerySync.ViewArea viewArea, List<Map<String, Set<CellDimMember>>> alldimensionWithMembers, List<Map<String, List<String[]>>> rowMemberRelMap, Map<String, List<String[]>> colMemberRelMap) {
		return new OlapQuerySync(getTemplateModel(), getSpreadManager(), getspreadContainer(), viewArea, getRefreshedRows(), alldimensionWithMembers, rowMemberRelMap, colMemberRelMap, getModelCacheHelper());
	}

	/**
	 * Loads data for a view area, and a null area does nothing. Otherwise members are collected;
	 * if none are left to load the method returns, else it configures and runs the query. After
	 * the query it shows relation-graph locate tips on the first load, re-caches the manager
	 * except during the first load, applies member permission styles, and records the area in the
	 * refreshed rows.
	 */
	protected void refreshCellData(OlapQuerySync.ViewArea viewArea) {

		if (viewArea == null) {
			return;
		}
		ReportMemberModel reportMemberModel = getAllDimensionMembers(viewArea);
		// 刷新单元格
		if (reportMemberModel != null) {
			List<Map<String, Set<CellDimMember>>> alldimensionWithMembers = reportMemberModel.getMemberList();
			boolean isFormRelationGraph = getRelationGraphPointMemberMap() != null && getRelationGraphPointMemberMap().size() > 0;
			// Returns before caching refreshed rows when getAllDimensionMembers found every row
			// already loaded or produced no member map.
			if (allDataIsRefresh || kd.epm.eb.common.utils.CollectionUtils.isEmpty(alldimensionWithMembers)) {
				return;
			}
			OlapQuerySync olapQuerySync = newOlapQuerySnc(viewArea, alldimensionWithMembers, reportMemberModel.getRowMemberRelList(), reportMemberModel.getColMemberRelMap());
			// The report id from "current_report_id" and the task process id are passed
			// separately.
			olapQuerySync.setRptEntityId(IDUtils.toLong(getPageCache().get("current_report_id")));
			olapQuerySync.setProcessId(getTaskProcessId());
			olapQuerySync.setProcessType(getProcessType());
			Set<Long> bizRuleSet = getBizRules();
			if (bizRuleSet != null && bizRuleSet.size() > 0) {
				olapQuerySync.setBizRules(bizRuleSet);
			}
			if (isFormRelationGraph) {
				olapQuerySync.setRelationGraphPointMemberMap(getRelationGraphPointMemberMap());
			}
			olapQuerySync.setIsRuleExecution(isRuleExecution());
			olapQuerySync.setNeedCalcRule(isNeedCalcRule());
			refreshOlapData(olapQuerySync);

			// When the first load cannot find the relation-graph target cell, the tip depends on
			// size. More than 50 rows gives the message that there is too much data to locate the
			// cell; otherwise it says the page members do not match.
			if (isFormRelationGraph && isFirstRefreshData) {
				ISheet sheet = getSpreadManager().getEbook().getSheet(0);
				if (!olapQuerySync.isFindRelationGraphPointCell()) {
					if (sheet.getRealMaxRows() > 50) {
						getView().showTipNotification(ResManager.loadKDString("当前报表数据较多，无法准确定位单元格。", "FixReportProcess_39", "epm-eb-formplugin", new Object[0]));
					} else {
						getView().showTipNotification(ResManager.loadKDString("当前页面维的组合下无法匹配到联查数据，请切换页面维成员。", "FixReportProcess_40", "epm-eb-formplugin", new Object[0]));
					}
				} else if (olapQuerySync.getRelationGraphAreasStyle() != null) {
					// 缓存关联定位单元格的备注列样式
					cacheRemarkCol("remarkColRel", Collections.singletonList(olapQuerySync.getRelationGraphAreasStyle()));
				}
			}
			if (!isFirstRefreshData) {
				cacheSpreadManager();
			}
			memPermStyleControl(viewArea);
		}
		cacheRefreshRows(viewArea);
		// Runs after every non-null area that got this far, even one whose member model was null.
		hideOrShowMenu();
	}

	private void memPermStyleControl(OlapQuerySync.ViewArea viewArea) {
		// Skipped when a lock controller stopped the command, which is recorded as
		// "spreadLockContextIsStop" = "true".
		if ("true".equals(getPageCache().get("spreadLockContextIsStop"))) {
			return;
		}
		// Permission styles are computed for the area and the refreshed rows, then sent to the
		// client as one style batch.
		new MemPermStyleController(viewArea, getRefreshedRows()).control(getSpreadStyleControlContext());
		if (getSpreadStyleControlContext() != null) {
			getspreadContainer().setCellStyle(getSpreadStyleControlContext().getAreasStyles());
		}
	}

	/**
	 * Set to true at the start of every getAllDimensionMembers call and to false as soon as one
	 * unloaded row with row members is found. refreshCellData reads it right after.
	 */
	protected boolean allDataIsRefresh = true;

	/**
	 * 根据查询账表获取到所有的维度的成员。
	 * @param viewArea 查询账表的范围
	 * @return 所有行都已刷新或无法取得表格时返回null
	 */
	public ReportMemberModel getAllDimensionMembers(OlapQuerySync.ViewArea viewArea) {
		// For the rows of the view area not yet refreshed, collects one member set per
		// row-dimension position and per column-dimension position. It also collects the member
		// tuples of each row and each column, grouped by partition. Dimensions not on rows or
		// columns are added from the manager's full dimension map. Example: for area rows 10..12
		// with row 11 already loaded, rows 10 and 12 contribute; if all three were loaded, the
		// result is null.
		allDataIsRefresh=true;
		if(viewArea ==null){
			// A null area yields an empty model rather than null.
			return new ReportMemberModel(Collections.emptyList(), Collections.emptyList(), Collections.emptyMap());
		}
		IEbSpreadManager ebspreadManager = getSpreadManager();
		ISheet sheet=null;
		// A missing manager, book or sheet also yields null.
		if(ebspreadManager==null || ebspreadManager.getEbook()==null || (sheet = ebspreadManager.getEbook().getSheet(0))==null){
			return null;
		}
		List<String> row_dimnums = ebspreadManager.getRowpartitionDims();
		List<String> col_dimnums = ebspreadManager.getColpartitionDims();
		List<Set<CellDimMember>> rowdimMems=new ArrayList<>(16);
		List<Set<CellDimMember>> coldimMems=new ArrayList<>(16);

		row_dimnums.forEach(e->{
			rowdimMems.add(new HashSet<>(16));
		});
		col_dimnums.forEach(e->{
			coldimMems.add(new HashSet<>(16));
		});
		Map<String,List<String[]>> rowMemberRelMap=new HashMap<>(8);
		Map<String,List<String[]>> colMemberRelMap=new HashMap<>(8);

		for(int row =viewArea.getStartrow(); row <=viewArea.getEndrow(); row++){
			//有视图时，已刷新的行直接跳过
			if((getView()==null || !getRefreshedRows().contains(row))){
				// Rows without row members are skipped and do not clear the all-refreshed flag.
				List<CellDimMember> row_dimMembers = ebspreadManager.getRowpartitionDimMems().get(row);
				if(row_dimMembers==null || row_dimMembers.size()==0){
					continue;
				}
                allDataIsRefresh=false;
                // The tuple holds member numbers in row-dimension order, e.g. ["Sales", "E01"] for
                // the dimensions [Account, Entity].
                String[] rowMemberRel=new String[row_dimMembers.size()];
				for(int i=0;i<row_dimMembers.size();i++){
					CellDimMember cellDimMember = row_dimMembers.get(i);
					rowdimMems.get(i).add(cellDimMember);
					rowMemberRel[i] = cellDimMember.getDimMemberNumber();
				}
				// Tuples are grouped by the partition of the row's first member.
				List<String[]> rowMemberRelList = rowMemberRelMap.computeIfAbsent(row_dimMembers.get(0).getPartition(),k-> new ArrayList<>(1000));
				rowMemberRelList.add(rowMemberRel);

				// Column tuples are collected only on the first unloaded row, so each column
				// appears once; column member sets are still filled on every row.
				boolean needCollectColRel=colMemberRelMap.isEmpty();
				// Columns without members are skipped.
				for(int col=sheet.getValueAreaColStart();col < sheet.getRealMaxCols();col++){
					List<CellDimMember> col_dimMembers = ebspreadManager.getColpartitionDimMems().get(col);
					if(col_dimMembers==null || col_dimMembers.size()==0){
						continue;
					}
					String[] colMemberRel=new String[col_dimMembers.size()];
					for(int i=0;i<col_dimMembers.size();i++){
						CellDimMember cellDimMember = col_dimMembers.get(i);
						coldimMems.get(i).add(cellDimMember);
						colMemberRel[i] = cellDimMember.getDimMemberNumber();
					}
					if(needCollectColRel){
						List<String[]> colMemberRelList = colMemberRelMap.computeIfAbsent(col_dimMembers.get(0).getPartition(),k-> new ArrayList<>(1000));
						colMemberRelList.add(colMemberRel);
					}
				}
			}
		}
		//所有行都已刷新时，返回空
		if (allDataIsRefresh) {
			return null;
		}
		Map<String,Set<CellDimMember>> alldimensionWithMembers = new HashMap<>(16);
		for (int i=0;i< row_dimnums.size();i++){
			alldimensionWithMembers.put(row_dimnums.get(i), rowdimMems.get(i));
		}
		for (int i=0;i< col_dimnums.size();i++){
			alldimensionWithMembers.put(col_dimnums.get(i), coldimMems.get(i));
		}
        // The manager's full dimension map is round-tripped through byte serialization before its
        // entries are read.
        Map<String, Set<String>> alldimensionWithMembers_str = (Map<String, Set<String>>) ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(ebspreadManager.getAlldimensionWithMembers()));
		//补充不是行和列上的维度
		for (Map.Entry<String, Set<String>> entry : alldimensionWithMembers_str.entrySet()) {
			// computeIfAbsent keeps the sets already built for row and column dimensions, so only
			// the remaining dimensions are filled from the full map.
			alldimensionWithMembers.computeIfAbsent(entry.getKey(), f->toSetCellDimMember(entry.getValue()));
		}
		return new ReportMemberModel(Collections.singletonList(alldimensionWithMembers),Collections.singletonList(rowMemberRelMap),colMemberRelMap);
	}

	private Set<CellDimMember> toSetCellDimMember(Set<String> origin) {
		// Wraps each member number in a CellDimMember. A null input gives null, and
		// computeIfAbsent then adds no entry for that dimension.
		if (origin != null) {
            Set<CellDimMember> target = new HashSet<>(origin.size());
            origin.forEach(e -> target.add(new CellDimMember(e)));
            return target;
		}
		return null;
	}

    /**
     * Fills the lock controllers in a fixed order: system controllers first, then every enabled
     * plugin configured on form "bgm_report_lock_dym" whose class lists ISpreadLockControl among
     * its directly declared interfaces. getInterfaces does not report interfaces inherited from a
     * superclass, so such classes are skipped. Each plugin is created with its no-argument
     * constructor; class or instantiation failures are logged and that plugin is skipped.
     */
    @Override
    public void resolveSpreadLockController(List<ISpreadLockControl> spreadLockControls) {
        spreadLockControls.add(new DataDefaultBackgroundColorController());
        spreadLockControls.add(new TaskFlowLockCellController(getView()));
        spreadLockControls.add(new PageViewDimNoLeafController(getView()));
        spreadLockControls.add(new ApproveNeedLockCellController(getReportProcessId4ApproveLock(), getView(), getApproveBillInfo()));
        spreadLockControls.add(new NoLeafCellLockController());
        spreadLockControls.add(new RealNoLeafCellLockController());
        spreadLockControls.add(new DimRelationLockController(getView()));
        spreadLockControls.add(new RollCellLockController());
        spreadLockControls.add(new DataLockCellLockController());
        spreadLockControls.add(new AdjustDecomposeCellLockController(getView(), getApproveBillInfo()));
        spreadLockControls.add(new ActualChangesLeafCellLockController());
        spreadLockControls.add(new ReadOnlyRowColCellLockController());

        FormConfig bgm_report_style_fix = FormMetadataCache.getFormConfig("bgm_report_lock_dym");
        bgm_report_style_fix.getPlugins().forEach( p -> {
            try {
                if (p.isEnabled()) {
                    // The class is loaded by the name configured on the form plugin entry.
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

    /**
     * Merges the locked cells into lockedKeys unless the lock command was stopped. The read-only
     * background is applied whenever any locked cells exist, stopped or not.
     */
    @Override
    protected SpreadLockContext lockCells(List<ISpreadLockControl> systemLockControllers) {
        SpreadLockContext spreadLockContext = super.lockCells(systemLockControllers);
        if (spreadLockContext != null && spreadLockContext.getLockCells() != null && !spreadLockContext.isStopcommand()) {
            lockedKeys.putAll(spreadLockContext.getLockCells());
        }

        if (spreadLockContext != null && MapUtils.isNotEmpty(spreadLockContext.getLockCells())) {
            new DataReadOnlyBackgroundColorController().control(spreadLockContext);
        }
        return spreadLockContext;
    }

    /**
     * Keeps the form's app id only when it is EB, BGM or BGRP, ignoring case. Any other id,
     * including null, becomes BGM.
     */
    @Override
    public String getBizAppId() {
        String appID = getView().getFormShowParameter().getAppId();
        if (!(ApplicationTypeEnum.EB.getAppnum().equalsIgnoreCase(appID)
                || ApplicationTypeEnum.BGM.getAppnum().equalsIgnoreCase(appID)
                || ApplicationTypeEnum.BGRP.getAppnum().equalsIgnoreCase(appID))) {
            appID = ApplicationTypeEnum.BGM.getAppnum();
        }
        return appID;
    }

    /**
     * The list is cleared first, so only the controllers added here run. Report query pages get
     * just the metric-dimension style. Other pages get five fixed controllers, followed by the
     * enabled plugins from form "bgm_report_style_dym", loaded with the same direct-interface
     * check and error handling as the lock controllers.
     */
    protected void resolveSpreadStyleController(List<ISpreadStyleControl> spreadStyleControls){
        spreadStyleControls.clear();
        if((isReportQueryProcess())){
            spreadStyleControls.add(new SheetMetricDimStyleController());//维度样式
        }else{
            //维度样式
            spreadStyleControls.add(new SheetMetricDimStyleController());
            //行宽、行高
            spreadStyleControls.add(new SheetRowColWidthController());
            //列维是否居中
            spreadStyleControls.add(new ColDimCenterController());
            //普通单元格的样式 ，主要是基于金额的枚举
            spreadStyleControls.add(new EnumMetricCellController());
            //单元格对齐方式和字体
            spreadStyleControls.add(new AlignAndFontController());
            //其余的由表单配置中启用的插件提供
            FormConfig bgm_report_style_dym = FormMetadataCache.getFormConfig("bgm_report_style_dym");
            bgm_report_style_dym.getPlugins().forEach( p -> {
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
                    logger.error("获取自定义样式控制器失败",e);
                }
            });

        }
    }

    /**
     * Consumes the default dimension members passed through the page cache. They are read once and
     * then removed, so a later rebuild does not reuse them.
     */
    @Override
    protected void beforeSetSpreadJson() {
        super.beforeSetSpreadJson();
        String serial = getPageCache().get("defaultDimMember");
        if(StringUtils.isNotEmpty(serial)){
            defaultDimMember = (Map<String, Long>) ObjectSerialUtil.deSerializedBytes(serial);
            getPageCache().remove("defaultDimMember");
        }

    }

    /**
     * Created on first use from the current manager and template, then reused by later calls on
     * this instance.
     */
    protected SpreadLockContext getSpreadContext() {
        if (spreadLockContext == null) {
            spreadLockContext = new SpreadLockContext(getSpreadManager(), getTemplateModel());
        }
        return spreadLockContext;
    }

    /**
     * Draws the page-dimension panel without page locking and without hidden dimensions. It passes
     * the default members, extra filters, drill key, cell members and system current-variable
     * members.
     */
    protected void rebuildPageView() {
        ITemplateModel templateModel = getTemplateModel();
        setCacheVar(templateModel, SpreadTypeEnum.SPREADTYPE_REPORT.getIndex());
        PageViewPanelDraw pageViewPanelDraw = new PageViewPanelDraw(getView(), templateModel, getSpreadManager());
        pageViewPanelDraw.setNeedlockpage(false);
        pageViewPanelDraw.setNeedCheckPerm(needCheckPerm);
        pageViewPanelDraw.setShowHideDim(false);
        pageViewPanelDraw.setDefaultDimMember(defaultDimMember);
        pageViewPanelDraw.setExtraQfilter(extraQfilter);
        pageViewPanelDraw.setDrillthrough_key(getDrillthrough_key());
        pageViewPanelDraw.setCellMember(getCellMember());
        pageViewPanelDraw.setSysCurVarMemberMap(getSysCurVarMemberMap());
        pageViewPanelDraw.build();
    }

    /**
     * Control key of the spreadsheet; initialize binds the container to it.
     */
    @Override
    public String getSpreadKey() {
        return "report";
    }

	/**
	 * Checks an edited value against the data type of the cell's metric; dates, numbers (rate,
	 * currency, non-monetary), enum values and text each have their own check. A valid change is
	 * ignored for cells hidden by filtering. Otherwise the cell may be marked for merger
	 * integration and may be cached as an approval adjustment, and sheet 0 is marked dirty. Cells
	 * without a metric member are left to the base handling.
	 */
	@Override
	public void cellValueUpdate(CellValueEvent cellValueEvent) {
		super.cellValueUpdate(cellValueEvent);
		MetricCellDimMember metricCellDimMember = getMetricMemberByCell(cellValueEvent.getCell());
		if (metricCellDimMember == null) {
			return;
		}
		String metricMember = metricCellDimMember.getDimMemberNumber();
		MetricDataTypeEnum datatype = MetricDataTypeEnum
				.getByIndex(metricCellDimMember.getDatatype().intValue());
		boolean changed = false;
		// Any data type other than those handled here leaves changed false, so the edit is not
		// tracked.
		if (MetricDataTypeEnum.DATE == datatype) {
			// 日期型
			changed = checkDataIsDate(cellValueEvent);
		} else if (MetricDataTypeEnum.RATE == datatype
				|| MetricDataTypeEnum.CURRENCY == datatype
				|| MetricDataTypeEnum.NONMONETARY == datatype) {
			// 比率型，金额型（货币、非货币）
			changed = checkDataIsDouble(cellValueEvent);
		} else if (MetricDataTypeEnum.ENUM == datatype) {
			// 枚举型
			if (isExcelClient() || checkEnumValueIsValid(
					metricCellDimMember.getDimMemberNumber(),
					cellValueEvent.getNewValue())) {
				changed = true;
			} else {
				// An invalid enum value is not rejected; the event is told to set the cell to
				// null. Excel client input skips this check.
				cellValueEvent.setSetValueNull(true);
			}
		} else if (MetricDataTypeEnum.TEXT == datatype) {
			// 文本型
			changed = checkTextIsValid(cellValueEvent);
		}
		if (changed && !isImportData()) {
			IEbSpreadManager spreadManager = getSpreadManager();
			ECell cell = cellValueEvent.getCell();
			Object newValue =cellValueEvent.getNewValue();
			if(MetricDataTypeEnum.TEXT == datatype && newValue!=null && newValue.toString().length()>600){
                newValue = cellValueEvent.getResetValue();
            }

			Map<String, String> memberMap = getMemberMapByCell(cell.getRow(), cell.getCol());
			if (memberMap != null && memberMap.size() > 0) {
                // "hiddenRowAndColInfo" holds the rows and columns hidden by filters as {"row":
                // [...], "col": [...]}, written by handleFilterHidden.
                String hiddenInfo = getPageCache().get("hiddenRowAndColInfo");
                List<Integer> hiddenRow = new ArrayList<>(16);
                List<Integer> hiddenCol = new ArrayList<>(16);
                if (StringUtils.isNotEmpty(hiddenInfo)) {
                    Map<String, List<Integer>> map = SerializationUtils.fromJsonString(hiddenInfo, Map.class);
                    if (CollectionUtils.isNotEmpty(map.get("row"))) {
                        hiddenRow = map.get("row");
                    }
                    if (CollectionUtils.isNotEmpty(map.get("col"))) {
                        hiddenCol = map.get("col");
                    }
                }
                // Edits on filter-hidden lines return before the dirty flag is set.
                if (hiddenRow.contains(cell.getRow()) || hiddenCol.contains(cell.getCol())) {
                    return;
                }

				String metric = metricMember;
				// Whether a metric takes part in merger integration is computed once per metric
				// and kept in mergerIntegrationMap.
				Boolean mergerIntergation = mergerIntegrationMap.computeIfAbsent(metricMember, k ->
						MergerIntegrationUtils.canMergerIntegration(getSpreadManager(), metric, getView()));
				if(isImportData()){
					mergerIntergation=false;
				}
				boolean isMergerInterfation = false;
				if (mergerIntergation) {
					try {
						// The metrics that have aggregation are loaded once, on the first cell
						// that needs them.
						if(CollectionUtils.isEmpty(hasAggMertic)) {
							hasAggMertic=MetricUtils.getMetricNumberHasAgg(getModelId());
						}
						Set<DynamicObject> currentEntityOffsetChildren = getCurrentEntityOffsetChildren(memberMap.get(SysDimensionEnum.Entity.getNumber()));
						boolean result = MergerIntegrationUtils.checkCellCanMergerIntergationDynamic(memberMap, getSpreadManager(), getModelCacheHelper(),
								cell.getRow(), cell.getCol(),hasAggMertic,currentEntityOffsetChildren);
						if (result) {
							// doSaveReportData copies the "mi" flag on the cell into the saved
							// BGCell, and uses it there to drop aggregated metrics from pending
							// adjustments.
							cell.setUserObject("mi", "true");
							isMergerInterfation = true;
						}
					} catch (KDException e) {
						// A business failure does not stop other edits. Its message is added to
						// the set in "cacheErrorMsg" and only this edit is cancelled. Any other
						// exception is logged and rethrown as a business exception.
						String cacheErrorMsg = getPageCache().get("cacheErrorMsg");
						Set<String> errorMsg;
						if (StringUtils.isEmpty(cacheErrorMsg)) {
							errorMsg = new HashSet<>(16);
						}else{
							errorMsg = SerializationUtils.fromJsonString(cacheErrorMsg, Set.class);
						}
						errorMsg.add(e.getMessage());
						getPageCache().put("cacheErrorMsg", SerializationUtils.toJsonString(errorMsg));
						cellValueEvent.setCancel(true);
						return;

					} catch (Exception e) {
						log.error("checkCellMergerIngergation error :", e);
						throw new KDBizException(e.getMessage());
					}
				}
				// pageId#processId is the same key that doSaveReportData and the F7 callbacks use
				// for the adjustment cell cache.
				String cacheKey = getView().getPageId() + "#" + getProcessId();
				// Adjustment caching happens only for cells not marked for merger integration, and
				// only while the report status is INCOMPLETE or UNDERWAY.
				if (!isMergerInterfation && (BgTaskStateEnum.INCOMPLETE.getNumber().equals(getPageCache().get("current_report_status"))
						|| BgTaskStateEnum.UNDERWAY.getNumber().equals(getPageCache().get("current_report_status")))) {

					// Called for its side effect of filling the per-cell dimension cache; the
					// returned map is not used here.
					this.getDimenDataLocalCache(getTemplateModel().getTemplateBaseInfo().getDatasetID(),
							cell.getRow(), cell.getCol());
					// Old and new values both pass through getUnitValue with the data type and
					// metric before they are cached.
					Object value = getUnitValue(cellValueEvent.getNewValue(), datatype,
												memberMap.get(SysDimensionEnum.Metric.getNumber()));
					Object oldValue = getUnitValue(cellValueEvent.getOldValue(), datatype,
												   memberMap.get(SysDimensionEnum.Metric.getNumber()));
					String jsonKey = JSON.toJSONString(AdjustServiceHelper.removeCustomDimNoneMember(memberMap,	getModelCacheHelper()));
					// The position text is derived from column and row; together with the JSON
					// member key it identifies the adjusted cell.
					String pos = ExcelUtils.xy2Pos(cell.getCol(), cell.getRow());
					AdjustRecordHelper.saveAdjCellsCache(cacheKey, pos, jsonKey, oldValue, value);
					// An open adjustment-record page receives the change through an "updateValue"
					// message.
					if(getView().getPageCache().get("adjPageModel_" + getProcessId()) != null){
						CommandParam cmd = new CommandParam("bgm_rptpreparation", "eb_adjustrecord", "updateValue",
								new Object[]{pos, jsonKey, oldValue, value});
						sendMsg(getView(), cmd);
					}

				}
				// The dirty flag is set only for cells that have a member map; hidden or cancelled
				// edits returned earlier.
				spreadManager.getEbook().getSheet(0).setIsdatachanged(true);
			}
			if(MetricDataTypeEnum.ENUM == datatype){
                // Enum cells keep the event's origin value in the model.
                cell.setValue(cellValueEvent.getOriginValue());
            }
		}

	}

	/**
	 * Looks for the metric member in the column headers first, then the row headers, then the page
	 * dimensions. A page metric gets its data type from the manager's metric datatype map. Null
	 * means no metric applies.
	 */
	private MetricCellDimMember getMetricMemberByCell(ECell cell) {
		MetricCellDimMember metricCellDimMember = null;
		for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry :
				getSpreadManager().getColpartitionDimMemsByCol(cell.getCol()).entrySet()) {
			CellDimMember dimMember = stringCellDimMemberEntry.getValue();
			if (dimMember.isMetric()) {
				metricCellDimMember = (MetricCellDimMember) dimMember;
				break;
			}
		}
		if (metricCellDimMember == null) {
			for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry :
					getSpreadManager().getRowpartitionDimMemsByRow(cell.getRow()).entrySet()) {
				CellDimMember dimMember = stringCellDimMemberEntry.getValue();
				if (dimMember.isMetric()) {
					metricCellDimMember = (MetricCellDimMember) dimMember;
					break;
				}
			}
		}
		if (metricCellDimMember == null) {
			PageViewDimMember pageViewDimMember = getSpreadManager().getPageViewDims().get(SysDimensionEnum.Metric.getNumber());
			if (pageViewDimMember != null) {
				metricCellDimMember = new MetricCellDimMember(true, pageViewDimMember.getNumber());
				metricCellDimMember.setDatatype(getSpreadManager().getMetricDatatypeMap().get(pageViewDimMember.getNumber()));
			}
		}
		return metricCellDimMember;
	}

	/**
	 * Context-menu entries hidden on this report; every insert, delete and hide command for rows,
	 * columns and sheets is among them.
	 */
	protected List<ContextMenuItemsEnum> getHideContextMenuItems() {
		return Lists.newArrayList(
				ContextMenuItemsEnum.CLEARCONTENTS,            // 清除内容
				ContextMenuItemsEnum.INSERTROWS,               // 插入行
				ContextMenuItemsEnum.INSERTCOLUMNS,            // 插入列
				ContextMenuItemsEnum.INSERTROWMANY,            // 插入多行
				ContextMenuItemsEnum.INSERTFLOATROWS,          // 插入浮动行
				ContextMenuItemsEnum.INSERTCOLUMNMANY,         // 插入多列
				ContextMenuItemsEnum.DELETEROWS,               // 删除行
				ContextMenuItemsEnum.DELETECOLUMNS,            // 删除列
				ContextMenuItemsEnum.INSERTSHEET,              // 插入工作表
				ContextMenuItemsEnum.DELETESHEET,              // 删除工作表
				ContextMenuItemsEnum.SORT,                     // 排序
				ContextMenuItemsEnum.SLICERSORTASCEND,         // 切片内排序(升序)
				ContextMenuItemsEnum.SLICERSORTDESCEND,        // 切片内排序(降序)
				ContextMenuItemsEnum.INSERTCOMMENT,            // 插入批注
				ContextMenuItemsEnum.RICHTEXT,                 // 富文本
				ContextMenuItemsEnum.EDITCOMMENT,              // 编辑批注
				ContextMenuItemsEnum.DELETECOMMENT,            // 删除批注
				ContextMenuItemsEnum.TOGGLECOMMENT,            // 显示/隐藏批注
				ContextMenuItemsEnum.HIDEROWS,                 // 隐藏行
				ContextMenuItemsEnum.UNHIDEROWS,               // 取消隐藏行
				ContextMenuItemsEnum.HIDECOLUMNS,              // 隐藏列
				ContextMenuItemsEnum.UNHIDECOLUMNS,            // 取消隐藏列
				ContextMenuItemsEnum.HIDESHEET,                // 隐藏工作表
				ContextMenuItemsEnum.UNHIDESHEET,              // 取消隐藏工作表
				ContextMenuItemsEnum.REMOVESLICER,			    // 移除分区式
				ContextMenuItemsEnum.DELETEROWORCOLUMNS,		// 删除行列
				ContextMenuItemsEnum.INSERTROWORCOLUMNS        // 插入行列
		);
	}

	/**
	 * Toolbar entries hidden on this report, covering formatting, locking, merging, data
	 * validation, view switching and upload.
	 */
	protected List<ToolBarItemsEnum> getHideToolBarItems() {
		return Lists.newArrayList(
				ToolBarItemsEnum.FONTSTYLE,                    // 字体样式
				ToolBarItemsEnum.FONTDECORATION,               // 字体装饰
				ToolBarItemsEnum.FOREANDBACKCOLOR,             // 前景和背景色
				ToolBarItemsEnum.CELLSBORDER,                  // 单元格边框
				ToolBarItemsEnum.CLEARCELLS,                   // 清除单元格
				ToolBarItemsEnum.CELLSFORMAT,                  // 单元格格式
				ToolBarItemsEnum.WORDWRAP,                     // 自动换行
				ToolBarItemsEnum.TEXTALIGN,                    // 文本对齐
				ToolBarItemsEnum.TEXTINDENT,                   // 文本缩进
				ToolBarItemsEnum.LOCKCELLS,                    // 锁定单元格
				ToolBarItemsEnum.MERGECELLS,                   // 合并单元格
				ToolBarItemsEnum.DATAVALIDATION,               // 数据有效性
				ToolBarItemsEnum.INSERTROWANDCOL,              // 插入行列
				ToolBarItemsEnum.SWITCHVIEW,					// 切换视图
				ToolBarItemsEnum.UPLOADFILE,					// 上传文件
				ToolBarItemsEnum.VERTICALALIGN // 垂直对齐
		);
	}

	/**
	 * Single-element list with the metric column index, or null when no column holds the metric.
	 */
	protected List<Integer> getHideMetricColIndex() {
		Integer metricColIndex = getSpreadManager().getMetricColIndex();
		if (metricColIndex != null) {
			List<Integer> indexList = new ArrayList<>(1);
			indexList.add(metricColIndex);
			return indexList;
		}
		return null;
	}

	/**
	 * Single-element list with the metric row index, or null when no row holds the metric.
	 */
	protected List<Integer> getHideMetricRowIndex() {
		Integer metricRowIndex = getSpreadManager().getMetricRowIndex();
		if (metricRowIndex != null) {
			List<Integer> indexList = new ArrayList<>(1);
			indexList.add(metricRowIndex);
			return indexList;
		}
		return null;
	}

	/**
	 * Rebuilds the manager with member numbers hidden for dimensions and metrics, applies indents,
	 * and stores it as the current manager.
	 */
	protected void rebuildSpreadReportView() {
		IEbSpreadManager ebSpreadManager = buildSpreadManager(false, false);
		dealCellsIndent(ebSpreadManager);
		this.setEbSpreadManager(ebSpreadManager);
	}

	/**
	 * Report query pages only set cell styles. Other pages run the base style step and then title
	 * the dimension headers using the properties of the row and column dimensions.
	 */
	@Override
	protected void beforeResolveStyles() {
		if (isReportQueryProcess()) {
			setCellStyles();
			return;
		}
		super.beforeResolveStyles();
		Map<String, List<String>> rowColDimMemsMap =
				TemplateHelper.getRowColDimMemsMap(templateModel);
		List<String> rowColDims = new ArrayList<>(rowColDimMemsMap.keySet());

		Map<String,List<PropertyObj>> propertyMap = DimensionPropertyServiceHelper.getInstance().queryDimensionPropertysByNum(templateModel.getModelId(),
				rowColDims);
		setTitleDimName(templateModel, propertyMap);
	}

	/**
	 * Creates the manager from the template, its business model and the period in
	 * "CURRENT_PERIOD", with one sheet "Sheet1" holding style cells. Report query pages turn off
	 * merged cells and indents and set a default column width of 150. The multi-language formula
	 * map is loaded before the manager is stored.
	 */
	protected void initSpreadManager() {
		ITemplateModel templateModel = getTemplateModel();
		EbSpreadManager ebSpreadManager = (EbSpreadManager) EbSpreadManagerHelper.getSpreadManager(templateModel,
				templateModel.getTemplateBaseInfo().getBizModel(), IDUtils
						 .toLong(getPageCache().get("CURRENT_PERIOD")));
		ebSpreadManager.initModelObj(templateModel);
		ebSpreadManager.setApproveBillDimMembers(approveBillDimMembers);
		IEBook ieBook = new EBook(new String[] {
				"Sheet1"
		});
		ebSpreadManager.setEbook(ieBook);
		ieBook.getSheet(0).setStyleCell(true);
		if (isReportQueryProcess()) {
			ebSpreadManager.setNeedMergeCells(false);
			ebSpreadManager.setNeedHandleIndents(false);
			Map<String, Object> sheetDefaults = Maps.newHashMapWithExpectedSize(1);
			sheetDefaults.put("colWidth", String.valueOf(150));
			ieBook.getSheet(0).setSheetDefaults(sheetDefaults);
		}
		initFormulaMap(templateModel, ebSpreadManager);
		this.setEbSpreadManager(ebSpreadManager);
	}

	public void initFormulaMap(ITemplateModel templateModel, IEbSpreadManager ebSpreadManager) {
		ebSpreadManager.setFormulaMap(TemplateFormulaSettingHelper.getMultiLangFormulaMap(templateModel));
	}

	/**
	 * Builds only when the template has both row and column partitions; otherwise the manager is
	 * returned with just the number flags set. Report query pages raise the max size to 1000000
	 * first. System current-variable conditions become one ordered set of member numbers per
	 * dimension, with the view taken from the first condition. After building, a V2 manager that
	 * hit the row or column limit shows a tip naming that limit.
	 */
	private IEbSpreadManager buildSpreadManager(boolean isshowdimnumber, boolean isshowmetricnumber) {
		IEbSpreadManager spreadManager = super.getSpreadManager();
		spreadManager.setShowNumber(isshowdimnumber);
		spreadManager.setShowMetricNumber(isshowmetricnumber);

		if (templateModel.getPartitionSetting() != null
				&& templateModel.getPartitionSetting().getRowPartition().size() > 0
				&& templateModel.getPartitionSetting().getColPartition().size() > 0) {
			setCacheVar(templateModel, SpreadTypeEnum.SPREADTYPE_REPORT.getIndex());
			if (isReportQueryProcess()) {
				this.getSpreadManager().setMaxSize(1000000);
			}
			Map<String, List<MemberCondition>> memberCacheMap = getSysCurVarMemberCache();
			if (MapUtils.isNotEmpty(memberCacheMap)) {
				Map<String, Set<String>> sysCurVarValueMap = new HashMap<>(16);
				Map<String, Long> sysCurVarViewMap = new HashMap<>(16);
				for (Map.Entry<String, List<MemberCondition>> entry : memberCacheMap.entrySet()) {
					String dimNum = entry.getKey();
					List<MemberCondition> memberConditions = entry.getValue();
					sysCurVarValueMap.put(dimNum, memberConditions.stream().map(MemberCondition::getNumber).collect(Collectors.toCollection(LinkedHashSet::new)));
					sysCurVarViewMap.put(dimNum, IDUtils.toLong(memberConditions.get(0).getViewId()));
				}
				spreadManager.setSysCurVarValueMap(sysCurVarValueMap);
				spreadManager.setSysCurVarViewMap(sysCurVarViewMap);
			}
			spreadManager.buildReportManager(templateModel);

			if (spreadManager instanceof EbSpreadManagerV2) {
				if (((EbSpreadManagerV2) spreadManager).isOverRowLimit()) {
					getView().showTipNotification(ResManager.loadResFormat(
							"报表行列范围超过最大单元格数: %1，已按最大行数渲染，超出部分不显示。",
							"DynamicReportProcess_40", "epm-eb-formplugin",
							SpreadConfigUtils.getReportTemplateCellSize()));
				}
				if (((EbSpreadManagerV2) spreadManager).isOverColLimit()) {
					getView().showTipNotification(ResManager.loadResFormat(
							"报表列范围超过最大列数: %1，已按最大列数渲染，超出部分不显示。",
							"DynamicReportProcess_41", "epm-eb-formplugin",
							SpreadConfigUtils.getMaxDynamicColSize()));
				}
			}
		}
		return spreadManager;
	}

	/**
	 * 单位切换
	 * @param sheet
	 * @param oldunit
	 * @param newunit
	 */
	@SuppressWarnings("unchecked")
	private void refreshDataWhenUnitChange(ISheet sheet, String oldunit, String newunit, boolean needSendToView) {
		// Rescales numeric cells after a unit change by dividing them by 10^new / 10^old. Example:
		// old "0" and new "4" give 10000, so 123456 becomes 12.3456; going back from "4" to "0"
		// divides by 0.0001. Powers of ten keep BigDecimal division exact, so no rounding mode is
		// needed. Metrics whose unit setting has p1 FALSE keep their values, and non-numeric
		// values are written back unchanged.
		BigDecimal changebigdecimal = BigDecimal.TEN.pow(Integer.parseInt(newunit)).divide(BigDecimal.TEN.pow(Integer.parseInt(oldunit)));

		Map<String, Pair<Boolean, BigDecimal>> unitSettings = OlapQuerySync.getUnitSettings(getTemplateModel());

		IEbSpreadManager ebSpreadManager = this.getSpreadManager();

		List<Map<String, Object>> parameters = new ArrayList<Map<String, Object>>(16);
		boolean isMetricInPageView = false;
		String metricNumber = null;
		// A metric on the page applies to every cell; otherwise each cell's metric is looked up
		// from its headers.
		PageViewDimMember pageViewMetric = ebSpreadManager.getPageViewDims().get(SysDimensionEnum.Metric.getNumber());
		if (pageViewMetric != null && ebSpreadManager.getMetricDatatypeMap() != null) {
			metricNumber = pageViewMetric.getNumber();
			isMetricInPageView = true;
		}
		// 循环所有分区
		for (int row = sheet.getValueAreaRowStart(); row <= sheet.getRealMaxRows(); row++) {
			Map<String, CellDimMember> rowdims = ebSpreadManager.getRowpartitionDimMemsByRow(row);
			if (rowdims == null || rowdims.size() == 0) {
				continue;
			}
			for (int col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); col++) {
				Map<String, CellDimMember> coldims = ebSpreadManager.getColpartitionDimMemsByCol(col);

				if (coldims == null || coldims.size() == 0) {
					continue;
				}
				// 指标判断
				if (!isMetricInPageView) {
					// The last metric member found wins. Columns are checked after rows, so a
					// column metric overrides a row one.
					metricNumber = null;
					for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry : rowdims.entrySet()) {
						CellDimMember cellDimMember = stringCellDimMemberEntry.getValue();
						if (cellDimMember instanceof MetricCellDimMember) {
							metricNumber = ((MetricCellDimMember) cellDimMember).getDimMemberNumber();
						}
					}

					for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry : coldims.entrySet()) {
						CellDimMember cellDimMember = stringCellDimMemberEntry.getValue();
						if (cellDimMember instanceof MetricCellDimMember) {
							metricNumber = ((MetricCellDimMember) cellDimMember).getDimMemberNumber();
						}
					}
				}
				// 单位转换
				ECell cell = sheet.getECellNotAdd(row, col);
				if (cell != null) {
					Object value = cell.getValue();
					// 需判断是否是数值
					if (value instanceof Long || value instanceof BigDecimal) {
						Pair<Boolean, BigDecimal> unitSetting = unitSettings.get(metricNumber);
						if (unitSetting == null || !Boolean.FALSE.equals(unitSetting.p1)) {
							if (value instanceof Long) {
								BigDecimal oldBigDecimal = BigDecimal.valueOf((Long) value);
								value = oldBigDecimal.divide(changebigdecimal);
							} else if (value instanceof BigDecimal) {
								value = ((BigDecimal) value).divide(changebigdecimal);
							}
						}
					}
					// Every existing cell is written back and queued, even when its value did not
					// change.
					cell.setValue(value);
					if (needSendToView) {
						Map<String, Object> valMap = new HashMap<String, Object>(16);
						valMap.put(SpreadProperties.UpdataValueMethod.R.k(), row);
						valMap.put(SpreadProperties.UpdataValueMethod.C.k(), col);
						valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
						parameters.add(valMap);
					}
				}

			}
		}
		// All updates go to the client in one batch, then the manager is cached.
		if (needSendToView) {
			this.getspreadContainer().updateCellValue(parameters);
			cacheSpreadManager();
		}
	}

	/**
	 * Applies the spread locks, then saves unless the whole page is locked; the success log and
	 * notification follow in both cases. A business error whose code equals "EB070001" becomes a
	 * tip and a false result. Any other business error is logged with a failure entry and rethrown
	 * with the original message appended.
	 */
	@Override
	public boolean beginSaveReportData() {
		try {
			BgTemplate bgTemplate = getTemplateBaseInfo();
			resolveSpreadLock();
			Boolean flag = wholePageIsLocked();
			if (flag) {
				logger.info("wholePageIsLocked " + getProcessId());

			} else {
				IEbSpreadManager ebSpreadManager = getSpreadManager();
				Map<String, String> pageViewMemberMap = new HashMap<String, String>(16);
				for (Map.Entry<String, PageViewDimMember> pageviewdim : ebSpreadManager.getPageViewDims().entrySet()) {
					pageViewMemberMap.put(pageviewdim.getKey(), pageviewdim.getValue().getNumber());
				}

				doSaveReportData(pageViewMemberMap);
			}
			MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("报表保存", "DynamicReportProcess_8", "epm-eb-formplugin");
			MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("报表%1$s保存成功。", "DynamicReportProcess_9", "epm-eb-formplugin");
			writeLog(bgTemplate == null ? null : bgTemplate.getNumber(), "save", opNameBridge, opDescBridge, new String[]{bgTemplate == null ? "" : bgTemplate.getName()});
			this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DynamicReportProcess_7", "epm-eb-formplugin", new Object[0]));
			return true;
		} catch (KDBizException e) {
			if (e.getErrorCode().getCode().equals("EB070001")) {
				this.getView().showTipNotification(e.getMessage());
				return false;
			}
			logger.error(e);
			MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("报表保存", "DynamicReportProcess_8", "epm-eb-formplugin");
			MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("OLAP保存失败。", "DynamicReportProcess_10", "epm-eb-formplugin");
			writeLog(null, "save", opNameBridge, opDescBridge, null);
			throw new KDBizException(ResManager.loadResFormat("Olap保存失败。%1", "DynamicReportProcess_11_repair", "epm-eb-formplugin", ThrowableHelper.getMessage(e)));
		}
	}

	/**
	 * Gathers every unlocked, non-hidden value cell that holds a value or is pending deletion into
	 * BGCell records keyed by page, row and column members. It groups them by row and column
	 * partition into save requests and writes them to OLAP. A BigDecimal value is scaled back to
	 * stored units by multiplying it by the template unit, or by the metric's own unit when its
	 * setting has p1 FALSE and a value. Invalid enum values abort before anything is written. With
	 * approval adjustment active the adjustment records are saved first, and a failure there stops
	 * the OLAP save.
	 */
	public boolean doSaveReportData(Map<String, String> pageViewMemberMap) {
		BgTemplate templateBaseInfo = getTemplateModel().getTemplateBaseInfo();

		BigDecimal unit = null;
		BigDecimal templateUnit = OlapQuerySync.getDataUnit(templateBaseInfo.getDataunit());

		Map<String, Pair<Boolean, BigDecimal>> unitSettings = OlapQuerySync.getUnitSettings(getTemplateModel());

		IEbSpreadManager ebSpreadManager = this.getSpreadManager();
		Long modelId = ebSpreadManager.getModelobj().getId();
		Long datasetId = templateBaseInfo.getDatasetID();
		Long currentOrgId = IDUtils.toLong(this.getPageCache().get("current_org"));
		Long templateId = templateBaseInfo.getId();

		List<Dimension> dimensions = getModelCacheHelper().getDimensionList(datasetId);

		ISheet sheet = ebSpreadManager.getEbook().getSheet(0);

		// Rows and columns hidden by filters are not saved.
		String hiddenInfo = getPageCache().get("hiddenRowAndColInfo");
		List<Integer> hiddenRow = new ArrayList(16);
		List<Integer> hiddenCol = new ArrayList(16);
		if (StringUtils.isNotEmpty(hiddenInfo)) {
			Map<String, List<Integer>> map = (Map<String, List<Integer>>) SerializationUtils.fromJsonString(hiddenInfo, Map.class);
			if (CollectionUtils.isNotEmpty(map.get("row"))) {
				hiddenRow = map.get("row");
			}
			if (CollectionUtils.isNotEmpty(map.get("col"))) {
				hiddenCol = map.get("col");
			}
		}

		Map<String, List<BGCell>> partitionCells = new LinkedHashMap<String, List<BGCell>>(10);
		Map<String, BGCell> cellMap = new HashMap<String, BGCell>(128);
		Map<String, Set<Object>> invalidEnumValues = new HashMap(16);
		// 循环所有分区
		for (int row = sheet.getValueAreaRowStart(); row <= sheet.getRealMaxRows(); row++) {
			Map<String, CellDimMember> rowdims = ebSpreadManager.getRowpartitionDimMemsByRow(row);
			// Rows without row members are skipped along with filter-hidden rows.
			if (rowdims == null || rowdims.size() == 0 || hiddenRow.contains(row)) {
				continue;
			}
			// Columns run to the real max column inclusive here.
			for (int col = sheet.getValueAreaColStart(); col <= sheet.getRealMaxCols(); col++) {
				Map<String, CellDimMember> coldims = ebSpreadManager.getColpartitionDimMemsByCol(col);
				if (coldims == null || coldims.size() == 0 || hiddenCol.contains(col)) {
					continue;
				}
				ECell cell = sheet.getECellNotAdd(row, col);
				// A pending deletion is stored under the key row + separator + col. It is saved
				// even when the cell no longer exists, with a null value.
				boolean isdelete = ebSpreadManager.getToDeleteData().contains(row + ebSpreadManager.getDeleteSepar() + col);

				// Cells recorded in lockedKeys are never sent.
				if ((isdelete || (cell != null && cell.getValue() != null)) && !this.isLockedCell(row, col)) {
					String rowPartition = "";
					String colPartition = "";

					// Each record starts from a copy of the page members; row and column members
					// are added on top.
					BGCell data = new BGCell(new HashMap(pageViewMemberMap));
					String metricNumber = null;
					// Without a metric member the cell is treated as currency.
					MetricDataTypeEnum metricDataTypeEnum = MetricDataTypeEnum.CURRENCY;
					for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry : rowdims.entrySet()) {
						CellDimMember cellDimMember = stringCellDimMemberEntry.getValue();
						if (cellDimMember instanceof MetricCellDimMember) {
							metricNumber = String.valueOf(cellDimMember.getDimMemberNumber());
							metricDataTypeEnum = MetricDataTypeEnum.getByIndex(((MetricCellDimMember) cellDimMember).getDatatype() + "");
						}

						data.getMemberMap().put(stringCellDimMemberEntry.getKey(), cellDimMember.getDimMemberNumber());
						rowPartition = cellDimMember.getPartition();
					}

					for (Map.Entry<String, CellDimMember> stringCellDimMemberEntry : coldims.entrySet()) {
						CellDimMember cellDimMember = stringCellDimMemberEntry.getValue();
						if (cellDimMember instanceof MetricCellDimMember) {
							metricNumber = String.valueOf(cellDimMember.getDimMemberNumber());
							metricDataTypeEnum = MetricDataTypeEnum.getByIndex(((MetricCellDimMember) cellDimMember).getDatatype() + "");
						}
						data.getMemberMap().put(stringCellDimMemberEntry.getKey(), cellDimMember.getDimMemberNumber());
						colPartition = cellDimMember.getPartition();
					}

					// The partition key is "rowPartition@colPartition", taken from the last row
					// member and the last column member.
					List<BGCell> cells = partitionCells.computeIfAbsent(rowPartition + "@" + colPartition, k -> new ArrayList<>(16));
					Object value = cell != null ? cell.getValue() : null;
					// Only BigDecimal values are scaled. Example: if the unit resolves to 10000, a
					// displayed 12.5 is stored as 125000.
					if (value instanceof BigDecimal) {
						unit = templateUnit;
						Pair<Boolean, BigDecimal> unitSetting = unitSettings.get(metricNumber);
						if (unitSetting != null && Boolean.FALSE.equals(unitSetting.p1) && unitSetting.p2 != null) {
							unit = unitSetting.p2;
						}
						if (unit != null) {
							value = ((BigDecimal) value).multiply(unit);
						}
					}
					data.setValue(value);

					if (cell != null) {
						// "ut" holds the cell's update time and "mi" its merger-integration flag;
						// cells without "mi" count as false.
						data.setUpdateTime(IDUtils.toLong(cell.getUserObject("ut")));
						data.setMi("true".equals(cell.getUserObject("mi", "false")));
					}
					String cellKey = data.getKey2(dimensions);
					// The same coordinates can appear in more than one cell, and the first record
					// is kept in cellMap. A later record with an older time takes the newer value,
					// time and flag; a later record with a newer time replaces the map entry.
					// Example: times 200 then 100 for one key leave both records with the value
					// stamped 200. Both records stay in their partition lists.
					BGCell otherCell = cellMap.computeIfAbsent(cellKey, k -> data);
					//当前单元跟保存缓存的单元更新时间不一致，取最新的时间的数据
					if (otherCell.getUpdateTime() > data.getUpdateTime()) {
						data.setValue(otherCell.getValue());
						data.setUpdateTime(otherCell.getUpdateTime());
						data.setMi(otherCell.isMi());
					} else if (otherCell.getUpdateTime() < data.getUpdateTime()) {
						cellMap.put(cellKey, data);
					}
					
					// Invalid enum values are collected per metric and reported together after the
					// requests are built.
					if (metricDataTypeEnum == MetricDataTypeEnum.ENUM && value != null && !checkEnumValueIsValid(metricNumber, value)) {
						Set<Object> invalids = invalidEnumValues.computeIfAbsent(metricNumber, f -> new HashSet(16));
						invalids.add(value);
					}
					cells.add(data);
				}
			}
		}

		putInSaveDataContext(templateBaseInfo);
		//是否审批调整
		DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache("eb_reportprocess", "status",
				new QFilter[]{new QFilter("id", "=", this.getProcessId())});
		// The process status is loaded to decide the save path. Adjustment applies only when the
		// model enables approval adjustment and the status is INCOMPLETE or UNDERWAY.
		Boolean isAdjust = CommonUtils.approveAdjust(this.getModelId())
				&& dy != null && Arrays.asList(BgTaskStateEnum.INCOMPLETE.getNumber(),BgTaskStateEnum.UNDERWAY.getNumber()).contains(dy.getString("status"));
		// One request is built per partition, with the view ids of the row and column partitions
		// merged into one map. getCells is a hook that lets subclasses alter the cells first.
		List<SaveRequest> saveRequestList = partitionCells.entrySet().stream().map(entry -> {
			String[] partition = entry.getKey().split("@");
			String rowPart = partition[0];
			String colPart = partition[1];
			List<BGCell> cells1 = entry.getValue();
			if (CollectionUtils.isEmpty(cells1)) {
				return null;
			}
			Map<String, Long> viewMap = new HashMap<>(20);
			// Row partition views are put first, so a column partition view for the same dimension
			// overrides them.
			viewMap.putAll(DimensionViewServiceHelper.getViewIds(ebSpreadManager.getDimemsionViews(), rowPart));
			viewMap.putAll(DimensionViewServiceHelper.getViewIds(ebSpreadManager.getDimemsionViews(), colPart));
			getCells(cells1);

			return new SaveRequest(modelId, datasetId, cells1, viewMap);
		}).filter(Objects::nonNull).collect(Collectors.toList());

		// Thrown before any save, so one invalid enum value blocks the whole page.
		if (!invalidEnumValues.isEmpty()) {
			StringBuilder stringBuilder = new StringBuilder();
			for (Map.Entry<String, Set<Object>> entry : invalidEnumValues.entrySet()) {
				stringBuilder.append(ResManager.loadResFormat("%1不在度量枚举%2范围内。",
						"FixReportProcess_42", 
						"epm-eb-formplugin", new Object[] { entry.getValue(), entry.getKey() }));
			}
			throw new KDBizException(stringBuilder.toString());
		}

		if (CollectionUtils.isNotEmpty(saveRequestList)) {
			if (isAdjust) {
				try {
					List<SaveRequest> adjustSaveRequest = new ArrayList(saveRequestList.size());
					// For INCOMPLETE reports, the adjustment copy leaves out merger-integration
					// cells of aggregated metrics. In all other cases adjustSaveRequest stays
					// empty and the full list is used for the records.
					if (BgTaskStateEnum.INCOMPLETE.getNumber().equals(dy.getString("status"))) {
						//待提交的时候保存的数据需要剔除已汇总的度量
						Set<String> metricNumberHasAgg = MetricUtils.getMetricNumberHasAgg(this.getModelId());
						if (CollectionUtils.isNotEmpty(metricNumberHasAgg)) {
							for (SaveRequest saveRequest : saveRequestList) {
								SaveRequest adjustSave = new SaveRequest();
								try {
									// BeanUtils copies the bean properties into a fresh request.
									// Its data list is then replaced by the filtered one, so the
									// original request keeps all its cells.
									BeanUtils.copyProperties(adjustSave, saveRequest);
								} catch (Exception e) {
									log.error("copyproperties error:", e);
								}
								adjustSaveRequest.add(adjustSave);
								if (CollectionUtils.isNotEmpty(saveRequest.getDatas())) {
									List<BGCell> adjustData = new ArrayList(16);
									for (BGCell data : saveRequest.getDatas()) {
										String metricNumber = data.getMemberMap().get(SysDimensionEnum.Metric.getNumber());
										if (metricNumberHasAgg.contains(metricNumber) && data.isMi()) {
											continue;
										}
										adjustData.add(data);
									}
									adjustSave.setDatas(adjustData);
								}
							}
						}
					}
					//取缓存里面的调整记录对象集合
					List<AdjustSaveDto> saveCaches = AdjustRecordCacheHelper.getAdjustRecordCache(this.getView().getPageId() + "#" + getProcessId());
					//保存调整记录
					AdjustRecordHelper.saveAdjustRecords(this.getTemplateModel(), saveCaches, CollectionUtils.isNotEmpty(adjustSaveRequest) ? adjustSaveRequest : saveRequestList, getProcessId(), this.isImportData());
					//保存调整和分录
					if (!this.isImportData()) {
						// Adjustments and their entries are saved only outside import mode.
						AdjustRecordHelper.saveAdjusts(saveCaches, this.getTemplateModel(), this.getSpreadManager(), this.getModelCacheHelper(), this);
					}
				} catch (Exception e) {
					// On failure the cached adjustment cells are dropped, the dirty flag is
					// cleared and the exception is rethrown, so OLAP is not written.
					log.error("saveAdjust-error",e);
					AdjustRecordCacheHelper.clearCache(this.getView().getPageId() + "#" + getProcessId());
					setModified(false);
					throw e;
				}
			}
			// OLAP always receives the unfiltered requests, with the rule template built from
			// model, template, current org and all dimension members.
			OlapReportService.getInstance().reportSave(new RuleTemplateInfo(modelId, templateId, currentOrgId ,ebSpreadManager.getAlldimensionWithMembers()), saveRequestList);
			handleDataSave(saveRequestList, dy != null ? dy.getString("status") : "");
		}

		// Refreshing an open adjustment-record page is best effort; its failures are swallowed so
		// the save still succeeds.
		try{
			//从调整记录打开的报表页，同步更新调整记录那边的页面数据
			if(getPageCache().get("adjPageModel_" + getProcessId()) != null){
				IFormPlugin parentPlugin = this.getParentPlugin();
				String json = null;
				if (parentPlugin instanceof BgTaskExecutePlugin) {
					ReportPreparationListPlugin plugin = (ReportPreparationListPlugin) parentPlugin;
					json = plugin.getView().getPageCache().get("basePageJson_" + getProcessId());
				}else if(parentPlugin instanceof ReportPreparationListPlugin){
					ReportPreparationListPlugin plugin = (ReportPreparationListPlugin) parentPlugin;
					json = plugin.getView().getPageCache().get("basePageJson_" + getProcessId());
				}
				AdjustRecordParam adjustRecordParam = null;
				if(json != null){
					Map<String,String> pageJson = JSONUtils.parse(json,HashMap.class);
					Map<String,String> rowColMaps = new HashMap<String, String>();
					adjustRecordParam = AdjustRecordHelper.buildAdjParam(this, pageJson.get("pageModel"),"true".equals(pageJson.get("isShowAll")),rowColMaps);
				}
				CommandParam cmd = new CommandParam("bgm_rptpreparation", "eb_adjustrecord", "afterSave", new Object[] { adjustRecordParam, pageViewMemberMap });
				this.sendMsg(this.getView(), cmd);
			}
		}catch (Exception e){
			//ignore
		}
		// After a successful save, the adjustment cache, the pending deletions and the dirty flag
		// are reset.
		AdjustRecordCacheHelper.clearCache(this.getView().getPageId() + "#" + getProcessId());
		getSpreadManager().getToDeleteData().clear();
		getSpreadManager().getEbook().getSheet(0).setIsdatachanged(false);
		return true;
	}

    /**
     * Runs the post-save data handlers (currently only merger integration) with the requests, view
     * and report status. Import mode marks the context and returns before any handler runs. The
     * entity is taken from the first request that has data, and the numbers of its offset children
     * are passed to the handlers.
     */
    public void handleDataSave(List<SaveRequest> saveRequestList, String reportStatus) {
        if (CollectionUtils.isEmpty(saveRequestList)) {
            return;
        }

        List<IReportDataHandle> handleList = new ArrayList<>(16);
        handleList.add(new MergerIntegrationDataHandle());

        ReportDataHandleContext reportDataHandleContext = new ReportDataHandleContext(this.getSpreadManager(), this.getTemplateModel());
        reportDataHandleContext.setSaveRequestList(saveRequestList);
        reportDataHandleContext.setFormView(getView());
        reportDataHandleContext.setReportStatus(reportStatus);

        //数据导入模式下跳过后续步骤
        if (isImportData()) {
            reportDataHandleContext.getParams().put("isDataImport", "true");
            return;
        }

        //获取当前组织多阶合并 要冲抵的下级 组织
        String entity = null;
        for (SaveRequest saveRequest : saveRequestList) {
            List<BGCell> datas =  saveRequest.getDatas();

            if(CollectionUtils.isNotEmpty(datas)) {
                entity = datas.get(0).getMemberMap().get(SysDimensionEnum.Entity.getNumber());
                break;
            }
        }

        Set<DynamicObject> currentEntityOffsetChildren = this.getCurrentEntityOffsetChildren(entity);
        if(CollectionUtils.isNotEmpty(currentEntityOffsetChildren)) {
            Set<String> number = currentEntityOffsetChildren.stream().map(x-> x.getString("number"))
                    .collect(Collectors.toSet());
            reportDataHandleContext.getParams().put("offsetChildren", number);
        }

        for (IReportDataHandle iReportDataHandle : handleList) {
            iReportDataHandle.handleDataFix(reportDataHandleContext);
        }
    }

    /**
     * Looks up the column set recorded for the row; rows without locks count as unlocked.
     */
    protected boolean isLockedCell(int row, int col) {
        Set<Integer> cols = lockedKeys.get(row);
        if(cols == null) {
            return false;
        }
        if(cols.contains(col)) {
            return true;
        }
        return false;
    }

    /**
     * Hook that lets subclasses adjust the cells of each save request; it does nothing here.
     */
    protected void getCells(List<BGCell> cells) {

    }

    /**
     * Handles the client's scroll callback, whose payload is {"data": {topRow, bottomRow, leftCol,
     * rightCol}}; anything not a LinkedHashMap is ignored. The area is always cached as the last
     * view area. A refresh runs only when viewAreaToRefresh returns an area, the requested area is
     * not already refreshed, and a manager exists. After it, disabled empty lines are hidden and
     * the examine, remark and version-contrast colours are applied again. Errors are shown as
     * notifications rather than thrown, and the finally block always ends the spread proxy.
     */
    @Override
    public void virtualModelCallBack(Object dataInfo) {
        try {
            if (!(dataInfo instanceof LinkedHashMap)) {
                return;
            }
            LinkedHashMap<String, Integer> data = (LinkedHashMap<String, Integer>) ((LinkedHashMap<String, Object>) dataInfo).get("data");

            String prevTopRow = this.getPageCache().get("prevTopRow");
            Integer topRow = data.get("topRow");

            boolean isUpScore = false;
            if(StringUtils.isNotEmpty(prevTopRow)) {
                int preIndex = Integer.parseInt(prevTopRow);
                // Scrolling up is detected by comparing with the previous top row: 200 followed by
                // 150 gives true.
                isUpScore = topRow < preIndex;
            }

            OlapQuerySync.ViewArea viewArea = new OlapQuerySync.ViewArea(data.get("topRow"), data.get("bottomRow"),
                    data.get("leftCol"), data.get("rightCol"));

            this.cacheLastViewArea(viewArea);

            // viewAreaToRefresh narrows the area using the scroll direction; null means there is
            // nothing to load.
            OlapQuerySync.ViewArea viewArea1 = viewAreaToRefresh(viewArea, isUpScore);

            if (viewArea1 != null && !isViewDataRefreshed(viewArea) && getSpreadManager() != null) {
                // The previous top row is updated only when a refresh actually runs.
                this.getPageCache().put("prevTopRow", viewArea1.getStartrow() + "");
                this.removeRemarkCol();
                this.refreshCellData(viewArea1);

                // Hiding disabled empty lines after every scroll reuses the whole-sheet cache in
                // "disableMemberRowCol".
                this.hideDisableMemberEmptyRowCols(true, true, 0, 0);
                updateCellColorByExamineCheckResult(Collections.emptyList(), Collections.emptyMap());
                setRemarkColStyle("remarkColRel" + getProcessId());
                updateCellColorByVersionConstrast(null, false);
                return;
            }

        } catch (Exception ex) {
            logger.error(ex);
            if (ex instanceof KDBizException) {
                KDBizException _ex = (KDBizException) ex;
                String errorCode = _ex.getErrorCode().getCode();
                // Business errors whose code starts with "EB04" show their own message; other
                // errors show ThrowableHelper's message.
                if (errorCode != null && errorCode.startsWith("EB04")) {
                    this.getView().showErrorNotification(ex.getMessage());
                } else {
                    this.getView().showErrorNotification(ThrowableHelper.getMessage(ex));
                }
            } else {
                this.getView().showErrorNotification(ThrowableHelper.getMessage(ex));
            }
        } finally {
            this.endSpreadProxy();
        }
    }

    /**
     * Once loaded, the held model is returned as is. The first load reads "TemplateModel" from the
     * page cache, then from the show parameter, and builds an empty model when both are empty. It
     * then applies the entity view override, the template base info (except on report queries that
     * already have it), a unit changed during entry, and the page entity. For central bills it
     * also removes central dimensions from the filter dimensions.
     */
    @Override
    public ITemplateModel getTemplateModel() {
        if(templateModel != null) {
            return templateModel;
        }
        // The page cache wins over the show parameter.
        String template = this.getPageCache().get("TemplateModel");
        if(StringUtils.isEmpty(template)){
            template = (String) this.getView().getFormShowParameter().getCustomParam("TemplateModel");
        }
        if (StringUtils.isEmpty(template)) {
            this.templateModel = TemplateFactory.buildTemplateModel();
        } else {
            this.templateModel = TemplateModelJSONUtil.parseITemplateModel(template);
            // The current entity view replaces the template's entity view only when it is positive
            // and the template has an entity page dimension.
            if (StringUtils.isNotBlank(getCurrentEntityViewId())) {
                long currentEntityViewId = Long.parseLong(getCurrentEntityViewId());
                Optional<IPageDimensionEntry> optional = templateModel.getPagemembentry().stream().filter(entry -> SysDimensionEnum.Entity.getNumber().equals(entry.getDimension().getNumber())).findFirst();
                if (currentEntityViewId > 0L && optional.isPresent()) {
                    templateModel.getDimemsionViews().put(SysDimensionEnum.Entity.getNumber(), currentEntityViewId);
                }
            }
        }

        if(!this.isReportQueryProcess() || (templateModel != null && templateModel.getTemplateBaseInfo() == null)) {
            BgTemplate templateBaseInfo = this.getTemplateBaseInfo();
            if(templateBaseInfo != null) {
                templateModel.setTemplateBaseInfo(templateBaseInfo);
                // A missing business model is derived from the dataset.
                if(templateBaseInfo.getBizModel() == null && templateBaseInfo.getDatasetID() != null) {
                    Long bizModelId = this.getModelCacheHelper().getBusModelByDataSet(templateBaseInfo.getDatasetID());
                    templateBaseInfo.setBizModel(bizModelId);
                }
            }
        }
        // A unit set during entry on this process overrides the template's unit.
        if(IDUtils.isNotNull(getProcessId())) {
            //单据环节录入时单位发生变更的重新设置
            String changedUnit = getSettingDataUnit();
            if(templateModel.getTemplateBaseInfo() != null && StringUtils.isNotEmpty(changedUnit)) {
                templateModel.getTemplateBaseInfo().setDataunit(changedUnit);
            }
        }
        setTemplatePageEntity(templateModel);
        // The approval bill's central relation dimensions are removed from the filter dimensions,
        // which hides them from filtering.
        if (isCentralBill() && CollectionUtils.isNotEmpty(templateModel.getFilterDims())) {
            ApproveBillInfo approveBillInfo = getApproveBillInfo();
            if (approveBillInfo != null) {
                Set<String> centralRelDimInfo = CentralRelationShotService.getInstance().getCentralRelDimInfo(approveBillInfo.getFid());
                log.info("template filterDim:{} ,central dim:{}", templateModel.getFilterDims(), centralRelDimInfo);
                templateModel.getFilterDims().removeAll(centralRelDimInfo);//隐藏集团维度
                log.info("after hidden filter:{}", templateModel.getFilterDims());
            }
        }
        return this.templateModel;
    }

    @Override
    public void setTemplateModel(ITemplateModel templateModel) {
        this.templateModel = templateModel;
    }

    /**
     * Reads the base info from "bgtemplate_info" in the page cache, else from the show parameter;
     * null when neither holds it. Changes to the returned object persist only if it is written
     * back, as cacheDataUnit does.
     */
    private BgTemplate getTemplateBaseInfo() {
        BgTemplate baseInfo = null;
        String templateinfo = this.getPageCache().get("bgtemplate_info");
        if(StringUtils.isEmpty(templateinfo)) {
            templateinfo = (String) this.getView().getFormShowParameter().getCustomParam("bgtemplate_info");
        }
        if(StringUtils.isNotEmpty(templateinfo)){
            baseInfo = (BgTemplate) ObjectSerialUtil.deSerializedBytes(templateinfo);
        }
        return baseInfo;
    }

    /**
     * Tries the page cache, then the show parameter, then the template base info or template
     * model. An id found in the later steps is written to "KEY_MODEL_ID". Null is returned when
     * all of them are empty.
     */
    @Override
    public Long getModelId() {
        //优先从缓存取
        Long _modelId = IDUtils.toLong(this.getPageCache().get("KEY_MODEL_ID"));
        if(IDUtils.isNull(_modelId)) {
            //再从页面参数读取
            _modelId = IDUtils.toLong(PluginUtils.getCustomParams(this.getView(), "KEY_MODEL_ID"));
            if(IDUtils.isNotNull(_modelId)) {
                this.getPageCache().put("KEY_MODEL_ID", _modelId.toString());
            }
        }

        //再从模板取
        if(IDUtils.isNull(_modelId)) {
            BgTemplate bgTemplate = this.getTemplateBaseInfo();
            if(bgTemplate != null) {
                _modelId = bgTemplate.getModelID();
            } else {
                _modelId = this.getTemplateModel().getModelId();
            }
            if(IDUtils.isNotNull(_modelId)) {
                this.getPageCache().put("KEY_MODEL_ID", _modelId.toString());
            }
        }

        return _modelId;
    }

    /**
     * Writes the held model and its base info to the page cache. This is needed after each change
     * so that the next request rebuilds the same model.
     */
    public void cacheTemplateModel() {
        this.getPageCache().put("TemplateModel", TemplateModelJSONUtil.toJSONString(this.templateModel));
        this.getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(this.templateModel.getTemplateBaseInfo()));
    }

    /**
     * Throws when the dataset's dimension list is missing or its size differs from the number of
     * dimensions the manager holds. The check is skipped when there is no manager or model object.
     */
    private void checkDimensionNumber() {
        IEbSpreadManager ebSpreadManager = this.getSpreadManager();
        if (ebSpreadManager != null && ebSpreadManager.getModelobj() != null) {
            Long modelId = ebSpreadManager.getModelobj().getId();
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            List<Dimension> dims = modelCacheHelper.getDimensionList(this.getTemplateModel().getTemplateBaseInfo().getDatasetID());
            if (dims == null || dims.size() != ebSpreadManager.getAlldimensionWithMembers().size()) {
                throw new KDBizException(ResManager.loadKDString("当前报表的维度数量和实际数量不符，请重新修改模板。", "DynamicReportProcess_14", "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public Map<String, Long> getDefaultDimMember() {
        return this.defaultDimMember;
    }

    @Override
    public Map<String, String> getCellMember() {
        return cellMember;
    }

    @Override
    public void setCellMember(Map<String, String> cellMember) {
        this.cellMember = cellMember;
    }

    /**
     * A default entity id is also stored as "defaultEntityId" in the page cache.
     */
    @Override
    public void setDefaultDimMember(Map<String, Long> defaultDimMember) {
        this.defaultDimMember = defaultDimMember;
        if (this.defaultDimMember != null) {
            Long defaultOrgId = this.defaultDimMember.get(SysDimensionEnum.Entity.getNumber());
            if (Objects.nonNull(defaultOrgId)) {
                this.getPageCache().put("defaultEntityId", String.valueOf(defaultOrgId));
            }
        }
    }

    @Override
    public Map<String, QFilter> getExtraQfilter() {
        return extraQfilter;
    }

    @Override
    public void setExtraQfilter(Map<String, QFilter> extraQfilter) {
        this.extraQfilter = extraQfilter;
    }

    public Map<String, List<Long>> getApproveBillDimMembers() {
        return approveBillDimMembers;
    }

    public void setApproveBillDimMembers(Map<String, List<Long>> approveBillDimMembers) {
        this.approveBillDimMembers = approveBillDimMembers;
    }

    /**
     * Opens the query analysis form in a new main tab with the F7 mapping, task and process ids,
     * the process type and, when cached, the report or task pojo. Any failure becomes an error
     * notification.
     */
    public void drillthrough(Object param) {
        try {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCaption(ResManager.loadResFormat("查询分析-%1", "DynamicReportProcess_15_repair", "epm-eb-formplugin", new Object[]{this.getTemplateModel().getTemplateBaseInfo().getName()}));
            formShowParameter.setFormId("eb_reportanalysis");
            formShowParameter.setCustomParam("f7_mapping_key", this.getPageCache().get("f7_mapping_cache"));
            formShowParameter.setCustomParam("current_processid", getTaskProcessId()+"");
            formShowParameter.setCustomParam("processId", this.getProcessId()+"");
            formShowParameter.setCustomParam("processType", getProcessType());

            String reportOrTaskPojoJsonString = CacheUtils.get(this.getPageCache(),ReportOrTaskPojo.class.getName());

            if (StringUtils.isNotBlank(reportOrTaskPojoJsonString)) {
                formShowParameter.setCustomParam(ReportOrTaskPojo.class.getName(),reportOrTaskPojoJsonString);
            }

            this.getView().showForm(formShowParameter);
        } catch (Exception e) {
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    public String getDrillthrough_key() {
        return this.drillthrough_key;
    }

    public void setDrillthrough_key(String drillthrough_key) {
        this.drillthrough_key = drillthrough_key;
    }

    /**
     * 获取所有的维度成员和数据区对应关系
     * @return
     */
    public Map<String, Map<String, Set<String>>> getAllDimMemNumWithArea(boolean needAllFloatMember) {
        // Builds a map from partition key "rowPartition@colPartition" to each dimension's member
        // numbers across the value area, then adds the page members to every partition. Example:
        // two cells in partition "R1@C1" with accounts A and B give {"R1@C1": {"Account": [A, B],
        // ...}}. An unbuilt manager yields an empty map.
        IEbSpreadManager spreadManager = this.getSpreadManager();
        if(spreadManager==null) {
            return Collections.emptyMap();
        }
        Map<String, Map<String, Set<String>>> resultMap = new LinkedHashMap(16);
        ISheet sheet = spreadManager.getEbook().getSheet(0);

        for(int row=sheet.getValueAreaRowStart();row<=sheet.getRealMaxRows();row++ ){
            //通过行获取维度成员
            Map<String, CellDimMember> rowdims = spreadManager.getRowpartitionDimMemsByRow(row);
            if (rowdims == null || rowdims.size() == 0) {
                continue;
            }
            for(int col=sheet.getValueAreaColStart();col<=sheet.getRealMaxCols();col++) {
                Map<String, CellDimMember> coldims = spreadManager.getColpartitionDimMemsByCol(col);
                if (coldims == null || coldims.size() == 0) {
                    continue;
                }
                String rowPartition = "";
                String colPartition = "";
                Map<String, String> rowColMem = new HashMap<>(20);
                ///维度成员
                for (Map.Entry<String, CellDimMember> entry : rowdims.entrySet()) {
                    CellDimMember cellDimMember = entry.getValue();
                    if (cellDimMember == null) {
                        continue;
                    }
                    rowColMem.put(entry.getKey(), cellDimMember.getDimMemberNumber());
                    rowPartition = cellDimMember.getPartition();
                }
                for (Map.Entry<String, CellDimMember> entry : coldims.entrySet()) {
                    CellDimMember cellDimMember = entry.getValue();
                    if (cellDimMember == null) {
                        continue;
                    }
                    rowColMem.put(entry.getKey(), cellDimMember.getDimMemberNumber());
                    colPartition = cellDimMember.getPartition();
                }
                Map<String, Set<String>> partitionMap = resultMap.computeIfAbsent(rowPartition + "@" + colPartition, k -> new LinkedHashMap<>(20));
                rowColMem.forEach((dimNumber, memNumber) -> {
                    Set<String> memSet = partitionMap.computeIfAbsent(dimNumber, (k) -> new HashSet<>(10));
                    memSet.add(memNumber);
                });
            }
        }
        Map<String, PageViewDimMember> pageViewDims = spreadManager.getPageViewDims();
        // The merge function keeps the later value if a key repeats.
        Map<String, Set<String>> pageViewMems = pageViewDims.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey
                        , v -> Sets.newHashSet(v.getValue().getNumber())
                        , (o1, o2) -> o2));
        resultMap.values().forEach(map -> map.putAll(pageViewMems));
        return resultMap;
    }

    /**
     * 获取一个坐标的所有维度的成员
     * @param point
     * @return
     */
    public Map<String, String> getAllDimMembNumByCell(Point point)
    {
        // Collects the page members, then the column members at point.x and the row members at
        // point.y. An axis dimension with no member at that point maps to null, and when a whole
        // axis map is missing its dimensions are left out.
        IEbSpreadManager spreadManager = this.getSpreadManager();
        CellDimMember cellDimMember = null;
        Map<String,String> dimNums = new HashMap<>(16);
        if (spreadManager != null) {
            //页签
            for(Map.Entry<String, PageViewDimMember> pvMemb : spreadManager.getPageViewDims().entrySet())
            {
                dimNums.put(pvMemb.getKey(), pvMemb.getValue().getNumber());
            }

            //列维度
             Map<String, CellDimMember> colPartMembs = spreadManager.getColpartitionDimMemsByCol(point.x);
            for(String dimNum : spreadManager.getColpartitionDims())
            {
                if(colPartMembs!=null)
                {
                    cellDimMember = colPartMembs.get(dimNum);
                    if(cellDimMember!=null)
                    {
                        dimNums.put(dimNum,cellDimMember.getDimMemberNumber());
                    }else
                    {
                        dimNums.put(dimNum,null);
                    }

                }
            }
            //行维度
            Map<String, CellDimMember> rowPartMembs = spreadManager.getRowpartitionDimMemsByRow(point.y);
            for(String dimNum : spreadManager.getRowpartitionDims())
            {
                if(rowPartMembs!=null)
                {
                    cellDimMember = rowPartMembs.get(dimNum);
                    if(cellDimMember !=null)
                    {
                        dimNums.put(dimNum,cellDimMember.getDimMemberNumber());
                    }
                    else
                    {
                        dimNums.put(dimNum,null);
                    }
                }
            }
        }
        return dimNums;
    }

    /**
     * Takes the row members when the metric dimension is on rows, otherwise the column members,
     * and returns the first metric member found, or null.
     */
    public MetricCellDimMember getMetricCellDimMember(int r, int c) {
        IEbSpreadManager ebSpreadManager = this.getSpreadManager();
        List<CellDimMember> cellDimMembers = null;
        if (ebSpreadManager.getRowpartitionDims().contains(SysDimensionEnum.Metric.getNumber())) {
            cellDimMembers = (List) ebSpreadManager.getRowpartitionDimMems().get(r);
        }else{
            cellDimMembers = (List) ebSpreadManager.getColpartitionDimMems().get(c);
        }

        if (cellDimMembers != null) {
            for(CellDimMember cellDimMember: cellDimMembers) {
                if (cellDimMember instanceof MetricCellDimMember) {
                    return (MetricCellDimMember) cellDimMember;//TODO 假设只有一个指标格式 否则就要求前端传递列
                }
            }
        }

        return null;
    }

    /**
     * Stores the clicked cell as a selector in "spreadF7Click" so that closedCallBack writes back
     * to it, then opens the enum list for the cell's metric. A metric missing from the model cache
     * stops here unless its data type is ENUM; in that case openMetricEnumF7 only logs.
     */
    public void spreadF7Click(int row, int col) {
        SpreadSelector spreadSelector = new SpreadSelector(row, col, 1,1);
        this.getPageCache().put("spreadF7Click", ObjectSerialUtil.toByteSerialized(spreadSelector));

        MetricCellDimMember metricCellDimMember = getMetricCellDimMember(row, col);
        if (metricCellDimMember == null) {
            return;
        }
        int datatype = metricCellDimMember.getDatatype();
        Member cacheMem = this.getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(), null, metricCellDimMember.getDimMemberNumber());
        if (cacheMem == null && !MetricDataTypeEnum.ENUM.getIndex().equals(String.valueOf(datatype))) {
            return;
        }

        ECell eCell = this.getSpreadManager().getEbook().getSheet(0).getECell(row, col);
        this.openMetricEnumF7(cacheMem, eCell);
    }

    /**
     * Opens the enum value list as a modal form with the metric's id, the model and, when present,
     * the current value preselected. The close callback is registered on the parent plugin as
     * "enumSelectCloseCallBack".
     */
    private void openMetricEnumF7(Member member, ECell cell) {
        if (member != null) {
            FormShowParameter form = new FormShowParameter();
            form.setFormId("eb_metricenumlist");
            form.getOpenStyle().setShowType(ShowType.Modal);
            form.setCustomParam("memberId", member.getId());
            form.setCustomParam("model", getModelId());
            if (null != cell && null != cell.getValue()) {
                form.setCustomParam("select", cell.getValue());
            }
            form.setShowTitle(false);
            IFormPlugin parentPlugin = getParentPlugin();
            if (null != parentPlugin) {
                form.setCloseCallBack(new CloseCallBack(parentPlugin,"enumSelectCloseCallBack"));
            }
            getView().showForm(form);
        } else {
            log.info("member is null ");
        }
    }

    /**
     * Serves enum values for a cell's inline list. When the user typed text, it keeps the entries
     * whose third element contains that text, ignoring case and surrounding spaces, so "ab"
     * matches "XAbc". A missing metric, member or value list leaves the list unset.
     */
    public void spreadF7LookUpData(LookUpDataArgs args) {
        MetricCellDimMember metricCellDimMember = getMetricCellDimMember(args.getR(), args.getC());
        if (metricCellDimMember == null) {
            return;
        }
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        Member cacheMem = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), null, metricCellDimMember.getDimMemberNumber());
        if (cacheMem == null) return;
        List<Object> arrs = getMetricEnumValue(cacheMem.getId());
        if(CollectionUtils.isEmpty(arrs))return;
        if (StringUtils.isNotEmpty(args.getValue()) && StringUtils.isNotEmpty(args.getValue().trim())) {
            //如果是输入搜索 则模糊筛选下
            List<Object> enumname = arrs.stream().filter(x -> ((String) ((List<?>) x).get(2)).toLowerCase().contains(args.getValue().trim().toLowerCase())).collect(Collectors.toList());
            arrs = enumname;
        }
        getspreadContainer().setLookupData(new ECell(args.getR(), args.getC()), arrs);
        afterEnumSpreadF7LookUpData(cacheMem);
    }

    /**
     * Writes the enum values picked in the list form back to the stored cell, joined with ";", so
     * ["A", "B"] becomes "A;B". The cell from "spreadF7Click" is preferred over the current
     * selection. With approval adjustment active, the cell has to pass canAdjust and is recorded
     * in the adjustment cache; otherwise it is only marked changed. The value, its update time and
     * the dirty flag are then set and sent to the client.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        if ("enumSelectCloseCallBack".equals(key)) {
            Object returndata = closedCallBackEvent.getReturnData();
            if (returndata instanceof List) {
                List<String> result = (List<String>) returndata;
                String join = String.join(";", result);
                SpreadSelector selector = getSpreadSelector();
                String spreadF7ClickStr = getPageCache().get("spreadF7Click");
                if (StringUtils.isNotEmpty(spreadF7ClickStr)) {
                    selector = (SpreadSelector) ObjectSerialUtil.deSerializedBytes(spreadF7ClickStr);
                }
                if (selector == null) {
                    return;
                }
                ECell eCellNotAdd = this.getSpreadManager().getEbook().getSheet(0).getECell(selector.getStartRow(), selector.getStartCol());
                if (eCellNotAdd == null) {
                    return;
                }
                // The approval-adjustment decision uses the model, the report process and the
                // approval bill.
                if(ApproveAdjustUtils.getInstance().approveAdjust(getModelId(), getSpreadManager().getReportProcessId(), this.getView(), getApproveBillId())) {
                    Map<String, String> memberMap = getMemberMapByCell(eCellNotAdd.getRow(), eCellNotAdd.getCol());
                    try {
                        IModelCacheHelper modelCacheHelper = getSpreadManager().getModelCacheHelper();
                        AdjustParam adjustParam = CommonUtils.getAdjustParam(modelCacheHelper.getModelobj().getId());
                        Long bizModelId = ebSpreadManager.getBusModelid();
                        Long datasetId = ebSpreadManager.getDatasetid();
                        Map<String, Long> dimensionViews = ebSpreadManager.getDimemsionViews();
                        Map<String, String> dimViewMap = AdjustDecomposeServiceHelper.getDimViewMap(dimensionViews,
                                                                                                    memberMap,
                                                                                                    modelCacheHelper,
                                                                                                    ebSpreadManager.getRowpartitionDimMemsByRow(eCellNotAdd.getRow()),
                                                                                                    ebSpreadManager.getColpartitionDimMemsByCol(eCellNotAdd.getCol()));
                        AdjustServiceHelper.canAdjust(modelCacheHelper, bizModelId, datasetId, dimViewMap, memberMap, adjustParam, getView().getPageCache().get("current_report_status"));
                    } catch (KDBizException e) {
                        this.getView().showTipNotification(e.getMessage());
                        // A cell that cannot be adjusted keeps its old value.
                        return; // 弹出提示后，不再继续执行
                    }
                    Object oldValue = eCellNotAdd.getValue();
                    if (memberMap != null && memberMap.size() > 0) {
                        String jsonKey = JSON.toJSONString(AdjustServiceHelper.removeCustomDimNoneMember(memberMap, getModelCacheHelper()));
                        String posStr = ExcelUtils.xy2Pos(eCellNotAdd.getCol(), eCellNotAdd.getRow());
                        String cacheKey = getView().getPageId() + "#" + getProcessId();
                        AdjustRecordHelper.saveAdjCellsCache(cacheKey, posStr, jsonKey, oldValue, join);
                        if (getView().getPageCache().get("adjPageModel_" + getProcessId()) != null) {
                            CommandParam cmd = new CommandParam("bgm_rptpreparation", "eb_adjustrecord",
                                    "updateValue", new Object[]{posStr, jsonKey, oldValue, join});
                            this.sendMsg(getView(), cmd);
                        }
                    }
                }else{
                    // Outside approval adjustment, the change flag on the cell is what marks the
                    // edit.
                    eCellNotAdd.setChangeVal(true);
                }
                eCellNotAdd.setValue(join);
                // The current time stamps the edit, so that save prefers this value over older
                // duplicates of the same coordinates.
                eCellNotAdd.setUserObject("ut", TimeServiceHelper.now());
                this.getSpreadManager().getEbook().getSheet(0).setIsdatachanged(true);
                this.getspreadContainer().updateCellValue2(Collections.singletonList(new ECell(selector.getStartRow(), selector.getStartCol(), join)));
                this.cacheSpreadManager();
            }
        }
    }

    /**
     * Fills an F7 pick into a cell. The name is written into the model cell first, and an id not
     * found among enum values returns at once without updating the client or the dirty flag.
     * Otherwise the same adjustment path as in closedCallBack runs, and the client, dirty flag and
     * cached manager are updated.
     */
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        IEbSpreadManager ebSpreadManager = getSpreadManager();
        ECell cell = ebSpreadManager.getEbook().getSheet(0).getECell(arg.getR(), arg.getC());
        Object oldValue = cell.getValue();
        cell.setValue(arg.getName());
        IEbSpreadManager spreadManager = this.getSpreadManager();
        Long modelId = spreadManager.getModelobj().getId();
        Long id = arg.getId();
        QFilter qFilter = new QFilter("entryid", "=", id);
        // The check queries "eb_enumvalue" by entry id.
        if (!QueryServiceHelper.exists("eb_enumvalue", new QFilter[]{qFilter})) {
            return;
        }
        // With approval adjustment active, only cells with a member map are checked and recorded.
        if(ApproveAdjustUtils.getInstance().approveAdjust(modelId, spreadManager.getReportProcessId(), this.getView(), getApproveBillId())) {
            Map<String, String> memberMap = getMemberMapByCell(cell.getRow(), cell.getCol());
            if (memberMap != null && memberMap.size() > 0) {
                try {
                    IModelCacheHelper modelCacheHelper = getSpreadManager().getModelCacheHelper();
                    AdjustParam adjustParam = CommonUtils.getAdjustParam(modelId);
                    Long bizModelId = ebSpreadManager.getBusModelid();
                    Long datasetId = ebSpreadManager.getDatasetid();
                    Map<String, Long> dimensionViews = ebSpreadManager.getDimemsionViews();
                    Map<String, String> dimViewMap = AdjustDecomposeServiceHelper.getDimViewMap(dimensionViews, memberMap,
                            modelCacheHelper, ebSpreadManager.getRowpartitionDimMemsByRow(cell.getRow()),
                            ebSpreadManager.getColpartitionDimMemsByCol(cell.getCol()));
                    AdjustServiceHelper.canAdjust(modelCacheHelper, bizModelId, datasetId, dimViewMap, memberMap, adjustParam,getView().getPageCache().get("current_report_status"));
                } catch (KDBizException e) {
                    this.getView().showTipNotification(e.getMessage());
                    return; // 弹出提示后，不再继续执行
                }
                String jsonKey = JSON.toJSONString(AdjustServiceHelper.removeCustomDimNoneMember(memberMap, getModelCacheHelper()));
                String posStr = ExcelUtils.xy2Pos(cell.getCol(), cell.getRow());
                String cacheKey = getView().getPageId() + "#" + getProcessId();
                AdjustRecordHelper.saveAdjCellsCache(cacheKey, posStr, jsonKey, oldValue, arg.getName());
                if (getView().getPageCache().get("adjPageModel_" + getProcessId()) != null) {
                    CommandParam cmd = new CommandParam("bgm_rptpreparation", "eb_adjustrecord",
                            "updateValue", new Object[]{posStr, jsonKey, oldValue, arg.getName()});
                    this.sendMsg(getView(), cmd);
                }
            }
        }else{
            cell.setChangeVal(true);
        }
        this.getspreadContainer().updateCellValue2(Collections.singletonList(new ECell(arg.getR(), arg.getC(), arg.getName())));
        spreadManager.getEbook().getSheet(0).setIsdatachanged(true);
        cacheSpreadManager();
    }

    /**
     * Auto-fits every column.
     */
    public void autoFitCols() {
        autoFitCols(true);
    }

    /**
     * includeDataCols true fits every column. False fits only the row-header columns, one per row
     * dimension, or just column 0 when the template has none.
     */
    public void autoFitCols(boolean includeDataCols) {
        ISheet sheet = getSpreadManager().getEbook().getSheet(0);
        if (sheet != null) {
            List<Integer> autoFitCols = new LinkedList<>();
            int colSize = 1;
            if (includeDataCols) {
                colSize = sheet.getMaxColumnCount();
            } else if (getTemplateModel() != null
                    && getTemplateModel().getAreaRangeEntry() != null
                    && getTemplateModel().getAreaRangeEntry().getRowdimensions() != null) {
                colSize = getTemplateModel().getAreaRangeEntry().getRowdimensions().size();
            }

            for (int i = 0; i < colSize; i++) {
                autoFitCols.add(i);
            }
            getspreadContainer().setColsAutoFit(autoFitCols);
        }
    }

    /**
     * 获取当前选中的行、列的维度和对应的成员Map。全局维度与值区维度整合后的结果
     * @return 当前单元格的维度集合
     */
    public Map<String, String> getMemberMapByCell(String membersKey) {
        // Builds the full member map of the selected cell: column members first, then row members,
        // which override a column member of the same dimension. Any other dimension gets the first
        // member of its set, or "" when the set is empty. The result is ordered by the dataset's
        // dimensions, and a selection outside the value area gives an empty map.
        ebSpreadManager = getSpreadManager();
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
        Map<String, String> allDimMap = new LinkedHashMap<>(16);
        int col = getSpreadSelector().getStartCol();
        int row = getSpreadSelector().getStartRow();
        if (col < sheet.getValueAreaColStart() || row < sheet.getValueAreaRowStart()) {
            return allDimMap;
        }
        Map<String, CellDimMember> dimMemberMap = new LinkedHashMap<>(16);
        Map<String, CellDimMember> colMems = ebSpreadManager.getColpartitionDimMemsByCol(col);
        if (colMems != null) {
            dimMemberMap.putAll(colMems);
        }
        Map<String, CellDimMember> rowMems = ebSpreadManager.getRowpartitionDimMemsByRow(row);
        if (rowMems != null) {
            dimMemberMap.putAll(rowMems);
        }
        Map<String, String> rowColDimMap = dimMemberMap.entrySet().stream()
                .collect(Collectors.toMap(key -> key.getKey(), value -> value.getValue().getDimMemberNumber()));
        Map<String, Set<String>> allDimMems = getSpreadManager().getAlldimensionWithMembers();
        for (Map.Entry<String, Set<String>> dimMem : allDimMems.entrySet()) {
            String curDim = dimMem.getKey();
            if (rowColDimMap.containsKey(curDim)) {
                allDimMap.put(dimMem.getKey(), rowColDimMap.get(curDim));
            } else {
                String curMem = "";
                if (dimMem.getValue() != null && dimMem.getValue().size() > 0) {
                    curMem = dimMem.getValue().iterator().next();
                }
                allDimMap.put(dimMem.getKey(), curMem);
            }
        }
        // 排序成数据集维度的顺序
        Long datasetId = getTemplateModel().getTemplateBaseInfo().getDatasetID();
        List<Dimension> dimensions = getModelCacheHelper().getDimensionList(datasetId);
        List<String> orderDims = dimensions.stream().map(dimsion -> dimsion.getNumber()).collect(Collectors.toList());
        Map<String, String> result = AttachmentHelper.sortDimByDataSet(allDimMap, orderDims);
        return result;
    }

    /**
     * Tags every value cell whose member key equals the given key; both the attachment tag and the
     * remark comment are set or cleared according to isShow. Returns how many cells matched.
     */
    @Override
    public int refreCellTags(String memberskeyStr, String remark, Boolean isShow) {
        ebSpreadManager = getSpreadManager();
        Map<String, Integer> dimindexs = getDimIndex();
        dimindexs = AttachmentHelper.sortDimNumByPos(dimindexs);
        List<String> allDimNums = dimindexs.keySet().stream().collect(Collectors.toList());
        MembersKey selMembersKey = AttachmentHelper.getMembersKeyByStr(memberskeyStr, allDimNums);
        MembersKey membersKey = new MembersKey();
        List<String> attachementRanges = new ArrayList<>(16);
        Map<String, String> rangesRemarkMap = new HashMap<>(16);
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
        List<String> row_dimnums = ebSpreadManager.getRowpartitionDims();
        List<String> col_dimnums = ebSpreadManager.getColpartitionDims();
        int row, col;
        // Rows and columns end before the real max counts, and cells without column members are
        // skipped.
        for (row = sheet.getValueAreaRowStart(); row < sheet.getRealMaxRows(); row++) {
            List<CellDimMember> row_dimMembers = (List) ebSpreadManager.getRowpartitionDimMems().get(row);
            for (col = sheet.getValueAreaColStart(); col < sheet.getRealMaxCols(); col++) {
                List<CellDimMember> col_dimMembers = (List) ebSpreadManager.getColpartitionDimMems().get(col);
                if(col_dimMembers == null || col_dimMembers.size() == 0) {
                    continue;
                }
                // membersKey is refilled for each cell by getDimNumbers and compared with the
                // parsed key.
                getDimNumbers(membersKey, dimindexs, row_dimnums, col_dimnums, row_dimMembers, col_dimMembers,null);
                if(selMembersKey.equals(membersKey)) {
                    String axis = ExcelUtils.xy2Pos(col, row);
                    attachementRanges.add(axis);
                    rangesRemarkMap.put(axis, remark);
                }
            }
        }
        if(attachementRanges.size() > 0) {
            AttachmentHelper.setTaskCellTagsByRange(attachementRanges, isShow, spreadContainer);
        }
        if(rangesRemarkMap.size() > 0) {
            AttachmentHelper.setCellCommonByRange(rangesRemarkMap, isShow, spreadContainer);
        }
        return attachementRanges.size();
    }

    /**
     * Clears the comment and tag of every listed cell. Each map entry's key and value are parsed
     * as integers and passed as the coordinates. Returns the number of cells cleared.
     */
    @Override
    public int resetCellTags(List<Map<String, String>> rangeList) {
        List<Map<String, Object>> commentList = new ArrayList<>(16);
        List<Map<String, Object>> cellTagList = new ArrayList<>(16);
        for(Map<String, String> rangeMap : rangeList) {
            for (Map.Entry<String, String> entry : rangeMap.entrySet()) {
                Map<String, Object> comment = AttachmentHelper.getComment(Integer.parseInt(entry.getKey()), Integer.parseInt(entry.getValue()), "", false);
                Map<String, Object> cellTag = AttachmentHelper.getCellTag(Integer.parseInt(entry.getKey()), Integer.parseInt(entry.getValue()), false, 1);
                commentList.add(comment);
                cellTagList.add(cellTag);
            }
        }
        if(cellTagList.size() > 0) {
            AttachmentHelper.setTaskCellTagsByRange(cellTagList, spreadContainer);
        }
        if(commentList.size() > 0) {
            AttachmentHelper.setCellCommonByRange(commentList, spreadContainer);
        }
        return cellTagList.size();
    }

    /**
     * True only when the template's dimension relation flag equals "1".
     */
    public Boolean isDimRelation() {
        Boolean result = false;
        BgTemplate templateBaseInfo = getTemplateBaseInfo();
        if (templateBaseInfo != null) {
            result = "1".equals(templateBaseInfo.getIsDimRelation());
        }
        return result;
    }

    /**
     * @Description 获取当前选中行的维度和对应的成员Map
     * @Return java.util.Map<java.lang.String,java.lang.String> 当前单元格的维度集合
     */
    @Override
    public Map<String, String> getRowMemberMapByCell() {
        // Row members of the selected cell, with null members as "". A selection outside the value
        // area gives an empty map.
        ebSpreadManager = getSpreadManager();
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
        Map<String, String> allDimMap = new LinkedHashMap<String, String>(16);
        int col = getSpreadSelector().getStartCol();
        int row = getSpreadSelector().getStartRow();
        if (col < sheet.getValueAreaColStart() || row < sheet.getValueAreaRowStart()) {
            return allDimMap;
        }
        Map<String, CellDimMember> rowMems = ebSpreadManager.getRowpartitionDimMemsByRow(row);
        allDimMap = rowMems.entrySet().stream().collect(Collectors.toMap(key -> key.getKey(), key -> (key.getValue() == null) ? "" : key.getValue().getDimMemberNumber()));
        return allDimMap;
    }

    /**
     * 刷新维度属性到获取最新的模板
     */
    public ITemplateModel updateDimProperty() {
        // Refreshes the template's dimension properties and re-caches the model only when
        // something changed.
        ITemplateModel templateModel = getTemplateModel();
        if (templateModel == null || templateModel.getPartitionSetting() == null) {
            return templateModel;
        }
        if (TemplateHelper.updateDimProperty(templateModel)) {
            cacheTemplateModel();
        }
        return templateModel;
    }

    /**
     * @Description 获取当前单元格的维度和对应的成员Map
     * @Param row
     * @Param col
     * @Return java.util.Map<java.lang.String, java.lang.String>
     */
    public Map<String, String> getMemberMapByCell(int row, int col) {
        // Delegates to ReportHelper using the current manager.
        return ReportHelper.getMemberMapByCell(getSpreadManager(), row, col);
    }

    /**
     * 期间分解
     * @param param
     */
    public void periodDistribution(Object param) {
        // 若任务不启用，后续操作无效
        if (BgTaskExecuteHelper.isTaskNotEnable(IDUtils.toLong(getPageCache().get("current_task")))) {
            // 提示：该任务未启用，无法进行操作。
            getView().showErrorNotification(ResManager.loadKDString("该任务未启用，无法进行操作。", "CommitCommand_3", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // The panel check and the command run only for enabled tasks.
        checkPanelOpen(RightPanelEnum.PERIODDISTRIBUTION);
        new PeriodDistributionCommand2().execute(this);
    }

    /**
     * The admin-mode check runs before and after the base handling and stops the click when it
     * asks to. Outside the analysis form, a click in the cached indent column asks the client for
     * its outline nodes. A quick-analysis menu follows when it is allowed.
     */
    @Override
    public void cellClick(SpreadSelector selector) {
        Long modelId = getModelId();
        if(AdminModelUtil.checkAdminModeNeedResult(modelId, this.getView())){
            return;
        }
        super.cellClick(selector);
        /*单元格后台权限控制*/
        if(AdminModelUtil.checkAdminModeNeedResult(modelId, this.getView())){
            return;
        }
        if(!isReportAnalysis() && selector != null) {
            String indentCol = this.getPageCache().get(this.getProcessId() + "CacheKey_indent_col");
            if(indentCol != null && selector.getStartCol() == Integer.parseInt(indentCol)) {
                getspreadContainer().getOutlineColumnNode(0, "getOutlineColumnNodeCallBack");
            }
        }
        if(canQuickAnalyze()){
            new QuickAnalyzeMenuList(getSpreadManager(), selector, getspreadContainer()).displayMenuItems();
        }
    }

    /**
     * A double click on the top-left cell fits all columns.
     */
    @Override
    public void doubleClickLockedCell(int row, int col) {
        super.doubleClickLockedCell(row, col);
        if (row == 0 && col == 0) {
            autoFitCols();
        }
    }

    /**
     * 页面是否以报表分析表单打开
     */
    protected boolean isReportAnalysis() {
        return "eb_reportanalysis".equals(this.getView().getFormShowParameter().getFormId());
    }

        /**
         * Opens the adjustment page with checks. Any failure releases the locks collected in
         * dLockList and is rethrown as a system error.
         */
        public void openAdjustmementPage(Object param){
            try {
                showAdjustTrialPage(true,false);
            } catch (Exception exp) {
                ReportAdjustUtils.unlock(dLockList);
                logger.error("DynamicReportProcess.openAdjustmementPage error:", exp);
                throw new KDException(exp, BosErrorCode.systemError);
            }
        }

    /**
     * Opens the same page in record mode, which skips the parent-approval check and the per-cell
     * adjustment checks.
     */
    public void openAdjuestmementLogPage(Object param) {
        showAdjustTrialPage(true, true);
    }

    /**
     * Outside record mode, adjustment is refused when a parent entity's report is already in
     * approval. With isExecCheck the page receives the dynamic dimensions, the report process id,
     * the approval bill id (taken from the process when the page has none) and the selected cells.
     * The page owner is the parent plugin or this one, and business errors become tips.
     */
    public void showAdjustTrialPage(boolean isExecCheck, boolean isRecord){
        try {
            Long modelId = getModelId();
            BgTemplate templateBaseInfo = getTemplateBaseInfo();
            //查询是否有上级组织报表审批记录
            if (!isRecord && ApproveOptimization.getInstance().isParentEntityInApprove(getView(), templateBaseInfo != null ? templateBaseInfo.getId() : 0L, modelId)) {
                throw new KDBizException(ResManager.loadKDString("上级组织报表已提交，不允许审批调整。", "Fn_25", "epm-eb-formplugin"));
            }

            FormShowParameter parameter = new FormShowParameter();
            if (isExecCheck) {
                //动态维度
                ReportAdjustUtils.loadDynamicDimenData(parameter, modelId, getTemplateModel());
                parameter.setCustomParam("reportProcessId", getProcessId());
                Long approveBillId = getApproveBillId();
                if (IDUtils.isNull(approveBillId)) {
                    approveBillId = getApproveBillIdByReportProcessId(getProcessId());
                }
                //加载审批单
                parameter.setCustomParam("approveBillId", approveBillId);
                parameter.setCustomParam("taskApproveBill", approveBillId);

                loadTableData(parameter, isRecord);
            }

            visitNewPage(parameter, isRecord, parentPlugin == null ? this : parentPlugin);
        } catch (KDBizException e) {
            getView().showTipNotification(e.getMessage());
        }
    }

        /**
         * Checks and packs the selected range. Every cell has to lie in the value area, and
         * outside record mode it also has to pass canAdjust and the relation check. After the
         * loop, cells with a parent-child relation between them are refused and locks are taken on
         * the selected cells. When trylocks returns true, the locks are released and the parameter
         * is left without cell data.
         */
        private void loadTableData(FormShowParameter parameter, boolean isRecord){
            IModelCacheHelper modelCacheHelper = getModelCacheHelper();
            Long modelId = getSpreadManager().getModelobj().getId();

            Long bizModelId = 0L;
            Long datasetId = 0L;
            BgTemplate templateBaseInfo = getTemplateBaseInfo();
            if(templateBaseInfo != null){
                bizModelId = templateBaseInfo.getBizModel();
                datasetId = templateBaseInfo.getDatasetID();
            }

            ISheet sheet = getSpreadManager().getEbook().getSheet(0);
            int startCol = getSpreadSelector().getStartCol();
            int endCol = getSpreadSelector().getEndCol();
            int startRow = getSpreadSelector().getStartRow();
            int endRow = getSpreadSelector().getEndRow();
            List<Map<String, String>> selectedDimensions = new ArrayList<>(10);
            List<Map<String, String>> selectedDimViewMap = new ArrayList<>(10);
            AdjustParam adjustParam = CommonUtils.getAdjustParam(modelId);
            List<String> rowpartitionDims = getSpreadManager().getRowpartitionDims();
            int valueAreaRowStart = sheet.getValueAreaRowStart();
            int valueAreaColStart = sheet.getValueAreaColStart();
            for(int i = startRow; i <= endRow; i++){
                for(int j = startCol; j <= endCol; j++){
                    // The label of the current cell plus ":" prefixes the error messages, and the
                    // last label stays in indexName after the loop.
                    indexName = BasedataUtil.loadIndexName(j,i) + ":";
                    //值域开始行或列判断
                    if(i < valueAreaRowStart || j < valueAreaColStart){
                        String msg = ResManager.loadKDString("无效数据区域","Fn_19",
                                "epm-eb-formplugin");
                        throw new KDBizException(indexName + msg);
                    }
                    Map<String, String> dimenData = getDimenDataLocalCache(datasetId, i, j);

                    Map<String, Long> dimemsionViews = templateModel.getDimensionView();
                    Map<String, String> dimViewMap = ReportAdjustUtils.getDimViewMap(dimemsionViews,
                            dimenData,
                            modelCacheHelper,
                            this.getSpreadManager().getRowpartitionDimMemsByRow(i),
                            this.getSpreadManager().getColpartitionDimMemsByCol(j));

                    if(!isRecord) {
                        try {
                            ReportAdjustUtils.canAdjust(modelCacheHelper,
                                    bizModelId,
                                    datasetId,
                                    dimViewMap,
                                    dimenData,
                                    adjustParam,
                                    getSpreadManager().getReportProcessId());

                            //交叉点关系检查
                            ReportAdjustUtils.checkDimsRelation(getView(),modelCacheHelper, dimenData, getSpreadManager());
                        } catch (KDBizException e) {
                            throw new KDBizException(indexName+e.getMessage());
                        }
                    }
                    selectedDimensions.add(dimenData);
                    selectedDimViewMap.add(dimViewMap);
                }
            }

            // One check over all the selected cells, run after each has passed on its own.
            if(!isRecord && AdjustServiceHelper.hasRelationShip(modelId, selectedDimensions, templateModel.getDimensionView())){
                String msg = ResManager.loadKDString("单元格之间存在上下级关系，不允许调整。","Fn_9",
                        "epm-eb-formplugin");
                throw new KDBizException(indexName + msg);
            }

            Map<String, List<String>> rowAndCol = new HashMap<>(16);
            rowAndCol.put("cols", this.getSpreadManager().getColpartitionDims());
            rowAndCol.put("rows", rowpartitionDims);

            //锁定资源
            if (!isRecord && ReportAdjustUtils.trylocks(modelId,
                    selectedDimensions,
                    selectedDimViewMap,
                    this::addLockKey)) {
                ReportAdjustUtils.unlock(dLockList);
                return;
            }

            ReportAdjustUtils.dealAdjustParameter(parameter,
                    selectedDimensions,
                    selectedDimViewMap,
                    rowAndCol,
                    getDataUnit());
        }

        /**
         * 获取相应行或者列的 维度名称与成员编码的Map。维度名称（key）：成员编码（value）
         * <br>使用getMemberMapByCell(int row, int col)的本地缓存方式，缓存key由数据集、页面维度成员及行列号组成
         */
        public Map<String, String> getDimenDataLocalCache(Long datasetId,int i,int j){
            //缓存key
            Map<String, PageViewDimMember> pageViewDims = getSpreadManager().getPageViewDims();
            // The cache key joins dataset id, concatenated page members, row and column with "_":
            // dataset 7 with page members "E1" and "P1" at row 3, column 4 gives "7_E1P1_3_4". A
            // missing or empty entry is recomputed and stored.
            String dimenStr = pageViewDims.values().stream().map(pageViewDimMember -> pageViewDimMember.getNumber()).collect(Collectors.joining());
            String join = String.join("_", datasetId.toString(), dimenStr, String.valueOf(i), String.valueOf(j));
            Map<String, String> dimenData = (Map) cacheDimenData.get(join);
            if(dimenData == null || dimenData.size() == 0){
                dimenData = getMemberMapByCell(i, j);
                cacheDimenData.put(join, dimenData);
            }
            return dimenData;
        }

    /**
         * 替换公式单元格的值
         */
        protected void replaceFormulaCellValue(int displayTypeIndex) {
            // Re-renders formula cells with a display type, and does nothing without formulas. The
            // data source carries unit, model, entity view and, when the entity is not on rows or
            // columns, the name of the first entity member. Page members are passed by name,
            // leaving out any not found in the model cache.
            ITemplateModel templateModel = getTemplateModel();
            if (templateModel.getFormulaMap() == null || templateModel.getFormulaMap().isEmpty()) {
                return;
            }

            //构建数据源参数
            String dataUnit = templateModel.getTemplateBaseInfo().getDataunit();
            Long modelId = templateModel.getModelId();
            Long entityViewId = 0L;
            String currentEntityViewId = this.getCurrentEntityViewId();
            if (StringUtils.isNotBlank(currentEntityViewId)) {
                entityViewId = IDUtils.toLong(currentEntityViewId);
            }

            String entityPageView = null;
            // 行列维度中没有组织时，从维度成员中获取组织及视图信息
            if(!templateModel.getRowcolDims().contains(SysDimensionEnum.Entity.getNumber())){
                Set<String> numbers = this.getSpreadManager().getAlldimensionWithMembers().get(SysDimensionEnum.Entity.getNumber());
                if(numbers!=null&& !numbers.isEmpty()){
                    //取第一个组织成员
                    String entityNumberPageView = numbers.iterator().next();
                    Long viewId = templateModel.getDimemsionViews().get(SysDimensionEnum.Entity.getNumber());
                    Member member = getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), viewId, entityNumberPageView);
                    if(member!=null){
                        entityPageView = member.getName();
                    }
                }
            }

            Map<String, Object> datasMap = TemplateFormulaUtil.ofDatasMap(getProcessType(), getTaskProcessId(), getCurrentEntityNumber(), dataUnit, modelId, displayTypeIndex, entityViewId,entityPageView);

            //构建维度成员数据
            Map<String, String> dimMemMap = new HashMap<>(16);
            IEbSpreadManager spreadManager = this.getSpreadManager();
            if (spreadManager != null) {
                Map<String, Long> dimensionViewMap = spreadManager.getDimemsionViews();
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
                Map<String, PageViewDimMember> pageDimMemMap = spreadManager.getPageViewDims();
                for (Map.Entry<String, PageViewDimMember> entry : pageDimMemMap.entrySet()) {
                    String dimNumber = entry.getKey();
                    // The view id is 0 when the dimension has no view.
                    Long dimViewId = dimensionViewMap.get(dimNumber) == null ? 0L : dimensionViewMap.get(dimNumber);

                    Member member = modelCacheHelper.getMember(dimNumber, dimViewId, entry.getValue().getNumber());
                    // A page member that does not resolve in the model cache shows no name.
                    if (member != null) {
                        dimMemMap.put(dimNumber, member.getName());
                    }
                }
            }

            TemplateFormulaUtil.getInstance().replaceFormulaCellValue(this.getSpreadContainer(), templateModel.getFormulaMap(), datasMap, dimMemMap);
        }

        /**
         * Prepares the data details page through the page cache: row and column dimensions, every
         * dimension's name, and each selected cell's member map keyed by cell label. The cell data
         * is stored only when non-empty, with fields sorted.
         */
        public void dataDetailsItem(Object param){
            FormShowParameter showParameter = new FormShowParameter();
            List<String> rowAndColDims = new ArrayList<>(10);

            //将行列维度合并
            addDims(rowAndColDims,getSpreadManager().getRowpartitionDims());
            addDims(rowAndColDims,getSpreadManager().getColpartitionDims());

            getPageCache().put("eb_datadetails_dim_key", JSON.toJSONString(rowAndColDims));

            getModelCacheHelper().getModelobj().getDimension().stream().forEach(dimension ->{
                dimenCnName.put(dimension.getNumber(),dimension.getName());
            });

            getPageCache().put("eb_datadetails_cn_key", JSON.toJSONString(dimenCnName));

            Long datasetId = 0L;
            BgTemplate templateBaseInfo = getTemplateBaseInfo();
            if(templateBaseInfo != null){
                datasetId = templateBaseInfo.getDatasetID();
            }

            //key：单元格索引（如"A1"），value：该单元格的维度与成员编码Map
            Map<String, Map<String, String>> dimensionData = new LinkedHashMap<>(16);
            int startCol = getSpreadSelector().getStartCol();
            int endCol = getSpreadSelector().getEndCol();
            int startRow = getSpreadSelector().getStartRow();
            int endRow = getSpreadSelector().getEndRow();
            for(int i = startRow; i <= endRow; i++){
                for(int j = startCol; j <= endCol; j++){
                    indexName = BasedataUtil.loadIndexName(j,i);
                    Map<String, String> dimenData = getDimenDataLocalCache(datasetId, i, j);
                    if(dimenData != null && dimenData.size() != 0){
                        dimensionData.put(indexName, dimenData);
                    }
                }
            }

            if(dimensionData.size() > 0){
                getPageCache().put("eb_datadetails_data_key",
                        JSON.toJSONString(dimensionData, SerializerFeature.SortField));
            }
            visitDataDetailsPage(showParameter);
        }

        /**
         * Hook called after creation and after each data refresh; it does nothing here.
         */
        protected void hideOrShowMenu() {
        }

        /**
         * Entity numbers for the data update page: the page entity when present, otherwise those
         * on rows, or those on columns when rows do not hold the entity.
         */
        private FormShowParameter getFormShowParameterForDataUpdate() {
            FormShowParameter formShowParameter = new FormShowParameter();
            PageViewDimMember entityPageViewDims = getSpreadManager().getPageViewDims().get(SysDimensionEnum.Entity.getNumber());
            Set<String> entitys = new HashSet<>(10);
            if (entityPageViewDims != null) {
                String number = entityPageViewDims.getNumber();
                entitys.add(number);
            } else {
                int indexOf = collectRowOrColDims(entitys, getSpreadManager().getRowpartitionDims(), getSpreadManager().getRowpartitionDimMems(), SysDimensionEnum.Entity.getNumber());
                if (indexOf < 0) {
                    collectRowOrColDims(entitys, getSpreadManager().getColpartitionDims(), getSpreadManager().getColpartitionDimMems(), SysDimensionEnum.Entity.getNumber());
                }
            }

            formShowParameter.setCustomParam("ENTITY_NUMBER_LIST", new ArrayList<>(entitys));

            dealBudgetIdsForSort(formShowParameter);

            return formShowParameter;
        }

        /**
         * The TreeMap orders keys from largest to smallest, so after the leaf members are loaded
         * the first entry has the largest key, and its value becomes "BUDGETPERIOD_KEY". Periods
         * come from the page when present, otherwise from rows or columns.
         */
        private void dealBudgetIdsForSort(FormShowParameter formShowParameter) {
            Map<Double, Long> map = new TreeMap<>(new Comparator<Double>(){
                @Override
                public int compare(Double o1,Double o2){
                    return o2.compareTo(o1);
                }
            });
            String periodDimKey = SysDimensionEnum.BudgetPeriod.getNumber();

            IModelCacheHelper modelCacheHelper = getModelCacheHelper();

            PageViewDimMember budgetPeriodPageViewDims = getSpreadManager().getPageViewDims().get(periodDimKey);
            if (budgetPeriodPageViewDims != null) {
                String number = budgetPeriodPageViewDims.getNumber();
                Member member = modelCacheHelper.getMember(periodDimKey, null, number);
                loadAllLeafMember(map, Collections.singletonList(member));
            } else {
                Set<String> entitys = new HashSet<>(10);
                int indexOf = collectRowOrColDims(entitys, getSpreadManager().getRowpartitionDims(), getSpreadManager().getRowpartitionDimMems(), periodDimKey);
                if (indexOf < 0) {
                    collectRowOrColDims(entitys, getSpreadManager().getColpartitionDims(), getSpreadManager().getColpartitionDimMems(), periodDimKey);
                }
                List<Member> collect = entitys.stream()
                        .map(number -> modelCacheHelper.getMember(periodDimKey, null, number))
                        .collect(Collectors.toList());
                loadAllLeafMember(map, collect);
            }

            if (map.size() > 0) {
                List<Long> periodList = map.entrySet().stream().map(entry -> entry.getValue()).collect(Collectors.toList());
                formShowParameter.setCustomParam("BUDGETPERIOD_KEY", periodList.get(0));
            }
        }

    /**
     * Handles an outline node click whose payload is {"cell": {"groupNodeType", "r", "c"}}. Type 1
     * expands and any other value collapses one node. Only header cells holding both a dimension
     * and a member number react. On report query pages, expanding also hides disabled empty lines;
     * then empty-line hiding is applied again, the manager is copied to the current tab's cache
     * key, and the hidden-line caches are dropped.
     */
    public void groupNodeChange(Object param) {
        if (param instanceof Map) {
            Map<String, Integer> cellMap = (Map<String, Integer>) ((Map) param).get("cell");
            if(cellMap!=null) {
                int groupNodeType = cellMap.get("groupNodeType");
                boolean isExpand = groupNodeType == 1;
                int r = cellMap.get("r");
                int c = cellMap.get("c");
                EbSpreadManager ebSpreadManager = (EbSpreadManager) getSpreadManager();
                ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
                ECell eCell = sheet.getECellNotAdd(r, c);
                String dimNumber;
                String memNumber;
                // The dimension number decides the axis: a row dimension means rows are inserted
                // or removed.
                if (eCell != null && (dimNumber = (String) eCell.getUserObject("dimnumber")) != null && (memNumber = (String) eCell.getUserObject("number"))!=null){
                    boolean isRow = getSpreadManager().getRowpartitionDims().contains(dimNumber);
                    int expandCnt = 0;
                    if (isExpand) {
                        expandCnt = expandNode(ebSpreadManager, r, c, isRow, 0);
                    } else {
                        collapseNode(ebSpreadManager, r, c, isRow, 0);
                    }
                    if (isReportQueryProcess()) {
                        if (isExpand) {
                            // expandCnt 0 selects the whole-sheet scan; otherwise only the newly
                            // inserted lines are scanned.
                            hideDisableMemberEmptyRowCols(expandCnt == 0, isRow, isRow ? r : c, expandCnt);
                        }
                        handleRowAndColVisable();
                        String tabKey = getPageCache().get("currentTabKey");
                        if (StringUtils.isNotEmpty(tabKey)) {
                            getPageCache().putBigObject("spread_mananger_cache_key" + tabKey, getPageCache().getBigObject("spread_mananger_cache_key"));
                        }
                        getPageCache().remove("hidedRows");
                        getPageCache().remove("hidedCols");
                    }
                }
            }
        }

    }

    /**
     * Hides empty rows or columns again when their last toolbar state was "false".
     */
    public void handleRowAndColVisable() {
        String isEmptyrowsVisible = getPageCache().get("isEmptyrowsVisible");
        String isEmptycolsVisible = getPageCache().get("isEmptycolsVisible");
        if ("false".equals(isEmptyrowsVisible)) {
            hideShowEmptyRows(false);
        }
        if ("false".equals(isEmptycolsVisible)) {
            hideShowEmptyCols(false);
        }
    }

    /**
     * Collapses a header node. A level of 0 or less collapses the clicked node. A positive level
     * collects the descendants exactly that many levels deeper, stopping at the first cell at the
     * clicked level or above, and collapses them from last to first. Removed lines are deleted on
     * the client, refreshed rows below r are forgotten, and group nodes are sent again for the
     * cells still in the stack.
     */
    public void collapseNode(EbSpreadManager ebSpreadManager, int r, int c, boolean isRow, int collapseLevel) {

        Map<String, Object> result = new HashMap<>(16);
        Stack<ECell> cells = new Stack<>();
        List<Integer> indexes = new LinkedList<>();

        ISheet sheet = getSpreadManager().getEbook().getSheet(0);
        if (collapseLevel <= 0) {
            // The manager returns the removed indexes under "indexes".
            result = ebSpreadManager.collapseNode(r, c);
            indexes = (List<Integer>) result.get("indexes");
            cells.push(sheet.getECellNotAdd(r, c));
        } else {
            ECell eCell = sheet.getECellNotAdd(r, c);
            ECell nextCell = null;
            Integer selectedCellLevel = null;
            Integer nextCellLevel = null;

            if (eCell != null) {
                selectedCellLevel = (Integer) eCell.getUserObject("level");
                if (selectedCellLevel != null) {
                    // Example: clicked level 2 with collapseLevel 1 targets level 3 cells.
                    Integer targetLevel = selectedCellLevel + collapseLevel;

                    int iStart = isRow ? (r + 1) : (c + 1);
                    int iEnd = isRow ? sheet.getMaxRowCount() : sheet.getMaxColumnCount();

                    // 收集目标层级的下级单元格，遇到同级或更高级别时停止
                    for (int i = iStart; i < iEnd; i++) {
                        nextCell = isRow ? sheet.getECellNotAdd(i, c) : sheet.getECellNotAdd(r, i);
                        if (nextCell != null) {
                            nextCellLevel = (Integer) nextCell.getUserObject("level");
                            if (nextCellLevel == null) {
                                continue;
                            }
                            if (nextCellLevel <= selectedCellLevel) {
                                break;
                            }

                            if (nextCellLevel.equals(targetLevel)) {
                                cells.push(nextCell);
                                continue;
                            }
                        }
                    }

                    // Popping from the end collapses lower nodes first, so the row numbers of
                    // earlier nodes are still valid when their turn comes.
                    if (cells.size() > 0) {
                        // 从后往前收起
                        while (!cells.isEmpty() && (nextCell = cells.pop()) != null) {
                            Map<String, Object> subResult = ebSpreadManager.collapseNode(nextCell.getRow(), nextCell.getCol());

                            List<Integer> sunIndexes;
                            if (subResult != null
                                    && (sunIndexes = (List<Integer>) subResult.get("indexes")) != null
                                    && subResult.size() > 0) {
                                indexes.addAll(sunIndexes);
                            }
                        }
                    }
                }
            }
        }

        cacheSpreadManager();

        if (indexes.size() > 0) {
            // 删除收起的行列
            getSpreadContainer().deleteRowCol(
                    isRow ? indexes : null,
                    isRow ? null : indexes);

            // 清除已刷新的行
            Set<Integer> refreshedRows = null;
            if (isRow && (refreshedRows = getRefreshedRows()) != null) {
                // Rows below r moved up after the deletion, so their loaded state no longer
                // applies.
                refreshedRows.removeIf(row -> row > r);
                cacheRefreshRows(refreshedRows);
            }
        }

        // 根据收起的单元格修改分组
        Collection<CellGroupNodeInfo> cellGroupNodeInfos = new LinkedList<>();
        List<Integer> groupRow = new ArrayList<>(16);
        for (ECell eCell : cells) {
            Integer groupNode;
            Integer level;
            if (eCell != null
                    && (groupNode = (Integer) eCell.getUserObject("groupNode")) != null
                    && (level = (Integer) eCell.getUserObject("level")) != null) {

                if (isRow) {
                    cellGroupNodeInfos.add(CellGroupNodeInfo.ofSmallRadix(eCell.getRow(), eCell.getCol(), groupNode, level));
                } else {
                    // 列维度需要 minusRadix
                    cellGroupNodeInfos.add(CellGroupNodeInfo.ofSmallRadix(eCell.getRow(), eCell.getCol(), groupNode, level - 2, true));

                    // 分组节点所在行需要调整行高
                    if (GroupNodeTypeEnum.NONE.getIndex() != groupNode) {
                        groupRow.add(eCell.getRow());
                    }
                }
            }
        }
        getSpreadContainer().setGroupColNode(cellGroupNodeInfos);
        if (groupRow.size() > 0) {
            getspreadContainer().setRowsHeight(groupRow, 60);
            List<CellArea> cellAreas = new ArrayList<>(16);
            for (Integer integer : groupRow) {
                cellAreas.add(new CellArea(integer, 0, 1, sheet.getMaxColumnCount()));
            }
            spreadContainer.setCellStyle(Collections.singletonList(new AreasStyle(cellAreas,
                    new CellStyleInfo().ofVa(VerticalAlignEnum.TOP).ofHa(HorizontalAlignEnum.Center))));
        }
    }

    /**
     * 鼠标右键收起所有
     * @param r 行号 从0开始
     * @param c 列号 从0开始
     */
    public void collapseAll(int r, int c) {
        // Right-click collapse of the clicked header node only.
        EbSpreadManager ebSpreadManager = (EbSpreadManager) getSpreadManager();
        if (ebSpreadManager == null || ebSpreadManager.getEbook() == null) {
            return;
        }
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
        if (sheet == null) {
            return;
        }

        ECell eCell = sheet.getECellNotAdd(r, c);
        String dimNumber;
        String memNumber;
        if (eCell != null && (dimNumber = (String) eCell.getUserObject("dimnumber")) != null && (memNumber = (String) eCell.getUserObject("number")) != null) {
            boolean isRow = getSpreadManager().getRowpartitionDims().contains(dimNumber);

            collapseNode(ebSpreadManager, r, c, isRow, 0);
        }
    }

    /**
     * 鼠标右键展开所有
     * @param r 行号 从0开始
     * @param c 列号 从0开始
     */
    public void expandAll(int r, int c) {
        // Right-click expand down to 15 nested levels, followed by hiding disabled empty lines
        // among the inserted ones.
        EbSpreadManager ebSpreadManager = (EbSpreadManager) getSpreadManager();
        if(ebSpreadManager == null || ebSpreadManager.getEbook() ==null) {
            return;
        }
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
        if(sheet == null) {
            return;
        }
        ECell eCell = sheet.getECellNotAdd(r,c);
        String dimNumber;
        String memNumber;
        if(eCell != null
                && (dimNumber=(String)eCell.getUserObject("dimnumber"))!=null
                && (memNumber=(String)eCell.getUserObject("number"))!=null
        ){
            boolean isRow =getSpreadManager().getRowpartitionDims().contains(dimNumber);

            int expandCnt = expandNode(ebSpreadManager, r,c,isRow, 15);
            hideDisableMemberEmptyRowCols(expandCnt==0, isRow, isRow? r : c, expandCnt);
        }
    }

    /**
     * 按层级展开节点并插入对应的行列
     * @return 插入的行列数
     */
    public int expandNode(EbSpreadManager ebSpreadManager, int r, int c,boolean isRow,int expandLevel) {
        // Expands a header node and returns the number of inserted lines. The manager is cached,
        // rows are inserted below r or columns after c, and their tags are cleared. The new header
        // cells and group nodes are then sent, refreshed rows are shifted, and data is loaded for
        // the new lines. Example: r 10, count 3 and refreshed rows {5, 12} become {5, 15}; column
        // expansion forgets all refreshed rows instead.
        Map<String, Object> result = new HashMap<>(16);
        // 获取所有要展开的cells
        internalExpandNode(ebSpreadManager, r, c, isRow, expandLevel,result);
        // No count means nothing was expanded, so the sheet is left as it was.
        if(result.get("count")==null){
            return 0;
        }else {
            // 修改模型
            cacheSpreadManager();
            Integer count = (Integer) result.get("count");
            List<ECell> cells = (List<ECell>) result.get("cells");

            if (cells == null || cells.size() == 0) {
                return 0;
            }

            IEBook ebook = ebSpreadManager.getEbook();
            ISheet sheet = ebook.iterator().next();
            // 插入行列
            if (isRow) {
                // The inserted rows start directly below the clicked row.
                getSpreadContainer().insertRowsBelow(r, count, true);

                // 清除插入行的单元格标记
                int valueAreaColStart = sheet.getValueAreaColStart();
                int realMaxCols = sheet.getRealMaxCols();
                // Tags are cleared only across the value columns of the inserted rows.
                getSpreadContainer().clearRowCellTags3(r, count, valueAreaColStart, realMaxCols);

            } else {
                getSpreadContainer().insertColsAfter(c, count, true);

                // 清除插入列的单元格标记
                int startRow = sheet.getValueAreaRowStart();
                int endRow = sheet.getRealMaxRows();
                getSpreadContainer().clearColCellTags3(c, count, startRow, endRow);
            }

            // 局部修改，只在这里更新一下值
            getSpreadContainer().updateCellValue2(cells);

            // 根据插入的单元格修改列分组
            Set<CellGroupNodeInfo> groupNodeInfos = new HashSet<>(16);
            List<Integer> groupRow = new ArrayList<>(16);
            cells.forEach(e -> {
                // Leaf cells are sent as NONE. Column nodes use level minus 2 with the extra flag,
                // and rows holding real column groups get height 60.
                if (e.getUserObject("groupNode") != null && e.getUserObject("level") != null) {
                    int groupIndex = Boolean.TRUE.equals(e.getUserObject("isLeaf")) ?
                            GroupNodeTypeEnum.NONE.getIndex() : (int) e.getUserObject("groupNode");
                    if (isRow) {
                        groupNodeInfos.add(CellGroupNodeInfo.ofSmallRadix(e.getRow(), e.getCol(), groupIndex, (int) e.getUserObject("level")));
                    } else {
                        // 列维度需要 minusRadix
                        groupNodeInfos.add(CellGroupNodeInfo.ofSmallRadix(e.getRow(), e.getCol(), groupIndex, ((int) e.getUserObject("level")) - 2, true));

                        // 分组节点所在行需要调整行高
                        if(GroupNodeTypeEnum.NONE.getIndex() != (int) e.getUserObject("groupNode")){
                            groupRow.add(e.getRow());
                        }
                    }
                }
            });

            if (groupNodeInfos.size() > 0) {
                getSpreadContainer().setGroupColNode(groupNodeInfos);
            }

            if (groupRow.size() > 0) {
                getspreadContainer().setRowsHeight(groupRow, 60);
                List<CellArea> cellAreas = new ArrayList<>(16);
                for (Integer integer : groupRow) {
                    cellAreas.add(new CellArea(integer, 0, 1, sheet.getMaxColumnCount()));
                }
                spreadContainer.setCellStyle(Collections.singletonList(new AreasStyle(cellAreas,
                        new CellStyleInfo().ofVa(VerticalAlignEnum.TOP).ofHa(HorizontalAlignEnum.Center))));
            }

            // 记录需要刷新的行列
            Set<Integer> refreshedRows = getRefreshedRows();
            // Rows at or above r keep their index; rows below shift down by count.
            if (refreshedRows != null) {
                if (isRow) {
                    Set<Integer> renewRows = new HashSet<>(16);
                    for (Integer row : refreshedRows) {
                        if (row <= r) {
                            renewRows.add(row);
                        } else {
                            renewRows.add(row + count);
                        }
                    }
                    cacheRefreshRows(renewRows);
                } else {
                    removeRefreshRows();
                }
            }

            // 加载展开的行列数
            if (isRow) {
                // Loads from r to r plus the smaller of count and "defaultloadrow": with r 10,
                // count 3 and a parameter of 1000, rows 10..13 are requested.
                Integer defaultCount = 1000;

                try {
					defaultCount = (Integer) ParamQueryServiceHelper.getChildValue(getModelId(), ParamEnum.BG065, "defaultloadrow");
                } catch (Exception e) {
                    log.error("load params error:", e);
                }
                if (defaultCount == null || defaultCount == 0) {
                    defaultCount = 1000;
                }
                // 按参数限制加载的行数
                refreshRows(r, r + (count < defaultCount ? count : defaultCount));
            } else {
                // Column expansion reloads the last view area, or rows from 0 by the parameter
                // when no area is cached.
                OlapQuerySync.ViewArea lastViewArea = getLastViewArea();
                if (lastViewArea != null) {
                    refreshRows(lastViewArea.getStartrow(), lastViewArea.getEndrow());
                } else {
                    Integer defaultCount = 1000;

                    try {
                        defaultCount = (Integer) ParamQueryServiceHelper.getChildValue(getModelId(), ParamEnum.BG065, "defaultloadrow");
                    } catch (Exception e) {
                        log.error("load params error:", e);
                    }

                    if (defaultCount == null || defaultCount == 0) {
                        defaultCount = 1000;
                    }

                    refreshRows(0, defaultCount);
                }
            }

            if (isReportQueryProcess()) {
                // Report query pages lock "Sheet1" again after the insert.
                getSpreadContainer().lockSheets(Collections.singletonList("Sheet1"));
            }

            return count;
        }
    }

    /**
     * 按层级展开，结果累加到 allResult
     * @param level 剩余展开层数
     */
    public void internalExpandNode(EbSpreadManager ebSpreadManager, int r, int c, boolean isRow, int level,Map<String, Object> allResult) {
        // A level of 0 or less expands one node without recursion. A positive level expands the
        // node, collects its count children directly after it on the same axis, and expands each
        // of them with one level less. Every step adds its count and cells to allResult.
        if (level <= 0) {
            Map<String, Object> result = ebSpreadManager.expandNode(r, c,false);
            updateResult(result, allResult);
        } else {
            Map<String, Object> result = ebSpreadManager.expandNode(r, c,true);
            Integer count;
            // Recursion continues only when this step inserted at least one line.
            if (result != null && (count = (Integer) result.get("count")) != null && count > 0) {
                updateResult(result,allResult);
                ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
                List<ECell> childCells = new LinkedList<>();
                for (int i = 1; i <= count; i++) {
                    childCells.add(sheet.getECell(isRow ? r + i : r, isRow ? c : c + i));
                }

                for (ECell eCell : childCells) {
                    internalExpandNode(ebSpreadManager, eCell.getRow(), eCell.getCol(), isRow, level - 1,allResult);
                }
            }
        }
    }

    /**
     * Adds a step's count and cells to the running result. A step that inserted nothing shows a
     * tip about missing query permission on child members, and a result without count or cells is
     * ignored.
     */
    private void updateResult(Map<String, Object> result,Map<String, Object> allResult) {
        Integer count; List<ECell> cells;
        if (result != null && (count = (Integer) result.get("count")) != null && (cells = (List<ECell>) result.get("cells")) != null) {       	
        	if(allResult==null) {
        		return ;
        	}
        	Integer count1= (Integer) result.get("count");
        	if(count1==0) {
        		getView().showTipNotification(ResManager.loadKDString("无下级成员的数据查询权限。",
                        "DynamicReportProcess_16", "epm-eb-formplugin", new Object[0]));
        	}
        	
        	// The first step starts from count 0 and a new list.
        	int allCount=allResult.get("count")==null?0:(int) allResult.get("count");
        	List<ECell> allCells=allResult.get("cells")==null?new LinkedList<>():(List<ECell>) allResult.get("cells");
        	allResult.put("count", allCount+count);
        	if(cells.size()>0) {
        		allCells.addAll(cells);
        		allResult.put("cells", allCells);
        	}
        } 
    }

    /**
     * Finds the cells for member keys. Keys whose page members differ from the current page are
     * removed from the passed set. Rows and columns are then matched by their header members, and
     * findMatchCells joins the two. An empty map is returned as soon as no key, row or column
     * matches.
     */
    @Override
    public Map<MembersKey, List<ECell>> getCellByMemberMap(Map<String, Integer> dimIndex, Set<MembersKey> membersKeySet) {
        // 过滤过期的key
        super.getCellByMemberMap(dimIndex, membersKeySet);

        Map<MembersKey, List<ECell>> resultMap = new HashMap<>(membersKeySet.size());

        IEbSpreadManager spreadManager = getSpreadManager();
        Map<String, PageViewDimMember> pageViewDims = spreadManager.getPageViewDims();

        // 过滤掉维度不匹配的key
        Iterator<MembersKey> iterator = membersKeySet.iterator();
        while (iterator.hasNext()) {
            MembersKey membersKey = iterator.next();
            for (Map.Entry<String, PageViewDimMember> entry : pageViewDims.entrySet()) {
                String dimNum = entry.getKey();
                PageViewDimMember member = entry.getValue();

                // The key's member at the page dimension's index is compared with the current page
                // member.
                if (!member.getNumber().equals(membersKey.getKeys()[dimIndex.get(dimNum)])) {
                    iterator.remove();
                    break;
                }
            }
        }
        if (CollectionUtils.isEmpty(membersKeySet)) {
            return resultMap;
        }

        // 过程获取匹配行列
        Map<MembersKey, List<Integer>> matchRowMap = new HashMap<>(100);
        Map<Integer, Map<String, String>> matchRowMemMap = new HashMap<>(100);
        findMatchRows(spreadManager, dimIndex, membersKeySet, matchRowMap, matchRowMemMap);
        if (MapUtils.isEmpty(matchRowMap)) {
            return resultMap;
        }

        Map<MembersKey, List<Integer>> matchColMap = new HashMap<>(100);
        Map<Integer, Map<String, String>> matchColMemMap = new HashMap<>(100);
        findMatchCols(spreadManager, dimIndex, membersKeySet, matchColMap, matchColMemMap);
        if (MapUtils.isEmpty(matchColMap)) {
            return resultMap;
        }

        findMatchCells(null, dimIndex, resultMap, matchRowMap, matchColMap, matchRowMemMap, matchColMemMap);

        return resultMap;
    }

    /**
     * Returns ECell.cloneECell of the model cell, or null when the cell does not exist.
     */
    public ECell getECell(MultiAreaManager multiAreaManager, int row, int col) {
        ECell eCell = getSpreadManager().getEbook().getSheet(0).getECell(row, col);
        if (eCell != null) {
            return ECell.cloneECell(eCell);
        }
        return null;
    }

    /**
     * Turns each key's row-dimension members into a comma-joined string, e.g. "A1,E1" for the
     * dimensions [Account, Entity]. It then builds the same string from each row's non-blank
     * header members and records the rows whose string matches, with their member maps.
     */
    private void findMatchRows(IEbSpreadManager ebSpreadManager, Map<String, Integer> dimIndex, Set<MembersKey> membersKeySet,
                               Map<MembersKey, List<Integer>> matchRowMap, Map<Integer, Map<String, String>> matchRowMemMap) {
        // 获取sheet等基础数据
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);

        int maxRow = sheet.getRealMaxRows();
        int startCow = sheet.getValueAreaRowStart();
        List<String> rowDims = ebSpreadManager.getRowpartitionDims();

        // 将全部行成员字符化
        Map<String, Set<MembersKey>> memStrMap = new HashMap<>(membersKeySet.size());
        for (MembersKey membersKey : membersKeySet) {
            List<String> memNumList = new ArrayList<>(rowDims.size());
            for (String dimNum : rowDims) {
                // The member is taken from the key at the position dimIndex gives for the
                // dimension.
                memNumList.add(String.valueOf((Object) membersKey.getKeys()[dimIndex.get(dimNum)]));
            }
            Set<MembersKey> set = memStrMap.computeIfAbsent(String.join(",", memNumList), k -> new HashSet<>(8));
            set.add(membersKey);
        }

        for (int row = startCow; row < maxRow; row++) {
            Map<String, CellDimMember> rowPartitionDimMem = ebSpreadManager.getRowpartitionDimMemsByRow(row);
            if (!MapUtils.isEmpty(rowPartitionDimMem)) {
                List<String> memNumList = new ArrayList<>(rowDims.size());
                Map<String, String> memberMap = new HashMap<>(rowDims.size());
                for (Map.Entry<String, CellDimMember> entry : rowPartitionDimMem.entrySet()) {
                    String dimNum = entry.getKey();
                    CellDimMember cellDimMember = entry.getValue();
                    if (cellDimMember != null) {
                        String memNumber = cellDimMember.getDimMemberNumber();
                        if (StringUtils.isNotBlank(memNumber)) {
                            memNumList.add(memNumber);
                            memberMap.put(dimNum, memNumber);
                        }
                    }
                }

                // Several keys can share one row string, and every one of them records the row.
                Set<MembersKey> keySet = memStrMap.get(String.join(",", memNumList));

                if (keySet != null) {
                    matchRowMemMap.put(row, memberMap);
                    for (MembersKey membersKey : keySet) {
                        List<Integer> matchRows = matchRowMap.computeIfAbsent(membersKey, k -> new ArrayList<>(10));
                        matchRows.add(row);
                    }
                }
            }
        }
    }

    /**
     * Same matching as findMatchRows, applied to column headers.
     */
    private void findMatchCols(IEbSpreadManager ebSpreadManager, Map<String, Integer> dimIndex, Set<MembersKey> membersKeySet,
                               Map<MembersKey, List<Integer>> matchColMap, Map<Integer, Map<String, String>> matchColMemMap) {
        // 获取sheet等基础数据
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);

        int maxCol = sheet.getRealMaxCols();
        int startCol = sheet.getValueAreaColStart();
        List<String> colDims = ebSpreadManager.getColpartitionDims();

        // 将全部列成员字符化
        Map<String, Set<MembersKey>> memStrMap = new HashMap<>(membersKeySet.size());
        for (MembersKey membersKey : membersKeySet) {
            List<String> memNumList = new ArrayList<>(colDims.size());
            for (String dimNum : colDims) {
                memNumList.add(String.valueOf((Object) membersKey.getKeys()[dimIndex.get(dimNum)]));
            }
            Set<MembersKey> set = memStrMap.computeIfAbsent(String.join(",", memNumList), k -> new HashSet<>(8));
            set.add(membersKey);
        }

        for (int col = startCol; col < maxCol; col++) {
            Map<String, CellDimMember> colPartitionDimMem = ebSpreadManager.getColpartitionDimMemsByCol(col);
            if (!MapUtils.isEmpty(colPartitionDimMem)) {
                List<String> memNumList = new ArrayList<>(colDims.size());
                Map<String, String> memberMap = new HashMap<>(colDims.size());
                for (Map.Entry<String, CellDimMember> entry : colPartitionDimMem.entrySet()) {
                    String dimNum = entry.getKey();
                    CellDimMember cellDimMember = entry.getValue();
                    if (cellDimMember != null) {
                        String memNumber = cellDimMember.getDimMemberNumber();
                        if (StringUtils.isNotBlank(memNumber)) {
                            memNumList.add(memNumber);
                            memberMap.put(dimNum, memNumber);
                        }
                    }
                }

                Set<MembersKey> keySet = memStrMap.get(String.join(",", memNumList));

                if (keySet != null) {
                    matchColMemMap.put(col, memberMap);
                    for (MembersKey membersKey : keySet) {
                        List<Integer> matchCols = matchColMap.computeIfAbsent(membersKey, k -> new ArrayList<>(10));
                        matchCols.add(col);
                    }
                }
            }
        }
    }

    /**
     * 导出前处理当前数据
     */
    public void exportSpread() {
        //获取全部展开的行
        refreshAllRows();
        //导出前，将数据序列化
        getSpreadContainer().getSpreadJson("doExportSpread");
    }

    /**
     * Exports the sheet as shown. It makes hidden columns visible, then deletes hidden rows and
     * columns, inserts two rows naming each page dimension and its member, clears freezing, and
     * exports under the template name. It then rebuilds the sheet from the serialized copy in the
     * payload, and report query pages get their group nodes again.
     */
    public void doExportSpread(Object param) {
        if (param instanceof Map) {
            // 获取当前报表的基础信息
            BgTemplate bgTemplate = getTemplateModel() != null ? getTemplateModel()
                    .getTemplateBaseInfo() : this.getTemplateBaseInfo();
            if (bgTemplate == null) {
                logger.error("doExportSpread bgTemplate is null.");
                return;
            }
            // The serialized sheet captured before export is used to restore it afterwards.
            String spreadserial = ((Map) param).get("data") + "";
            // 隐藏的行
            String hidedRowsStr = getPageCache().get("hidedRows");
            // 隐藏的列
            String hidedColsStr = getPageCache().get("hidedCols");
            // 隐藏的行
            List<Integer> hidedRows = kd.bos.util.StringUtils.isNotEmpty(hidedRowsStr) ? Lists.newArrayList(SerializationUtils.fromJsonString(hidedRowsStr, Set.class)) : null;
            // 隐藏的列
            List<Integer> hidedCols = kd.bos.util.StringUtils.isNotEmpty(hidedColsStr) ? Lists.newArrayList(SerializationUtils.fromJsonString(hidedColsStr, Set.class)) : null;

            // 先显示已隐藏列
            getSpreadContainer().setColumnsVisible(hidedCols, true);

            // 删除隐藏的行列
            getSpreadContainer().deleteRowCol(hidedRows, hidedCols);

            // 最上方添加2行,显示页面维度及其成员
            Map<String, PageViewDimMember> pageViewMems = getSpreadManager().getPageViewDims();
            int pageViewDimSize = pageViewMems != null ? pageViewMems.size() : 0;
            if (pageViewDimSize > 0) {
                List<Integer> rowIndexes = new LinkedList<>();
                // Two inserts at index 0 add two rows at the top: row 0 gets dimension names and
                // row 1 member names.
                for (int i = 0; i < 2; i++) {
                    rowIndexes.add(0);
                }
                this.getSpreadContainer().insertRowCol(rowIndexes, null, false);
                this.getSpreadContainer().appendRowCols(0, pageViewDimSize);
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(bgTemplate.getModelID());
                List<ECell> cells = new LinkedList<>();
                // Only page dimensions that resolve in the model get a column, so the columns stay
                // contiguous.
                int colindex = 0;
                for (Map.Entry<String, PageViewDimMember> entry : pageViewMems.entrySet()) {
                    Dimension dimension = modelCacheHelper.getDimension(entry.getKey());
                    Member member = null;
                    if (dimension != null && (member = dimension.getStructOfMember(entry.getValue().getNumber())) != null) {
                        cells.add(new ECell(0, colindex, dimension.getName()));
                        cells.add(new ECell(1, colindex, member.getName()));
                        colindex++;
                    }
                }
                this.getSpreadContainer().updateCellValue2(cells);
            }
            // 重置冻结信息
            getSpreadContainer().frozenSheet(new SheetFrozenInfo(null, null, null, null));

            // 导出报表
            this.getSpreadContainer().exportExcelFile(bgTemplate.getName());

            this.getSpreadContainer().rebuildSpread(spreadserial);
            if (isReportQueryProcess()) {
                applyGroupNodes();
            }
        }
    }

    /**
     * Stores only the filter map containing "templateFilter", under the current report id +
     * "filterMemberCache", and only when the template has filter dimensions.
     */
    @Override
    public void setFilterMemberMap(List<Map<String, List<MemberCondition>>> filterMemberMap) {
        List<String> filterDims = getTemplateModel().getFilterDims();
        if(CollectionUtils.isNotEmpty(filterDims) && CollectionUtils.isNotEmpty(filterMemberMap)){
            Optional<Map<String, List<MemberCondition>>> templateFilter = filterMemberMap.stream().filter(x -> x.containsKey("templateFilter")).findFirst();
            if(templateFilter.isPresent()){
                getPageCache().put(getPageCache().get("current_report_id")+"filterMemberCache", ObjectSerialUtil.toByteSerialized(templateFilter.get()));
            }
        }

    }

    /**
     * Reads the stored filter map and drops keys that are neither "templateFilter", the entity
     * default key, nor current filter dimensions. The result is empty when nothing is stored or
     * the template has no filter dimensions.
     */
    public List<Map<String, List<MemberCondition>>> getFilterMemberMap() {
        String filterMemberCacheStr = getPageCache().get(getPageCache().get("current_report_id")+"filterMemberCache");
        if (StringUtils.isEmpty(filterMemberCacheStr)) {
            return new ArrayList<>(16);
        }
        List<String> filterDims = getTemplateModel().getFilterDims();
        if(CollectionUtils.isEmpty(filterDims)){
            return new ArrayList<>(16);
        }
        Object result = ObjectSerialUtil.deSerializedBytes(filterMemberCacheStr);
        if (result instanceof HashMap) {
            Map<String,List<MemberCondition>> map = (Map<String,List<MemberCondition>>)result;
            List<String> needRemove = new ArrayList<>(16);
            for(String s : map.keySet()){
                if(!s.equals("templateFilter") && !s.equals(SysDimensionEnum.Entity.getNumber() + "$default") && !filterDims.contains(s)){
                    needRemove.add(s);
                }
            }
            if(CollectionUtils.isNotEmpty(needRemove)){
                for(String s : needRemove){
                    map.remove(s);
                }
            }
            return Collections.singletonList(map);
        }
        return Collections.singletonList(ObjectSerialUtil.deSerializedBytes(filterMemberCacheStr));
    }

    /**
     * An empty filter list clears "hiddenRowAndColInfo". Otherwise rows and columns are hidden by
     * the filters and their indexes stored there, which editing and saving then skip.
     */
    @Override
    public void handleFilterHidden(List<Map<String, List<MemberCondition>>> filterMemberList) {
        // 为空则移除所有隐藏行列
        if (CollectionUtils.isEmpty(filterMemberList)) {
            getPageCache().remove("hiddenRowAndColInfo");
            return;
        }
        Map<String, Set<Integer>> hiddenRowAndCol = ReportDimFilterUtils.handleDynamicReportProcessFilterHidden(getSpreadManager(), filterMemberList,
                getspreadContainer(),getCurrentEntityNumber(), getTemplateModel().getFilterDims());
        getPageCache().put("hiddenRowAndColInfo", SerializationUtils.toJsonString(hiddenRowAndCol));
    }

    /**
     * The central dimension ranges of the approval bill come first, then the stored template
     * filters.
     */
    @Override
    public List<Map<String, List<MemberCondition>>> getFilterWithFilterAndCentralized() {
        List<Map<String, List<MemberCondition>>> centralizedFilter = getReportFilter();
        log.info("centralizedFilter:{}",JSONUtils.toString(centralizedFilter));
        if(CollectionUtils.isEmpty(centralizedFilter)){
            centralizedFilter = new ArrayList<>(16);
        }
        centralizedFilter.addAll(getFilterMemberMap());
        return centralizedFilter;
    }

    /**
     * 获取审批单的集中维度范围
     */

    public List<Map<String, List<MemberCondition>>> getReportFilter() {
        // Central dimension range of the current approval bill.
        return ApproveUtils.getInstance().getCentralDimRange(getApproveBillInfo());
    }

    /**
     * Report process id used by the approval lock controller.
     */
    protected String getReportProcessId4ApproveLock() {
        return ReportHelper.getReportProcessId4ApproveLock(this.getPageCache(), this.getApproveBillId(), this.getSpreadManager());
    }

    /**
     * Query hook; false is passed on every refresh here.
     */
    protected void refreshOlapData(OlapQuerySync olapQuerySync) {
        olapQuerySync.refreshCellData(false);
    }

    //切换adjRecord面板
    protected void switchAdjustRecordPanel(){
        // Shows the adjustment-record page again from the parent's cached page JSON when that page
        // is open; failures are logged.
        if(getPageCache().get("adjPageModel_" + getProcessId()) != null) {
            //获取pageJson,方便重新加载
            AbstractFormPlugin plugin = null;
            String json = null;
            if (this.parentPlugin instanceof BgTaskExecutePlugin) {
                plugin = (BgTaskExecutePlugin) this.parentPlugin;
                json = plugin.getView().getPageCache().get("basePageJson_" + getProcessId());
            } else if (this.parentPlugin instanceof ReportPreparationListPlugin) {
                plugin = (ReportPreparationListPlugin) this.parentPlugin;
                json = plugin.getView().getPageCache().get("basePageJson_" + getProcessId());
            }
            if(plugin != null && json != null) {
                Map<String,String> pageJson = (Map) JSONUtils.parse(json,HashMap.class);
                try{
                    AdjustRecordHelper.showAllRecords(plugin,this, pageJson);
                }catch (Exception e){
                    log.error("error" ,e);
                }
            }
        }
    }

    /**
     * 当前维度值组合,是否在维度关系中存在,不存在则不允许审批调整
     */
    public void checkDimsRelation(IFormView view, IModelCacheHelper modelCache, Map<String, String> dimMemberMap, IEbSpreadManager ebSpreadManager) {
        // Refuses adjustment when the member combination is not a valid dimension relation for the
        // report's business model and current period.
        Long reportProcessId = ebSpreadManager.getReportProcessId();
        Long periodId = IDUtils.toLong(view.getPageCache().get("CURRENT_PERIOD"));
        Map<String, Set<String>> dimRelationMap = ReportHelper.getDimRelationMap(view, reportProcessId);
        List<Long> dimRelationList = ReportHelper.getDimRelation(view, reportProcessId);
        Long bizModelId = ebSpreadManager.getBusModelid();
        boolean isInvalid = !DimensionRelationUtils.isValidRelation(modelCache, bizModelId, periodId, dimMemberMap, dimRelationMap, dimRelationList);
        if(isInvalid)
            throw new KDBizException(ResManager.loadKDString("不允许审批调整。审批调整仅限于维度成员关系定义的有效维度组合范围内。", "Fn_22", "epm-eb-formplugin", new Object[0]));
    }

    /**
     * Always true here.
     */
    protected boolean isNewSerial(){
        return true;
    }

    /**
     * For V2 templates, applies the row and column display types from the style settings, then the
     * empty-line option: "1" hides rows, "3" hides columns, "5" hides both and "6" shows both;
     * other codes do nothing. Errors are logged and shown, not thrown.
     */
    @Override
    public void afterRefreshSpread() {
        super.afterRefreshSpread();

        try {
            ITemplateModel templateModel = getTemplateModel();
            String tempversionString = templateModel.getTemplateBaseInfo().getTempversionString();
            if (!StringUtils.isEmpty(tempversionString) && tempversionString.equals(EbTemplateVersionEnum.V2.name())) {
                TemplateStylePojo templateStylePojo = TemplateProcessHelper.getTemplateStylePojo(this.getPageCache(),
                        templateModel.getTemplateBaseInfo().getId(), getModelId());
                MemberDisplayTypeEnum rowMemberDisplayTypeEnum = MemberDisplayTypeEnum.getMemberDisplayTypeByIndex(ObjUtils.getInteger(templateStylePojo.getRowPojo().getShowNameString()));
                MemberDisplayTypeEnum colMemberDisplayTypeEnum = MemberDisplayTypeEnum.getMemberDisplayTypeByIndex(ObjUtils.getInteger(templateStylePojo.getColumnPojo().getShowNameString()));

                buildSpreadRowColDimension(rowMemberDisplayTypeEnum, colMemberDisplayTypeEnum, null);

                String emptyRowColumnString = templateStylePojo.getCellPojo().getEmptyRowColumnString();
                if ("1".equals(emptyRowColumnString)) {
                    this.itemClick(new ItemClickEvent(this,"btn_hideemptyrows",""));
                }else if("3".equals(emptyRowColumnString)){
                    this.itemClick(new ItemClickEvent(this,"btn_hideemptycols",""));
                }else if("5".equals(emptyRowColumnString)){
                    this.itemClick(new ItemClickEvent(this,"btn_hideemptycols",""));
                    this.itemClick(new ItemClickEvent(this,"btn_hideemptyrows",""));
                }else if("6".equals(emptyRowColumnString)){
                    this.itemClick(new ItemClickEvent(this,"btn_showemptyrows",""));
                    this.itemClick(new ItemClickEvent(this,"btn_showemptycols",""));
                }
            }
        }catch (Exception ex){
            log.error(ex);
            this.getView().showErrorNotification(ex.getMessage());
        }
    }

    /**
     * Recomputes the styles and sends the spread JSON again.
     */
    @Override
    public void refreshSpreadStyle(){
        beforeResolveStyles();
        this.invokeSpreadJson();
    }
}
