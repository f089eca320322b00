/*
 * Drives the designer page for a dynamic budget template shown in a spreadsheet control. It loads
 * the template model lazily from the page cache or the form's show parameters, lets the user edit
 * partitions, dimension properties, style schemes, formulas and mobile settings through toolbar,
 * click, F7, property-change and close-callback events, and writes the result to the template
 * entity. Saving runs as a chain of client round trips: row heights, then column widths, then
 * optionally the spread JSON, and finally saveTemplateToDb. Most state between events lives in
 * page-cache keys such as TemplateModel, bgtemplate_info, members and sheetRows. The template edit
 * lock is taken on open and after each save, and released when the page closes.
 */
package kd.epm.eb.formplugin.template.templateview;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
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
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.FireFocusEvent;
import kd.bos.form.control.events.InputFocusListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.eb.business.quote.utils.QuoteTemplateBuilder;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.business.template.TemplateService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.DynamicTemplateConstant;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.SpreadTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.DimRelationScope;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.enums.template.FormulaTypeEnum;
import kd.epm.eb.common.helper.template.TemplateProcessHelper;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.orm.EbTemplateVersionEnum;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.common.template.pojo.TemplateFormulaSettingOpenPojo;
import kd.epm.eb.common.template.pojo.TemplateFormulaSettingReturnPojo;
import kd.epm.eb.common.template.pojo.TemplateRowColReadOnlySettingPojo;
import kd.epm.eb.common.template.style.TemplateStylePojo;
import kd.epm.eb.common.utils.CloseCallBackUtil;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.lock.LimiterBizEnum;
import kd.epm.eb.common.utils.lock.LimiterLock;
import kd.epm.eb.ebBusiness.template.multilang.helper.TemplateFormulaSettingHelper;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.ebSpread.util.DataAndJsonTranslator;
import kd.epm.eb.formplugin.report.mob.MobReportDisplayConfig;
import kd.epm.eb.formplugin.report.mob.MobReportHelper;
import kd.epm.eb.formplugin.report.mob.MobReportSettingPlugin;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubController;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubControlMsg;
import kd.epm.eb.formplugin.template.BgTemplateDimRelationPlugin;
import kd.epm.eb.formplugin.template.action.TemplateDimInfoAction;
import kd.epm.eb.formplugin.template.action.TemplateInteractAction;
import kd.epm.eb.formplugin.template.helper.DynamicTemplateDesignerHelper;
import kd.epm.eb.formplugin.template.templateview.lang.TemplateMultiLangHelper;
import kd.epm.eb.formplugin.utils.FormPluginTipUtils;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.lockcontroller.SpreadLockContext;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.command.stylecontroller.ISpreadStyleControl;
import kd.epm.eb.spread.command.stylecontroller.styleset.AlignAndFontController;
import kd.epm.eb.spread.command.stylecontroller.styleset.ColDimCenterController;
import kd.epm.eb.spread.command.stylecontroller.styleset.SheetMetricDimStyleController;
import kd.epm.eb.spread.command.stylecontroller.styleset.SheetRowColWidthController;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateFactory;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.TemplateMutexServiceHelper;
import kd.epm.eb.spread.template.TemplateRowColReadOnlyHelper;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.pageviewpanel.PageViewPanelDraw;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spread.style.StyleInfo;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.dynamic.EbSpreadManagerV2;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ESheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.AttachmentHelper;
import kd.epm.eb.spread.utils.DimPropertyHelper;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;
import kd.epm.eb.spread.utils.ReportVar.VarException;
import kd.epm.eb.spread.utils.SpreadConfigUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * The plugin is both the spreadsheet report plugin and the listener for tabs, F7 selection, input
 * focus and page messages. Each handler either works directly on the cached template model or
 * creates a fresh TemplateDimInfoAction or TemplateInteractAction bound to this plugin.
 */
public class DynamicTemplateProcess2 extends AbstractReportPlugin implements ITemplateModelSupport,
        BgmdMainSubController, DynamicTemplateConstant, TabSelectListener, BeforeF7SelectListener,
        InputFocusListener, MainPage {

    private static final String TOOLBARAP = "toolbarap";
    /**
     * Form id of the mobile report settings page. It is also appended to this page's id to build
     * the child page id, so hasMutexPageOpen can detect a copy that is already open.
     */
    private static final String EB_MOBREPORTSETTING = "eb_mobreportsetting";

    /**
     * Used both as the form id of the metric display-style dialog and as its close-callback action
     * id, which closedCallBack matches on.
     */
    private static final String EB_METRICCELLSTYLE = "eb_metriccellstyle";
    /**
     * 分区参数遗留
     */
    private static final String CLOSE_CALLBACK_PARTITIONSETTING = "close_calback_partitionsetting";

    /**
     * Key for the model id in both the page cache and the custom parameters; getModelId memoizes
     * the first non-null value it finds under this key.
     */
    private static final String KEY_MODEL_ID = "KEY_MODEL_ID";

    private static final String FORM_TEMPLATE_ENTITY = "eb_templateentity";

    /**
     * Template entity column for the variable-base flag. Both save branches recompute it from the
     * model's quoted members before writing.
     */
    private static final String VARBASEVALUE = "varbaseforeb";
    /*
     * 数据是否改变
     */
    private static final String ISDATACHANGED = "isdatachanged";
    /*
     * 模板基本信息关闭回调
     */
    private static final String TEMPLATEBASEINFOCLOSECALLBACK_EB = "templatebaseinfoclosecallback_eb";

    /**
     * Holds the model for the current event only. getTemplateModel fills it from the page cache
     * when it is null, and edits reach later events only after cacheTemplateModel writes it back.
     */
    private ITemplateModel templateModel = null;
    /**
     * Key of the spreadsheet control; setSpreadKey can replace the default.
     */
    private String spreadKey = "template_spread";


    // 所有的成员属性
    private static final String ALLPROPERTYCACHEKEY = "AllPropertyCacheKey";

    //成员默认显示类型
    private static final String DIMMEMBER_DEFAULTSHOWTYPE = "defaultshowsetting";


    /**
     * Logger used by the save and size callbacks; errors there are logged before being rethrown or
     * shown.
     */
    private Log logger = LogFactory.getLog(DynamicTemplateProcess.class);

    @Override
    public void initialize() {
        // The focus listener on the firstgrid text field lets inputFocus set the startfocus flag.
        // sendChangePosition consumes that flag to copy the clicked cell address into the field.
        super.initialize();
        TextEdit startposition = getView().getControl("firstgrid");
        startposition.addInputFocusListener(this);
    }

    /**
     * Wires the toolbar, the style buttons, the designer tabs and the F7 fields to this plugin.
     * Controls that may be absent from the layout are null-checked before a listener is attached.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(TOOLBARAP);
        // Every key in the helper's style-button list gets a click listener. click() recognises
        // these keys first and sends them to clickStyle before its own switch.
        addClickListeners(TemplateProcessHelper.getClickKeyStingList().toArray(new String[]{}));
        addClickListeners("template_new_btn", "template_save_btn", "template_delete_btn");
        addClickListeners("template_change_btn");
        addClickListeners("update");

        // The vector button opens the save-as dialog for style schemes through templateNewBtn.
        Button vectorBtn = (Button)this.getControl("vectorap");
        vectorBtn.addClickListener(this);


        Tab tab = this.getControl("template_tab");
        if (tab != null) {
            tab.addTabSelectListener(this);
        }

        // The dataset, dimension-relation and style-scheme F7 fields all report to beforeF7Select.
        // Only the last two have a case there.
        BasedataEdit basedataEdit = this.getControl("template_dataset");
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit dimrelation = this.getControl("template_dimrelation_info");
        if (dimrelation != null) {
            dimrelation.addBeforeF7SelectListener(this);
        }
        BasedataEdit styleScheme = this.getControl("style_scheme");
        if (styleScheme != null) {
            styleScheme.addBeforeF7SelectListener(this);
        }
        addItemClickListeners("rowparttool", "colparttool", "pageparttool");

        // The row and column partition tabs go to designerTabSelected through method references
        // rather than to tabSelected, which is empty.
        this.<Tab>getControl("rowtabap").addTabSelectListener(this::designerTabSelected);
        this.<Tab>getControl("coltabap").addTabSelectListener(this::designerTabSelected);
        addClickListeners("updatetemplate");

        TextEdit startposition = getView().getControl("firstgrid");
        startposition.addInputFocusListener(this);

    }



    /**
     * 视图数据加激发后台事件
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Opening runs under a limiter lock taken with the TEMPLATE_OPEN business key. The finally
        // block releases it even if a step throws; cacheSheetRowColInfo runs after the release.
        LimiterLock limiter = null;
        try {
            limiter = LimiterLock.acquire("LIMIT_REPORT_OPEN_EPM_EB", LimiterBizEnum.TEMPLATE_OPEN);
            // For a new template, getTemplateModel has already replaced a zero id with a generated
            // one. The exists query is therefore what separates a stored template from an unsaved
            // one.
            Long templateid = getTemplateModel().getTemplateBaseInfo().getId();
            boolean exists = QueryServiceHelper.exists(FORM_TEMPLATE_ENTITY, templateid);
            // Only a template already stored in eb_templateentity goes through the ERP check, the
            // view repair and the formula-map refresh.
            if (templateid != null && templateid != 0 && exists) {
                // 如果是ERP集成的模板，表单置灰
                if (ErpMappingRelationService.getInstance().checkSingleErpControl(templateid)) {
                    this.getView()
                            .setEnable(false, "btn_save", "btn_partitionsetting", "btn_baseinfo",
                                    "btn_displaysetting", "btn_mobrptsetting", "btn_weavedesc", "btn_formula",
                                    "btn_rptsection", "updatetemplate");
                    this.getView().showTipNotification(FormPluginTipUtils.erpControlTemplateEdit());
                }

                // updateView returns a description of members whose view information is invalid.
                // If that text is non-empty, it is shown as an error with an instruction appended,
                // and the formula map is neither refreshed nor cached.
                StringBuilder stringBuilder = DynamicTemplateProcessHelper.updateView(getTemplateModel(),getModelCacheHelper());
                if(StringUtils.isNotEmpty(stringBuilder.toString())){
                    String string = ResManager.loadKDString("所选成员视图信息异常，请修改模板重新发布或保存。", "FixTemplateProcess_16", "epm-eb-formplugin", new Object[]{});

                    this.getView().showErrorNotification(stringBuilder.append(string).toString());
                }else {
                    // The formula map is refreshed into the model and the page cache on the normal
                    // path before the model is cached.
                    TemplateFormulaSettingHelper.updateTemplateFormulaMap(getTemplateModel(),getPageCache());
                    cacheTemplateModel();
                }
            }
            // These calls prepare state that later events read: stored dimension properties,
            // read-only member settings in readonly_member_map, the isLoad flag and the template
            // lock. Setting isLoad stops the first afterRefreshSpread from showing the
            // update-success message.
            updateDimProperty();
            cacheReadOnlySettingFromDB();
            dontShowTip();
            lockReport();
            // These snapshots of the row/column dimensions and the quoted members at open time are
            // what checkMember compares against when saving.
            this.getView().getPageCache().put("rowcoldims", SerializationUtils.serializeToBase64(getTemplateModel().getRowcolDims()));
            this.getView().getPageCache().put("members", SerializationUtils.serializeToBase64(dealWithMember()));

            // Restores the dimension-property selection stored for this template into
            // CacheDimPropertySelected.
            initDimPropertyData();
            // The report-section button is shown only when isNewEbForm returns false.
            this.getView().setVisible(!isNewEbForm(), "btn_rptsection");
            // Base info is copied into the form panel first. The model's first style scheme is
            // then loaded into the panel, and that pojo is cached as the current style.
            TemplateInteractAction templateInteractAction = new TemplateInteractAction(this);
            templateInteractAction.bgTemplateToPanel();
            TemplateStylePojo templateStylePojo = templateInteractAction.firstBgTemplateStyleToPanel(this.getModelId());
            CacheUtils.put(this.getPageCache(), templateStylePojo);
            // Builds the dimension panel with a refresh and collapses the upper split panel.
            showInContainerDesigner(true);
            SplitContainer splitContainer = this.<SplitContainer>getControl("splitcontainerap");
            splitContainer.hidePanel(SplitDirection.up, true);
        } finally {
            LimiterLock.release(limiter);
        }
        // Records the sheet's size and dimension-area start, which getUserDefinedRowColSize and
        // cacheColumnsWidth read later.
        cacheSheetRowColInfo();
    }



    protected void showInContainerDesigner(boolean needRefresh) {
        // The designer panel lists the dimension kinds and the partitions; needRefresh is passed
        // through to the action.
        new TemplateDimInfoAction(this).buildTemplateDimPanel(needRefresh); // 显示维度种类、分析表分区
    }

    protected void rebuildPageView() {
        rebuildPageView(this.getTemplateModel());
    }

    /**
     * The designer runs no OLAP query here; it only re-caches the spread manager.
     */
    protected void refreshCellData(OlapQuerySync.ViewArea viewArea) {
        this.cacheSpreadManager();
    }

    /**
     * Builds the V2 spread manager with permission checks turned off and a one-sheet book named
     * after the template number. Sheet 0 is flagged so that cell styles are generated when the
     * book is built.
     */
    protected void initSpreadManager() {
        //初始化EbSpreadManager
        IEbSpreadManager ebSpreadManager = new EbSpreadManagerV2();//前升后不升的EbSpreadManager
        //设置是否需要校验权限
        ebSpreadManager.setNeedCheckPerm(false);
        //初始化模型对象
        ebSpreadManager.initModelObj(templateModel);
        //初始化Ebook
        IEBook ieBook = new EBook(new String[]{templateModel.getTemplateBaseInfo().getNumber()});
        ebSpreadManager.setEbook(ieBook);
        ieBook.getSheet(0).setStyleCell(true);//设置构建Ebook时，[子]需生成单元格样式

        //设置ebSpreadManager
        this.setEbSpreadManager(ebSpreadManager);
    }


    protected void rebuildSpreadReportView() {
        rebuildSpreadView(this.getTemplateModel());
    }


    /**
     * Adds no lock controllers, so the designer sheet gets no cell locking from this plugin.
     */
    @Override
    public void resolveSpreadLockController(List<ISpreadLockControl> spreadLockControls) {
    }

    /**
     * The lock context pairs the current spread manager with the current template model.
     */
    protected SpreadLockContext getSpreadContext() {
        return new SpreadLockContext(this.getSpreadManager(), this.getTemplateModel());
    }

    /**
     * Registers four style controllers in this order: metric styles, row/column sizes,
     * column-dimension centering and global alignment.
     */
    protected void resolveSpreadStyleController(List<ISpreadStyleControl> spreadStyleControls) {
        spreadStyleControls.add(new SheetMetricDimStyleController());//指标样式控制
        spreadStyleControls.add(new SheetRowColWidthController());//行列高宽控制
        spreadStyleControls.add(new ColDimCenterController());//列维度居中样式控制
        spreadStyleControls.add(new AlignAndFontController());//全局对齐样式控制
    }

    @Override
    protected void beforeSetSpreadJson() {
        super.beforeSetSpreadJson();
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKeyString = evt.getItemKey();
        // Toolbar dispatch. The formula, report-section and mobile-setting actions refuse to run
        // while the page holds changes that have not been applied by an update.
        switch (itemKeyString) {
            case "btn_save":
                this.save();
                break;
            case "btn_displaysetting":
                this.showMetricStyleForm();
                break;
            case "refresh":
                this.refresh();
                break;
            case "btn_weavedesc":
                openWeaveDescPage();
                break;
            case "btn_formula":
                if(checkTempaleIsRefresh()){
                    return;
                }
                // Opens the formula page for the current selection; the last argument is false.
                TemplateFormulaUtil.getInstance().showFormulaPage2(this, getSpreadSelector(), getTemplateModel(), false);
                break;
            case "btn_rptsection":
                if(checkTempaleIsRefresh()){
                    return;
                }
                AnalyseReportUtil.getInstance().openRptSectionForm4BgTemp(this.getTemplateModel(),this.getView());
                break;
            case "btn_mobrptsetting":
                if(checkTempaleIsRefresh()){
                    return;
                }
                mobrptsetting();
                break;
                // ------ begin------ 高级版分区操作 ------------
            case "btn_addrowpart":
                new TemplateDimInfoAction(this).addRowColPart(true);
                break;
            case "btn_addcolpart":
                new TemplateDimInfoAction(this).addRowColPart(false);
                break;
            case "setproperty_row":
                new TemplateDimInfoAction(this).setDimProperty("row");
                break;
            case "setproperty_col":
                new TemplateDimInfoAction(this).setDimProperty("col");
                break;
            case "setfilterdim_row":
            // Both filter keys share one handler that does not receive the key. The hide,
            // system-variable and read-only handlers do receive the key so they can tell the area
            // apart.
            case "setfilterdim_col":
                new TemplateDimInfoAction(this).setFilterDimension();
                break;
            case "hiddendim_page":
            case "hiddendim_row":
            case "hiddendim_col":
                new TemplateDimInfoAction(this).hideDimension(itemKeyString);
                break;
            case "setsyscurvar_col":
            case "setsyscurvar_row":
                new TemplateDimInfoAction(this).setSysCurVar(itemKeyString);
                break;
            case "setreadonly_col":
            case "setreadonly_row":
                new TemplateDimInfoAction(this).setReadOnlyMem(itemKeyString);
                break;
            default:
                break;
        }
    }


    private boolean checkTempaleIsRefresh() {
        // Returns true, and shows a tip, when the data model is dirty or partChange is cached.
        // rebuildPage clears partChange after a successful update and refreshFront clears the
        // dirty flag, so any blocked action works again after an update.
        boolean ischange = this.getModel().getDataChanged();
        String partChange = getPageCache().get("partChange");
        if(ischange || StringUtils.isNotEmpty(partChange)){
            this.getView().showTipNotification(ResManager.loadKDString("请先更新模板后再操作。", "DynamicTemplateProcess2_2", "epm-eb-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    private void mobrptsetting() {
        // Returns without opening a second copy when the mobile settings child page already
        // exists.
        if(hasMutexPageOpen(EB_MOBREPORTSETTING)){
            return;
        }
        onClickMobReportSetting();
    }

    private void refresh() {
        //重新加载缓存的模板，保证操作获取到的模板为最新版本，防止覆盖
        refreshTemplateModel();
        updateDimProperty();
        refreshSpread();
    }

    private void save() {
        canDoOperation("btn_save");
        checkPropertyExist();
        // Save stops with a short tip when the panel style differs from the stored style scheme,
        // so the style has to be updated before saving.
        if(!checkStyleIsChange()){
            this.getView().showTipNotification(ResManager.loadKDString("样式已改变，请更新样式，否则样式将会丢失。", "DynamicTemplateProcess2_14", "epm-eb-formplugin", new Object[0]), 1000);
            return;
        }
        // Changed properties whose names end in _btn, _size, _color or _show_name are style-panel
        // fields and are removed here. If none remain, the dirty flag is cleared so the later
        // refresh check does not block a save caused only by style edits. The size check casts the
        // iterable to ArrayList.
        Iterable<IDataEntityProperty> bizChangedProperties = this.getModel().getDataEntity().getDataEntityState().getBizChangedProperties();
        Iterator<IDataEntityProperty> iterator = bizChangedProperties.iterator();
        while (iterator.hasNext()) {
            IDataEntityProperty next = iterator.next();
            if (next.getName().endsWith("_btn") || next.getName().endsWith("_size") || next.getName().endsWith("_color") || next.getName()
                    .endsWith("_show_name")) {
                iterator.remove();
            }
        }
        if (((ArrayList<?>) bizChangedProperties).size() == 0) {
            this.getModel().setDataChanged(false);
        }
        Long templateIdLong = this.getTemplateModel().getTemplateBaseInfo().getId();
        // Marks the operation for main/sub model control, using the btn_save type that
        // getControlTypeMap registers with the template number and id.
        this.updateSubSign("btn_save", this.getTemplateModel().getTemplateBaseInfo().getNumber(), Sets.newHashSet(new Long[]{templateIdLong}));
        TemplateInteractAction templateInteractAction = new TemplateInteractAction(this);
        // Reads base info from the form panel. The number and the name are each checked for
        // uniqueness within the model, excluding this template's own id.
        BgTemplate bgTemplate = templateInteractAction.panelToBgTemplate();
        TemplateService templateService = TemplateService.getInstance();
        templateService.checkNumberUnique(templateIdLong, bgTemplate.getModelID(), bgTemplate.getNumber());
        templateService.checkNameUnique(templateIdLong, bgTemplate.getModelID(), bgTemplate.getName());
        // The refresh check runs after the uniqueness checks; when it blocks, nothing is cached or
        // saved.
        if(checkTempaleIsRefresh()){
            return;
        }
        // Base info is set on the model and cached before actionSave. The asynchronous size
        // callbacks that end in saveTemplateToDb rebuild their state from the page cache.
        ITemplateModel templateModel = this.getTemplateModel();
        templateModel.setTemplateBaseInfo(bgTemplate);
        this.cacheTemplateModel();
        actionSave(); //点击保存执行的事件
    }

    /**
     * 判断页面样式与后台样式是否一致
     * @return
     */
    public boolean checkStyleIsChange() {
        // Returns true when the panel yields no style or no stored scheme is found, or when both
        // are equal. It returns false only when a stored scheme exists and differs from the panel.
        // The style_scheme field is expected to be filled.
        TemplateInteractAction templateInteractAction = new TemplateInteractAction(this);
        TemplateStylePojo templateStylePojo = templateInteractAction.panelToTemplateStylePojo();
        if(templateStylePojo == null){
           return true;
        }
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("style_scheme");
        Long defaultStyleIdLong = dynamicObject.getLong("id");
        TemplateStylePojo byIdTemplateStylePojo = TemplateProcessHelper.getByIdTemplateStylePojo(defaultStyleIdLong);
        if(byIdTemplateStylePojo != null && !byIdTemplateStylePojo.equals(templateStylePojo)){
            return false;
        }
        return true;
    }

    /**
     * 校验已选属性是否存在
     */
    private void checkPropertyExist() {
        // Nothing to check when no dimension property has been selected. Otherwise the cached JSON
        // list of property maps is passed to DimPropertyHelper for this model.
        String f7SelectedStr = getPageCache().get("CacheDimPropertySelected");
        if (StringUtils.isEmpty(f7SelectedStr)) {
            return;
        }
        List<Map<String, String>> f7items = (List<Map<String, String>>) SerializationUtils.fromJsonString(f7SelectedStr, List.class);
        DimPropertyHelper.checkPropertyIsExist(this.getModelId(), f7items);
    }

    /**
     * 移动端显示设置
     */
    private void onClickMobReportSetting() {
        // The child page id is this page's id plus the form id, which matches what
        // hasMutexPageOpen looks for. No close callback is set.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(EB_MOBREPORTSETTING);
        formShowParameter.setPageId(this.getView().getPageId() + EB_MOBREPORTSETTING);
        formShowParameter.setParentPageId(this.getView().getPageId());

        formShowParameter.setCustomParam("template_id", this.getTemplateModel().getTemplateBaseInfo().getId() + "");
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        formShowParameter.setCustomParam("KEY_BUSMODEL_ID", this.getTemplateModel().getTemplateBaseInfo().getBizModel());
        formShowParameter.setCustomParam("DATASETID", this.getTemplateModel().getTemplateBaseInfo().getDatasetID());
        // The cached TemplateModel JSON is preferred over the show parameter. If neither exists, a
        // tip is shown and the page is not opened.
        if (this.getPageCache().get("TemplateModel") != null) {
            formShowParameter.setCustomParam("TemplateModel", this.getPageCache().get("TemplateModel"));
        } else {
            if (this.getView().getFormShowParameter().getCustomParam("TemplateModel") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请设置预算模板。", "MobReportSettingPlugin_16", "epm-eb-formplugin", new Object[]{}));
                return;
            }
            formShowParameter.setCustomParam("TemplateModel", this.getView().getFormShowParameter().getCustomParam("TemplateModel"));
        }

        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        this.getView().showForm(formShowParameter);
    }

    private ISheet getSheetCellDimMems(SpreadSelector selector) {
        // Builds a detached sheet that mirrors the selection from (0,0). For example, a selection
        // of rows 3–4 and columns 2–3 fills ECells (0,0) to (1,1). A cell gets content only when
        // both its row and its column partition members are found.
        ISheet sheet = new ESheet();
        ITemplateModel templateModel = getTemplateModel();
        String[] orderedDimNumbers = templateModel.getRowcolDims().toArray(new String[0]);
        int row = selector.getStartRow();
        int rowIndex = 0;
        while (row <= selector.getEndRow()) {
            int col = selector.getStartCol();
            int colIndex = 0;
            while (col <= selector.getEndCol()) {
                Map<String, CellDimMember> rowDimMems = this.getSpreadManager().getRowpartitionDimMemsByRow(row);
                Map<String, CellDimMember> colDimMems = this.getSpreadManager().getColpartitionDimMemsByCol(col);
                if (rowDimMems != null && rowDimMems.size() != 0 && colDimMems != null && colDimMems.size() != 0) {
                    HashMap<String, String> memNumbers = new HashMap<>(16);
                    // Row members are written first and column members second, so a dimension
                    // present in both keeps the column member. Property members are skipped. Each
                    // member first passes the system-variable check, which may throw.
                    rowDimMems.forEach((k, v) -> {
                        this.checkMemberISSysCur(k, v, "r", templateModel.getPartitionSetting().getRowPartition());
                        if (!v.isProperty()) {
                            memNumbers.put(k, v.getDimMemberNumber());
                        }
                    });
                    colDimMems.forEach((k, v) -> {
                        this.checkMemberISSysCur(k, v, "c", templateModel.getPartitionSetting().getColPartition());
                        if (!v.isProperty()) {
                            memNumbers.put(k, v.getDimMemberNumber());
                        }
                    });
                    // Each cell keeps the raw dimension-to-member map under memNumbers, and its
                    // value is the display text built in the order of the template's row/column
                    // dimensions.
                    ECell eCell = sheet.getECell(rowIndex, colIndex);
                    eCell.setUserObject("memNumbers", memNumbers);
                    eCell.setValue(MobReportHelper.getMemberDisplay(getModelCacheHelper(),orderedDimNumbers, memNumbers, getTemplateModel().getTemplateBaseInfo().getBizModel()));
                }
                col++;
                colIndex++;
            }
            row++;
            rowIndex++;
        }
        return sheet;
    }

    private void checkMemberISSysCur(String k, CellDimMember v, String c2, List<RowColPartition> colPartition) {
        // Applies only to the Entity dimension when its member is @SYS_CUR. Removing the area
        // letter from the partition value leaves the partition index; for example, a partition
        // value of r1 with prefix r gives index 1.
        if (SysDimensionEnum.Entity.getNumber().equals(k) && "@SYS_CUR".equals(v.getDimMemberNumber())) {
            String partition = v.getPartition();
            String c = partition.replace(c2, "");
            if (StringUtils.isNotEmpty(c)) {
                Integer index = Integer.valueOf(c);
                RowColPartition rowColPartition = colPartition.get(index);
                Optional<IRowColDimensionEntry> first = rowColPartition.getRowColDimensionEntries().stream().filter(x -> x.getDimension().getNumber().equals(k)).findFirst();
                if (first.isPresent()) {
                    IRowColDimensionEntry rowColDimensionEntry = first.get();
                    List<IDimensionMember> members = rowColDimensionEntry.getMembers();
                    // Throws, and stops the mobile-settings preview, when that partition's Entity
                    // entry has any member whose type equals the SysVar category index.
                    if (CollectionUtils.isNotEmpty(members) && members.stream().anyMatch(s -> s.getType().compareTo(RangeF7PropertyCataEnum.SysVar.getIndex()) == 0)) {
                        throw new KDBizException(ResManager.loadKDString("当前选中单元格设置了系统变量，不允许进行设置移动报表设置。", "DynamicTemplateProcess2_16", "epm-eb-formplugin", new Object[0]));
                    }
                }
            }
        }
    }

    protected void actionSave() {
        // checkMember returns true when the mobile settings conflict and it has already shown a
        // tip; only otherwise does the size round trip that ends in saveTemplateToDb start.
        if(!checkMember()){
            getUserDefinedRowColSize();
        }
        // The snapshots are refreshed whether or not the save went ahead, so the next check
        // compares against the members as they are now.
        this.getView().getPageCache().put("rowcoldims", SerializationUtils.serializeToBase64(getTemplateModel().getRowcolDims()));
        getView().getPageCache().put("members", SerializationUtils.serializeToBase64(dealWithMember()));
    }

    //判断成员是否发生改变true存在改变
    private Boolean checkMember() {
        //页面是否改变
        Boolean isPageChanged = false;
        //页面改变之后的数据
        Map<String, Collection<String>> collectionMap = dealWithMember();
        //此刻页面加载的数据
        Map<String, Collection<String>> cachedCollectionMap = (Map<String, Collection<String>>) SerializationUtils.deSerializeFromBase64(getPageCache().get("members"));
        // Row/column dimensions count as changed when the count differs or a current dimension is
        // missing from the snapshot. The comparison is skipped when either list is empty.
        List<String> rowcolDims = getTemplateModel().getRowcolDims();
        List<String> cachedrowcolDims = (List<String>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("rowcoldims"));
        if (CollectionUtils.isNotEmpty(rowcolDims) && CollectionUtils.isNotEmpty(cachedrowcolDims)) {
            if (rowcolDims.size() != cachedrowcolDims.size()) {
                //行去维度发生改变
                isPageChanged = true;
            }
            for (String rowcolDim : rowcolDims) {
                if (!cachedrowcolDims.contains(rowcolDim)) {
                    isPageChanged = true;
                }
            }
        }

        // Member maps are compared per dimension in the same way: a different size, a missing key
        // or a missing member marks the page as changed. The comparison is skipped when either map
        // is empty.
        if (!collectionMap.isEmpty() && !cachedCollectionMap.isEmpty()) {
            if (collectionMap.size() != cachedCollectionMap.size()) {
                isPageChanged = true;
            }
            for (Map.Entry<String, Collection<String>> collectionEntry : collectionMap.entrySet()) {
                String key = collectionEntry.getKey();
                if (cachedCollectionMap.containsKey(key)) {
                    Collection<String> value = collectionEntry.getValue();
                    Collection<String> cachedValue = cachedCollectionMap.get(key);
                    if (value.size() != cachedValue.size()) {
                        isPageChanged = true;
                    }
                    for (String dim : value) {
                        if (!cachedValue.contains(dim)) {
                            isPageChanged = true;
                        }
                    }
                } else {
                    isPageChanged = true;
                }
            }
        }
        // Source of the mobile configuration: the page-cache string if present, where the value
        // clear means the user cleared it. Otherwise the stored eb_mobreportconfig row is
        // Base64-decoded, GZIP-decompressed and parsed as JSON.
        MobReportDisplayConfig mobReportDisplayConfig = null;
        String mobReportDisplayConfigStr = this.getView().getPageCache().get("MobReportDisplayConfig");
        if (StringUtils.isEmpty(mobReportDisplayConfigStr)) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_mobreportconfig", "mobconfig", new QFilter[]{new QFilter("template", "=", this.getTemplateModel().getTemplateBaseInfo().getId())});
            if (dynamicObject != null && kd.bos.util.StringUtils.isNotEmpty(dynamicObject.getString("mobconfig"))) {
                String mobconfigStr = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(dynamicObject.getString("mobconfig"))));
                if(kd.bos.util.StringUtils.isNotEmpty(mobconfigStr)){
                    mobReportDisplayConfig = SerializationUtils.fromJsonString(mobconfigStr, MobReportDisplayConfig.class);
                }
            }
        } else {
            if(!"clear".equals(mobReportDisplayConfigStr)){
                mobReportDisplayConfig = SerializationUtils.fromJsonString(mobReportDisplayConfigStr, MobReportDisplayConfig.class);
            }
        }
        // Every dimension in the mobile configuration must exist in the template and contain all
        // of its members, or save is blocked. Example: config Account [A1, A2] against template
        // Account [A1]; removeAll leaves [A2] in the config's own collection, and the tip lists
        // A2.
        if (mobReportDisplayConfig != null) {
            this.getPageCache().put("MobReportDisplayConfig", SerializationUtils.toJsonString(mobReportDisplayConfig));
            Map<String, Collection<String>> mobMap = mobReportDisplayConfig.retrieveQuoteMembers();
            Map<String, Collection<String>> tempMap = dealWithMember();
            for (Map.Entry<String, Collection<String>> stringCollectionEntry : mobMap.entrySet()) {

                Collection<String> members = tempMap.get(stringCollectionEntry.getKey());
                if(members == null){
                    this.getView().showTipNotification(ResManager.loadKDString("维度组合发生变化，请同步修改移动端显示设置后保存。", "MobReportSettingPlugin_13", "epm-eb-formplugin", new Object[]{}));
                    return true;
                }
                if (!members.containsAll(stringCollectionEntry.getValue())) {
                    Collection<String> value = stringCollectionEntry.getValue();
                    value.removeAll(members);
                    this.getView().showTipNotification(ResManager.loadResFormat("移动设置中成员：“%s”不在模板范围内，请修改后保存。", "MobReportSettingPlugin_18", "epm-eb-formplugin", new Object[]{String.join(",", value)}));
                    return true;
                }
            }
            // A page change that keeps the mobile members valid only produces a reminder tip and
            // does not block.
            if (isPageChanged) {
                this.getView().showTipNotification(ResManager.loadKDString("请注意同步修改移动端显示设置。", "MobReportSettingPlugin_14", "epm-eb-formplugin", new Object[]{}));
            }
            return false;
        }
        return false;
    }

    private Map<String, Collection<String>> dealWithMember(){
        // Starts from the quoted members, including children, for each dimension, then adds the
        // scope members that are not yet present. Members starting with @ are expanded through the
        // row and column partitions; other members are added unless marked excluded. The
        // collections inside the returned map are changed in place.
        Map<String, Collection<String>> tempMap = this.getTemplateModel().retrieveQuoteMembersWithChildren(this.getModelId(),null);
        Map<String, Collection<Member>> tempMemberMap = this.getTemplateModel().retrieveQuoteMembersWithScope();
        for (Map.Entry<String, Collection<String>> tempCollectionEntry : tempMap.entrySet()) {
            Collection<String> members = tempMap.get(tempCollectionEntry.getKey());
            Collection<Member> vmembers = tempMemberMap.get(tempCollectionEntry.getKey());
            if(vmembers != null){
                for (Member vmember : vmembers) {
                    if(!members.contains(vmember.getNumber()) && vmember.getNumber() != null){
                        if(vmember.getNumber().startsWith("@")){
                            // One set collects the expanded members across all column partitions
                            // and then all row partitions, so a later partition also re-adds what
                            // earlier ones found.
                            Set<kd.epm.eb.common.cache.impl.Member> memberSet = new HashSet<>(16);
                            for (RowColPartition rowColPartition : this.getTemplateModel().getPartitionSetting().getColPartition()) {
                                resolveVar(members, vmember, memberSet, rowColPartition);
                            }
                            for (RowColPartition rowColPartition : this.getTemplateModel().getPartitionSetting().getRowPartition()) {
                                resolveVar(members, vmember, memberSet, rowColPartition);
                            }
                        }else{
                            if(!vmember.isExclude()){
                                members.add(vmember.getNumber());
                            }
                        }
                    }
                }
            }
        }
        return tempMap;
    }

    private void resolveVar(Collection<String> members, Member vmember, Set<kd.epm.eb.common.cache.impl.Member> memberSet, RowColPartition rowColPartition) {
        // Matches partition entries by dimension number and then by the variable's member number.
        // TemplateVarUtil expands the variable into memberSet, and the numbers of those members
        // are added to the collection.
        for (IRowColDimensionEntry rowColDimensionEntry : rowColPartition.getRowColDimensionEntries()) {
            if(!rowColDimensionEntry.getDimension().getNumber().equals(vmember.getDimension().getNumber())){
                continue;
            }
            for (IDimensionMember member : rowColDimensionEntry.getMembers()) {
                if(!member.getNumber().equals(vmember.getNumber())){
                    continue;
                }
                Set<String> objects = new LinkedHashSet<>();
                TemplateVarUtil.addVar2DimLst(this.getModelId(), rowColDimensionEntry.getDimension(), member, memberSet, objects, null);
                if(CollectionUtils.isNotEmpty(memberSet)){
                    members.addAll(memberSet.stream().map(x -> x.getNumber()).collect(Collectors.toSet()));
                }
                if(CollectionUtils.isNotEmpty(memberSet)){
                    members.addAll(memberSet.stream().map(x -> x.getNumber()).collect(Collectors.toSet()));
                }
            }
        }
    }

    private void getUserDefinedRowColSize() {
        // A missing cache value gives 0, and with it an empty list. Example: sheetRows 3 and
        // sheetCols 2 give row indexes [0,1,2] and column indexes [0,1].
        int rows = NumberUtils.toInt(getPageCache().get("sheetRows"),0);
        int cols = NumberUtils.toInt(getPageCache().get("sheetCols"),0);
        List<Integer> rowheigths = new ArrayList<>(16);
        List<Integer> colwidths = new ArrayList<>(16);
        //回调获取 列表格宽度
        for (int i = 0; i < cols; i++) {
            colwidths.add(i);
        }
        //回调获取 行表格高度
        for (int i = 0; i < rows; i++) {
            rowheigths.add(i);
        }
        // The column index list waits in the page cache until cacheRowHeight asks for widths. The
        // row list goes to the client now, with cacheRowHeight as the callback method.
        getPageCache().put("cacheColumnsWidth", ObjectSerialUtil.toByteSerialized(colwidths));
        this.getspreadContainer().getRowsHeight(rowheigths, "cacheRowHeight");
    }



    // 缓存列宽
    public void cacheColumnsWidth(Object paras){
        // Client callback carrying infos entries of column index c and width w. A null or zero
        // width removes that column's stored width; any other value stores it under the index
        // string. Example: {c:4,w:120} stores key 4; {c:4,w:0} removes it. Existing widths are not
        // cleared first.
        logger.info("callPluginMethod:cacheColumnsWidth");
        try {
            if (paras == null) return;

            ITemplateModel templateModel = getTemplateModel();
            StyleInfo styleInfo = templateModel.getStyleInfo();
            if (styleInfo == null){
                styleInfo = new StyleInfo();
            }

            Map<String,Object> parasmap = (Map<String,Object>)Map.class.cast(paras);
            ArrayList<Map<String,Integer>> infos = (ArrayList<Map<String,Integer>>)parasmap.get("infos");
            for(Map<String,Integer> colwidth : infos) {
                Integer w = colwidth.get("w");
                if (w == null || w == 0){
                    styleInfo.getColWidths().remove(String.valueOf(colwidth.get("c")));
                }else {
                    styleInfo.putColWidth(String.valueOf(colwidth.get("c")), w);
                }
            }
            // A new StyleInfo created above is attached here, and the model is cached before the
            // next round trip.
            templateModel.setStyleInfo(styleInfo);
            cacheTemplateModel();
            // Picks the last step. After an update, refreshByUpdate sends the JSON to
            // getRangeStyleByRefresh and the flag is removed. Otherwise, a dimension area starting
            // at row and column 0 or lower saves straight away without outside info. In every
            // other case the JSON goes to getRangeStyle, which saves together with the styling
            // found outside the data area.
            String refreshByUpdate = this.getPageCache().get("refreshByUpdate");
            if (refreshByUpdate != null){
                this.getspreadContainer().getSpreadJson("getRangeStyleByRefresh");
                this.getPageCache().remove("refreshByUpdate");
            }else {
                int dimRowStart = NumberUtils.toInt(getPageCache().get("dimRowStart"),0);
                int dimColStart = NumberUtils.toInt(getPageCache().get("dimColStart"),0);
                if (dimColStart <= 0 && dimRowStart <= 0){
                    this.getspreadContainer().callbackAction("saveTemplateModel");
                }else {
                    this.getspreadContainer().getSpreadJson("getRangeStyle");
                }
            }
        }catch (Exception e){
            // Any failure is logged and rethrown as a KDBizException that carries only the
            // message.
            logger.error(e);
            throw new KDBizException(e.getMessage());
        }
    }

    // 缓存行高
    public void cacheRowHeight(Object paras){
        // Client callback carrying infos entries of row index r and height h. All stored heights
        // are cleared first, then only heights other than null, 0 and the default 20 are kept.
        // Example: h 20 is dropped and h 35 is stored under the row index. Finally it asks the
        // client for the widths cached by getUserDefinedRowColSize.
        logger.info("callPluginMethod:cacheRowHeight");
        try {
            if (paras == null) return;

            ITemplateModel templateModel = getTemplateModel();
            StyleInfo styleInfo = templateModel.getStyleInfo();
            if (styleInfo == null){
                styleInfo = new StyleInfo();
                templateModel.setStyleInfo(styleInfo);
            }

            Map<String,Object> parasmap = (Map<String,Object>)Map.class.cast(paras);
            ArrayList<Map<String,Integer>> infos = (ArrayList<Map<String,Integer>>)parasmap.get("infos");
            int defaultHeight = 20;

            styleInfo.getRowHeigths().clear();
            for(Map<String,Integer> info : infos) {
                Integer h = info.get("h");
                if (h != null && h != 0 && h != defaultHeight){
                    styleInfo.putRowHeigth(String.valueOf(info.get("r")), h);
                }
            }
            this.cacheTemplateModel();
            this.getspreadContainer().getColumnsWidth((List<Integer>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("cacheColumnsWidth")), "cacheColumnsWidth");
        }catch (Exception e){
            logger.error(e);
            throw new KDBizException(e.getMessage());
        }
    }

    @Override
    public String getSpreadKey() {
        return spreadKey;
    }

    protected List<ContextMenuItemsEnum> getHideContextMenuItems() {
        // Hides menu entries that change the sheet's structure or content: inserting and deleting
        // rows, columns and sheets, comments, rich text, hiding and unhiding, sorting, slicers and
        // cell format.
        return Lists.newArrayList(ContextMenuItemsEnum.CLEARCONTENTS,
                ContextMenuItemsEnum.INSERTROWS, ContextMenuItemsEnum.INSERTCOLUMNS,
                ContextMenuItemsEnum.INSERTROWMANY, ContextMenuItemsEnum.INSERTCOLUMNMANY,
                ContextMenuItemsEnum.DELETEROWS, ContextMenuItemsEnum.DELETECOLUMNS,
                ContextMenuItemsEnum.INSERTSHEET, ContextMenuItemsEnum.DELETESHEET,ContextMenuItemsEnum.SORT,
                ContextMenuItemsEnum.SLICERSORTASCEND,ContextMenuItemsEnum.SLICERSORTDESCEND,
                ContextMenuItemsEnum.INSERTCOMMENT,ContextMenuItemsEnum.RICHTEXT,ContextMenuItemsEnum.EDITCOMMENT,
                ContextMenuItemsEnum.DELETECOMMENT,ContextMenuItemsEnum.TOGGLECOMMENT,
                ContextMenuItemsEnum.HIDEROWS, ContextMenuItemsEnum.UNHIDEROWS,
                ContextMenuItemsEnum.HIDECOLUMNS, ContextMenuItemsEnum.UNHIDECOLUMNS,
                ContextMenuItemsEnum.HIDESHEET, ContextMenuItemsEnum.UNHIDESHEET,
                ContextMenuItemsEnum.REMOVESLICER,ContextMenuItemsEnum.INSERTROWORCOLUMNS,ContextMenuItemsEnum.CELLSFORMAT);
    }

    protected List<ToolBarItemsEnum> getHideToolBarItems() {
        // Hides cell locking, row/column insertion, view switching and file upload from the
        // toolbar.
        return Lists.newArrayList(ToolBarItemsEnum.LOCKCELLS, ToolBarItemsEnum.INSERTROWANDCOL, ToolBarItemsEnum.SWITCHVIEW, ToolBarItemsEnum.UPLOADFILE);
    }


    protected List<Integer> getHideMetricRowIndex() {
        // Returns a one-element list holding the manager's metric row index, or null when the
        // manager reports none. The column variant below works the same way.
        Integer metricRowIndex = this.getSpreadManager().getMetricRowIndex();
        if (metricRowIndex != null) {
            List<Integer> indexList = new ArrayList<Integer>(1);
            indexList.add(metricRowIndex);
            return indexList;
        }
        return null;
    }

    protected List<Integer> getHideMetricColIndex() {
        Integer metricColIndex = this.getSpreadManager().getMetricColIndex();
        if (metricColIndex != null) {
            List<Integer> indexList = new ArrayList<Integer>(1);
            indexList.add(metricColIndex);
            return indexList;
        }
        return null;
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionIdString =  closedCallBackEvent.getActionId();
        switch (actionIdString) {
            // The metric style dialog returns a Base64-serialized map. Its metricCellStyleInfos
            // and defaultShowSetting are stored on the model; defaultShowSetting must be an
            // Integer. A null return leaves the model untouched.
            case EB_METRICCELLSTYLE:
                Object obj = closedCallBackEvent.getReturnData();
                if(obj != null){
                    Map<String, Object> map = (Map<String, Object>) SerializationUtils.deSerializeFromBase64((String) obj);
                    Object metricCellStyleInfos = map.get("metricCellStyleInfos");
                    Object dimMemDefaultShowSetting = map.get("defaultShowSetting");
                    getTemplateModel().setMetricCellStyleInfo((List) metricCellStyleInfos);
                    getTemplateModel().getTemplateBaseInfo().setDimMemDefaultDisplayType((Integer) dimMemDefaultShowSetting);
                    this.cacheTemplateModel();
                }
                break;
            // The formula dialog returns a map. The formula dimension map is taken from the model
            // before the handler changes it.
            case "setFormula":
                Object retObj = closedCallBackEvent.getReturnData();
                if (retObj instanceof Map) {
                    Map<String, String> formulaDimMap = TemplateFormulaUtil.getInstance().getFormulaDimMap(getTemplateModel());
                    handleCellFormulaReturnValue((Map<String, String>) retObj, formulaDimMap);
                    this.cacheTemplateModel();
                }
                break;
            // An empty selection clears the relation field and re-reads base info from the panel.
            // Otherwise the ids are validated against the model and business model, which may
            // throw, and then written to the field and into base info.
            case "select_dimrelation":
                if (closedCallBackEvent.getReturnData() instanceof ListSelectedRowCollection) {
                    ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                    if (returnData.size() == 0) {
                        this.getModel().setValue("template_dimrelation_info", null);
                        BgTemplate bgTemplate = new TemplateInteractAction(this).panelToBgTemplate();
                        getTemplateModel().setTemplateBaseInfo(bgTemplate);
                        this.cacheTemplateModel();
                        return;
                    }
                    List<Long> ids = returnData.stream().map(e -> (Long) e.getPrimaryKeyValue()).collect(Collectors.toList());
                    Long modelIdLong = getTemplateModel().getTemplateBaseInfo().getModelID();
                    Long businessmodelIdLong = TemplateService.getInstance().getBusinessmodelIdLong((DynamicObject) this.getModel().getValue("template_dataset"));
                    TemplateService.getInstance().checkSelectedDimrelation(ids, modelIdLong, businessmodelIdLong);
                    this.getModel().setValue("template_dimrelation_info", ids.toArray(new Long[0]));
                    BgTemplate bgTemplate = new TemplateInteractAction(this).panelToBgTemplate();
                    getTemplateModel().setTemplateBaseInfo(bgTemplate);
                    this.cacheTemplateModel();
                }

                break;
            // After a save-as, isLoad suppresses the success message of the value-area refresh
            // that follows.
            case "scheme_name_close_callback":
                new TemplateInteractAction(this).schemeNameCloseCallback(closedCallBackEvent);
                dontShowTip();
                this.refreshValueArea();
                break;
            case "propertySetting":
                new TemplateDimInfoAction(this).propertySettingCallBack(closedCallBackEvent);
                break;
            case "callback_setfilterdim":
                new TemplateDimInfoAction(this).closeCallBackBySetFilterDim(closedCallBackEvent);
                break;
            case "HIDE_DIMENSION_CLOSE_CALL_BACK":
                new TemplateDimInfoAction(this).closeCallBackByHideDimension(closedCallBackEvent);
                break;
            case "templateModelF7":
                new TemplateDimInfoAction(this).closeCallBackTemplateF7(closedCallBackEvent);
                break;
            // This id belongs to the rename dialog opened by templateRenameBtn.
            case "scheme_saveas_close_callback":
                new TemplateInteractAction(this).schemeNamesaveSaseCloseCallback(closedCallBackEvent);
                this.refreshValueArea();
                break;
            case "callback_set_syscurvar_dim":
                new TemplateDimInfoAction(this).closeCallBackBySetSysCurVarDim(closedCallBackEvent);
                break;
            case "callback_set_readonly_mem":
                new TemplateDimInfoAction(this).closeCallBackBySetReadOnlyMem(closedCallBackEvent);
                break;
            default:
                break;
        }
    }

    /**
     * 重置是否显示提示
     */
    private void dontShowTip() {
        // Sets a one-shot flag; afterRefreshSpread removes it and skips its success notification
        // when it finds it.
        getPageCache().put("isLoad", "true");
    }

    /**
     * 处理单元格公式返回值
     *
     * @param formulaMap
     */
    private void handleCellFormulaReturnValue(Map<String, String> formulaMap, Map<String, String> formulaDimMap) {
        // The returned formulas are applied to the spreadsheet and to the model's formula map.
        // Only afterwards is the serialized setting pojo taken out of the returned map and pushed
        // into the page cache; the pojo must be present.
        TemplateFormulaUtil.getInstance().handleCellFormulaReturnValue(getSpreadSelector(), this.getspreadContainer(), this.getTemplateModel().getFormulaMap(), formulaMap, formulaDimMap);
        //更新分区值设置上下文缓存
        TemplateFormulaSettingReturnPojo templateFormulaSettingReturnPojo = (TemplateFormulaSettingReturnPojo) SerializationUtils.deSerializeFromBase64(formulaMap.remove("templateFormulaSettingReturnPojo"));
        TemplateFormulaSettingHelper.updateTemplateFormulaSettingContextCache(getPageCache(), templateFormulaSettingReturnPojo);
        //同时删除分区值
        if(Boolean.TRUE.equals(templateFormulaSettingReturnPojo.getClearBoolean())){
            TemplateFormulaSettingOpenPojo templateFormulaSettingOpenPojo = templateFormulaSettingReturnPojo.getTemplateFormulaSettingOpenPojo();
            if (templateFormulaSettingOpenPojo != null && templateFormulaSettingOpenPojo.getRectString() != null
                    && templateFormulaSettingOpenPojo.getRectString().contains(":")) {
                String rectString = templateFormulaSettingOpenPojo.getRectString();
                Point point = ExcelUtils.pos2Point(rectString.split(":")[0]);
                ECell cell = new ECell();
                cell.setCol(point.x);
                cell.setRow(point.y);
                CellValueEvent cellValueEvent = new CellValueEvent(null,null,cell);
                ITemplateModel templateModel = getTemplateModel();
                new TemplateMultiLangHelper(templateModel.getModelId(), templateModel, getView()).updateCellContent(cellValueEvent);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The parent list is refreshed first. If ISDATACHANGED is set and close was not confirmed,
        // closing is cancelled and a confirm dialog appears. Answering Yes sets isClose and closes
        // again, which takes the else branch and releases the template lock.
        super.beforeClosed(e);
        // 处理关闭
        refreshEbTemplateListView();
        //释放锁
        if (getPageCache().get("isClose") == null && getPageCache().get(ISDATACHANGED) != null) {
            getView().showConfirm(ResManager.loadKDString("分区已改变但未保存，确认退出？", "DynamicTemplateProcess_1", "epm-eb-formplugin", new Object[]{}), MessageBoxOptions.OKCancel,new ConfirmCallBackListener("isClose"));
            e.setCancel(true);
        } else {
            unlockReport();
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent m) {
        super.confirmCallBack(m);
        // Dispatches confirm results: confirmed close, style-scheme delete, style-scheme save, and
        // formula clearing whose callback id begins with clearFormular_entityPageView.
        String key = m.getCallBackId();
        if ("isClose".equals(key)) {
            if (m.getResultValue().equals(MessageBoxResult.Yes.name())) {
                this.getPageCache().put("isClose", "true");
                this.getView().close();
            }
        } else if("template_delete_btn".equals(key)){
            // Deletes the selected scheme, logs the operation with its number, and loads the
            // model's first scheme back into the panel.
            if (m.getResultValue().equals(MessageBoxResult.Yes.name())) {
                DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("style_scheme");
                Long templateStyleIdLong = dynamicObject.getLong("id");
                TemplateInteractAction templateInteractAction = new TemplateInteractAction(this);
                templateInteractAction.deleteTemplateStylePojo(templateStyleIdLong, this.getModelId());
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DynamicTemplateProcess_24", "epm-eb-formplugin", new Object[]{}));
                MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("样式方案删除", "DynamicTemplateProcess2_7", "epm-eb-formplugin");
                MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("删除样式方案%1$s", "DynamicTemplateProcess2_8",  "epm-eb-formplugin");
                OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), "delete", "delete", opNameBridge, opDescBridge,
                        new String[]{dynamicObject.getString("number")});
                templateInteractAction.firstBgTemplateStyleToPanel(this.getModelId());
            }
        }else if("template_save_btn".equals(key)){
            if (m.getResultValue().equals(MessageBoxResult.Yes.name())) {
                this.saveTemplatStyle();
            }
        }else if(key.startsWith("clearFormular_entityPageView")){
            handleFormulaChangeConfirm(m,key);
        }
    }

    private void handleFormulaChangeConfirm(MessageBoxClosedEvent m, String key) {
        // The key has the form prefix!dimNumber. For the Entity dimension the formula type is
        // ENTITY_PAGEVIEW; any other dimension uses its own number as the type. Every cell formula
        // of that type is cleared from the spreadsheet and the map, the dimension's setting is
        // cleared, and the model is cached.
        if (MessageBoxResult.Yes.equals(m.getResult())) {
            //prefix!dimNumber
            String[] arr = key.split("!");
            String prefix = arr[0];
            String dimNumber = arr[1];
            String type = dimNumber;
            if(SysDimensionEnum.Entity.getNumber().equals(dimNumber)){
                type = FormulaTypeEnum.ENTITY_PAGEVIEW.getNumber();
            }
            //清除含有该类型的单元格公式
            Map<String, Map<String, String>> formulaMap = getTemplateModel().getFormulaMap();
            Set<String> clearFormulas = new HashSet<>(16);
            Iterator<Map.Entry<String, Map<String, String>>> iterator = formulaMap.entrySet().iterator();
            while (iterator.hasNext()){
                Map.Entry<String, Map<String, String>> entry = iterator.next();
                Map<String, String> map = entry.getValue();
                if(type.equals(map.get("formulaType"))){
                    clearFormulas.add(entry.getKey());
                }
            }
            TemplateFormulaUtil.getInstance().clearFormulas(this.getspreadContainer(),formulaMap,clearFormulas);
            new TemplateDimInfoAction(this).clearFormula(prefix, dimNumber);
            this.cacheTemplateModel();
        }
    }

    private void refreshEbTemplateListView() {
        // Resets the parent view whose id was passed as the parentpageid parameter.
        CloseCallBackUtil.reSetParentView(this.getView(), (String) this.getView().getFormShowParameter().getCustomParam("parentpageid"));
    }

    protected void rebuildSpreadView(ITemplateModel templateModel) {
        // The report manager is rebuilt only when there is at least one row and one column
        // partition. If building throws a KDBizException, the error is shown and indenting and
        // re-registering the manager are skipped.
        if (templateModel.getPartitionSetting() != null && templateModel.getPartitionSetting().getRowPartition().size() > 0
                && templateModel.getPartitionSetting().getColPartition().size() > 0) {
            setCacheVar(templateModel, SpreadTypeEnum.SPREADTYPE_VIEW.getIndex());
            try {
                this.getSpreadManager().buildReportManager(templateModel);
            } catch (KDBizException e) {
                logger.error(e);
                this.getView().showErrorNotification(e.getMessage());
                return;
            }
        }
        this.dealCellsIndent(this.getSpreadManager());
        this.setEbSpreadManager(this.getSpreadManager());
    }



    protected void rebuildPageView(ITemplateModel templateModel) {
        // Draws the page-view panel with locked pages and without permission checks.
        PageViewPanelDraw pageViewPanelDraw = new PageViewPanelDraw(getView(), templateModel, this.getSpreadManager());
        pageViewPanelDraw.setNeedlockpage(true);
        pageViewPanelDraw.setNeedCheckPerm(false);
        pageViewPanelDraw.build();
    }

    private String getOutSideInfo(Map params ) {
        // The data parameter is the compressed spread serialization. It is decompressed and
        // parsed, then the spans and styles outside the dimension area are extracted using the
        // sheet's dimension start and real size. The result is empty when there is no manager or
        // nothing outside; otherwise it is the Base64-serialized info map.
        String spreadserial = params.get("data") + "";
        // 取边框样式
        String outSideInfo = "";
        try {
            // 转换为json字符串
            String unCompressSpreadJson = DataAndJsonTranslator.unCompressSpreadJson(spreadserial, SpreadConfigUtils.getTemplateStyleCellSize());
            JSONObject jsonObject = DataAndJsonTranslator.fromSpreadJsonIsNoCompress(unCompressSpreadJson, SpreadConfigUtils.getTemplateStyleCellSize());
            IEbSpreadManager spreadManager = this.getSpreadManager();
            if(spreadManager == null){
                return "";
            }
            ISheet sheet = spreadManager.getEbook().getSheet(0);
            Map<String, Object> outsideDataAreaInfo = DataAndJsonTranslator.getOutsideDataAreaInfo(jsonObject , sheet.getDimRowStart(), sheet.getDimColStart(), sheet.getRealMaxRows(), sheet.getRealMaxCols());
            JSONArray spans = (JSONArray) outsideDataAreaInfo.get("spans");
            Map style = (Map)outsideDataAreaInfo.get("style");
            if((spans == null || spans.size() == 0) && (style == null || style.isEmpty())){
                return "";
            }else{
                //保存相关json
                outSideInfo = SerializationUtils.serializeToBase64(outsideDataAreaInfo);
            }
        }catch (KDBizException e){
            String message = e.getMessage();
            String dynamicTemplateProcess2_1 = ResManager.loadKDString("报表样式保存失败,", "DynamicTemplateProcess2_1", "epm-eb-formplugin", new Object[]{});
            this.getView().showTipNotification(dynamicTemplateProcess2_1 + message, 10000);
            logger.error(e);
            spreadserial = null;
        }
        return outSideInfo;
    }

    public void getRangeStyleByRefresh(Object params ){
        // Path after an update: the outside info goes to or is removed from the page cache instead
        // of the database, and then refreshFront redraws.
        String outSideInfo = getOutSideInfo((Map)params);
        if(StringUtils.isNotEmpty(outSideInfo)){
            getPageCache().put("outsideinfo", outSideInfo);
        }else{
            getPageCache().remove("outsideinfo");
        }
        refreshFront();
    }

    public void getRangeStyle(Object params ){
        // Path after a save: the extracted outside info is written along with the template.
        String outSideInfo = getOutSideInfo((Map)params);
        saveTemplateToDb(outSideInfo);
    }

    //保存模板到数据库
    public void saveTemplateModel(Object paras ){
        // Client callback for a dimension area starting at the origin. Saving with null makes
        // updateOutSideInfo delete existing export info and write none.
        saveTemplateToDb(null);
    }

    public void saveTemplateToDb(String outSide){
        try {
            logger.info("callPluginMethod:saveTemplateModel");
            // Stays 0 if a check returns early. Once a branch is taken it holds the template id
            // used by the follow-up saves.
            Long tempId = 0L;
            BgTemplate bgTemplate = null;
            // Base info comes from the page cache when present, otherwise from the show parameter;
            // both hold serialized bytes as a string.
            if(this.getPageCache().get("bgtemplate_info") != null){
                bgTemplate = (BgTemplate) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("bgtemplate_info"));
            }else{
                bgTemplate = (BgTemplate) ObjectSerialUtil.deSerializedBytes((String) this.getView()
                        .getFormShowParameter().getCustomParam("bgtemplate_info"));
            }

            //编码唯一性校验
            QFilter filter = new QFilter("model", "=", bgTemplate.getModelID());
            // The number must be unique within the model, excluding this template's id. The model
            // filter is reused below to find the root catalog.
            if (QueryServiceHelper.exists(FORM_TEMPLATE_ENTITY,
                    new QFilter[]{new QFilter("number", "=", bgTemplate.getNumber()).and(filter)
                            .and(new QFilter("id", "!=", bgTemplate.getId()))})) {
                this.getView().showTipNotification(ResManager.loadResFormat("同一体系下已经存在编码为%1的模板。","DynamicTemplateProcess_2","epm-eb-formplugin",new Object[]{bgTemplate.getNumber()}));
                return;
            }

            // Saving requires cached TemplateModel JSON that contains the text partitionSetting.
            String dataStr = this.getPageCache().get("TemplateModel");
            if (StringUtils.isEmpty(dataStr) || !dataStr.contains("partitionSetting")) {
                this.getView().showTipNotification(ResManager.loadKDString("请进行分区设置。", "DynamicTemplateProcess_8", "epm-eb-formplugin", new Object[]{}));
                return;
            }
            // The field is refreshed from getTemplateModel, which returns it as is when already
            // loaded.
            templateModel = this.getTemplateModel();
            if (BgTemplateDimRelationPlugin.getInstance().invalidHideDimRelation(this.getTemplateModel(), this.getView())) {
                return;
            }
            // An insert when the id is not stored yet, an update otherwise.
            boolean exists = QueryServiceHelper.exists(FORM_TEMPLATE_ENTITY, bgTemplate.getId());
            if (!exists) {
                DynamicObject t = BusinessDataServiceHelper.newDynamicObject(FORM_TEMPLATE_ENTITY);
                tempId = bgTemplate.getId();
                t.set("id", String.valueOf(bgTemplate.getId()));
                t.set("modifier", UserUtils.getUserId());
                t.set("creator", UserUtils.getUserId());
                // The name is the Base64-deserialized local name when one is present, otherwise
                // the plain name. Creator, modifier and the three timestamps are set to the
                // current user and time.
                t.set("name", StringUtils.isNotEmpty(bgTemplate.getLocalName())?SerializationUtils.deSerializeFromBase64(bgTemplate.getLocalName()):bgTemplate.getName());
                t.set("number", bgTemplate.getNumber());
                t.set("model", bgTemplate.getModelID());
                t.set("dataunit", bgTemplate.getDataunit());
                t.set("dataset", bgTemplate.getDatasetID());
                t.set("templateCatalog", bgTemplate.getCatalog());
                t.set("dimmemdefaultdisplaytype", bgTemplate.getDimMemDefaultDisplayType());
                t.set("createTime", TimeServiceHelper.now());
                t.set("modifyTime", TimeServiceHelper.now());
                t.set("effectivedate", TimeServiceHelper.now());
                t.set("templatetype", BgTemplateTypeEnum.DYNAMIC.getNumber());//自动生成的动态表格
                // The variable base is recomputed from the quoted members and base info is set on
                // the model before serializing, so the data column carries the latest values.
                bgTemplate.setVarBase(TemplateVarCommonUtil.getVarbaseforeb(this.templateModel.retrieveQuoteMembers()));
                t.set(VARBASEVALUE, bgTemplate.getVarBase());
                this.templateModel.setTemplateBaseInfo(bgTemplate);
                t.set("data", TemplateModelJSONUtil.toJSONString(this.templateModel));
                // The string flag 1 becomes true. A read-only template is always stored with
                // rptreadonly true; otherwise the template's own value is kept.
                t.set("isreadonly", "1".equals(bgTemplate.getIsReadOnly()));
                t.set("isrelation", "1".equals(bgTemplate.getIsDimRelation()));
                t.set("synccalcrule", bgTemplate.isSyncCalcRule());
                TemplateHelper.setDynamicObjectRunExamineOrRuleWhenOpen(t, bgTemplate);
                t.set("virtualmodeswitch", bgTemplate.getVirtualModeSwitch());
                if ("1".equals(bgTemplate.getIsReadOnly())) {
                    t.set("rptreadonly", true);
                } else {
                    t.set("rptreadonly", bgTemplate.getRptReadOnly());
                }
                // The dimension-relation entries are rebuilt from the id list; a null list leaves
                // them empty.
                DynamicObjectCollection dimrelationinfos = t.getDynamicObjectCollection("dimrelationinfo2");
                dimrelationinfos.clear();
                List<Long> dimRelations = bgTemplate.getDimRelations();
                if (dimRelations != null) {
                    for (Long dimRelation : dimRelations) {
                        DynamicObject basedata = new DynamicObject(dimrelationinfos.getDynamicObjectType());
                        basedata.set("fbasedataid", dimRelation);
                        dimrelationinfos.add(basedata);
                    }
                }

                // Stores the selected style scheme's number, so style_scheme must be filled.
                DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("style_scheme");
                t.set("templatestylenumber",dynamicObject.getString("number"));
                t.set("tempversion", EbTemplateVersionEnum.V2.name());
                //保存模板到数据库 更新原数据分区存储
                TemplateService.getInstance().saveTemplate(bgTemplate.getId(),t,this.templateModel,getPageCache());
                bgTemplate.setId(Long.parseLong(t.getString("id")));
                //存储最新回传的模板
                this.getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(bgTemplate));
            } else {
                tempId = bgTemplate.getId();
                // Extra columns appended to the select list of the single-row load below.
                List<String> columnStringList = new ArrayList<>(16);
                columnStringList.add("runexaminewhenopen");
                columnStringList.add("runrulewhenopen");
                columnStringList.add("rptreadonly");
                columnStringList.add("templatestylenumber");
                DynamicObject t = BusinessDataServiceHelper.loadSingle(FORM_TEMPLATE_ENTITY,
                        "id, number, name, modifier, modifytime, tempversion,data, dataunit, dataset, varbaseforeb, templatecatalog, isreadonly, isrelation,dimrelationinfo2,dimmemdefaultdisplaytype,floatcalculate,virtualmodeswitch,spreadserial,tempversion,synccalcrule,"+String.join(",", columnStringList),
                        new QFilter[]{new QFilter("id", "=", bgTemplate.getId())});
                // 如果选的是根节点，或者说数据库中存储的模板分类id不存在，则取当前体系下根节点的目录id
                Long templatecatalogid = t.getLong("templatecatalog.id");
                if (!QueryServiceHelper.exists("eb_templatecatalog", new QFilter[]{new QFilter("id", "=", templatecatalogid)})) {
                    QFilter rootqfilter = new QFilter("parent", "=", 0L);
                    DynamicObject root = QueryServiceHelper.queryOne("eb_templatecatalog", "id", new QFilter[]{filter,rootqfilter});
                    if (root == null) {
                        throw new KDBizException(ResManager.loadKDString("模板分类数据异常。", "DynamicTemplateProcess_4", "epm-eb-formplugin", new Object[]{}));
                    }else{
                        templatecatalogid = root.getLong("id");
                    }
                }
                // 更改模板只读状态后，适应修改分析表状态
                if (Boolean.compare("1".equals(bgTemplate.getIsReadOnly()), t.getBoolean("isreadonly")) != 0) {
                    boolean hasInvalidReportStatus = QueryServiceHelper.exists("eb_reportprocess", new QFilter[]{
                            new QFilter("model", "=", bgTemplate.getModelID()),
                            new QFilter("template", "=", tempId),
                            new QFilter("status", "in", Arrays.asList(BgTaskStateEnum.UNDERWAY.getNumber(), BgTaskStateEnum.COMPLETED.getNumber()))});
                    if (hasInvalidReportStatus) {// 存在已提交或者已审核的分析表，不允许更改
                        this.getView().showTipNotification(ResManager.loadKDString("该模板已存在已提交或已审核的报表实例，不允许修改分析表属性。", "DynamicTemplateProcess_11", "epm-eb-formplugin", new Object[]{}));
                        return;
                    } else {
                        String updateStatus = "1".equals(bgTemplate.getIsReadOnly()) ? BgTaskStateEnum.READONLY.getNumber() : BgTaskStateEnum.UNPREPARED.getNumber();
                        updateProcessByReadonly(tempId, bgTemplate, updateStatus, "update t_eb_reportprocess set fstatus = ? where fmodel = ? and ftemplate = ?");
                    }
                }
                // 报表编辑权限发生变更，同步更改分析表状态
                if (Boolean.compare(bgTemplate.getRptReadOnly(), t.getBoolean("rptreadonly")) != 0 && bgTemplate.getRptReadOnly()) {
                    updateProcessByReadonly(tempId, bgTemplate,  BgTaskStateEnum.UNPREPARED.getNumber(), "update t_eb_reportprocess set fstatus = ? where fmodel = ? and ftemplate = ? and fstatus = '7'");
                }
                t.set("templatecatalog", templatecatalogid);
                t.set("name",StringUtils.isNotEmpty(bgTemplate.getLocalName())?SerializationUtils.deSerializeFromBase64(bgTemplate.getLocalName()):bgTemplate.getName());
                t.set("number", bgTemplate.getNumber());
                t.set("modifier", UserUtils.getUserId());
                t.set("modifyTime", TimeServiceHelper.now());
                t.set("dataunit", bgTemplate.getDataunit());
                t.set("dataset", bgTemplate.getDatasetID());
                t.set("dimmemdefaultdisplaytype", bgTemplate.getDimMemDefaultDisplayType());
                bgTemplate.setVarBase(TemplateVarCommonUtil.getVarbaseforeb(this.templateModel.retrieveQuoteMembers()));
                t.set(VARBASEVALUE, bgTemplate.getVarBase());

                this.templateModel.setTemplateBaseInfo(bgTemplate);

                t.set("data", TemplateModelJSONUtil.toJSONString(this.templateModel));
                t.set("isreadonly", "1".equals(bgTemplate.getIsReadOnly()));
                t.set("isrelation", "1".equals(bgTemplate.getIsDimRelation()));
                // floatcalculate is written only in this update branch.
                t.set("floatcalculate", "1".equals(bgTemplate.getFloatcalculate()));
                t.set("synccalcrule", bgTemplate.isSyncCalcRule());
                TemplateHelper.setDynamicObjectRunExamineOrRuleWhenOpen(t, bgTemplate);
                t.set("virtualmodeswitch", bgTemplate.getVirtualModeSwitch());
                if ("1".equals(bgTemplate.getIsReadOnly())) {
                    t.set("rptreadonly", true);
                } else {
                    t.set("rptreadonly", bgTemplate.getRptReadOnly());
                }
                DynamicObjectCollection dimrelationinfos = t.getDynamicObjectCollection("dimrelationinfo2");
                List<Long> dimRelations = bgTemplate.getDimRelations();
                dimrelationinfos.clear();
                if (dimRelations != null) {
                    for (Long dimRelation : dimRelations) {
                        DynamicObject basedata = new DynamicObject(dimrelationinfos.getDynamicObjectType());
                        basedata.set("fbasedataid", dimRelation);
                        dimrelationinfos.add(basedata);
                    }
                }
                //存储样式方案编码
                DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("style_scheme");
                t.set("templatestylenumber",dynamicObject.getString("number"));
                t.set("tempversion", EbTemplateVersionEnum.V2.name());
                //保存模板到数据库 更新原数据分区存储
                TemplateService.getInstance().saveTemplate(tempId,t,this.templateModel,getPageCache());
            }
            // After a successful write, the changed-partition flag is cleared and the lock is
            // taken again.
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DynamicTemplateProcess_10", "epm-eb-formplugin", new Object[]{}));
            getPageCache().put(ISDATACHANGED, null);
            lockReport();
            // 保存后将回传的template给方法使用
            ITemplateModel iTemplateModel = getTemplateModel();
            //存储最新回传的模板
            iTemplateModel.setTemplateBaseInfo(bgTemplate);

            // Follow-up saves in order: read-only settings, member quotes, weave-description
            // attachment, selected properties, mobile configuration, outside info, then the
            // operation log.
            this.saveReadOnlySetting();
            this.saveMemberQuote(iTemplateModel);
            saveWeaveDescAttachment(tempId);
            saveF7items();
            // ------ << 移动端模板报表&分析表报表修改场景同步 >> ------
            MobReportHelper.saveConfig(bgTemplate, getPageCache().get("MobReportDisplayConfig"), getModelCacheHelper());
            updateOutSideInfo(outSide, tempId);
            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("保存", "DynamicTemplateProcess_12", "epm-eb-formplugin");
            MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("模板“%1$s”已保存。", "DynamicTemplateProcess_13", "epm-eb-formplugin");
            writeLog(bgTemplate.getNumber(), "save", opNameBridge, opDescBridge, new String[]{bgTemplate.getName()});
        } catch (Exception e) {
            logger.error(e);
            if (!(e instanceof VarException)) {
                throw new KDBizException(e.getMessage());
            } else {
                this.getView().showMessage(e.getMessage());
            }
        }
    }

    public void updateOutSideInfo(String outSideInfo, Long tempId) {
        // Every export-info row of the template is deleted first, and a new one is inserted only
        // when outside info is non-empty.
        DeleteServiceHelper.delete("eb_exportinfo", new QFilter[]{
                new QFilter("template", "=",tempId)
        });
        if(StringUtils.isNotEmpty(outSideInfo)){
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_exportinfo");
            dynamicObject.set("template", tempId);
            dynamicObject.set("spreadserial", outSideInfo);
            dynamicObject.set("createtime", TimeServiceHelper.now());
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }
    }

    public void updateProcessByReadonly(Long tempId, BgTemplate bgTemplate, String updateStatus, String s) {
        // Runs the given SQL on the epm route with parameters in this order: status, model id,
        // template id. The statement must have exactly those three placeholders.
        DB.execute(new DBRoute("epm"), s, new Object[]{updateStatus, bgTemplate.getModelID(), tempId});
    }

    private void  showMetricStyleForm() {
        // Opens the modal 700 by 410 px style dialog, passing the default member display type and
        // the template JSON from the cache or the show parameter. Its return is handled in
        // closedCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, EB_METRICCELLSTYLE);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(EB_METRICCELLSTYLE);
        formShowParameter.setCloseCallBack(closeCallBack);
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam(KEY_MODEL_ID, this.getView().getFormShowParameter().getCustomParam(KEY_MODEL_ID));
        formShowParameter.setCustomParam(DIMMEMBER_DEFAULTSHOWTYPE, getTemplateModel().getTemplateBaseInfo().getDimMemDefaultDisplayType()); //默认维度成员显示名称
        formShowParameter.setCustomParam("needShowDefaultShowSetting", "false");
        if(this.getPageCache().get("TemplateModel") != null){
            formShowParameter.setCustomParam("TemplateModel", this.getPageCache().get("TemplateModel"));
        }else if(this.getView().getFormShowParameter().getCustomParam("TemplateModel") != null){
            formShowParameter.setCustomParam("TemplateModel", this.getView().getFormShowParameter().getCustomParam("TemplateModel"));
        }
        StyleCss css = new StyleCss();
        css.setWidth("700px");
        css.setHeight("410px");
        formShowParameter.getOpenStyle().setInlineStyleCss(css);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void setTemplateModel(ITemplateModel templateModel) {
        this.templateModel = templateModel;
    }

    @Override
    public ITemplateModel getTemplateModel() {
        // Loading order: cached TemplateModel JSON, then the show parameter, else a fresh model
        // from the factory. Base info is then overridden from bgtemplate_info in the cache or the
        // parameter.
        if (templateModel != null) {
            return templateModel;
        }
        String template = this.getPageCache().get("TemplateModel");
        if(StringUtils.isEmpty(template)){
            template = (String) this.getView().getFormShowParameter().getCustomParam("TemplateModel");
        }
        if (StringUtils.isEmpty(template)) {
            templateModel = TemplateFactory.buildTemplateModel();
        } else {
            templateModel = TemplateModelJSONUtil.parseITemplateModel(template);
        }
        String templateinfo = this.getPageCache().get("bgtemplate_info");
        if(StringUtils.isEmpty(templateinfo)){
            templateinfo = (String) this.getView().getFormShowParameter().getCustomParam("bgtemplate_info");
        }
        if(StringUtils.isNotEmpty(templateinfo)){
            templateModel.setTemplateBaseInfo((BgTemplate)ObjectSerialUtil.deSerializedBytes(templateinfo));
        }
        boolean needCache = false;

        BgTemplate templateBaseInfo = templateModel.getTemplateBaseInfo();
        // A zero id is replaced with a generated global id. When the hide list is empty, all
        // viewpoint dimensions are copied into it; for example, viewpoint entries for A and B give
        // [A, B]. Either change caches the model at once.
        if (templateBaseInfo.getId() == 0) {
            templateBaseInfo.setId(GlobalIdUtil.genGlobalLongId());
            needCache = true;
        }

        List<IViewPointDimensionEntry> viewpointmembentry = templateModel.getViewpointmembentry();
        if(CollectionUtils.isNotEmpty(viewpointmembentry) && CollectionUtils.isEmpty(templateModel.getHideDimStringList())){
            List<String> collect = viewpointmembentry.stream().map(x -> x.getDimension().getNumber()).collect(Collectors.toList());
            templateModel.setHideDimStringList(collect);
            needCache = true;
        }
        if(needCache){
            cacheTemplateModel();
        }
        return templateModel;
    }

    public void cacheTemplateModel() {
        // Writes the model JSON and the serialized base info together. It reads the field
        // directly, so the model must already be loaded.
        this.getPageCache().put("TemplateModel", TemplateModelJSONUtil.toJSONString(this.templateModel));
        this.getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(this.templateModel.getTemplateBaseInfo()));
    }


    /**
     * 点击单元格时回填起始单元格，并刷新已打开的移动端报表设置
     * @param selector
     */
    @Override
    public void cellClick(SpreadSelector selector) {
        // The start cell position is synced on every click. The mobile preview is refreshed only
        // when a pageid is cached and that child view exists under the main view.
        String pageId = getPageCache().get("pageid");
        sendChangePosition();
        if(pageId == null){
            return;
        }
        if(this.getSpreadSelector()!=null){
            IFormView mainPageView = this.getView().getMainView();
            if(mainPageView==null){
                return;
            }
            IFormView childFormView = mainPageView.getView(pageId);
            if(childFormView==null){
                return;
            }
            if (EB_MOBREPORTSETTING.equals(childFormView.getFormShowParameter().getFormId())) {
                // Builds the preview sheet from the selection, caches the selected rect, fills the
                // child page's spread through a plugin bound to that view, and pushes the change
                // to it.
                ISheet sheet = getSheetCellDimMems(selector);
                MobReportSettingPlugin plugin = new MobReportSettingPlugin();
                this.getPageCache().put("rect", this.getSpreadSelector().getRect());
                plugin.setView(childFormView);
                plugin.fillSpreadAp(sheet);
                this.getView().sendFormAction(childFormView);
            }
        }
    }

    private void sendChangePosition() {
        // Copies the selection's start position into firstgrid only when the user focused that
        // field first. The flag is then removed, so one click fills it once.
        if(getSpreadSelector() != null){
            String position = getSpreadSelector().getStartPosition();
            String startfocus = getPageCache().get("startfocus");
            if(kd.bos.util.StringUtils.isNotEmpty(position) && StringUtils.isNotEmpty(startfocus)){
                this.getModel().setValue("firstgrid", position);
                this.getPageCache().remove("startfocus");
            }
        }
    }

    @Override
    public void cellValueUpdate(CellValueEvent cellValueEvent) {
        super.cellValueUpdate(cellValueEvent);
    }


    private void refreshTemplateModel(){
        // Replaces the model and its cached JSON with the stored data column. On failure the error
        // is only logged and the previous model stays. bgtemplate_info is not reloaded.
        Long id = getTemplateModel().getTemplateBaseInfo().getId();
        try{
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id,FORM_TEMPLATE_ENTITY );
            String template = dynamicObject.getString("data");
            this.templateModel = TemplateModelJSONUtil.parseITemplateModel(template);
            this.getPageCache().put("TemplateModel", template);
        } catch(Exception e){
            logger.error(e);
        }
    }

    private void lockReport() {
        // Views whose entity id contains examine take no lock. Otherwise the template is locked
        // for its model when its id is non-zero.
        if (getView().getEntityId().contains("examine")) {
            return;
        }
        Long templateid = getTemplateModel().getTemplateBaseInfo().getId();
        if(templateid != null && templateid != 0){
            TemplateMutexServiceHelper.lock(getTemplateModel().getTemplateBaseInfo().getId(), getTemplateModel().getModelId());
        }
    }

    private void unlockReport() {
        // Releases the lock taken by lockReport; a zero id is skipped.
        Long templateid = getTemplateModel().getTemplateBaseInfo().getId();
        if(templateid != null && templateid != 0){
            TemplateMutexServiceHelper.unlock(templateid, getTemplateModel().getModelId());
        }
    }

    @Override
    public void virtualModelCallBack(Object dataInfo) {
    }


    public void setSpreadKey(String spreadKey) {
        this.spreadKey = spreadKey;
    }

    /**
     * 维度成员引用关系保存
     */
    public void saveMemberQuote(ITemplateModel templateModel) {
        // Builds member-quote records for the template and dataset through QuoteTemplateBuilder
        // and saves them with the MemberQuoteService business call. An empty list makes no call.
        if(templateModel != null){
            IModelCacheHelper modelCacheHelper =ModelCacheContext.getOrCreate(templateModel.getModelId());
            Long resourceId = templateModel.getTemplateBaseInfo().getId();
            Long datasetId = templateModel.getTemplateBaseInfo().getDatasetID();
            List<MemberQuoteDao> quotes = QuoteTemplateBuilder.get().build(templateModel.getModelId(), datasetId, templateModel, resourceId, modelCacheHelper);
            if(!quotes.isEmpty()){
                DispatchServiceHelper.invokeBizService( "epm", "eb", "MemberQuoteService",
                        "save", new Object[]{quotes});
            }
        }
    }

    /**
     * 保存F7属性树
     */
    private void saveF7items() {
        // With no selection cached, the template's stored property settings are deleted. Otherwise
        // the first stored record is modified or a new one is created, and it is saved in a new
        // transaction.
        Long templateid = getTemplateModel().getTemplateBaseInfo().getId();
        String f7SelectedStr = getPageCache().get("CacheDimPropertySelected");
        if (StringUtils.isEmpty(f7SelectedStr)) {
            TemplateHelper.delDimproperty(Collections.singletonList(templateid));
            return;
        }
        List<Map<String, String>> f7items = (List<Map<String, String>>) SerializationUtils.fromJsonString(f7SelectedStr, List.class);
        List<Long> propertyPks = TemplateHelper.isExistsPropertySetDy(templateid);
        DynamicObject dimPropertySetDy = null;
        if (propertyPks.size() == 0) {
            Long modelId = getTemplateModel().getModelId();
            dimPropertySetDy = TemplateHelper.createDimPropertyDy(f7items, templateid, "", modelId);
        } else {
            dimPropertySetDy = BusinessDataServiceHelper.loadSingle(propertyPks.get(0), "eb_dimproperty");
            dimPropertySetDy = TemplateHelper.modifyDimPropertyDy(f7items, dimPropertySetDy);
        }
        try (TXHandle txHandle = TX.requiresNew("epm_DynamicSaveF7items")) {
            SaveServiceHelper.save(new DynamicObject[]{dimPropertySetDy});
        }
    }

    /**
     * 保存行列只读维度成员设置
     */
    public void saveReadOnlySetting() {
        // A missing cache key means the settings were never loaded, so nothing is written. Quotes
        // are checked against all partition members first.
        String readOnlyInfo = getPageCache().get("readonly_member_map");
        if(readOnlyInfo == null){
            return;
        }

        ITemplateModel templateModel = getTemplateModel();
        if(templateModel == null){
            return;
        }
        List<TemplateRowColReadOnlySettingPojo> readOnlySettingPojoList = (List) SerializationUtils.deSerializeFromBase64(readOnlyInfo);
        TemplateDimInfoAction templateDimInfoAction = new TemplateDimInfoAction(this);
        TemplateRowColReadOnlyHelper.checkReadOnlyMemberQuote(readOnlySettingPojoList, templateDimInfoAction.getAllPartDimMemMap());//校验引用
        // An empty setting list deletes the stored rows. Otherwise delete and save run in one
        // transaction, so the old rows are replaced.
        if(TemplateRowColReadOnlyHelper.checkIsEmpty(readOnlySettingPojoList)){
            DbUtils.txHandle(()->{
                TemplateProcessHelper.deleteReadOnlySettingById(templateModel.getTemplateIdLong(), this.getModelId());//模板Id
            });
            return;
        }
        //转为「eb_colreadonlysetting」动态对象集合
        DynamicObject[] dynamicObjects = TemplateProcessHelper.convertReadOnlySettingsToDynamicObjects(readOnlySettingPojoList);

        DbUtils.txHandle(()->{
            TemplateProcessHelper.deleteReadOnlySettingById(templateModel.getTemplateIdLong(), this.getModelId());//模板Id
            //保存
            SaveServiceHelper.save(dynamicObjects);
        });

    }

    //初始化打开模板显示上次关闭页面的属性
    private void initDimPropertyData(){
        // A template with id 0, or without a stored property record, leaves the cache key unset.
        // Otherwise the stored F7 items are cached only if there is at least one.
        Long templateid = getTemplateModel().getTemplateBaseInfo().getId();
        if (templateid == 0) {
            return;
        }
        List<Long> propertyDyIds = TemplateHelper.isExistsPropertySetDy(templateid);
        if (propertyDyIds.size() == 0) {
            return;
        }
        DynamicObject dimPropertySetDy = BusinessDataServiceHelper.loadSingle(propertyDyIds.get(0), "eb_dimproperty");
        if(dimPropertySetDy == null){
            return;
        }
        List<Map<String,String>> f7items = TemplateHelper.getF7ItemByDy(dimPropertySetDy);
        if(f7items.size()>0){
            this.getPageCache().put("CacheDimPropertySelected", SerializationUtils.toJsonString(f7items));
        }
    }

    private Map<String,List<PropertyObj>> getPropertysMap(){
        // Returns the properties of the row/column dimensions, filtered to the F7 selection. It is
        // empty when either side is empty.
        Map<String,List<PropertyObj>> result = new LinkedHashMap<>();
        Map<String,List<PropertyObj>> allPropertysMap = getAllPropertysMap();
        List<Map<String,String>> f7items = getF7PropertyMap();
        if (f7items.size()==0 || allPropertysMap.size()==0){
            return result;
        }
        result = TemplateHelper.filterDimPropertysByNum(allPropertysMap,f7items);
        return result;
    }

    private List<Map<String,String>> getF7PropertyMap() {
        List<Map<String,String>> result = new ArrayList<>(16);
        String f7dimPropertyJson = this.getPageCache().get("CacheDimPropertySelected");
        if (!StringUtils.isEmpty(f7dimPropertyJson)) {
            result = (List<Map<String,String>>) SerializationUtils.fromJsonString(f7dimPropertyJson, List.class);
        }
        return result;
    }

    /**
     * 根据Cell 坐标 获取所有维度成员
     * @return
     */
    public Map<String,String> getAllDimMembNumByCell(Point point) {
        // point.x selects the column and point.y the row. Page-view members go in first, then
        // column partition members, then row partition members, so later entries overwrite earlier
        // ones for the same dimension. A dimension with no member at that cell maps to null.
        // Without a manager the map is empty.
        IEbSpreadManager spreadManager = this.getSpreadManager();
        //获取指定维度
        CellDimMember cellDimMember = null;
        Map<String,String> dimNums = new HashMap<>(16);
        if(spreadManager != null){
            for (Map.Entry<String, PageViewDimMember> pvMemb : spreadManager.getPageViewDims().entrySet()) {
                dimNums.put(pvMemb.getKey(), pvMemb.getValue().getNumber());
            }
            Map<String, CellDimMember> colPartMembs = spreadManager.getColpartitionDimMemsByCol(point.x);
            for (String dimNum : spreadManager.getColpartitionDims()) {
                if(colPartMembs!=null) {
                    cellDimMember = colPartMembs.get(dimNum);
                    if (cellDimMember != null) {
                        dimNums.put(dimNum, cellDimMember.getDimMemberNumber());
                    }else {
                        dimNums.put(dimNum,null);
                    }

                }
            }
            Map<String, CellDimMember> rowPartMembs = spreadManager.getRowpartitionDimMemsByRow(point.y);
            for (String dimNum : spreadManager.getRowpartitionDims()) {
                if(rowPartMembs!=null) {
                    cellDimMember = rowPartMembs.get(dimNum);
                    if (cellDimMember != null) {
                        dimNums.put(dimNum, cellDimMember.getDimMemberNumber());
                    } else {
                        dimNums.put(dimNum, null);
                    }
                }
            }
        }
        return dimNums;
    }


    private Map<String,List<PropertyObj>> getAllPropertysMap(){
        // Column partition dimensions come before row partition dimensions; with no dimensions the
        // map is empty.
        Map<String,List<PropertyObj>> allPropertyMap = new LinkedHashMap<>();
        List<String> allDimsNum = new ArrayList<>(16);
        IEbSpreadManager ebSpreadManager = this.getSpreadManager();
        allDimsNum.addAll(ebSpreadManager.getColpartitionDims());
        allDimsNum.addAll(ebSpreadManager.getRowpartitionDims());
        if (allDimsNum.size() > 0) {
            allPropertyMap = getPropertyMapByDimNum(allDimsNum);
        }
        return allPropertyMap;
    }
    /**
     * 维度的所有属性
     * cache key 为维度值的属性
     */
    private Map<String,List<PropertyObj>> getPropertyMapByDimNum(List<String> allDimsNum) {
        // Uses a page-cache memo that queries only dimensions not cached yet. Dimensions without
        // properties are cached as empty lists so they are not queried again. Example: cache holds
        // A, request is [A, B]; only B is queried, and if B has none it is stored as [].
        Map<String,List<PropertyObj>> result = new HashMap<>(16);
        Map<String,List<PropertyObj>> cachePropertyMap = new HashMap<>(16);
        if (this.getPageCache().get(ALLPROPERTYCACHEKEY) != null) {
            cachePropertyMap = (Map<String,List<PropertyObj>>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(ALLPROPERTYCACHEKEY));
        }
        //取缓存中的属性
        Set<String> cacheDims = cachePropertyMap.keySet();
        //将尚未缓存的维度加入进去
        List<String> queryDims = allDimsNum.stream().filter(dimNum -> !cacheDims.contains(dimNum)).collect(Collectors.toList());
        //查询新加入的维度属性
        if(queryDims.size() > 0){
            Map<String, List<PropertyObj>> propertyMap =DimensionPropertyServiceHelper.getInstance().queryDimensionPropertysByNum(getTemplateModel().getModelId(),queryDims);
            for(String queryDim : queryDims ){
                if(propertyMap.containsKey(queryDim)){
                    cachePropertyMap.put(queryDim,propertyMap.get(queryDim));
                }else{
                    cachePropertyMap.put(queryDim,new ArrayList<>(16));
                }
            }
        }
        //从缓存中获取属性数据
        for (String dimNum : allDimsNum){
            result.put(dimNum,cachePropertyMap.get(dimNum));
        }
        this.getPageCache().put(ALLPROPERTYCACHEKEY, ObjectSerialUtil.toByteSerialized(cachePropertyMap));
        return result;
    }

    @Override
    protected void beforeResolveStyles() {
        // Queries the properties of every row/column dimension before styles resolve and uses them
        // to set title names.
        super.beforeResolveStyles();

        Map<String, List<String>> rowColDimMemsMap = TemplateHelper.getRowColDimMemsMap(this.templateModel);
        List<String> rowColDims = rowColDimMemsMap.keySet().stream().collect(Collectors.toList());
        Map<String,List<PropertyObj>> propertyMap =DimensionPropertyServiceHelper.getInstance().queryDimensionPropertysByNum(this.templateModel.getModelId(),rowColDims);
        //属性显示名称,只有成员名称和成员编码需要设置
        setTitleDimName(this.templateModel,propertyMap);
    }

    private Map<String, Map<String,String>> getTemplateVars(){
        // Variable names are fetched only when the quoted members give a variable base of 1;
        // otherwise the map is empty.
        Map<String,Map<String,String>> returns = new HashMap<>(16);
        if("1".equals(TemplateVarCommonUtil.getVarbaseforeb(this.getTemplateModel().retrieveQuoteMembers()))){
            returns = TemplateVarCommonUtil.getVarIDNumberMap("isNeedVar",this.getTemplateModel().getModelId());
        }
        return returns;
    }

    private String getVarDimName(String name, String number, String dimKey, Map<String, Map<String, String>> varNumberNameMap){
        return TemplateVarCommonUtil.getVarDimName(name, number, dimKey, varNumberNameMap);
    }

    /**
     * 构建行列维度的名称--由于属性显示名字会和成员名称不一样，生成模板只能使用维度的名称以及属性名称作为维度名称;
     *
     */
    @Override
    public void buildSpreadRowColDimension(int memberDisplayType, Map<String, List<PropertyObj>> propertyMap){
        // Uses one display type for both rows and columns.
        MemberDisplayTypeEnum memberDisplayTypeEnum = MemberDisplayTypeEnum.getMemberDisplayTypeByIndex(memberDisplayType);
        this.buildSpreadRowColDimension(memberDisplayTypeEnum, memberDisplayTypeEnum, propertyMap);
    }

    @Override
    public void buildSpreadRowColDimension(MemberDisplayTypeEnum rowMemberDisplayTypeEnum, MemberDisplayTypeEnum columnMemberDisplayTypeEnum, Map<String, List<PropertyObj>> propertyMap) {
        // Header bands are found from the value area start. Column dimensions occupy the rows
        // directly above it, one per column dimension plus its properties; for example, 2
        // dimensions, 1 property and a value start at row 5 give rows 2 to 4. Row dimensions
        // occupy the same number of columns to its left.
        List<String> longDisplayDimNums = new ArrayList<>(16);
        IEbSpreadManager ebSpreadManager = this.getSpreadManager();
        ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
        int maxcol = ebSpreadManager.getEbook().getSheet(0).getRealMaxCols();
        int maxrow = ebSpreadManager.getEbook().getSheet(0).getRealMaxRows();

        //显示区域的坐标
        int startcol = ebSpreadManager.getEbook().getSheet(0).getValueAreaColStart();
        int startrow = ebSpreadManager.getEbook().getSheet(0).getValueAreaRowStart();
        //维度的个数
        int rows = ebSpreadManager.getColpartitionDims().size();
        int cols = ebSpreadManager.getRowpartitionDims().size();
        //增加属性的行列数量
        if(propertyMap !=null ){
            rows += DimPropertyHelper.getPropertyCount(propertyMap, ebSpreadManager.getColpartitionDims());
            cols += DimPropertyHelper.getPropertyCount(propertyMap, ebSpreadManager.getRowpartitionDims());
        }
        //获取变量编号名称集合
        Map<String,Map<String,String>> varNumberNameMap = getTemplateVars();
        List<ECell> cells = new LinkedList<>();
        //列维度
        for (int row = startrow - rows; row < startrow; row++) {
            for (int col = startcol - cols; col < maxcol; col++) {
                ECell cell = sheet.getECellNotAdd(row, col);
                // Property cells take their text from memname. Member cells need a non-empty value
                // and a number user object; their name comes from the name user object or the cell
                // value and passes through the variable-name mapping.
                if(DimPropertyHelper.checkPropertyCell(cell) && cell.getUserObject("memname")!=null) {//属性成员行[目前都是文本成员属性]
                    String memName = cell.getUserObject("memname").toString();
                    this.setCellValueByDisplayType(columnMemberDisplayTypeEnum.getIndex(),cell,memName,longDisplayDimNums);
                    cells.add(cell);
                }else if (cell != null && cell.getValue() != null
                        && StringUtils.isNotEmpty(String.valueOf((Object) cell.getValue()))
                        && cell.getUserObject("number")!=null) {//维度成员行
                    String name = Objects.isNull(cell.getUserObject("name")) ? String.valueOf((Object) cell.getValue()) : String.valueOf((Object) cell.getUserObject("name"));
                    String memName =  getVarDimName(name, cell.getUserObject("number").toString(), String.valueOf((Object) cell.getUserObject("dimnumber")),varNumberNameMap);
                    this.setCellValueByDisplayType(columnMemberDisplayTypeEnum.getIndex(),cell,memName,longDisplayDimNums);
                    cells.add(cell);
                }
            }
        }
        for (int row = startrow; row < maxrow; row++) {
            for (int col = startcol - cols; col < startcol; col++) {
                ECell cell = sheet.getECellNotAdd(row, col);
                if(DimPropertyHelper.checkPropertyCell(cell) && cell.getValue()!=null && cell.getUserObject("memname")!=null) {//属性成员列[dimnumber含属性编码]
                    String memName = cell.getUserObject("memname").toString();
                    this.setCellValueByDisplayType(rowMemberDisplayTypeEnum.getIndex(),cell,memName,longDisplayDimNums);
                    cells.add(cell);
                }else if (cell != null && cell.getValue() != null
                        && StringUtils.isNotEmpty(String.valueOf((Object) cell.getValue()))
                        && cell.getUserObject("number")!=null) {//维度成员列
                    String name = Objects.isNull(cell.getUserObject("name")) ? String.valueOf((Object) cell.getValue()) : String.valueOf((Object) cell.getUserObject("name"));
                    String memName = getVarDimName(name, cell.getUserObject("number").toString(), String.valueOf((Object) cell.getUserObject("dimnumber")),varNumberNameMap);
                    this.setCellValueByDisplayType(rowMemberDisplayTypeEnum.getIndex(), cell, memName, longDisplayDimNums);
                    cells.add(cell);
                }
            }
        }
        // All changed header cells are sent to the client in one update.
        getspreadContainer().updateCellValue2(cells);
    }

    protected void switchAdjustRecordPanel() {

    }

    /**
     * Performs no dimension-relation check in the designer.
     */
    protected void checkDimsRelation(IFormView view, IModelCacheHelper modelCache, Map<String, String> dimMemberMap
            , IEbSpreadManager ebSpreadManager) {

    }

    public ITemplateModel updateDimProperty() {
        // Returns the model unchanged when it has no partition setting, and caches it only when
        // the helper reports a change.
        ITemplateModel templateModel = getTemplateModel();
        if(templateModel == null || templateModel.getPartitionSetting() == null){
            return templateModel;
        }
        if(TemplateHelper.updateDimProperty(templateModel)){
            this.cacheTemplateModel();
        }
        return templateModel;
    }

    /**
     * 缓存从数据库查询的行列只读维度成员
     */
    public void cacheReadOnlySettingFromDB() {
        ITemplateModel templateModel = getTemplateModel();
        if(templateModel == null){
            return;
        }
        // A null id caches nothing, so saveReadOnlySetting later skips writing.
        Long templateIdLong = templateModel.getTemplateBaseInfo().getId();
        if(IDUtils.isNull(templateIdLong)){
            return;
        }
        List<TemplateRowColReadOnlySettingPojo> readOnlySettingPojoList = TemplateProcessHelper.queryReadOnlySettingPojoList(templateIdLong);
        this.getPageCache().put("readonly_member_map", SerializationUtils.serializeToBase64(readOnlySettingPojoList));
    }

    private void openWeaveDescPage() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_weavedescription");
        ITemplateModel templateModel = getTemplateModel();
        BgTemplate bgTemplate = templateModel.getTemplateBaseInfo();
        // The template id is passed only when non-zero. closedCallBack has no case for weaveDes,
        // so only its super call sees that id.
        if (bgTemplate.getId() != null && bgTemplate.getId() != 0) {
            formShowParameter.setCustomParam("templateId", bgTemplate.getId());
        }
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "weaveDes"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    private void saveWeaveDescAttachment(Long tempId) {
        // Needs a non-zero template id, a cached weaveId, and at least one of file_url or
        // desc_info.
        if (tempId == null || tempId == 0){
            return;
        }
        String url = getPageCache().get("file_url");
        String desc = getPageCache().get("desc_info");
        String weaveId = getPageCache().get("weaveId");
        if (StringUtils.isEmpty(weaveId)){
            return;
        }
        if (StringUtils.isEmpty(url) && StringUtils.isEmpty(desc)){
            return;
        }
        AttachmentHelper.saveAttachInTemplate(tempId, url, desc, weaveId);
    }

    @Override
    protected void afterResolveStyles() {
        // Formula cells get their display values before the cell styles are sent; the header
        // rebuild in afterRefreshSpread follows.
        super.afterResolveStyles();
        replaceFormulaCellValue();
        //单元格样式，默认存在用方案，后期存在取当前模板样式表来填充
        if (getSpreadStyleControlContext() != null) {
            getspreadContainer().setCellStyle(getSpreadStyleControlContext().getAreasStyles());
        }
        afterRefreshSpread();
    }

    protected void replaceFormulaCellValue() {
        // When Entity is not a row/column dimension, the first member from the manager's Entity
        // set is looked up in the Entity view, and its name becomes the page-view entity name for
        // formulas.
        ITemplateModel templateModel = getTemplateModel();
        String dataUnit = templateModel.getTemplateBaseInfo().getDataunit();
        Long modelId = templateModel.getModelId();
        Long entityViewId = 0L;
        String currentEntityViewId = getCurrentEntityViewId();
        if (StringUtils.isNotEmpty(currentEntityViewId)) {
            entityViewId = IDUtils.toLong(currentEntityViewId);
        }
        String entityPageView = null;
        //如果分析表中没有行列维度使用entity,通过分区设置获取entity维度成员
        if (!templateModel.getRowcolDims().contains(SysDimensionEnum.Entity.getNumber())) {
            Set<String> numbers = (Set) getSpreadManager().getAlldimensionWithMembers().get(SysDimensionEnum.Entity.getNumber());
            if (numbers != null && !numbers.isEmpty()) {
                String entityNumberPageView = numbers.iterator().next();
                Long viewId = templateModel.getDimemsionViews().get(SysDimensionEnum.Entity.getNumber());
                kd.epm.eb.common.cache.impl.Member member = getModelCacheHelper().getMember(SysDimensionEnum.Entity.getNumber(), viewId, entityNumberPageView);
                if (member != null) {
                    entityPageView = member.getName();
                }
            }
        }
        Map<String, Object> datasMap = TemplateFormulaUtil.ofDatasMap(getProcessType(),
                getTaskProcessId(), getCurrentEntityNumber(), dataUnit, modelId, MemberDisplayTypeEnum.NAME.getIndex(), entityViewId, entityPageView);
        IEbSpreadManager spreadManager = getSpreadManager();
        Map<String, String> dimMemMap = new HashMap<>(16);
        // Page-view dimensions are mapped to member names, using view 0 when the manager has no
        // view for a dimension. Members that are not found are left out.
        if (spreadManager != null) {
            Map<String, Long> dimensionViewMap = spreadManager.getDimemsionViews();
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            Map<String, PageViewDimMember> pageDimMemMap = spreadManager.getPageViewDims();
            for (Map.Entry<String, PageViewDimMember> entry : pageDimMemMap.entrySet()) {
                String dimNumber = entry.getKey();
                Long dimViewId = dimensionViewMap.get(dimNumber) == null ? Long.valueOf(0L) : dimensionViewMap.get(dimNumber);
                kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimNumber, dimViewId, entry.getValue().getNumber());
                if (member != null) {
                    dimMemMap.put(dimNumber, member.getName());
                }
            }
        }
        TemplateFormulaUtil.getInstance().replaceFormulaCellValue(getSpreadContainer(), templateModel.getFormulaMap(), datasMap, dimMemMap);
    }

    @Override
    public Long getModelId() {
        // Checked in this order: page cache, custom parameter, template model. The first non-null
        // value found in the last two sources is cached.
        Long _modelId = IDUtils.toLong(this.getPageCache().get(KEY_MODEL_ID));
        if (IDUtils.isNull(_modelId)) {
            _modelId = IDUtils.toLong(PluginUtils.getCustomParams(this.getView(), KEY_MODEL_ID));
            if (IDUtils.isNotNull(_modelId)) {
                this.getPageCache().put(KEY_MODEL_ID, _modelId.toString());
            }
        }
        if (IDUtils.isNull(_modelId)) {
            _modelId = getTemplateModel().getModelId();
            if (IDUtils.isNotNull(_modelId)) {
                this.getPageCache().put(KEY_MODEL_ID, _modelId.toString());
            }
        }
        return _modelId;
    }


    /**
     * 判断是否已打开某个Mutex页面
     *
     * @param formId
     * @return
     */
    private boolean hasMutexPageOpen(String formId) {
        // Only the mobile settings form is checked; for any other form id it returns false.
        if (EB_MOBREPORTSETTING.equals(formId)) {
            String pageId = this.getView().getPageId();
            return this.getView().getView(pageId + EB_MOBREPORTSETTING) != null;
        }
        return false;
    }
    /**
     * 当前模板属于哪个业务模型编码
     *
     * @param controlType
     * @return
     */
    @Override
    public String getBaseName(String controlType) {
        return "eb_dynamictemplate2";
    }

    /**
     * 主子模型管控的操作类型
     *
     * @return
     */
    @Override
    public Map<String, MainSubControlMsg> getControlTypeMap() {
        // Only the save operation is registered for main/sub model control.
        Map<String, MainSubControlMsg> controlTypeMap = new HashMap<>(16);
        // 当触发保存时，处理是否进行校验
        controlTypeMap.put("btn_save", new MainSubControlMsg("1"));
        return controlTypeMap;
    }

    /**
     * 主子模型管控使用的模板编码
     * @return
     */
    @Override
    public String getMainSubModelNumber() {
        // Uses the template number when there is one, otherwise the interface default.
        if(getTemplateModel().getTemplateBaseInfo() !=null && StringUtils.isNotEmpty(getTemplateModel().getTemplateBaseInfo().getNumber())){
            return getTemplateModel().getTemplateBaseInfo().getNumber();
        }
        return BgmdMainSubController.super.getMainSubModelNumber();
    }

    @Override
    public String getDataMeta(String controlType) {
        return FORM_TEMPLATE_ENTITY;
    }

    @Override
    public Boolean needCheckNumber(String controlType) {
        // True only when the template is stored and its stored number differs from the current
        // one. A template that is not stored yet gives no row and returns false.
        Long id = getTemplateModel().getTemplateBaseInfo().getId();
        if (id != 0) {
            QFilter qFilter = new QFilter("id", "=", id);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(this.getDataMeta(controlType), "number", qFilter.toArray());
            if (dynamicObject != null && !StringUtils.equals(getTemplateModel().getTemplateBaseInfo().getNumber(), dynamicObject.getString("number"))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Set<String> getNumbers(String controlType, Map<String, Object> otherParams) {
        // Holds the template number only for a non-zero id and a non-empty number.
        Set<String> set = new HashSet<>(2);
        if(getTemplateModel().getTemplateBaseInfo() !=null &&
                getTemplateModel().getTemplateBaseInfo().getId() !=0 &&
                StringUtils.isNotEmpty(getTemplateModel().getTemplateBaseInfo().getNumber())){
            set.add(getTemplateModel().getTemplateBaseInfo().getNumber());
        }
        return set;
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String eventNameString = e.getEventName();
        // A color-picker change writes to the field named by the key without _cc.
        // refreshStyle(true) runs after every change event and returns early while delayrefresh is
        // checked.
        switch (eventNameString) {
            case "change":
                String keyString = e.getKey();
                switch (keyString) {
                    case "row_bg_color_cc":
                        new TemplateInteractAction(this).changeBgColor(e, "row_bg_color");
                        break;
                    case "row_fore_color_cc":
                        new TemplateInteractAction(this).changeBgColor(e, "row_fore_color");
                        break;
                    case "col_bg_color_cc":
                        new TemplateInteractAction(this).changeBgColor(e, "col_bg_color");
                        break;
                    case "col_fore_color_cc":
                        new TemplateInteractAction(this).changeBgColor(e, "col_fore_color");
                        break;
                    case "cel_input_color_cc":
                        new TemplateInteractAction(this).changeBgColor(e, "cel_input_color");
                        break;
                    case "cel_read_only_color_cc":
                        new TemplateInteractAction(this).changeBgColor(e, "cel_read_only_color");
                        break;
                    case "cel_fore_color_cc":
                        new TemplateInteractAction(this).changeBgColor(e, "cel_fore_color");
                        break;
                    default:
                        break;
                }
                refreshStyle(true);
                break;
            case "drop":
                new TemplateDimInfoAction(this).doDropEvent(e);
                break;
            case "closeTab":
                // Closing a partition tab removes that partition; a rowtabap key means a row
                // partition.
                new TemplateDimInfoAction(this).delRowColPart("rowtabap".equals(e.getKey()), e.getEventArgs());
                break;
            default:
                break;
        }

    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        // Controls with keys starting with dim_ebf7_ are created here as text edits with a click
        // listener. click() then reaches them through its default branch and doF7Click.
        if(key.startsWith("dim_ebf7_")){
            TextEdit edit = new TextEdit();
            edit.setKey(e.getKey());
            edit.setModel(getModel());
            edit.setView(getView());
            edit.addClickListener(this);
            e.setControl(edit);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        final Control control = (Control) evt.getSource();
        final String keyString = control.getKey();
        // Style buttons are handled before the switch. Their refresh also honours the delayrefresh
        // checkbox.
        if(TemplateProcessHelper.getClickKeyStingList().contains(keyString)){
            new TemplateInteractAction(this).clickStyle(keyString);
            refreshStyle(true);
            return;
        }
        switch (keyString) {
            case "updatetemplate":
                // Update applies the designer changes and then saves the style scheme, whatever
                // rebuildPage returned.
                rebuildPage();
                saveTemplatStyle();
                break;
            case "vectorap":
                templateNewBtn();
                break;
            default:
                boolean doStr = DynamicTemplateDesignerHelper.getInstance().checkControlKey(keyString);
                if (doStr) {
                    new TemplateDimInfoAction(this).doF7Click(evt, keyString);
                }
                break;
        }
    }

    private boolean rebuildPage() {
        // Proceeds only when the designer fills back into the model. firstgrid must then parse as
        // a cell address, or a KDBizException is thrown; an empty value throws the same message.
        if(new TemplateDimInfoAction(this).fillBack2TemplateModel(true,false)){
            Object firstgrid = this.getModel().getValue("firstgrid");
            if(StringUtils.isNotEmpty((String)firstgrid)) {
                try {
                    ExcelUtils.pos2Point((String) firstgrid);
                }catch (KDBizException e){
                    throw new KDBizException(ResManager.loadKDString("起始单元格坐标无效，请重新设置。", "DynamicTemplateProcess2_3", "epm-eb-formplugin", new Object[0]));
                }
                // The flag sends the size round trip to getRangeStyleByRefresh instead of saving,
                // and clearing partChange lets the refresh check pass again.
                getPageCache().put("refreshByUpdate","true");
                getUserDefinedRowColSize();
                getPageCache().remove("partChange");
            }else if(StringUtils.isEmpty((String)firstgrid)){
                throw new KDBizException(ResManager.loadKDString("起始单元格坐标无效，请重新设置。", "DynamicTemplateProcess2_3", "epm-eb-formplugin", new Object[0]));
            }
            return true;
        }
        return false;
    }

    private void refreshFront() {
        // Last step of the update round trip: clears the dirty flag and the start-focus flag,
        // re-syncs base info from the panel, caches the model, redraws the style ignoring the
        // delay setting, and re-records the sheet size.
        this.getModel().setDataChanged(false);
        getPageCache().remove("startfocus");
        BgTemplate bgTemplate = new TemplateInteractAction(this).panelToBgTemplate();
        getTemplateModel().setTemplateBaseInfo(bgTemplate);
        this.cacheTemplateModel();
        refreshStyle(false);
        cacheSheetRowColInfo();
    }

    private void cacheSheetRowColInfo() {
        // Stores the real row/column count and the dimension start of sheet 0 as strings. Without
        // a manager nothing is stored.
        IEbSpreadManager ebSpreadManager = getSpreadManager();
        if(ebSpreadManager == null){
            return;
        }
        IEBook ebook = ebSpreadManager.getEbook();
        ISheet sheet = ebook.getSheet(0);
        this.getPageCache().put("sheetRows", String.valueOf(sheet.getRealMaxRows()));
        this.getPageCache().put("sheetCols", String.valueOf(sheet.getRealMaxCols()));
        this.getPageCache().put("dimRowStart", String.valueOf(sheet.getDimRowStart()));
        this.getPageCache().put("dimColStart", String.valueOf(sheet.getDimColStart()));
    }

    private void refreshStyle(boolean checkDely) {
        // The delayrefresh field is cast to a primitive boolean and must be non-null. With
        // checkDely false the delay is ignored.
        boolean delayRefresh = (boolean) this.getModel().getValue("delayrefresh");
        if(delayRefresh && checkDely) {
            return;
        }
        TemplateStylePojo templateStylePojo = new TemplateInteractAction(this).panelToTemplateStylePojo();
        CacheUtils.put(this.getPageCache(), templateStylePojo);
        refreshSpread();
    }

    private void refreshValueArea() {
        // Caches the panel style and reruns only afterRefreshSpread, without redrawing the spread.
        TemplateStylePojo templateStylePojo = new TemplateInteractAction(this).panelToTemplateStylePojo();
        CacheUtils.put(this.getPageCache(), templateStylePojo);
        this.afterRefreshSpread();
    }

    @SuppressWarnings("unused")
    public void templateDeleteBtn() {
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("style_scheme");
        Long templateStyleIdLong = dynamicObject.getLong("id");
        if(ObjUtils.nullOrZero(new Long[]{templateStyleIdLong})){
            this.getView().showTipNotification(ResManager.loadKDString("待删除的样式方案为空。", "DynamicTemplateProcess_26", "epm-eb-formplugin", new Object[]{}));
            return;
        }
        String templateStyleNumberString = dynamicObject.getString("number");
        if("default".equals(templateStyleNumberString)){
            this.getView().showTipNotification(ResManager.loadKDString("默认方案不允许删除。", "DynamicTemplateProcess2_4", "epm-eb-formplugin", new Object[]{}));
            return;
        }

        this.getView().showConfirm(ResManager.loadKDString("样式方案将被删除，删除后所有引用该样式方案的报表将重置为默认样式方案，请确认。",
                "DynamicTemplateProcess2_6", "epm-eb-formplugin", new Object[]{}), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("template_delete_btn",this));
    }

    @SuppressWarnings("unused")
    public void templateSaveBtn() {
        TemplateInteractAction templateInteractAction = new TemplateInteractAction(this);
        TemplateStylePojo templateStylePojo = templateInteractAction.panelToTemplateStylePojo();
        if(templateStylePojo == null){
            return;
        }
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("style_scheme");
        Long defaultStyleIdLong = dynamicObject.getLong("id");
        TemplateStylePojo byIdTemplateStylePojo = TemplateProcessHelper.getByIdTemplateStylePojo(defaultStyleIdLong);
        if(byIdTemplateStylePojo != null && byIdTemplateStylePojo.equals(templateStylePojo)){
            saveTemplatStyle();
        }else {
            this.getView().showConfirm(ResManager.loadKDString("样式方案将被修改，引用该方案的模板样式均同步变化，请确认是否保存。",
                    "DynamicTemplateProcess2_5", "epm-eb-formplugin", new Object[]{}), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("template_save_btn",this));
        }
    }

    /**
     * Runs after a delete page message: loads the given scheme into the panel, then the model's
     * first scheme, and suppresses the next success message.
     */
    private void handleAfterDelete(Long templateStyleIdLong) {
        dontShowTip();
        TemplateStylePojo templateStylePojo = TemplateProcessHelper.getByIdTemplateStylePojo(templateStyleIdLong);
        TemplateInteractAction templateInteractAction = new TemplateInteractAction(this);
        templateInteractAction.bgTemplateStyleToPanel(templateStylePojo);
        templateInteractAction.firstBgTemplateStyleToPanel(this.getModelId());
    }

    /**
     * Runs after a rename page message: loads the renamed scheme into the panel and refreshes the
     * value area.
     */
    private void handleAfterRename(Long templateStyleIdLong) {
        TemplateStylePojo templateStylePojo = TemplateProcessHelper.getByIdTemplateStylePojo(templateStyleIdLong);
        TemplateInteractAction templateInteractAction = new TemplateInteractAction(this);
        templateInteractAction.bgTemplateStyleToPanel(templateStylePojo);
        this.refreshValueArea();
    }

    private void saveTemplatStyle(){
        // Saves the panel's style pojo and logs the operation with the selected scheme's number.
        TemplateInteractAction templateInteractAction = new TemplateInteractAction(this);
        TemplateStylePojo templateStylePojo = templateInteractAction.panelToTemplateStylePojo();
        templateInteractAction.saveTemplateStylePojo(templateStylePojo);
        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("样式方案保存", "DynamicTemplateProcess2_9", "epm-eb-formplugin");
        MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("保存样式方案%1$s", "DynamicTemplateProcess2_10", "epm-eb-formplugin");
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("style_scheme");
        OperationLogUtil.log(this.getBizAppId(), this.getBizEntityNumber(), "save", "save", opNameBridge, opDescBridge, new String[]{dynamicObject.getString("number")});
    }

    public void templateNewBtn() {
        // Opens the style form in add-new mode with the panel style; scheme_name_close_callback
        // handles the result.
        TemplateStylePojo templateStylePojo = new TemplateInteractAction(this).panelToTemplateStylePojo();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_templatestyle");
        formShowParameter.setCustomParam("stylePojo", SerializationUtils.serializeToBase64(templateStylePojo));
        formShowParameter.setCustomParam("model", this.getModelId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.setCaption(ResManager.loadKDString("另存为方案", "DynamicTemplateProcess2_12", "epm-eb-formplugin", new Object[]{}));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "scheme_name_close_callback"));
        this.getView().showForm(formShowParameter);
    }

    @SuppressWarnings("unused")
    public void templateRenameBtn() {
        // Opens the current scheme in edit mode by its id; scheme_saveas_close_callback handles
        // the result.
        TemplateStylePojo templateStylePojo = new TemplateInteractAction(this).panelToTemplateStylePojo();
        BaseShowParameter formShowParameter = new BaseShowParameter();
        formShowParameter.setFormId("eb_templatestyle");
        formShowParameter.setCustomParam("stylePojo", SerializationUtils.serializeToBase64(templateStylePojo));
        formShowParameter.setCustomParam("model", this.getModelId());
        formShowParameter.setPkId(templateStylePojo.getIdLong());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setCaption(ResManager.loadKDString("方案重命名", "DynamicTemplateProcess2_13", "epm-eb-formplugin", new Object[]{}));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "scheme_saveas_close_callback"));
        this.getView().showForm(formShowParameter);
    }

    public IDataModel getDataModel() {
        return this.getModel();
    }


    /**
     * F7选择前设置维度关系与样式方案的过滤条件
     *
     * @param e
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Only the relation and style fields change the F7; the dataset field falls through to
        // default.
        String keyString = e.getProperty().getName();
        switch (keyString) {
            case "template_dimrelation_info":
                templateDimrelationInfo(e);
                break;
            case "style_scheme":
                templateStyleInfo(e);
                break;
            default:
                break;
        }

    }

    /**
     * Restricts the list to the model's style schemes, preselects the current one, and passes it
     * as curr_style_id. When the model has no schemes, no id filter is added.
     */
    private void templateStyleInfo(BeforeF7SelectEvent e) {
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getCustomParams().put("model", getModelId());
        BasedataEdit control = getControl("style_scheme");
        List<QFilter> qFilterList = control == null ? null : control.getQFilters();
        if (qFilterList == null) {
            qFilterList = new ArrayList<QFilter>(1);
        }

        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_templatestyle", "id", new QFilter[]{
                new QFilter("model", "=", getModelId())
        });
        if (CollectionUtils.isNotEmpty(dynamicObjects)) {
            Set<Long> id = dynamicObjects.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
            qFilterList.add(new QFilter("id", "in", id));
        }

        DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("style_scheme");
        if (dynamicObject != null) {
            showParameter.setSelectedRow(dynamicObject.getLong("id"));
            showParameter.getCustomParams().put("curr_style_id", dynamicObject.getLong("id"));
        }
        showParameter.setMustInput(true);
        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
    }

    private void templateDimrelationInfo(BeforeF7SelectEvent e) {
        // A dataset must be chosen first. Enabled relations of the model with TEMPLATE scope are
        // loaded, and a relation is removed when any entry uses a dimension outside the dataset.
        DynamicObject dataset = (DynamicObject) getModel().getValue("template_dataset");
        if (dataset == null) {
            throw new KDBizException(ResManager.loadKDString("请先指定模板对应的数据集，再启用模板维度关系。", "DimensionRelationPlugin_14", "epm-eb-formplugin", new Object[]{}));
        }
        // 获取模型下的维度结构
        Long datasetId = dataset.getLong("id");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        List<Dimension> list = modelCache.getDimensionList(datasetId);
        List<Long> dimensionIds = list.stream().map(BaseCache::getId).collect(Collectors.toList());
        // 查询全部启用的模板维度关系
        QFilter qFilter = new QFilter("model", "=", getModelId());
        qFilter.and(new QFilter("affectrange", "=", DimRelationScope.TEMPLATE.getIndex()));
        qFilter.and(new QFilter("enable", "=", true));
        String sql = "id, number, entryentity.dimension, entryentity.dimviews";
        DynamicObject[] dimensionrelations = BusinessDataServiceHelper.load("epm_dimensionrelation", sql, qFilter.toArray());
        Set<Long> relationIds = Arrays.stream(dimensionrelations).map(o -> o.getLong("id")).collect(Collectors.toSet());
        //查询维度视图
        Map<String, List<Long>> dimViewGroup = modelCache.getViewGroupViewsByDataSet(datasetId);
        Map<String, HashSet<Long>> dimViewMap = dimViewGroup.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, v -> new HashSet<>(v.getValue()), (o1, o2) -> o2));
        // 过滤出有维度视图和关系都存在的维度关系
        for (DynamicObject relation : dimensionrelations) {
            Long relationId = relation.getLong("id");
            DynamicObjectCollection dyObjCollection = relation.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isNotEmpty(dyObjCollection)) {
                for (DynamicObject dyObj : dyObjCollection) {
                    Long dimensionId = dyObj.getLong("dimension.id");
                    if (!dimensionIds.contains(dimensionId)) {
                        relationIds.remove(relationId);
                        break;
                    }
                    // An entry with views is kept only if they overlap the dataset's view group
                    // for that dimension. Example: views {10,11} against {11,12} share 11 and the
                    // relation stays; {10} alone is removed. Entries without views, or whose
                    // dimension or group is unknown, are skipped.
                    DynamicObjectCollection viewCollection = dyObj.getDynamicObjectCollection("dimviews");
                    if (CollectionUtils.isEmpty(viewCollection)) {
                        continue;
                    }
                    Set<Long> viewIdSet = viewCollection.stream().map(d -> d.getLong("fbasedataid_id")).collect(Collectors.toSet());
                    Dimension dimension = modelCache.getDimension(dimensionId);
                    if (dimension == null || dimViewMap.get(dimension.getNumber()) == null) {
                        continue;
                    }
                    Sets.SetView<Long> viewIntersection = Sets.intersection(viewIdSet, dimViewMap.get(dimension.getNumber()));
                    if (CollectionUtils.isEmpty(viewIntersection)) {
                        relationIds.remove(relationId);
                    }
                }
            }
        }
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        BasedataEdit control = getControl("template_dimrelation_info");
        List<QFilter> qFilterList = control == null ? null : control.getQFilters();
        if (qFilterList == null) {
            qFilterList = new ArrayList<QFilter>(1);
        }
        qFilterList.add(new QFilter("id", "in", relationIds));
        // Multi-select is allowed; the choice comes back through select_dimrelation.
        showParameter.setMultiSelect(true);
        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        showParameter.setCloseCallBack(new CloseCallBack(this, "select_dimrelation"));
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        // A direct edit passes the new ids as the keys of a LinkedHashMap. They are validated
        // before the change, so a failing check rejects it.
        super.beforePropertyChanged(e);
        if ("template_dimrelation_info".equals(e.getProperty().getName())) {
            ChangeData changeData = e.getChangeSet()[0];
            if (changeData.getNewValue() instanceof LinkedHashMap) {
                LinkedHashMap<Long, DynamicObject> newValues = (LinkedHashMap<Long, DynamicObject>) changeData.getNewValue();
                List<Long> ids = new ArrayList<>(newValues.keySet());
                Long modelIdLong = getTemplateModel().getTemplateBaseInfo().getModelID();
                Long businessmodelIdLong = TemplateService.getInstance().getBusinessmodelIdLong((DynamicObject) this.getModel().getValue("template_dataset"));
                TemplateService.getInstance().checkSelectedDimrelation(ids, modelIdLong, businessmodelIdLong);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty dataEntityProperty = e.getProperty();
        String nameString = dataEntityProperty.getName();
        // Editing firstgrid drops the start-focus flag and then refreshes automatically through
        // the switch below. Editing a dim_ebf7_ field marks the page dirty.
        if("firstgrid".equals(nameString)){
            getPageCache().remove("startfocus");
        }
        if(nameString.startsWith("dim_ebf7_")){
            this.getModel().setDataChanged(true);
            new TemplateDimInfoAction(this).f7PropertyChanged(e);
        }
        switch (nameString) {
            case "template_dataset":
                getModel().setValue("template_dimrelation_info", null);
                break;
            // Both directions reset template_examinewhenopen to false. Read-only shows that field
            // and hides the report read-only controls; turning read-only off does the reverse.
            case "template_readonly":
                if (Boolean.TRUE.equals(e.getChangeSet()[0].getNewValue())) {
                    this.getView().setVisible(true, "template_examinewhenopen");
                    this.getView().setVisible(false, "template_rptreadonly", "template_rptreadonly_tip");
                    this.getModel().setValue("template_examinewhenopen", false);
                } else {
                    this.getView().setVisible(false, "template_examinewhenopen");
                    this.getView().setVisible(true, "template_rptreadonly", "template_rptreadonly_tip");
                    this.getModel().setValue("template_examinewhenopen", false);
                }
                break;
            case "template_dim_relation":
                if (Boolean.TRUE.equals(e.getChangeSet()[0].getNewValue())) {
                    this.getView().setVisible(true, "template_dimrelation_info");
                } else {
                    this.getView().setVisible(false, "template_dimrelation_info");
                    this.getModel().setValue("template_dimrelation_info", null);
                }
                break;
            case "firstgrid":
                new TemplateDimInfoAction(this).refreshByAuto();
                break;
            // A new style scheme is loaded into the panel and the page is rebuilt through
            // rebuildPage.
            case "style_scheme":
                new TemplateInteractAction(this).propertyChanged(e);//更新表单卡片的值
                rebuildPage();
                break;
            default:
                break;
        }
    }

    @Override
    public void inputFocus(FireFocusEvent fireFocusEvent) {
        // Records that the start cell field took focus, so the next cell click fills it.
        TextEdit source = (TextEdit) fireFocusEvent.getSource();
        if(source.isFireFocus()){
            getPageCache().put("startfocus", "true");
        }
    }

    private void designerTabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        new TemplateDimInfoAction(this).switchRowColPart(tabKey);
    }


    @Override
    public void afterRefreshSpread(){
        // Picks the row and column display types from the style pojo, rebuilds the headers with
        // the selected properties, and shows the success tip unless isLoad was set. Any error is
        // shown as a notification and not rethrown.
        super.afterRefreshSpread();
        try {
            ITemplateModel templateModel = getTemplateModel();
            //样式处理
            TemplateStylePojo templateStylePojo = TemplateProcessHelper.getTemplateStylePojo(this.getPageCache(), templateModel.getTemplateBaseInfo().getId(),getModelId());
            // 设置行列维度成员显示名称
            MemberDisplayTypeEnum rowMemberDisplayTypeEnum = MemberDisplayTypeEnum.getMemberDisplayTypeByIndex(ObjUtils.getInteger(templateStylePojo.getRowPojo().getShowNameString()));
            MemberDisplayTypeEnum colMemberDisplayTypeEnum = MemberDisplayTypeEnum.getMemberDisplayTypeByIndex(ObjUtils.getInteger(templateStylePojo.getColumnPojo().getShowNameString()));
            Map<String,List<PropertyObj>> propertyMap =getPropertysMap();
            this.buildSpreadRowColDimension(rowMemberDisplayTypeEnum, colMemberDisplayTypeEnum,propertyMap);
            String isLoad = getPageCache().get("isLoad");
            if(StringUtils.isNotEmpty(isLoad)){
                getPageCache().remove("isLoad");
                return;
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("更新成功。", "DynamicTemplateProcess2_15", "epm-eb-formplugin", new Object[]{}));
        }catch (Exception ex){
            log.error(ex);
            this.getView().showErrorNotification(ex.getMessage());
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // The original entity type is cloned and the dynamic properties are registered on the
            // clone; errors go to CommonServiceHelper.
            MainEntityType newEntityType = (MainEntityType) e.getOriginalEntityType().clone();
            new TemplateDimInfoAction(this).registerDynamicProps(newEntityType);
            e.setNewEntityType(newEntityType);
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "BgTemplateF7Plugin#getEntityType", ex);
        }
    }

    /**
     * 处理样式方案相关的页面消息
     *
     * @param com
     */
    @Override
    public void dealMsg(CommandParam com) {
        // Handles style-scheme page messages. Delete and rename act only when their first
        // parameter is a Long id.
        final String operation = com.getOperation();
        final List<Object> params = com.getParam();
        switch (operation) {
            case "lab_saveas":
                templateNewBtn();
                break;
            case "lab_save":
                templateSaveBtn();
                break;
            case "lab_del":
                templateDeleteBtn();
                break;
            case "lab_rename":
                templateRenameBtn();
                break;
            case "delete":
                if (!params.isEmpty() && params.get(0) instanceof Long) {
                    handleAfterDelete((Long) params.get(0));
                }
                break;
            case "rename":
                if (!params.isEmpty() && params.get(0) instanceof Long) {
                    handleAfterRename((Long) params.get(0));
                }
                break;
            default:
                break;
        }
    }

}
