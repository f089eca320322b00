/*
 * Drives the designer form for fixed budget templates. It loads a template model and its
 * spreadsheet text into the spread control. Users then define data areas, place dimension members
 * in header cells, and attach hyperlinks, formulas, floats and titles through toolbar clicks and
 * child forms. Everything is written to eb_templateentity on save or publish. The working
 * ITemplateModel lives in a field but is mirrored as JSON in the page cache under "TemplateModel"
 * (base info under "bgtemplate_info"), so each request rebuilds it through getTemplateModel and
 * every change must be followed by cacheTemplateModel. Saving is two-step: actionSave asks the
 * client for the spread JSON, and the saveSpreadJson callback runs saveTemplateModel.
 */
package kd.epm.eb.formplugin.template.templateview;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.quote.utils.QuoteTemplateBuilder;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.business.template.FixTemplateHelper;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.business.template.TemplateUtils;
import kd.epm.eb.business.template.lang.TemplateMultiLangService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.dimension.property.PropertyMemObj;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.TemplateStatus;
import kd.epm.eb.common.enums.TemplateUpdateStatus;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.helper.template.TemplateProcessHelper;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportRowSeqMuliTextDto;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportTotalTitleMuliTextDto;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.common.template.pojo.OpenTemplatePojo;
import kd.epm.eb.common.template.pojo.TemplateFormulaSettingOpenPojo;
import kd.epm.eb.common.template.pojo.TemplateFormulaSettingReturnPojo;
import kd.epm.eb.common.utils.CloseCallBackUtil;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.SpreadAreaUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.lock.LimiterBizEnum;
import kd.epm.eb.common.utils.lock.LimiterLock;
import kd.epm.eb.ebBusiness.template.multilang.context.TemplateDynTitleContext;
import kd.epm.eb.ebBusiness.template.multilang.context.TemplateFormulaSettingContext;
import kd.epm.eb.ebBusiness.template.multilang.helper.TemplateFormulaSettingHelper;
import kd.epm.eb.ebBusiness.template.multilang.helper.TemplateTitleHelper;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.ebSpread.util.DataAndJsonTranslator;
import kd.epm.eb.formplugin.report.mob.MobReportDisplayConfig;
import kd.epm.eb.formplugin.report.mob.MobReportHelper;
import kd.epm.eb.formplugin.report.mob.MobReportSettingPlugin;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubController;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubControlMsg;
import kd.epm.eb.formplugin.template.service.FixReportFloatRowSeqService;
import kd.epm.eb.formplugin.template.service.FixReportTotalTitleService;
import kd.epm.eb.formplugin.template.templateview.lang.TemplateMultiLangHelper;
import kd.epm.eb.formplugin.utils.FixReportDynamicTitleUtils;
import kd.epm.eb.formplugin.utils.FixReportRowColDeleteHelper;
import kd.epm.eb.formplugin.utils.FormPluginTipUtils;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.formplugin.utils.TemplateCellHyperLinkUpdateUtils;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.adaptor.SpreadJsAction;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.command.event.CellValueEvent;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.FormulaCell;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.epm.eb.spread.command.style.HorizontalAlignEnum;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateMutexServiceHelper;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.CellHyperLinkPOJO;
import kd.epm.eb.spread.template.afix.multisetting.FixTemplateDynTitleOpenPojo;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.pageviewpanel.PageViewPanelDraw;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.AbstractESheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ESheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.AttachmentHelper;
import kd.epm.eb.spread.utils.DimPropertyHelper;
import kd.epm.eb.spread.utils.ReportHelper;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;
import kd.epm.eb.spread.utils.ReportVar.VarException;
import kd.epm.eb.spread.utils.SpreadConfigUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;

/**
 * The listener interfaces tie this plugin into member selection and sub-model control.
 * BeforeF7SelectListener lets spreadF7Click route the member picker through beforeF7Select. The
 * BgmdMainSubController overrides at the end (getBaseName, getControlTypeMap, getDataMeta,
 * getNumbers, needCheckNumber) describe the save and publish buttons to that controller. The
 * spread callbacks (saveSpreadJson, showPreviewForm, cacheSpreadJson, getFloatStyle and others)
 * are public so the client can invoke them by name.
 */
public class FixTemplateProcess extends AbstractSpreadPlugin implements  ITemplateModelSupport,
        BeforeF7SelectListener, EbMembPerm, BgmdMainSubController, ISpreadRightClickSupport {

    /**
     * Form ids of the child forms this designer opens. hasMutexPageOpen and the show methods build
     * child page ids by appending these same strings, written as literals, to this view's page id,
     * so a form id must match in every place it is spelled.
     */
    private static final String TOOLBARAP = "toolbarap";
    private static final String EB_FIXTEMPLATEAREASETTING = "eb_fixtemplateareasetting";
    private static final String EB_FIXTEMPLATEDIMSETTING = "eb_fixtemplatedimsetting";
    private static final String EB_FIXTEMPLATEPREVIEW = "eb_fixtemplatepreview";
    private static final String EB_BATCHDIMEMSETTING = "eb_batchdimemsetting";
    private static final String EB_FLOATSETTING = "eb_floatsetting";
    private static final String EB_MOBREPORTSETTING = "eb_mobreportsetting";
    private static final String EB_METRICCELLSTYLE = "eb_metriccellstyle";
    private static final String EB_FIXTEMPLATE_TITLE = "eb_fixtemplate_title";
    /**
     * 目前打开编辑器的是新建的(新建时到、打开一个已有的模板)
     */
    private ITemplateModel templateModel = null;
    /**
     * Page-cache keys and a close-callback id. Most methods below spell the same strings as
     * literals ("isdatachanged", "edit", "issetarea", "columnCount", "rowCount",
     * "cache_spreadf7_dimension"), so renaming a key here alone would make reads and writes
     * disagree.
     */
    private static final String TEMPLATEBASEINFOCLOSECALLBACK_EB = "templatebaseinfoclosecallback_eb";
    private static final String ISDATACHANGED = "isdatachanged";
    private static final String ISEDIT = "edit";
    private static final String ISSETAREA = "issetarea";
    /**
     * Dimensions of the template's dataset, built lazily by getAllDims from the model cache. Once
     * built, the list is kept for the rest of this plugin instance and is not refreshed.
     */
    private List<IDimension> allDims;
    private static final String COLUMNCOUNT = "columnCount";
    private static final String ROWCOUNT = "rowCount";
    private static final String SPREADF7_DIMENSION = "cache_spreadf7_dimension";
    /**
     * Offset symbols recognised by getNumberName. When a budget-period entry contains either
     * symbol, only the text before it is used for the member lookup.
     */
    private static final List<String> symbol = new ArrayList<String>(Arrays.asList("+", "-"));
    /**
     * Custom-parameter key under which showMetricStyleForm hands the template's default member
     * display type to the style form.
     */
    private static final String DIMMEMBER_DEFAULTSHOWTYPE = "defaultshowsetting";
    /**
     * Read by appendRowsAndCols4SelectedArea. When it equals "eb_floatsetting", the per-area
     * property cache is not moved to the expanded range key.
     */
    private String actionType;

    /**
     * Controller for the hidden "spread_cache" control. It is created on first use by
     * getCacheSpreadContainer and used during publish to render and export a report-shaped copy of
     * the sheet.
     */
    private ISpreadContainer cacheSpreadContainer;

    /**
     * Float cell styles collected by getFloatStyle, keyed by cell position such as "C7". Each
     * entry holds backColor and at most one border colour and style. The map is cleared at the
     * start of every getFloatStyle call.
     */
    private Map<String, Map<String, Object>> floatStyle = new HashMap<>(10);
    /**
     * Model cache helper kept by getModelCacheHelper after the first creation. Other methods call
     * ModelCacheContext.getOrCreate directly instead.
     */
    private IModelCacheHelper modelCacheHelper;

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Opens either a blank sheet or a stored template. For a stored template the spread text
        // is loaded from the database, the template is locked, and member names and property names
        // are refreshed. The formula, title, float-title and float-row caches are then filled.
        // Both paths end by drawing the page-view panel and setting button visibility. Finally
        // they snapshot the row/column dimensions and referenced members that checkMember later
        // compares against.
        super.afterCreateNewData(e);

        // 加载模板信息并显示
        Long templateid = getTemplateModel().getTemplateBaseInfo().getId();
        // A null or zero id means a template that has not been saved yet. It gets one empty sheet
        // named Sheet1, and the default maximum row and column counts are cached for expendSheet
        // and updateAreaAfterBatMembsSet.
        if (templateid == null || templateid == 0) {
            IEBook book = new EBook(new String[]{"Sheet1"});
            getspreadContainer().rebuildSpreadDoNotRecalculateAfterLoad(book.getEmptyJson());
            getPageCache().put(COLUMNCOUNT, String.valueOf(AbstractESheet.getDefaultMaxCol()));
            getPageCache().put(ROWCOUNT, String.valueOf(AbstractESheet.getDefaultMaxRow()));
        } else {
            // A template controlled by an ERP mapping stays viewable but not editable: every
            // editing button is disabled and a tip is shown. The flag is cached as "1" or "0" so
            // showPreviewForm can pass it on.
            boolean isErpControl = ErpMappingRelationService.getInstance().checkSingleErpControl(templateid);
            getPageCache().put("iserpcontrol", isErpControl ? "1" : "0");
            if(isErpControl){
                getView().setEnable(false, "btn_save", "btn_publish", "btn_baseinfo", "btn_dimsetting", "btn_areasetting"
                        , "btn_deletearea","btn_batchdimemsetting", "btn_yearvar", "btn_floatsetting", "btn_displaysetting"
                        ,"btn_mobrptsetting","btn_weavedesc", "btn_formula", "btn_dynamic_title","btn_rptsection");
                getView().showTipNotification(FormPluginTipUtils.erpControlTemplateEdit());
            }
            // 查询当前模板下的互斥维度设置
            String exclusiveDim = TemplateUtils.queryExclusiveDim(getModelId(),templateid);
            if (StringUtils.isNotEmpty(exclusiveDim)) {
                getPageCache().put("exclusiveDim", exclusiveDim);
            }
            // The spread text is reloaded from the database, not from the page cache. "edit"="1"
            // marks an existing template, so saveTemplateModel skips its duplicate-number check.
            // lockReport takes the edit lock.
            rebuildSpreadView();
            getPageCache().put("edit", "1");
            lockReport();
            // 先手动设置单元格显示样式
            setSpreadShowType(getTemplateModel().getTemplateBaseInfo().getDimMemDefaultDisplayType());
            // 先删除无效的维度视图，再更新视图
            FixTemplateProcessHelper.removeInvalidDimensionViews(getTemplateModel());
            StringBuilder stringBuilder = FixTemplateProcessHelper.updateView(getTemplateModel(), getModelCacheHelper());
            if(StringUtils.isNotEmpty(stringBuilder.toString())){
                String string = ResManager.loadKDString("所选成员视图信息异常，请修改模板重新发布或保存。", "FixTemplateProcess_16", "epm-eb-formplugin");
                getView().showErrorNotification(stringBuilder.append(string).toString());
            }else {
                // Only when the views are valid are the formula and dynamic-title caches filled
                // and the model re-cached. Otherwise the error is shown and those caches stay
                // empty.
                TemplateFormulaSettingHelper.updateTemplateFormulaMap(getTemplateModel(), getPageCache());
                TemplateTitleHelper.updateTemplateTitle(getTemplateModel(), getPageCache());
                cacheTemplateModel();
            }
            // Property header texts are refreshed before member cells. buildSpreadRowColDimension
            // is called with needRefreshName true, so names, simple names and show numbers come
            // from the current model cache, not from the stored template.
            resetDimPropertyName();
            buildSpreadRowColDimension(getSpreadShowType(), true);
            // 缓存浮动标题信息
            FixReportTotalTitleService.cacheFloatTitleInfo(templateid, getModelId(), getPageCache());
            // 缓存浮动行序号信息
            FixReportFloatRowSeqService.cacheFloatRowSeqInfo(templateid, getModelId(), getPageCache());
        }

        // The page-view panel is drawn from getTemplateModelFullInfo. That call fills in any
        // missing dimension ids and names on the hidden, viewpoint and page entries.
        rebuildPageView();
        refreshBtnUnitStyle();

        // 按钮显示控制
        hideToolbarAndContextMenuItems();

        // A template whose stored status is PUBLISH shows no save button; only publish stays
        // available.
        if (checkTemplateIsPublish()) {
            getView().setVisible(false, "btn_save");
        }
        getView().setVisible(false, "btn_dataunit");

        // Baseline snapshot for checkMember: the row/column dimension list and the member map from
        // dealWithMember, both Base64-serialized. actionSave replaces the snapshot after each
        // save.
        getView().getPageCache().put("rowcoldims", SerializationUtils.serializeToBase64(getTemplateModel().getRowcolDims()));
        getView().getPageCache().put("members", SerializationUtils.serializeToBase64(dealWithMember()));

        // initDimPropertyData returns at once for an unsaved template, because its id is 0.
        initDimPropertyData();
        getView().setVisible(false, "spread_cache");
        // The spread_cache control is always hidden. The section button is shown only when
        // isNewEbForm is false.
        getView().setVisible(!isNewEbForm(),"btn_rptsection");
        initMultiLang(true);
    }

    //region 多语言初始化
    private void initMultiLang(boolean refreshStyle) {
        // Shows and fills the multi-language buttons only when multi-language is enabled for the
        // model and the template already has an id. The helper's initSpreadCell must succeed
        // before language data is loaded. refreshStyle is true on open and false when called after
        // a save, where the cell styles are already in place.
        String[] btnArr = Lists.newArrayList("btn_multilan", "btn_multilan_import", "btn_multilan_reset").toArray(new String[0]);
        //需要开启多语言配置
        boolean multilanEnable = TemplateMultiLangService.getInstance().openMultiLang(getModelId());
        if (!multilanEnable) {
            //隐藏多语言按钮
            getView().setVisible(false, btnArr);
            return;
        }
        //模板ID不为空显示
        Long templateId = getTemplateModel().getTemplateBaseInfo().getId();
        if (IDUtils.isNotNull(templateId)) {
            TemplateMultiLangHelper templateMultiLangHelper = new TemplateMultiLangHelper(getModelId(), getTemplateModel(), this.getView());
            //初始化多语言按钮
            templateMultiLangHelper.createMultiLangButton();
            boolean initSpreadCell = templateMultiLangHelper.initSpreadCell(getspreadContainer(), true);
            if (initSpreadCell) {
                //加载多语言数据
                templateMultiLangHelper.loadMultiLangData(templateId);
                if (refreshStyle) {
                    //刷新多语言样式
                    templateMultiLangHelper.refreshMultiLangStyle(getspreadContainer());
                }
            }
            getView().setVisible(true, btnArr);
        } else {
            getView().setVisible(false, btnArr);
        }
    }
    //endregion

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Toolbar dispatcher: the item key picks one action, most of which open a child form or
        // ask the client for the spread JSON and finish in a named callback method. The finally
        // block runs endSpreadProxy after every branch, including the early returns inside the
        // switch and any KDBizException thrown by the publish or preview checks.
        super.itemClick(evt);

        try {
            int showType;
            String itemKey = evt.getItemKey();
            //region 多语言相关逻辑
            if (itemKey.startsWith("btn_multilan")) {
                TemplateMultiLangHelper templateMultiLangHelper = new TemplateMultiLangHelper(getModelId(), getTemplateModel(), this.getView());
                templateMultiLangHelper.itemClick(itemKey, this.getspreadContainer());
                return;
            }
            //endregion
            switch (itemKey) {
                case "btn_baseinfo":
                    showBaseInfoForm();
                    return;
                case "btn_dimsetting":
                    showDimSettingForm();
                    return;
                case "btn_areasetting":
                    // Ignored silently while any of the four floating child forms is open; see
                    // hasMutexPageOpen.
                    if (hasMutexPageOpen(EB_FIXTEMPLATEAREASETTING)) return;//防止重复打开
                    if(getSpreadSelector() == null){
                        getView().showErrorNotification(ResManager.loadKDString("请选择要设置的区域。", "FixTemplateProcess_33", "epm-eb-formplugin"));
                        return;
                    }
                    // If the selection overlaps existing data areas, the first overlapping area is
                    // opened for editing with its current settings. Otherwise a new area is being
                    // defined from the selection.
                    List<IMultiAreaSetting> areaSetting = FixTemplateProcessHelper.getListOverlapAreaRange(
                            getSpreadSelector().getRect(), getTemplateModel().getAreaRanges());
                    if(areaSetting != null && areaSetting.size() > 0){
                        // The client answers this spread JSON request through
                        // showAreaSettingFormSpread, which stores the sheet's row and column count
                        // under "point". The area form is opened right after the request is
                        // issued.
                        getspreadContainer().getSpreadJson("showAreaSettingFormSpread");
                        showAreaSettingForm(areaSetting.get(0));
                    }else{
                        // With two or more areas already present, the overlap orientation computed
                        // for the existing areas must equal the one computed with the selection
                        // added. A new area therefore cannot change how the areas are arranged
                        // relative to each other.
                        if(getTemplateModel().getAreaRanges().size() > 1){
                            String existingOverlap = FixTemplateProcessHelper.checkRowColOverlapOnAreas(getTemplateModel().getAreaRanges());
                            String newOverlap = FixTemplateProcessHelper.checkRowColOverlap(getSpreadSelector().getRect(),getTemplateModel().getAreaRanges());
                            if(!StringUtils.equals(existingOverlap,newOverlap)){
                                getView().showErrorNotification(ResManager.loadKDString("多个区域间需保持横向、纵向或无交叉其中一种排列方式。", "FixTemplateProcess_24", "epm-eb-formplugin"));
                                return;
                            }
                        }
                        getspreadContainer().getSpreadJson("showAreaSettingFormSpread");
                        showAreaSettingForm(null);
                    }
                    break;
                case "btn_deletearea":
                    if(getSpreadSelector() == null){
                        return;
                    }
                    // Deletion is only confirmed here. The actual removal runs in confirmCallBack
                    // under "btn_deletearea_callback", which re-reads the selection at that time.
                    List<IMultiAreaSetting> areas = FixTemplateProcessHelper.getListOverlapAreaRange(
                            getSpreadSelector().getRect(), getTemplateModel().getAreaRanges());
                    if(areas != null && areas.size() > 0){
                        StringBuilder sb = new StringBuilder(ResManager.loadKDString("确认删除数据区域", "FixTemplateProcess_34", "epm-eb-formplugin"));
                        for(IMultiAreaSetting area : areas){
                            sb.append(area.getAreaRange()).append(",");
                        }
                        // The list is non-empty at this point, so there is at least one trailing
                        // comma after the last area range to remove.
                        sb.deleteCharAt(sb.length() - 1);
                        sb.append(ResManager.loadKDString("？如确认将删除该区域内所有维度成员相关设置信息。", "FixTemplateProcess_35", "epm-eb-formplugin"));
                        getView().showConfirm(sb.toString(), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("btn_deletearea_callback"));
                    }
                    return;
                case "btn_batchdimemsetting":
                    if (hasMutexPageOpen(EB_BATCHDIMEMSETTING)) return;//防止重复打开
                    showBatchDimemSettingForm();
                    return;
                case "btn_shownumber":
                case "btn_closenumber":
                case "btn_showonlynumber":
                case "btn_showsimname":
                case "btn_showsimnamenum":
                case "show_dimnumbername":
                case "btn_shownumsimname":
                    // Each display-mode button maps to a MemberDisplayTypeEnum index. The mode is
                    // written to the page cache before the cells are rebuilt.
                    // buildSpreadRowColDimension receives it directly, while resetDimPropertyName
                    // and getNumberName read it back from the cache.
                    if ("btn_shownumber".equals(itemKey)) {
                        showType = MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex();
                    } else if ("btn_closenumber".equals(itemKey)) {
                        showType = MemberDisplayTypeEnum.NAME.getIndex();
                    } else if ("btn_showonlynumber".equals(itemKey)) {
                        showType = MemberDisplayTypeEnum.NUMBER.getIndex();
                    } else if ("btn_showsimname".equals(itemKey)) {
                        showType = MemberDisplayTypeEnum.SIMPLENAME.getIndex();
                    } else if ("show_dimnumbername".equals(itemKey)) {
                        showType = MemberDisplayTypeEnum.NUMBERANDNAME.getIndex();
                    }else if ("btn_shownumsimname".equals(itemKey)){
                        showType = MemberDisplayTypeEnum.NUMBERSIMNAME.getIndex();
                    }else if ("btn_showsimnamenum".equals(itemKey)){
                        showType = MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex();
                    } else {
                        showType = 1;
                    }
                    setSpreadShowType(showType);
                    // Passing needRefreshName true re-reads member names from the model cache, so
                    // switching the display mode also corrects stale names.
                    buildSpreadRowColDimension(showType, true);
                    resetDimPropertyName();
                    getView().showSuccessNotification(ResManager.loadKDString("切换成功。", "FixTemplateProcess_36", "epm-eb-formplugin"));
                    return;
                case "btn_refreshname":
                    // Rebuilds all member cells in the current display mode with fresh names from
                    // the model cache, without touching property header texts.
                    buildSpreadRowColDimension(getSpreadShowType(), true);
                    getView().showSuccessNotification(ResManager.loadKDString("刷新维度名称成功。", "FixTemplateProcess_25", "epm-eb-formplugin"));
                    return;
                case "btn_metriccellstyle":
                    showMetricStyleForm();
                    return;
                case "btn_displaysetting":
                    showMetricStyleForm();
                    return;
                case "btn_yearvar":
                    showYearVarSettingForm();
                    return;
                case "btn_floatsetting":
                    if (hasMutexPageOpen(EB_FIXTEMPLATEAREASETTING)) return;//防止重复打开
                    showFloatSettingForm();
                    return;
                // Save path: an arrangement whose areas cross in both directions ("rowcol") is
                // refused. checkPropertyExist validates the property selections.
                // "template_publish"="false" makes checkIsClickPublish false for the rest of this
                // save, so a new template is stored as interim and an existing one keeps its
                // stored status.
                case "btn_save":
                    if(checkRangeRule())
                        return;
                    checkPropertyExist();
                    canDoOperation("btn_save");
                    Set<Long> save = new HashSet<>(2);
                    save.add(getTemplateModel().getTemplateBaseInfo().getId());
                    updateSubSign("btn_save", getTemplateModel().getTemplateBaseInfo().getNumber(), save);
                    getPageCache().put("template_publish", "false");
                    actionSave();
                    return;
                // The publish button is disabled first, and every early exit below enables it
                // again. A KDBizException from the empty-info or property checks is caught only to
                // re-enable the button and is then rethrown.
                case "btn_publish":
                    log.error("disable btn_plulish");
                    getView().setEnable(false, "btn_publish");
                    if(checkRangeRule()){
                        log.error("open btn_plulish");
                        getView().setEnable(true, "btn_publish");
                        return;
                    }
                    if(checkMobReport()){
                        log.error("open btn_plulish");
                        getView().setEnable(true, "btn_publish");
                        return;
                    }
                    try {
                        checkAreaHasEmptyInfo();
                        checkPropertyExist();
                    } catch (KDBizException e) {
                        getView().setEnable(true, "btn_publish");
                        throw e;
                    }
                    // When a filter dimension appears in both the row and column dimensions of
                    // some area, the user must confirm first. The "publish_filter_dim_check"
                    // callback either re-enables the button or continues with
                    // afterPublishFilterDimCheck.
                    boolean filterDimContain = checkFilterDimContainRowAndCol();
                    if(filterDimContain){
                        getView().showConfirm(ResManager.loadKDString("筛选维度同时包含了列维度和行维度，筛选数据采用整行或列隐藏的形式，可能会影响数据完整性，建议仅使用行维或列维筛选。","FixTemplateProcess_56",
                                        "epm-eb-formplugin"), MessageBoxOptions.OKCancel,new ConfirmCallBackListener("publish_filter_dim_check"));
                        return;
                    }
                    afterPublishFilterDimCheck();
                    return;
                case "btn_preview":
                    // checkAreaHasEmptyInfo throws before the spread JSON is requested, so an
                    // incomplete template never reaches showPreviewForm.
                    checkAreaHasEmptyInfo();
                    getspreadContainer().getSpreadJson("showPreviewForm");
                    return;
                case "btn_weavedesc":
                    openWeaveDescPage();
                    return;
                case "btn_formula":
                    // 当前区域已设置联查报表，那么就不允许设置编制属性
                    List<String> curRactHyperLink = getCurRactHyperLink(getSpreadSelector(), getTemplateModel().getOutAreaHyperLink());
                    if (CollectionUtils.isNotEmpty(curRactHyperLink)) {
                        getView().showTipNotification(ResManager.loadKDString("该区域已设置联查报表，不允许再设置编制属性。", "FixTemplateProcess_65", "epm-eb-formplugin"));
                        return;
                    }
                    TemplateFormulaUtil.getInstance().showFormulaPage2(this,getSpreadSelector(), getTemplateModel(), true);
                    return;
                case "btn_mobrptsetting":
                    if (hasMutexPageOpen(EB_MOBREPORTSETTING)) return;
                    onClickMobReportSetting();
                    return;
                case "btn_dynamic_title":
                    showDynamicTitleSettingForm();
                    return;
                case "updatehyperlink":
                    // 需要校验模板是否正确保存，如果没有模板id，不允许执行后续功能
                    if(getTemplateModel() == null || getTemplateModel().getTemplateBaseInfo() == null
                            || IDUtils.isNull(getTemplateModel().getTemplateBaseInfo().getId())){
                        getView().showTipNotification(ResManager.loadKDString("请先保存模板后再使用该功能。","FixTemplateProcess_62", "epm-eb-formplugin"));
                        return;
                    }
                    getspreadContainer().getSpreadJson("updateCellInfo");
                    return;
                case "btn_rptsection":
                    // Opens the report-section form for this template; the button is visible only
                    // when isNewEbForm is false.
                    AnalyseReportUtil.getInstance().openRptSectionForm4BgTemp(getTemplateModel(),getView());
                    return;
                default:
                    // Any other key is treated as a data-unit button; changebtnUnit ignores keys
                    // that are not in its unit set.
                    changebtnUnit(itemKey);
                    return;
            }
        }finally {
            //switch里有return，这里保证最后调用
            this.endSpreadProxy();
        }

    }

    /**
     * 获取动态标题设置界面弹窗
     */
    public void showDynamicTitleSettingForm(){
        // Opens the column-title form for the data area at the selection, using A1:A1 when nothing
        // is selected. The area's coldims, header count, range, start position and current titles
        // travel as one Base64-serialized pojo. Multi-language title strings are taken from the
        // page cache for the current template id.
        String area = null;
        // 根据spread选区 确认 区域
        if (getSpreadSelector() == null || StringUtils.isEmpty( area = getSpreadSelector().getRect())) {// 未选择区域
            area = "A1:A1";
        }
        IMultiAreaSetting currentArea = getTemplateModel().getAreaRangeByArea(area);
        if(currentArea == null){
            this.getView().showTipNotification(ResManager.loadKDString("请选择一个区域范围。", "FixTemplateProcess_31", "epm-eb-formplugin", new Object[0]));
            return;
        }
        //验证区域是否有动态标题列
        String startPosition = currentArea.getStartPosition();
        // startPosition holds two parts separated by ":". A second part of "0" means the area
        // reserved no row for dynamic titles, so the form is not opened. Any other part count also
        // ends the method without a message.
        String[] split = startPosition.split(":");
        if(split.length != 2){//一般不会发生
            return;
        }
        String rowPosition = split[1];
        if("0".equals(rowPosition)){//未预留动态标题列行
            this.getView().showTipNotification(ResManager.loadKDString("选中的数据区域没有预留动态标题列行。", "FixTemplateProcess_60", "epm-eb-formplugin", new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_fixtemplate_title");
        // The child page id is this page id plus the form id. cellClick finds the open title form
        // by the page id cached under "pageid" and fills "titlerange" from later clicks.
        formShowParameter.setPageId(this.getView().getPageId() + "eb_fixtemplate_title");
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.setCaption(ResManager.loadKDString("列标题设置", "FixTemplateProcess_61", "epm-eb-formplugin", new Object[0]));
        //传入必要的参数
        FixTemplateDynTitleOpenPojo fixTemplateDynTitleOpenPojo = new FixTemplateDynTitleOpenPojo();
        fixTemplateDynTitleOpenPojo.setModelIdLong(this.getModelId());
        fixTemplateDynTitleOpenPojo.setColdimStringList(currentArea.getColdims());
        fixTemplateDynTitleOpenPojo.setRowHeaderSizeInteger(currentArea.getRowHeaders().size());
        fixTemplateDynTitleOpenPojo.setAreaRangeString(currentArea.getAreaRange());
        fixTemplateDynTitleOpenPojo.setStartPositionString(startPosition);
        fixTemplateDynTitleOpenPojo.setFixTemplateDynTitleList(currentArea.getFixTemplateDynTitle());
        //加入多语言字符串参数
        Long templateIdLong = null;
        BgTemplate templateBaseInfo = this.getTemplateModel().getTemplateBaseInfo();
        if(templateBaseInfo!=null){
            templateIdLong = templateBaseInfo.getId();
        }
        fixTemplateDynTitleOpenPojo.setFixTemplateDynLocalStringTitleList(TemplateTitleHelper.getFixTemplateDynLocalStringTitleList(this.getPageCache(),
                this.getModelId(), templateIdLong, fixTemplateDynTitleOpenPojo.getFixTemplateDynTitleList()));
        formShowParameter.setCustomParam("FIX_TEMPLATE_DYN_TITLE_OPEN_POJO", SerializationUtils.serializeToBase64(fixTemplateDynTitleOpenPojo));
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        CloseCallBack closeCallBack = new CloseCallBack(this, "callBackDynamicTitleSetting");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 发布后行列过滤维度检查，检查通过后需要自动保存
     */
    private void afterPublishFilterDimCheck() {
        //发布后，将发布按钮置灰
        this.canDoOperation("btn_publish");
        // Continues publishing once the filter-dimension check has passed or been confirmed. It
        // sets "template_publish" to "true" before actionSave, so saveTemplateModel sees a
        // publish, runs checkRowColDimMembComplete and stores the PUBLISH status.
        Set<Long> publish = new HashSet<>(2);
        publish.add(this.getTemplateModel().getTemplateBaseInfo().getId());
        this.updateSubSign("btn_save", getTemplateModel().getTemplateBaseInfo().getNumber(),publish);
        this.getPageCache().put("template_publish","true");
        this.actionSave();
    }

    /**
     * Returns true when at least one area has both row and column dimensions and the filter
     * dimensions intersect both lists. Example: filters [Account, Period], rows [Account, Entity],
     * cols [Period] gives true; with cols [Version] the column list is disjoint and the result
     * stays false. Missing filters or areas give false.
     */
    private boolean checkFilterDimContainRowAndCol(){
        ITemplateModel templateModel = this.getTemplateModel();
        if(templateModel == null || CollectionUtils.isEmpty(templateModel.getFilterDims()) ||
                CollectionUtils.isEmpty(templateModel.getAreaRanges())){//数据为空，直接可以保存
            return false;
        }
        boolean filterDimContainRowAndCol = false;//过滤维度是否包含行列轴主维|此值为true时，阻断保存
        List<String> filterDims = templateModel.getFilterDims();
        for (IMultiAreaSetting areaRange : templateModel.getAreaRanges()) {
            List<String> rowDims = areaRange.getRowdims();
            List<String> colDims = areaRange.getColdims();
            if(!CollectionUtils.isEmpty(rowDims) && !CollectionUtils.isEmpty(colDims) //行列维度有设置
                    && (!Collections.disjoint(filterDims,rowDims) && !Collections.disjoint(filterDims,colDims)) //过滤维度 存在 行列主维度
            ){
                filterDimContainRowAndCol = true;
                break;
            }
        }
        return filterDimContainRowAndCol;
    }

    /**
     * 校验勾选属性的维度信息是否存在
     */
    private void checkPropertyExist() {
        // Collects the F7 property items of every area that has property settings and validates
        // them in one call against the model. Areas without properties or without items are
        // skipped, and nothing is checked when there are no areas. The publish path wraps this
        // call so that a KDBizException re-enables the publish button.
        ITemplateModel templateModel = this.getTemplateModel();
        if (templateModel == null || CollectionUtils.isEmpty(templateModel.getAreaRanges())) {
            return;
        }
        Long modelId = getModelId();
        List<Map<String, String>> allF7items = new ArrayList<Map<String, String>>(16);
        List<IMultiAreaSetting>  areaRanges = templateModel.getAreaRanges();
        for(IMultiAreaSetting areaRange : areaRanges){
            if(areaRange.getDimPropertys() == null){
                continue;
            }
            List<Map<String, String>> f7items = TemplateHelper.getF7itemsByPropertyObj(areaRange.getDimPropertys(),modelId);
            if(CollectionUtils.isEmpty(f7items)){
                continue;
            }
            allF7items.addAll(f7items);
        }
        DimPropertyHelper.checkPropertyIsExist(modelId,allF7items);
    }

    private boolean checkMobReport(){
        // Publishing is held back while the mobile report settings form, whose page id is cached
        // under "mob_pageid", is still open in the main view. In that case a tip is shown and true
        // is returned.
        String pageId = this.getPageCache().get("mob_pageid");
        IFormView mainPageView = this.getView().getMainView();
        if( StringUtils.isEmpty(pageId) || mainPageView == null){
            return false;
        }
        IFormView childFormView = mainPageView.getView(pageId);
        if(childFormView != null){
            this.getView().showTipNotification(ResManager.loadKDString("请先保存移动报表设置。","MobReportSettingPlugin_17", "epm-eb-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    private boolean checkRangeRule(){
        // Only arrangements of two or more areas are examined, and only the "rowcol" orientation,
        // where areas cross in both directions, blocks the action.
        if(getTemplateModel().getAreaRanges().size()>1){
            String existingOverlap=FixTemplateProcessHelper.checkRowColOverlapOnAreas(getTemplateModel().getAreaRanges());
            if("rowcol".equals(existingOverlap)){
                this.getView().showErrorNotification(ResManager.loadKDString("多个区域间需保持横向、纵向或无交叉其中一种排列方式。","FixTemplateProcess_24", "epm-eb-formplugin", new Object[0]));
                return true;
            }
        }
        return false;
    }

    //弹层互斥（区域设置、批量设置维度成员、移动报表、浮动设置）
    private boolean hasMutexPageOpen(String formId){
        // Only the four listed form ids take part in the check; any other id returns false at
        // once. For those four, the method returns true when any of the four child pages is open,
        // found by this page id plus the form id. That matches the page ids the show methods
        // assign.
        if(!"eb_batchdimemsetting".equals(formId)
                && !"eb_fixtemplateareasetting".equals(formId)
                && !"eb_floatsetting".equals(formId)
                && !"eb_mobreportsetting".equals(formId)
        ){
            return false;
        }
        String pageId = this.getView().getPageId();
        return this.getView().getView(pageId + "eb_batchdimemsetting") != null
                || this.getView().getView(pageId + "eb_fixtemplateareasetting") != null
                || this.getView().getView(pageId + "eb_floatsetting") != null
                || this.getView().getView(pageId + "eb_mobreportsetting") != null;
    }

    private Map<String,Map<String,String>> getTemplateVars() {
        // The variable id/number map is loaded only when the template's referenced members use
        // variables (varbaseforeb is "1"). Otherwise an empty map is returned and getVarDimName
        // leaves names unchanged.
        Map<String,Map<String,String>> returns = new HashMap<>(16);
        if("1".equals(TemplateVarCommonUtil.getVarbaseforeb(getTemplateModel().retrieveQuoteMembers()))) {
            returns = TemplateVarCommonUtil.getVarIDNumberMap("isNeedVar", this.getModelId());
        }
        return returns;
    }

    /**
     * 维度成员变量名
     */
    private String getVarDimName(String name, String number, String dimKey,Map<String,Map<String,String>> varNumberNameMap) {
        return  TemplateVarCommonUtil.getVarDimName(name, number, dimKey, varNumberNameMap);
    }

    /**
     * 显示行列维度成员信息
     */
    private void buildSpreadRowColDimension(int memberDisplayType, boolean needRefreshName) {
        // Rewrites the text of every member cell in all areas for the given display mode. Property
        // cells and hyperlink cells (those with a templateId user object) are skipped, so link
        // labels survive. Positions come already shifted to absolute sheet coordinates by
        // getListECellFromAreaRanges. All cells are pushed to the spread in one updateCellValue2
        // call.
        List<String> longDisplayDimNums = new ArrayList<>(16);
        Map<String,Map<String,String>> varNumberNameMap = getTemplateVars();
        Map<String, List<ECell>> areaCells = getListECellFromAreaRanges(false);
        List<ECell> cells = new LinkedList<>();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        if (areaCells != null) {
            Map<String, Long> viewIdCache = new HashMap<>(16);
            for (Map.Entry<String, List<ECell>> entry : areaCells.entrySet()) {
                String areaIndex = entry.getKey();
                for (ECell e : entry.getValue()) {
                    if (TemplateHelper.checkPropertyCell(e)) {
                        continue;
                    }
                    // Hyperlink cells keep their "[number name]" label and are not renamed.
                    if (e.getUserObject("templateId") != null) {
                        continue;
                    }
                    String memNumber = String.valueOf(e.getValue());
                    String memName = String.valueOf(e.getUserObject("name"));
                    if (needRefreshName) {
                        String dimNumber = String.valueOf(e.getUserObject("dimnumber"));
                        // View ids are cached per dimension number and area start, such as
                        // "Account_B2". Each dimension and area pair calls
                        // DimensionViewServiceHelper only once per rebuild.
                        Long viewId = viewIdCache.get(dimNumber + "_" + areaIndex);
                        if (viewId == null) {
                            viewId = IDUtils.toLong(DimensionViewServiceHelper.getViewId(this.getTemplateModel().getDimensionView(), dimNumber, areaIndex));
                            viewIdCache.put(dimNumber + "_" + areaIndex, viewId);
                        }
                        kd.epm.eb.common.cache.impl.Member member = modelCacheHelper.getMember(dimNumber, viewId, memNumber);
                        // When the member is no longer in the cache, the name stored in the cell's
                        // user object is kept. A found member also refreshes the simple name and
                        // show number, which other display modes read from the user object.
                        if (member != null) {
                            memName = member.getName();
                            String simpleName = member.getSimpleName();
                            if(StringUtils.isNotEmpty(simpleName)){//将简称放在userobject中
                                e.setUserObject("simplename",simpleName);
                            }
                            if(StringUtils.isNotEmpty(member.getShowNumber())){//将显示编码放在userobject中
                                e.setUserObject("shnum",member.getShowNumber());
                            }
                        }
                    }
                    // 整合变量名称
                    memName = getVarDimName(memName, memNumber, String.valueOf(e.getUserObject("dimnumber")), varNumberNameMap);
                    // The variable-aware name and the display type decide the final cell text, for
                    // example name only, number only, or number and name.
                    setCellValueByDisplayType(memberDisplayType, e, memName, longDisplayDimNums);
                    cells.add(e);
                }
            }
            this.getspreadContainer().updateCellValue2(cells);
        }

    }

    /**
     * Rebuilds the member cells with the names already stored in the cells, without a model-cache
     * lookup.
     */
    private void buildSpreadRowColDimension(int memberDisplayType) {
        buildSpreadRowColDimension(memberDisplayType, false);
    }

    /**
     * Copies the cells of every area sheet into a map keyed by area start. Each cell is shifted by
     * the area's absolute data start, so sheet cell (0,0) of an area whose data starts at C4 lands
     * on C4. Property cells are always left out, and float cells are left out when
     * includeFloatCell is true. Returns null when the model has no area list.
     */
    private Map<String, List<ECell>> getListECellFromAreaRanges( boolean includeFloatCell) {
        List<IMultiAreaSetting> areaSettings = this.getTemplateModel().getAreaRanges();
        if (areaSettings != null) {
            Map<String, List<ECell>> areaCells = new HashMap<String, List<ECell>>(16);
            areaSettings.forEach((IMultiAreaSetting area) -> {
                List<ECell> eCells = new ArrayList<>(16);
                areaCells.put(area.getAreaRangeStart(), eCells);

                /*** 以excel设置的startcell开始 ***/
                Point startPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(),area.getStartPosition());
                int startCol = startPoint.x,startRow = startPoint.y;
                ISheet sheet = area.getAreaSheet();
                List<ECell> originCells = sheet.packageIntoECells();
                for (ECell cell : originCells) {
                    if ((includeFloatCell && cell.isFloatCell())//去掉浮动单元
                            || TemplateHelper.checkPropertyCell(cell)) {
                        continue;
                    }
                    ECell c = new ECell();
                    c.setRowAndCol(cell.getRow() + startRow, cell.getCol() + startCol);
                    c.setValue(cell.getValue());
                    if (cell.hasUserObject()) {
                        cell.getUserObject().entrySet().forEach(e -> c.setUserObject(e.getKey(), e.getValue()));
                    }
                    // Cells carrying a templateId user object are put back to their unshifted
                    // sheet coordinates; buildSpreadRowColDimension skips these cells.
                    if(cell.getUserObject("templateId") != null){
                        c.setRowAndCol(cell.getRow(), cell.getCol());
                    }
                    eCells.add(c);
                }
            });
            return areaCells;
        }
        return null;
    }

    /**
     * 保存模板区域设置
     */
    private void actionSave() {
        //保存前，更新动态标题行中的值
        if(!checkMember()){
            // Reached only when checkMember found no blocking problem. The dynamic title row of
            // each area is rewritten from the current members, the selection is moved to A1, and
            // the client is asked for the spread JSON. saveSpreadJson then completes the save.
            // When checkMember returns true, nothing is saved, but the lines after this block
            // still run.
            ITemplateModel templateModel = getTemplateModel();
            List<IMultiAreaSetting> areaSettings = templateModel.getAreaRanges();
            for (IMultiAreaSetting areaSetting : areaSettings) {
                String areaRangeStart = areaSetting.getAreaRangeStart();
                Point areaStartPoint = ExcelUtils.pos2Point(areaRangeStart);
                List<ECell> dynamicTitleCells = FixReportDynamicTitleUtils.getDynamicTitleCells(areaSetting, null, getModelCacheHelper(), areaStartPoint, false);
                this.getspreadContainer().updateCellValue2(dynamicTitleCells);
            }
            //强制定位到A1，避免数据丢失
            this.getspreadContainer().setSelections(new CellArea(0, 0, 1, 1));
            //重新获取当前ss序列
            getspreadContainer().getSpreadJson("saveSpreadJson");
        }
        //发布按钮能点击
        getView().setEnable(true, "btn_publish");
        // The baseline for the next checkMember comparison is refreshed from the in-memory model
        // right away, before the client's saveSpreadJson callback arrives.
        getView().getPageCache().put("rowcoldims", SerializationUtils.serializeToBase64(getTemplateModel().getRowcolDims()));
        getView().getPageCache().put("members", SerializationUtils.serializeToBase64(dealWithMember()));
    }

    /**
     * 保存调用
     */
    public void saveSpreadJson(Object param) {
        if (getTemplateModel() != null) {
            if (param instanceof Map) {
                String spreadserial = ((Map) param).get("data") + "";
                JSONObject spreadJson = DataAndJsonTranslator.fromSpreadJson( spreadserial);
                Pair<List<Integer[]>, List<Integer[]>> lockedAndWordWrapPair = DataAndJsonTranslator.getLockedAndWordWrapPair(spreadJson);
                JSONObject dataTable = DataAndJsonTranslator.getDataTable(spreadJson, "Sheet1");
                // getLockedAndWordWrapPair can return null; the model's lock information is then
                // left unchanged.
                if (lockedAndWordWrapPair != null) {
                    FixTemplateProcessHelper.applyLockedCells(lockedAndWordWrapPair.getLeft(),lockedAndWordWrapPair.getRight(), getTemplateModel());
                }
                getTemplateModel().setSpreadSerilal(spreadserial);
                updateCellInfo(spreadJson, dataTable, true);
                saveTemplateModel(spreadJson);
                // 更新-设置互斥维度标识
                saveSetExclusive();
                getPageCache().put("edit", "1");
            }
        }
    }

    /**
     * Keeps at most one eb_setexclusive record per model and template. A cached dimension number
     * updates the existing record or creates one. An empty cache value deletes any existing
     * record. An unknown dimension number shows an error and writes nothing.
     */
    private void saveSetExclusive() {
        String exclusiveDim = getPageCache().get("exclusiveDim");
        if(StringUtils.isNotEmpty(exclusiveDim)){
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_setexclusive", new QFilter("model", "=", this.getModelId())
                    .and("template", "=", getTemplateModel().getTemplateBaseInfo().getId()).toArray());

            Dimension dimension = this.getModelCacheHelper().getDimension(exclusiveDim);
            if(dimension == null){
                this.getView().showErrorNotification(ResManager.loadResFormat("互斥维度不存在：%1", "FixTemplateProcess_68", "epm-eb-formplugin", new Object[]{exclusiveDim}));
                return;
            }
            if(dynamicObject != null){
                dynamicObject.set("dimension",dimension.getId());
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            }else{
                dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_setexclusive");
                dynamicObject.set("model",this.getModelId());
                dynamicObject.set("template",getTemplateModel().getTemplateBaseInfo().getId());
                dynamicObject.set("dimension",dimension.getId());
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            }
        }else{
            DeleteServiceHelper.delete("eb_setexclusive", new QFilter("model", "=", this.getModelId())
                    .and("template", "=",getTemplateModel().getTemplateBaseInfo().getId()).toArray());
        }
    }

    /**
     * Client callback for the "updatehyperlink" button. It converts the posted spread text and
     * runs the repair in non-save mode, which writes the result to the database at once.
     */
    public void updateCellInfo(Object param) {
        if (param instanceof Map) {
            String spreadserial = ((Map) param).get("data") + "";
            JSONObject spreadJson = DataAndJsonTranslator.fromSpreadJson( spreadserial);
            updateCellInfo(spreadJson, null, false);
        }
    }

    /**
     * 删除重复标识
     */
    public void updateCellInfo(JSONObject spreadJson, JSONObject dataTable, boolean isSave) {
        // When isSave is false, the repaired model, with hidden dimensions outside the dataset
        // removed, is written straight into the "data" column of the stored template row. The
        // model is re-cached and success is shown. On the save path, saveTemplateModel writes the
        // data instead.
        if (getTemplateModel() != null) {
            ITemplateModel templateModel = getTemplateModel();
            TemplateCellHyperLinkUpdateUtils.removeRepeatCellInfo(spreadJson, dataTable, templateModel);
            if (!isSave) {
                DynamicObject t = BusinessDataServiceHelper.loadSingle("eb_templateentity",
                        "data", new QFilter[]{new QFilter("id", "=", getTemplateModel().getTemplateBaseInfo().getId())});
                if (t != null) {
                    t.set("data", FixtemplateSerializerUtil.toJson(ensureAllDims(templateModel)));
                    SaveServiceHelper.save(new DynamicObject[]{t});
                }
                cacheTemplateModel();
                this.getView().showSuccessNotification(ResManager.loadKDString("修复成功", "FixTemplateProcess_63", "epm-eb-formplugin", new Object[0]));

            }
        }
    }

	/**
	 * 检查模板维度成员是否已经发生变化，用于防止脏数据存储的
	 */
	private Boolean checkMember() {
		// Returns true when the save must stop; a message has already been shown. Outside
		// publishing, an empty hidden-dimension member or float setting throws KDBizException
		// instead. Member and dimension changes against the page-cache snapshot only decide
		// whether the mobile-layout reminder tip appears. They never block the save.
		Boolean isPageChanged = false;

		/** 非发布时检查报表填充区域是否含有空数据 **/
		if (!checkIsClickPublish()){
			// A publish has already run this check in itemClick, so it is repeated here only for a
			// plain save.
			checkAreaHasEmptyInfo();
		}
		Map<String, Collection<String>> collectionMap = dealWithMember();


		// The snapshots written in afterCreateNewData and actionSave; the comparison below depends
		// on both keys being present.
		Map<String, Collection<String>> cachedCollectionMap = (Map<String, Collection<String>>) SerializationUtils
				.deSerializeFromBase64(this.getPageCache().get("members"));
		List<String> rowColDims = this.getTemplateModel().getRowcolDims();
		List<String> cachedRowColDims = (List<String>) SerializationUtils
				.deSerializeFromBase64(this.getPageCache().get("rowcoldims"));

		// Any difference in count or content of the row/column dimension lists marks the page as
		// changed.
		if (CollectionUtils.isNotEmpty(rowColDims) && CollectionUtils.isNotEmpty(cachedRowColDims)) {
			if (rowColDims.size() != cachedRowColDims.size()) {
				isPageChanged = true;
			}

			for (String rowColDim : rowColDims) {
				if (!cachedRowColDims.contains(rowColDim)) {
					isPageChanged = true;
				}
			}
		}

		// Variables in the account dimension are the entries starting with "@". They are validated
		// against the template's dataset, and any message returned blocks the save.
		Collection<String> accountNumbers = collectionMap.get(SysDimensionEnum.Account.getNumber());
		if (accountNumbers != null) {
			List<String> accountNum = accountNumbers.stream().filter(e -> e.startsWith("@")).collect(Collectors.toList());
			String checkResult = TemplateVarCommonUtil.checkVarOfAccountByDataSet(accountNum, this.getModelId(), this.getTemplateModel().getTemplateBaseInfo().getDatasetID());
			if (StringUtils.isNotEmpty(checkResult)) {
				this.getView().showErrorNotification(checkResult);
				return true;
			}
		}

		// Per dimension, a different member count, a member missing from the snapshot, or a
		// dimension absent from the snapshot marks the page as changed. The comparison is skipped
		// when either map is empty.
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
				} else {//缓存中没有该维度
					isPageChanged = true;
				}
			}
		}

		// The mobile display configuration comes from the page cache. If the cache is empty, it is
		// read from eb_mobreportconfig, where it is stored as Base64 of GZIP-compressed JSON. The
		// cached value "clear" means no configuration.
		MobReportDisplayConfig mobReportDisplayConfig = null;
		String mobReportDisplayConfigStr = this.getView().getPageCache().get("MobReportDisplayConfig");
		if (StringUtils.isEmpty(mobReportDisplayConfigStr)) {
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_mobreportconfig", "mobconfig",
					new QFilter[] { new QFilter("template", "=", this.getTemplateModel().getTemplateBaseInfo().getId()) });
			if (dynamicObject != null && kd.bos.util.StringUtils.isNotEmpty(dynamicObject.getString("mobconfig"))) {
				String mobconfigStr = new String(
						GZIPUtils.uncompress(Base64.getDecoder().decode(dynamicObject.getString("mobconfig"))));
				if (kd.bos.util.StringUtils.isNotEmpty(mobconfigStr)) {
					mobReportDisplayConfig = SerializationUtils.fromJsonString(mobconfigStr, MobReportDisplayConfig.class);
				}
			}
		} else if (!"clear".equals(mobReportDisplayConfigStr)) {
			mobReportDisplayConfig = SerializationUtils.fromJsonString(mobReportDisplayConfigStr, MobReportDisplayConfig.class);
		}
		// The configuration is re-cached as JSON so handleAfterTemplateSave saves the same object
		// through MobReportHelper.saveConfig.
		if (mobReportDisplayConfig != null) {
			this.getPageCache().put("MobReportDisplayConfig", SerializationUtils.toJsonString(mobReportDisplayConfig));
			Map<String, Collection<String>> mobMap = mobReportDisplayConfig.retrieveQuoteMembers();
			// 构造新的CheckMap
			Map<String, Collection<String>> tempMap = this.dealWithMember();
			// Every dimension used by the mobile layout must still exist in the template, and
			// every member it lists must still be referenced. Example: the layout lists Account
			// [A1, A2] but the template now references only A1, so the tip names A2 and the save
			// stops.
			for (Map.Entry<String, Collection<String>> stringCollectionEntry : mobMap.entrySet()) {
				Collection<String> members = tempMap.get(stringCollectionEntry.getKey());
				if (members == null) {
					this.getView().showTipNotification(ResManager.loadKDString("维度组合发生变化，请同步修改移动端显示设置后保存。", "MobReportSettingPlugin_13", "epm-eb-formplugin"));
					return true;
				}
				if (!members.containsAll(stringCollectionEntry.getValue())) {
					Collection<String> value = stringCollectionEntry.getValue();
					// removeAll trims the configuration's own member collection to the missing
					// members only to build the message; the method returns right after.
					value.removeAll(members);
					this.getView().showTipNotification(ResManager.loadResFormat("移动设置中成员：“%s”不在模板范围内，请修改后保存。", "MobReportSettingPlugin_18", "epm-eb-formplugin", String.join(",", value)));
					return true;
				}
			}
			if (isPageChanged) {
				this.getView().showTipNotification(ResManager.loadKDString("请注意同步修改移动端显示设置。", "MobReportSettingPlugin_14","epm-eb-formplugin"));
			}
		}
		return false;
	}

	/**
	 * 1、校验各区域所属区域隐藏维是否设置了维度成员
	 * 2、校验各区域浮动成员设置是否完整
	 */
	private void checkAreaHasEmptyInfo() {
		// Throws KDBizException naming the areas that fail. Hidden dimensions without a member are
		// checked first, then incomplete float settings; the first failing check ends the method.
		Set<String> errorInfo = FixTemplateProcessHelper.checkAraeRangeViewPointMemberIsEmpty(this.getTemplateModel());
		//报错信息
		if (CollectionUtils.isNotEmpty(errorInfo)) {
			throw new KDBizException(
					ResManager.loadResFormat("以下区域所属区域隐藏维未设置维度成员，请设置后再操作:%1$s。", "FixTemplateProcess_73", "epm-eb-formplugin", String.join(",", errorInfo)));
		}
		errorInfo = FixTemplateProcessHelper.checkFloatMemberIsEmpty(this.getTemplateModel());
		if (CollectionUtils.isNotEmpty(errorInfo)) {
			throw new KDBizException(
					ResManager.loadResFormat("以下区域浮动成员设置不完整，请设置后再操作:%1$s。", "FixTemplateProcess_74", "epm-eb-formplugin", String.join(",", errorInfo)));
		}
	}

	/**
	 * 处理成员
	 */
	private Map<String, Collection<String>> dealWithMember() {
		// Builds the member map that checkMember compares: referenced member numbers with
		// children, per dimension number. Scoped members not yet listed are added. Budget-period
		// variables whose range is not "only itself" are collected and resolved through
		// eb_periodvariable. Their descendants with periodtype "3" are then added to the
		// BudgetPeriod collection.
		Map<String, Collection<String>> tempMap = this.getTemplateModel()
				.retrieveQuoteMembersWithChildren(this.getModelId(), null);

		Map<String, Collection<Member>> tempMemberMap = this.getTemplateModel().retrieveQuoteMembersWithScope();

        List<String> vmemberNumers = new ArrayList<String>(8);

        Collection<String> yearMembers = new ArrayList<String>(8);

		for (Map.Entry<String, Collection<String>> tempCollectionEntry : tempMap.entrySet()) {
			Collection<String> members = tempMap.get(tempCollectionEntry.getKey());
			Collection<Member> vmembers = tempMemberMap.get(tempCollectionEntry.getKey());
			//过滤变量维度
			if(vmembers != null){
                for (Member vmember : vmembers){
                    //预算期间维度中范围不是“仅本身”的变量单独提出，不直接加入成员
                    if(vmember.getDimension().getNumber().equals(SysDimensionEnum.BudgetPeriod.getNumber())
                        && vmember.getRange() != RangeEnum.ONLY.getIndex()
                        && RangeF7PropertyCataEnum.Var.getIndex().equals(vmember.getType())){
                        // yearMembers is the BudgetPeriod collection itself, not a copy. Numbers
                        // added to it further on are therefore seen by the contains test, and no
                        // variable is added twice.
                        yearMembers = members;
                        vmemberNumers.add(vmember.getNumber());
                    }else if(!members.contains(vmember.getNumber())
                            && vmember.getNumber() != null){//不存在就添加
                        members.add(vmember.getNumber());
                    }
                }
            }
		}
		//查询提出的期间变量及其下级变量
        if(CollectionUtils.isNotEmpty(vmemberNumers)){

            // Variables are looked up by number within the current model.
            List<QFilter> qFilters = new ArrayList<>(8);
            qFilters.add(new QFilter("model","=",this.getModelId()));
            qFilters.add(new QFilter("number","in",vmemberNumers));
            DynamicObjectCollection obj = QueryServiceHelper.query("eb_periodvariable",
                    "id,number,periodtype", qFilters.toArray(new QFilter[0]));

            // Ids are collected as strings because queryAllChild compares them with "parentid" as
            // strings.
            Set<String> selectIdString = obj.stream().map(x -> String.valueOf(x.getLong("id"))).collect(Collectors.toSet());

            //查询变量所有父id下的子
            queryAllChild(obj, selectIdString);

            for (DynamicObject object : obj) {
                String number = object.getString("number");
                String periodType = object.getString("periodtype");
                //周期类型为3且不在成员中的变量加入预算期间
                if(!yearMembers.contains(number) && "3".equals(periodType)){
                    // Only variables with periodtype "3" that are not already referenced join the
                    // BudgetPeriod members; other period types are only used to reach their
                    // descendants.
                    tempMap.get(SysDimensionEnum.BudgetPeriod.getNumber()).add(number);
                }
            }

        }

		return tempMap;
	}

    /**
     * Depth-first expansion of the variable tree. Each round queries the children of the previous
     * round's ids and appends them to baseQuery, stopping when a round finds none. Example: one
     * root with two children, one of which has a grandchild, takes three queries and adds three
     * rows.
     */
    private void queryAllChild(DynamicObjectCollection baseQuery, Set<String> selectIdString) {
        DynamicObjectCollection childQuery = QueryServiceHelper.query("eb_periodvariable",
                "id,number,periodtype", new QFilter("parentid", "in", selectIdString).toArray());

        if (childQuery != null && !childQuery.isEmpty()) {
            baseQuery.addAll(childQuery);
            Set<String> childIds = childQuery.stream().map(x -> x.getString("id")).collect(Collectors.toSet());
            queryAllChild(baseQuery, childIds);
        }
    }

	// 页面缓存中的展示模式，默认为1
	private int getSpreadShowType() {
		int spreadShowType = 1;
		if (this.getPageCache().get("spreadShowType") != null) {
			spreadShowType = Integer.parseInt(this.getPageCache().get("spreadShowType"));
		}
		return spreadShowType;
	}

	// 将展示模式写入页面缓存
	private void setSpreadShowType(int spreadShowType) {
		this.getPageCache().put("spreadShowType", String.valueOf(spreadShowType));
	}

    private void saveTemplateModel(JSONObject spreadJson) {
        // Writes the template to eb_templateentity. A new template gets a generated id and a full
        // record. An existing one is reloaded and updated, and any change to its read-only flags
        // is pushed to its report instances. Both paths save the record together with rules,
        // quotes, formulas, titles and languages in one transaction. The model's base info is
        // detached while the model is serialized and put back afterwards. A VarException is shown
        // as a message, and the publish button is enabled again at the end.
        try {
            Long tempId = 0L;
            ITemplateModel templateModel = this.getTemplateModel();
            BgTemplate bgTemplate = templateModel.getTemplateBaseInfo();
            QFilter filter = new QFilter("model", "=", bgTemplate.getModelID());
            // 新建时，编码重复性校验
            boolean isEdit =  "1".equals(this.getPageCache().get("edit"));
            if (!isEdit && QueryServiceHelper.exists("eb_templateentity", new QFilter[]{
                    new QFilter("number", "=", bgTemplate.getNumber()).and(filter).and(new QFilter("id", "!=", bgTemplate.getId()))})) {
                this.getView().showTipNotification(ResManager.loadResFormat("\u540c\u4e00\u4f53\u7cfb\u4e0b\u5df2\u7ecf\u5b58\u5728\u7f16\u7801\u4e3a%1\u7684\u6a21\u677f\u3002", "FixTemplateProcess_6", "epm-eb-formplugin", new Object[]{bgTemplate.getNumber()}));
                return;
            }
            String msg = null;
            // 发布时，有成员不存在的行列维不允许发布
            if (checkIsClickPublish() && (msg = this.checkRowColDimMembComplete()) != null) {
                this.getView().showTipNotification(msg);
                return;
            }

            // The same view clean-up as on open. A non-empty result stops the save with the listed
            // problems.
            FixTemplateProcessHelper.removeInvalidDimensionViews(templateModel);
            StringBuilder stringBuilder = FixTemplateProcessHelper.updateView(templateModel, getModelCacheHelper());
            if (StringUtils.isNotEmpty(stringBuilder.toString())){
                String string = ResManager.loadKDString("\u6240\u9009\u6210\u5458\u89c6\u56fe\u4fe1\u606f\u5f02\u5e38\uff0c\u8bf7\u4fee\u6539\u6a21\u677f\u91cd\u65b0\u53d1\u5e03\u6216\u4fdd\u5b58\u3002", "FixTemplateProcess_16", "epm-eb-formplugin");
                this.getView().showErrorNotification(stringBuilder.append(string).toString());
                return;
            }

            this.cacheTemplateModel();
            // A null or zero id takes the insert path, with a new global id from DBServiceHelper.
            if ((bgTemplate.getId() == null) || (bgTemplate.getId().compareTo(0L) == 0)) {
                DynamicObject t = ORM.create().newDynamicObject("eb_templateentity");

                tempId = DBServiceHelper.genGlobalLongId();
                t.set("id", String.valueOf(tempId));
                t.set("modifier", UserUtils.getUserId());
                t.set("creator", UserUtils.getUserId());
                // getLocalName holds a Base64-serialized value that is deserialized for the name
                // field; the plain name is used when it is empty.
                t.set("name", StringUtils.isNotEmpty(bgTemplate.getLocalName()) ? SerializationUtils.deSerializeFromBase64(bgTemplate.getLocalName()) : bgTemplate.getName());
                t.set("number", bgTemplate.getNumber());
                t.set("model", bgTemplate.getModelID());
                t.set("dataunit", bgTemplate.getDataunit());
                t.set("dataset", bgTemplate.getDatasetID());
                t.set("templateCatalog", bgTemplate.getCatalog());
                t.set("dimmemdefaultdisplaytype", bgTemplate.getDimMemDefaultDisplayType());
                t.set("createTime", TimeServiceHelper.now());
                t.set("modifyTime", TimeServiceHelper.now());
                t.set("effectivedate",TimeServiceHelper.now());
                t.set("tempversion", TemplateUpdateStatus.SUCCEED.getValue());
                t.set("templatetype", BgTemplateTypeEnum.EBFIX.getNumber());
                t.set("varbaseforeb", TemplateVarCommonUtil.getVarbaseforeb(this.getTemplateModel().retrieveQuoteMembers()));
                t.set("isreadonly", "1".equals(bgTemplate.getIsReadOnly()));
                t.set("isrelation", "1".equals(bgTemplate.getIsDimRelation()));
                TemplateHelper.setDynamicObjectRunExamineOrRuleWhenOpen(t,bgTemplate);
                t.set("virtualmodeswitch", Boolean.valueOf(bgTemplate.getVirtualModeSwitch()));
                // A read-only template always forces the report read-only flag on; otherwise the
                // template's own flag is stored.
                if ("1".equals(bgTemplate.getIsReadOnly())) {
                    t.set("rptreadonly", true);
                }
                else {
                    t.set("rptreadonly", bgTemplate.getRptReadOnly());
                }
                t.set("synccalcrule", bgTemplate.isSyncCalcRule());
                // The relation rows are rebuilt from scratch: the collection is cleared and one
                // row per related id is added.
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

                //区域排序
                FixTemplateProcessHelper.sortAreas(templateModel.getAreaRanges());
                templateModel.setTemplateBaseInfo(null);

                t.set("data", FixtemplateSerializerUtil.toJson(templateModel));
                templateModel.setTemplateBaseInfo(bgTemplate);
                t.set("spreadserial", templateModel.getSpreadSerial());
                if (this.checkIsClickPublish())
                    t.set("templatestatus", TemplateStatus.PUBLISH.getValue());
                else{
                    t.set("templatestatus", TemplateStatus.INTERIM.getValue());
                }
                // The formula and title contexts are read from the page cache before the
                // transaction and written back afterwards, so the saved contexts stay cached for
                // the next save.
                TemplateFormulaSettingContext templateFormulaSettingContext = TemplateFormulaSettingHelper.getTemplateFormulaSettingContextCache(getPageCache());
                TemplateDynTitleContext templateDynTitleContext = TemplateTitleHelper.getTemplateDynTitleContextCache(getPageCache());

                // The record and everything saved after it commit together. Any exception is
                // logged, marks the transaction for rollback and is rethrown.
                try (TXHandle required = TX.required("saveTemplateModel")) {
                    try {
                        SaveServiceHelper.save(new DynamicObject[]{t});
                        handleAfterTemplateSave(tempId, templateModel, bgTemplate);
                        TemplateFormulaSettingHelper.saveToDb(templateFormulaSettingContext, bgTemplate.getModelID(), tempId, templateModel.getFormulaMap());
                        TemplateTitleHelper.saveToDb(templateDynTitleContext, bgTemplate.getModelID(), tempId, templateModel.getAreaRanges());
                        new TemplateMultiLangHelper(bgTemplate.getModelID(), templateModel, getView()).saveMultiLangData(tempId);
                    } catch (Exception e) {
                        log.error("saveTemplateModel error:{}", e.getMessage());
                        required.markRollback();
                        throw e;
                    }
                }
                TemplateFormulaSettingHelper.cacheTemplateFormulaSettingContext(getPageCache(), templateFormulaSettingContext);
                TemplateTitleHelper.cacheTemplateDynTitleContext(getPageCache(),templateDynTitleContext);
                // The weave-description attachment is saved outside the transaction, and only when
                // a description id is cached.
                saveWeaveDescAttachment(tempId);

                // The new id is stored on the base info. cacheTemplateModel(true) also re-caches
                // "bgtemplate_info", so later requests rebuild the model with the id.
                bgTemplate.setId(tempId);
                templateModel.setTemplateBaseInfo(bgTemplate);
                this.cacheTemplateModel(true);
            } else {
                tempId = bgTemplate.getId();
                // Loads the stored record with only the fields this update path reads or writes.
                DynamicObject t = BusinessDataServiceHelper.loadSingle("eb_templateentity",
                        "id, number, name, modifier, modifytime, data, dataunit, dataset, varbaseforeb, templatecatalog, " +
                                "spreadserial ,templatestatus,tempversion,isrelation,isreadonly,dimmemdefaultdisplaytype," +
                                                    "dimrelationinfo2," +
                                                    "floatcalculate,virtualmodeswitch,version," +
                                                    "runexaminewhenopen,runrulewhenopen,"+
                                                    "rptreadonly,synccalcrule",
                        new QFilter[]{new QFilter("id", "=", bgTemplate.getId())});
                // If the stored catalog no longer exists, the root catalog of the same model
                // (parent 0) is used. A model without a root catalog stops the save with
                // KDBizException.
                Long templatecatalogid = t.getLong("templatecatalog.id");
                //如果获取到原有的模板分类id查询后为空（分类id被删除），则新的分类信息赋值
                if(!QueryServiceHelper.exists("eb_templatecatalog", new QFilter[]{new QFilter("id", "=", templatecatalogid)})){
                    QFilter rootqfilter = new QFilter("parent", "=", 0L);
                    DynamicObject root = QueryServiceHelper.queryOne("eb_templatecatalog", "id",
                            new QFilter[] { filter, rootqfilter });
                    if (root == null) {
                        throw new KDBizException( ResManager.loadKDString("\u6a21\u677f\u5206\u7c7b\u6570\u636e\u5f02\u5e38\u3002", "FixTemplateProcess_8", "epm-eb-formplugin"));
                    }
                    templatecatalogid = root.getLong("id");
                }
                //已下发的报表状态
                if(Boolean.compare("1".equals(bgTemplate.getIsReadOnly()),t.getBoolean("isreadonly")) != 0){
                    //有相关已提交或已审核的报表则不允许修改分析表属性
                    boolean hasInvalidReportStatus = QueryServiceHelper.exists("eb_reportprocess", new QFilter[]{
                            new QFilter("model", "=", bgTemplate.getModelID()),
                            new QFilter("template", "=", tempId),
                            new QFilter("status","in",Arrays.asList(BgTaskStateEnum.UNDERWAY.getNumber(),BgTaskStateEnum.COMPLETED.getNumber()))});
                    if(hasInvalidReportStatus){
                        this.getView().showTipNotification( ResManager.loadKDString("\u8be5\u6a21\u677f\u5df2\u5b58\u5728\u5df2\u63d0\u4ea4\u6216\u5df2\u5ba1\u6838\u7684\u62a5\u8868\u5b9e\u4f8b\uff0c\u4e0d\u5141\u8bb8\u4fee\u6539\u5206\u6790\u8868\u5c5e\u6027\u3002", "DynamicTemplateProcess_11", "epm-eb-formplugin"));
                        return;
                    }
                    //报表状态
                    String updateStatus = "1".equals(bgTemplate.getIsReadOnly())?
                            BgTaskStateEnum.READONLY.getNumber():
                            BgTaskStateEnum.UNPREPARED.getNumber();
                    //修改报表实例状态
                    DB.execute(new DBRoute("epm"), "update t_eb_reportprocess set fstatus = ?,fupdatestatustime = ? where fmodel = ? and ftemplate = ?",new Object[]{updateStatus,TimeServiceHelper.now(),bgTemplate.getModelID(),tempId});
                }

                //下发属性改为只读时，修改状态为7的报表实例状态
                if (Boolean.compare(bgTemplate.getRptReadOnly(),t.getBoolean("rptreadonly")) != 0 && bgTemplate.getRptReadOnly()){
                    // Only when the report read-only flag is switched on are instances in status
                    // '7' moved back to UNPREPARED.
                    DB.execute(new DBRoute("epm"), "update t_eb_reportprocess set fstatus = ?,fupdatestatustime = ? where fmodel = ? and ftemplate = ? and fstatus = '7'",new Object[]{BgTaskStateEnum.UNPREPARED.getNumber(),TimeServiceHelper.now(),bgTemplate.getModelID(),tempId});
                }
                t.set("tempversion", TemplateUpdateStatus.SUCCEED.getValue());
                t.set("templatecatalog", templatecatalogid);
                t.set("name", StringUtils.isNotEmpty(bgTemplate.getLocalName()) ? SerializationUtils.deSerializeFromBase64(bgTemplate.getLocalName()) : bgTemplate.getName());
                t.set("number", bgTemplate.getNumber());
                t.set("modifier", UserUtils.getUserId());
                t.set("modifyTime", TimeServiceHelper.now());
                t.set("dataunit", bgTemplate.getDataunit());
                t.set("dataset", bgTemplate.getDatasetID());
                t.set("dimmemdefaultdisplaytype", bgTemplate.getDimMemDefaultDisplayType());
                t.set("floatcalculate", "1".equals(bgTemplate.getFloatcalculate()));
                // Status changes only on publish; a plain save keeps whatever status is stored.
                if (this.checkIsClickPublish()) {
                    t.set("templatestatus", TemplateStatus.PUBLISH.getValue());
                }
                t.set("varbaseforeb", TemplateVarCommonUtil.getVarbaseforeb(this.getTemplateModel().retrieveQuoteMembers()));
                //区域排序
                FixTemplateProcessHelper.sortAreas(templateModel.getAreaRanges());
                templateModel.setTemplateBaseInfo(null);
                // Float lock information is taken from the posted spread JSON. ensureAllDims drops
                // hidden dimensions that are no longer in the dataset before the model is
                // serialized.
                FixTemplateProcessHelper.setFloatLockInfo(templateModel,spreadJson);
                t.set("data", FixtemplateSerializerUtil.toJson(this.ensureAllDims(templateModel)));
                templateModel.setTemplateBaseInfo(bgTemplate);
                t.set("spreadserial", templateModel.getSpreadSerial());
                t.set("isreadonly", "1".equals(bgTemplate.getIsReadOnly()));
                t.set("isrelation", "1".equals(bgTemplate.getIsDimRelation()));
                TemplateHelper.setDynamicObjectRunExamineOrRuleWhenOpen(t,bgTemplate);
                t.set("virtualmodeswitch", Boolean.valueOf(bgTemplate.getVirtualModeSwitch()));
                if ("1".equals(bgTemplate.getIsReadOnly())) {
                    t.set("rptreadonly", true);
                }
                else {
                    t.set("rptreadonly", bgTemplate.getRptReadOnly());
                }
                t.set("synccalcrule", bgTemplate.isSyncCalcRule());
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
                TemplateFormulaSettingContext templateFormulaSettingContext = TemplateFormulaSettingHelper.getTemplateFormulaSettingContextCache(getPageCache());
                TemplateDynTitleContext templateDynTitleContext = TemplateTitleHelper.getTemplateDynTitleContextCache(getPageCache());

                // On publish, the saved spread text is also rendered into the hidden spread_cache
                // control inside the transaction. Template hyperlinks are hidden, the rows and
                // columns marked for deletion are removed, and the client is asked for that JSON;
                // cacheSpreadJson stores it as export data.
                try (TXHandle required = TX.required("saveTemplateModel")) {
                    try {
                        SaveServiceHelper.save(new DynamicObject[]{t});
                        handleAfterTemplateSave(tempId, templateModel, bgTemplate);
                        if (this.checkIsClickPublish()) {
                            this.getCacheSpreadContainer().rebuildSpreadDoNotRecalculateAfterLoad(templateModel.getSpreadSerial());
                            FixReportRowColDeleteHelper.hiddenTemplateHyperLink(this.getTemplateModel().getAreaRanges(),this.getCacheSpreadContainer());
                            FixReportRowColDeleteHelper.invokeDeleteRowCol(this.getTemplateModel(),this.getCacheSpreadManage(),this.getCacheSpreadContainer(),this.getView(),true,false);
                            this.getCacheSpreadContainer().getSpreadJson("cacheSpreadJson");
                        }
                        TemplateFormulaSettingHelper.saveToDb(templateFormulaSettingContext, bgTemplate.getModelID(), tempId, templateModel.getFormulaMap());
                        TemplateTitleHelper.saveToDb(templateDynTitleContext,bgTemplate.getModelID(),tempId,templateModel.getAreaRanges());
                        new TemplateMultiLangHelper(bgTemplate.getModelID(), templateModel, getView()).saveMultiLangData(tempId);
                    } catch (KDBizException kd){
                        this.getView().showErrorNotification(kd.getMessage());
                        required.markRollback();
                        return;
                    }catch (Exception e) {
                        required.markRollback();
                        throw e;
                    }

                }
                TemplateFormulaSettingHelper.cacheTemplateFormulaSettingContext(getPageCache(), templateFormulaSettingContext);
                TemplateTitleHelper.cacheTemplateDynTitleContext(getPageCache(),templateDynTitleContext);
                saveWeaveDescAttachment(tempId);
            }
            // After a successful write the unsaved-change flag is cleared, so beforeClosed no
            // longer asks for confirmation. A publish also hides the save button, and lockReport
            // locks a newly created template.
            this.setTemplateChange(false);
            if (this.checkIsClickPublish()) {
                getView().setVisible(Boolean.FALSE,new String[]{"btn_save"});
            }
            lockReport();
            if (this.checkIsClickPublish()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("\u53d1\u5e03\u6210\u529f\u3002", "FixTemplateProcess_28", "epm-eb-formplugin"));
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002", "FixTemplateProcess_29", "epm-eb-formplugin"));
            }

            //---- 记录操作日志 ----//
            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("\u4fdd\u5b58","DynamicTemplateProcess_12","epm-eb-formplugin");
            MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("\u6a21\u677f\u201c%1$s\u201d\u5df2\u4fdd\u5b58\u3002","DynamicTemplateProcess_13","epm-eb-formplugin");
            writeLog(bgTemplate.getNumber(),"save",opNameBridge,opDescBridge,new String[]{bgTemplate.getName()});
        }catch (VarException e){
            getView().showMessage(e.getMessage());
        }
        log.info("open  btn_plulish end");
        this.getView().setEnable(Boolean.TRUE,new String[]{"btn_publish"});
        // Multi-language buttons are re-evaluated because a new template has just received its id;
        // styles are not refreshed.
        initMultiLang(false);
    }

	private String checkRowColDimMembComplete() {
		// Publish check for areas with float settings. For each column-dimension header row, every
		// cell right of the row-header columns must exist and have a value, unless it is a float
		// cell. The sheet row of the r-th column dimension is r plus the property rows of the
		// earlier column dimensions. Example: coldims [Account with 2 properties, Period] puts
		// Period on sheet row 3. An area whose sheet does not extend past its headers ends the
		// check with null at once.
		ITemplateModel templateModel = getTemplateModel();
		Iterator<IMultiAreaSetting> iterator = templateModel.getAreaRanges().iterator();
		while (iterator.hasNext()) {
			IMultiAreaSetting areaSetting = iterator.next();
			ISheet iSheet = areaSetting.getAreaSheet();
			boolean hasFloat = (areaSetting.getFloatInfos() != null && !areaSetting.getFloatInfos().isEmpty());
			Map<String, List<PropertyObj>> propertyMap = areaSetting.getDimPropertys();
			int rowCount = areaSetting.getColdims().size()
					+ FixTemplateProcessHelper.getPropertyCount(propertyMap, areaSetting.getColdims());
			int colCount = areaSetting.getRowdims().size()
					+ FixTemplateProcessHelper.getPropertyCount(propertyMap, areaSetting.getRowdims());
			if (iSheet.getRealMaxRows() <= rowCount || iSheet.getRealMaxCols() <= colCount)
				return null;
			int rowProertyCount = 0;
			for (int r = 0; r < areaSetting.getColdims().size(); r++) {
				String curDim = areaSetting.getColdims().get(r);
				for (int c = colCount; c < iSheet.getRealMaxCols(); c++) {
					log.info("string:{}, row:{} , col:{}",
							new Object[] { areaSetting.getAreaRange(), Integer.valueOf(r + rowProertyCount),
									Integer.valueOf(c) });
					ECell cell = iSheet.getECellNotAdd(r + rowProertyCount, c);
					if (hasFloat && (cell == null || (cell.getValue() == null && !cell.isFloatCell())))
						return ResManager.loadResFormat(
								"浮动数据区域%1中列维成员设置不完整，不允许发布。",
								"FixTemplateProcess_47", "epm-eb-formplugin", new Object[] { areaSetting.getAreaRange() });
				}
				if (propertyMap.get(curDim) != null) {
					rowProertyCount += ((List) propertyMap.get(curDim)).size();
				}
			}
		}
		return null;
	}

	private void handleAfterTemplateSave(Long tempId, ITemplateModel templateModel, BgTemplate bgTemplate) {

		// 绑定规则
		RuleRelationService.getInstance().asycBindRuleToTemplate(tempId);

		AnalyseReportUtil.getInstance().upRptSection4TempChange(templateModel);

		Long id = templateModel.getTemplateBaseInfo().getId();
		// A new template's base info still has no id here, so it is set before saveMemberQuote and
		// saveF7Propertyitems read it.
		if (IDUtils.isNull(id)) {
			templateModel.getTemplateBaseInfo().setId(tempId);
		}

		saveMemberQuote(templateModel);
		// saveF7Propertyitems uses its own requiresNew transaction, so its records commit even if
		// the outer save later rolls back.
		saveF7Propertyitems();
		// 固定模板标题多样保存
		FixReportTotalTitleService.saveFloatTitleInfoToDB(tempId, getModelId(), getPageCache(), kd.epm.eb.common.utils.CollectionUtils.isEmpty(templateModel.getAreaRanges()));
		// 固定模板浮动行次多样保存
		FixReportFloatRowSeqService.saveFloatRowSeqInfo(tempId, getModelId(), getPageCache(), kd.epm.eb.common.utils.CollectionUtils.isEmpty(templateModel.getAreaRanges()));
		//移动弹性报表显示配置
		MobReportHelper.saveConfig(bgTemplate,getPageCache().get("MobReportDisplayConfig"), ModelCacheContext.getOrCreate(templateModel.getModelId()));
	}

    private boolean checkIsClickPublish() {
        // True only while "template_publish" is "true": from the publish confirmation until the
        // next save click writes "false".
        return "true".equals(this.getPageCache().get("template_publish"));
    }

    private boolean checkTemplateIsPublish() {
        // True when the stored status of the template is PUBLISH.
        boolean isPlublish = TemplateStatus.PUBLISH.getValue()
                .equals(this.getTemplateModel().getTemplateBaseInfo().getStatus());
        return isPlublish;
    }

	public void showAreaSettingFormSpread(Object data) {
		// Client callback after the area-setting request. It stores the sheet size as the string
		// form of a Point under "point", or removes nothing and stores null when the size cannot
		// be read.
		if (data instanceof Map) {
			String spreadserial = ((Map) data).get("data") + "";
			JSONObject spreadJson = DataAndJsonTranslator.fromSpreadJson(spreadserial);
			Point point = DataAndJsonTranslator.getSpreadRowAndColCount(spreadJson);
			this.getPageCache().put("point", point == null ? null : point.toString());
		}
	}

	private void showAreaSettingForm(IMultiAreaSetting areaSetting) {
		// Opens the floating area-setting form. At least one row/column dimension must be laid out
		// first. For an existing area the form gets its range and absolute data start. For a new
		// one it gets the selection, or A1:A1, with its top-left cell as start. Template info and
		// model come from the page cache, falling back to this form's own parameters.
		ITemplateModel templateModel = getTemplateModel();
		//先判断是否设置维度，再弹出区域设置定义界面
		if (templateModel == null || templateModel.getRowcolDims() == null || templateModel.getRowcolDims().isEmpty()) {
			getView().showErrorNotification(
					ResManager.loadKDString("请设置维度布局。", "FixTemplateProcess_37",
							"epm-eb-formplugin", new Object[0]));
			return;
		}

		String area = null;
		String startposition = null;
		if (areaSetting != null) {
			area = areaSetting.getAreaRange();
			Point startPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area, areaSetting.getStartPosition());
			startposition = ExcelUtils.xy2Pos(startPoint.x, startPoint.y);
		} else {
			if (getSpreadSelector() == null || StringUtils.isEmpty(area = getSpreadSelector().getRect())) {
				area = "A1:A1";
			}
			if (StringUtils.isNotEmpty(area)) {
				startposition = area.split(":")[0];
			}
		}
		if (areaSetting != null) {
			// The model as it was before editing is saved under "origin_templatemodel" when an
			// existing area is opened.
			getPageCache().put("origin_templatemodel", FixtemplateSerializerUtil.toJson(templateModel));
		}
		final String formName = "eb_fixtemplateareasetting";
		CloseCallBack closeCallBack = new CloseCallBack(this, formName);
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId(formName);
		formShowParameter.setCloseCallBack(closeCallBack);
		formShowParameter.setParentPageId(getView().getPageId());
		formShowParameter.setPageId(getView().getPageId() + formName);
		formShowParameter.setCustomParam("area", area);
		formShowParameter.setCustomParam("startposition", startposition);
		formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
		formShowParameter.setCaption(ResManager.loadKDString("数据区域设置", "FixTemplateProcess_38",
				"epm-eb-formplugin", new Object[0]));
		formShowParameter.setCustomParam("KEY_MODEL_ID", getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		String templateInfoStr = getPageCache().get("bgtemplate_info");
		if (templateInfoStr == null) {
			templateInfoStr = (String) getView().getFormShowParameter().getCustomParam("bgtemplate_info");
		}
		formShowParameter.setCustomParam("bgtemplate_info", templateInfoStr);

		String templateModelStr = getPageCache().get("TemplateModel");
		if (templateModelStr == null) {
			templateModelStr = (String) getView().getFormShowParameter().getCustomParam("TemplateModel");
		}
		formShowParameter.setCustomParam("TemplateModel", templateModelStr);
		getView().showForm(formShowParameter);
	}

	public void showPreviewForm(Object data) {
		// Opens a new-tab preview of the template from the client's current spread JSON. A
		// concurrency limiter for report opening is acquired first and released in the finally
		// block once the form has been requested. Unsaved changes are flagged to the preview
		// through "saveSpreadJson"="false".
		LimiterLock limiter = null;
		try {
			//并发量校验
			limiter = LimiterLock.acquire("LIMIT_REPORT_OPEN_EPM_EB", LimiterBizEnum.TEMPLATE_OPEN);

		 FormShowParameter formShowParameter = new FormShowParameter();
	        formShowParameter.setCaption(ResManager.loadResFormat("预览固定模板-%1", "FixTemplateProcess_30", "epm-eb-formplugin", getTemplateModel().getTemplateBaseInfo().getName()));
	        formShowParameter.setParentPageId(getView().getPageId());
	        formShowParameter.setCustomParam("KEY_MODEL_ID", getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
	        formShowParameter.setCustomParam("templateid", String.valueOf(getTemplateModel().getTemplateBaseInfo().getId()));
	        formShowParameter.setCustomParam("bgtemplate_info", getView().getFormShowParameter().getCustomParam("bgtemplate_info"));
			if (isDataChanged())
				formShowParameter.setCustomParam("saveSpreadJson", "false");
			if (StringUtils.isNotEmpty(getPageCache().get("resetOutLineInfo")))
				formShowParameter.setCustomParam("resetOutLineInfo", getPageCache().get("resetOutLineInfo"));
	        if (this.getPageCache().get("TemplateModel") != null) {
	            formShowParameter.setCustomParam("TemplateModel", this.getPageCache().get("TemplateModel"));
	        } else if (getView().getFormShowParameter().getCustomParam("TemplateModel") != null) {
	            formShowParameter.setCustomParam("TemplateModel", getView().getFormShowParameter().getCustomParam("TemplateModel"));
	        }

			if (getTemplateModel() != null && data instanceof Map) {
				String spreadserial = ((Map) data).get("data") + "";
				formShowParameter.setCustomParam("spreadserial", spreadserial);
			}
			formShowParameter.setCustomParam("iserpcontrol",this.getPageCache().get("iserpcontrol"));

		formShowParameter.setFormId("eb_fixtemplatepreview");
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		getView().showForm(formShowParameter);
		}finally {

			LimiterLock.release(limiter);
		}
	}

	/**
	 * Opens the modal dimension layout form. It passes template info, the cached model and, when
	 * present, the exclusive dimension; the close callback id is the form id.
	 */
	private void showDimSettingForm() {
		final String formName = "eb_fixtemplatedimsetting";
		CloseCallBack closeCallBack = new CloseCallBack(this, formName);
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId(formName);
		formShowParameter.setCloseCallBack(closeCallBack);
		formShowParameter.setParentPageId(getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCaption(ResManager.loadKDString("维度设置", "FixTemplateProcess_39",
				"epm-eb-formplugin", new Object[0]));
		formShowParameter.setCustomParam("KEY_MODEL_ID", getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		if (getPageCache().get("bgtemplate_info") != null) {
			formShowParameter.setCustomParam("bgtemplate_info", getPageCache().get("bgtemplate_info"));
		} else {
			formShowParameter.setCustomParam("bgtemplate_info", getView().getFormShowParameter().getCustomParam("bgtemplate_info"));
		}
		if (this.getPageCache().get("TemplateModel") != null) {
			formShowParameter.setCustomParam("TemplateModel", this.getPageCache().get("TemplateModel"));
		} else if (getView().getFormShowParameter().getCustomParam("TemplateModel") != null) {
			formShowParameter.setCustomParam("TemplateModel", getView().getFormShowParameter().getCustomParam("TemplateModel"));
		}
		if (StringUtils.isNotEmpty(getPageCache().get("exclusiveDim")))
			formShowParameter.setCustomParam("exclusiveDim", getPageCache().get("exclusiveDim"));
		getView().showForm(formShowParameter);
	}

	private void showBatchDimemSettingForm() {
		// Opens the batch member form for the area containing the selection, using A1:A1 when
		// nothing is selected. "current_area" caches the range plus row-dimension and
		// column-dimension counts, for example "B2:G9-2-1" for two row dimensions and one column
		// dimension.
		String area = null;
		if (getSpreadSelector() == null || StringUtils.isEmpty(area = getSpreadSelector().getRect())) {
			area = "A1:A1";
		}
		IMultiAreaSetting currentArea = getTemplateModel().getAreaRangeByArea(area);
		if (currentArea == null) {
			getView().showTipNotification(
					ResManager.loadKDString("请选择一个区域范围。", "FixTemplateProcess_31",
							"epm-eb-formplugin", new Object[0]));
			return;
		}
		this.getPageCache().put("current_area", currentArea.getAreaRange() + "-" + currentArea.getRowdims().size() + "-" + currentArea.getColdims().size());
		final String formName = "eb_batchdimemsetting";
		CloseCallBack closeCallBack = new CloseCallBack(this, formName);
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId(formName);
		formShowParameter.setCloseCallBack(closeCallBack);
		formShowParameter.setParentPageId(getView().getPageId());
		formShowParameter.setPageId(getView().getPageId() + formName);
		formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
		formShowParameter.setCaption(ResManager.loadKDString("维度成员批量设置", "FixTemplateProcess_40",
				"epm-eb-formplugin", new Object[0]));
		formShowParameter.setCustomParam("currentRange", currentArea.getAreaRange());
		formShowParameter.setCustomParam("KEY_MODEL_ID", getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		formShowParameter.setCustomParam("bgtemplate_info", getView().getFormShowParameter().getCustomParam("bgtemplate_info"));
		if (this.getPageCache().get("TemplateModel") != null) {
			formShowParameter.setCustomParam("TemplateModel", this.getPageCache().get("TemplateModel"));
		} else if (getView().getFormShowParameter().getCustomParam("TemplateModel") != null) {
			formShowParameter.setCustomParam("TemplateModel", getView().getFormShowParameter().getCustomParam("TemplateModel"));
		}
		getView().showForm(formShowParameter);
	}

	private void showYearVarSettingForm() {
		// Opens the modal base-year form with the template base info serialized as bytes; its
		// close callback is "callBacksetBaseYear".
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eb_setbaseyear");
		formShowParameter.setParentPageId(getView().getPageId());
		formShowParameter.setCustomParam("bgtemplate_info", ObjectSerialUtil.toByteSerialized(getTemplateModel().getTemplateBaseInfo()));
		formShowParameter.setCustomParam("KEY_MODEL_ID", getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this, "callBacksetBaseYear");
		formShowParameter.setCloseCallBack(closeCallBack);
		getView().showForm(formShowParameter);
	}

	private void showFloatSettingForm() {
		// Opens the float settings form for the area containing the selection. Cached multi-text
		// float titles and float row numbers are filtered down to that area's range before being
		// passed, so the child form sees only its own entries.
		String area = null;
		if (getSpreadSelector() == null || StringUtils.isEmpty(area = getSpreadSelector().getRect()))
			area = "A1:A1";
		IMultiAreaSetting currentArea = getTemplateModel().getAreaRangeByArea(area);
		if (currentArea == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择一个区域范围。", "FixTemplateProcess_31", "epm-eb-formplugin", new Object[0]));
			return;
		}
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eb_floatsetting");
		formShowParameter.setPageId(getView().getPageId() + "eb_floatsetting");
		formShowParameter.setParentPageId(getView().getPageId());
		formShowParameter.setCustomParam("bgtemplate_info", ObjectSerialUtil.toByteSerialized(getTemplateModel().getTemplateBaseInfo()));
		formShowParameter.setCustomParam("KEY_MODEL_ID", getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		if (this.getPageCache().get("TemplateModel") != null) {
			formShowParameter.setCustomParam("TemplateModel", this.getPageCache().get("TemplateModel"));
		} else if (getView().getFormShowParameter().getCustomParam("TemplateModel") != null) {
			formShowParameter.setCustomParam("TemplateModel", getView().getFormShowParameter().getCustomParam("TemplateModel"));
		}
		formShowParameter.setCustomParam("area", currentArea.getAreaRange());
		// 固定报表多样标题 过滤
		String totalTitleMuliInfo = this.getPageCache().get("templateAreaFloatTotalCache");
		if(StringUtils.isNotEmpty(totalTitleMuliInfo)) {
			Map<String, Set<FixReportTotalTitleMuliTextDto>> info = SerializationUtils.deSerializeFromBase64(totalTitleMuliInfo);
			Set<FixReportTotalTitleMuliTextDto> value = info.get(currentArea.getAreaRange());
			if(CollectionUtils.isNotEmpty(value)) {
				formShowParameter.setCustomParam("floatTotalTitleInfoCache", SerializationUtils.serializeToBase64(value));
			}
		}
		// 浮动行次字段多样处理
		String floatRowSeqMuliInfo = this.getPageCache().get("templateFloatRowSeqInfoCache_cache");
		if(StringUtils.isNotEmpty(floatRowSeqMuliInfo)) {
			Map<String, Set<FixReportRowSeqMuliTextDto>> info = SerializationUtils.deSerializeFromBase64(floatRowSeqMuliInfo);
			Set<FixReportRowSeqMuliTextDto> value = info.get(currentArea.getAreaRange());
			if(CollectionUtils.isNotEmpty(value)) {
				formShowParameter.setCustomParam("floatRowSeqInfoCache", SerializationUtils.serializeToBase64(value));
			}
		}
		formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
		CloseCallBack closeCallBack = new CloseCallBack(this, "eb_floatsetting");
		formShowParameter.setCloseCallBack(closeCallBack);
		getView().showForm(formShowParameter);
	}

    /**
     * 区域报表超链接设置
     * @param closedCallBackEvent
     */
	private void setRangeHyperLink(ClosedCallBackEvent closedCallBackEvent) {
        // Applies the template chosen for a report hyperlink; the return data holds "nu" (number),
        // "na" (name) and "id". Outside data areas, the selection becomes a locked labelled block
        // recorded in the model's out-of-area link map by its range. Inside an area, each selected
        // cell is labelled "[number name]", tagged with the template id, and added to the area's
        // cell-link map under the key label plus id.
        Object template = closedCallBackEvent.getReturnData();
        if (template instanceof JSONObject){
            LinkedHashMap<String,String> linkedHashMap = JSONObject.parseObject(template.toString(),LinkedHashMap.class);
            if (linkedHashMap.isEmpty()){
                return;
            }
            
            List<IMultiAreaSetting> areaSettings = FixTemplateProcessHelper.getListOverlapAreaRange(getSpreadSelector().getRect(), getTemplateModel().getAreaRanges());
            if (CollectionUtils.isEmpty(areaSettings)){
                // Any existing out-of-area link overlapping the selection is removed before the
                // new range is stored, so each cell belongs to at most one range.
                String text = linkedHashMap.get("na");
                String rect = getSpreadSelector().getRect();
                CellArea e = new CellArea(rect);
                AreasStyle areasStyle = new AreasStyle();
                areasStyle.setRange(Collections.singletonList(e));
                areasStyle.setStyle(FixTemplateProcessHelper.getCellHyperLinkStyleInfo(false));
                getspreadContainer().setCellStyle(Collections.singletonList(areasStyle));

                List<ECell> cells = new ArrayList<>(16);
                // 加上前缀“报表联查：”，区分是否是报表联查--报表跳转
                String name = ResManager.loadResFormat("报表联查：%1", "FixTemplateProcess_64", "epm-eb-formplugin", text);
                for (int i=0; i<e.getRc(); i++){
                    for (int i1=0; i1<e.getCc(); i1++){
                        ECell cell = createCell(e.getR()+i, e.getC()+i1, name);
                        cells.add(cell);
                    }
                }

                List<String> curRactHyperLink = getCurRactHyperLink(getSpreadSelector(), getTemplateModel().getOutAreaHyperLink());
                if (CollectionUtils.isNotEmpty(curRactHyperLink)){
                    for (String s : curRactHyperLink) {
                        getTemplateModel().getOutAreaHyperLink().remove(s);
                    }

                }

                Map<String, Map<String, String>> outAreaHyperLink = new HashMap<>(16);
                Map<String, String> resultMap = new HashMap<>(16);
                resultMap.put("number", linkedHashMap.get("nu"));
                resultMap.put("name", name);
                outAreaHyperLink.put(rect, resultMap);
                getTemplateModel().getOutAreaHyperLink().putAll(outAreaHyperLink);
                getspreadContainer().lockECells(cells);

                getspreadContainer().updateCellValue2(cells);
            } else {
                // Inside an area, the first overlapping area is used and positions are stored
                // relative to its data start. Example: data start B3 and selected cell D5 give row
                // 2, column 2.
                IMultiAreaSetting areaSetting = areaSettings.get(0);
                ISheet areaSheet = areaSetting.getAreaSheet();
                // areaSheet为空，不进行后续操作
                if (areaSheet == null) {
                    return;
                }
                Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaSetting.getAreaRange(), areaSetting.getStartPosition());
                String text = "[" + linkedHashMap.get("nu") + " " + linkedHashMap.get("na") + "]";
                String rect = getSpreadSelector().getRect();
                CellArea e = new CellArea(rect);
                AreasStyle areasStyle = new AreasStyle();
                areasStyle.setRange(Collections.singletonList(e));
                areasStyle.setStyle(FixTemplateProcessHelper.getCellHyperLinkStyleInfo(false));
                getspreadContainer().setCellStyle(Collections.singletonList(areasStyle));
                List<ECell> cells = new ArrayList<>(16);
                Set<CellHyperLinkPOJO> hyperLinkCellList = new HashSet<>(16);
                for (int i=0; i<e.getRc(); i++){
                    for (int i1=0; i1<e.getCc(); i1++){
                        ECell cell = createCell(e.getR()+i, e.getC()+i1, text);
                        cell.setUserObject("templateId", linkedHashMap.get("id"));
                        cells.add(cell);
                        hyperLinkCellList.add(new CellHyperLinkPOJO(e.getR() + i- dataPoint.y, e.getC()+i1- dataPoint.x));
                    }
                }
                getspreadContainer().lockECells(cells);
                getspreadContainer().updateCellValue2(cells);

                // 设置模板超链接--报表跳转
                Map<String, Set<CellHyperLinkPOJO>> cellHyperLinkInfo = areaSetting.getCellHyperLinkMap();
                // The key combines label and template id, for example "[T01 Sales]88".
                // setCellHyperlink later splits it on "]" to restore both.
                String key = text + linkedHashMap.get("id");
                // The new cells are added to the entry with the same key and removed from every
                // other key. A key left empty is dropped, so each cell links to one template only.
                if (cellHyperLinkInfo != null && cellHyperLinkInfo.size() != 0){
                    Iterator<Map.Entry<String, Set<CellHyperLinkPOJO>>> iterator = cellHyperLinkInfo.entrySet().iterator();
                    while (iterator.hasNext()){
                        Map.Entry<String, Set<CellHyperLinkPOJO>> next = iterator.next();
                        if (next.getKey().equals(key)){
                            next.getValue().addAll(hyperLinkCellList);
                        } else {
                            // 其他key的cell组中移除当前设置的单元格
                            if (CollectionUtils.isNotEmpty(next.getValue())){
                                next.getValue().removeAll(hyperLinkCellList);
                                // 如value被设置为空，则移除原key-value数据
                                if (CollectionUtils.isEmpty(next.getValue())){
                                    iterator.remove();
                                }
                            }
                        }
                    }
                    if (!cellHyperLinkInfo.containsKey(key)){
                        cellHyperLinkInfo.put(key,hyperLinkCellList);
                    }
                    areaSetting.setCellHyperLinkMap(cellHyperLinkInfo);
                } else {
                    Map<String, Set<CellHyperLinkPOJO>> temp = new HashMap<>(16);
                    temp.put(key, hyperLinkCellList);
                    areaSetting.setCellHyperLinkMap(temp);
                }
            }
            cacheTemplateModel();
        }
    }

    /**
     * 返回当前要操作的区域Value List
     * @param spreadSelector
     * @param outAreaHyperLink
     * @return
     */
    public List<String> getCurRactHyperLink(SpreadSelector spreadSelector, Map<String, Map<String, String>> outAreaHyperLink) {
        // Returns the keys of the out-of-area link map whose ranges overlap the current selection.
        // Returns null when there is no selector or the map is empty, and an empty list when
        // nothing overlaps.
        if (spreadSelector == null || outAreaHyperLink.isEmpty()){
            return null;
        }
        String rect = spreadSelector.getRect();

        return outAreaHyperLink.keySet().stream().filter(e -> ExcelUtils.isOverlap(rect, e)).collect(Collectors.toList());
    }

    /**
     * 单元格公式设置返回值处理
     * @param formulaMap
     * @param formulaDimMap
     */
    public void handleCellFormulaReturnValue(Map<String, String> formulaMap, Map<String, String> formulaDimMap) {
        // 反序列化公式设置返回信息
        TemplateFormulaSettingReturnPojo templateFormulaSettingReturnPojo = (TemplateFormulaSettingReturnPojo)SerializationUtils.deSerializeFromBase64(formulaMap.remove("templateFormulaSettingReturnPojo"));
        // 设置单元格信息
        TemplateFormulaUtil.getInstance().handleCellFormulaReturnValue(getSpreadSelector(), getspreadContainer(),
                getTemplateModel().getFormulaMap(), formulaMap, formulaDimMap);

        // 更新模板高级公式设置缓存
        TemplateFormulaSettingHelper.updateTemplateFormulaSettingContextCache(getPageCache(), templateFormulaSettingReturnPojo);

        // 清空当前内容
        if (Boolean.TRUE.equals(templateFormulaSettingReturnPojo.getClearBoolean())){
            // When the formula dialog asked to clear the content, the multi-language text of the
            // top-left cell of the returned range is refreshed. A synthetic CellValueEvent with
            // null old and new values is used for this.
            TemplateFormulaSettingOpenPojo templateFormulaSettingOpenPojo = templateFormulaSettingReturnPojo.getTemplateFormulaSettingOpenPojo();
            if (templateFormulaSettingOpenPojo != null && templateFormulaSettingOpenPojo.getRectString() != null) {
                if (templateFormulaSettingOpenPojo.getRectString().contains(":")){
                    String rectString = templateFormulaSettingOpenPojo.getRectString();
                    Point point = ExcelUtils.pos2Point(rectString.split(":")[0]);
                    ECell cell = new ECell();
                    cell.setCol(point.x);
                    cell.setRow(point.y);
                    CellValueEvent cellValueEvent = new CellValueEvent(null, null, cell);
                    ITemplateModel templateModel = getTemplateModel();
                    new TemplateMultiLangHelper(templateModel.getModelId(), templateModel, getView()).updateCellContent(cellValueEvent);
                }
            }
        }
    }

    /**
     * 区域设置
     * @param selectedArea
     * @param templateModel
     */
	public void doAreaSetting(String selectedArea, ITemplateModel templateModel) {
		// 1. get Area Setting
        IMultiAreaSetting areaSetting = templateModel.getAreaRangeByArea(selectedArea);
		// Nothing happens unless the range names an existing area. The steps run in a fixed order:
		// header rows and columns are inserted first, so the F7 types, header texts and border
		// styles that follow land on the expanded range.
		if (areaSetting == null)
			return;
        // 2. appendRowsCols
        appendRowsAndCols4SelectedArea(selectedArea, templateModel);
        // 3. set CellType
        setF7TypeOnCells(selectedArea, templateModel);
        // 4. set Row & Col Headers
        setRowColHeaders(selectedArea, templateModel);
        // 5. additional Styling on Area
        extraStylingOnArea(selectedArea, templateModel);

        // The model passed in becomes the working model and is cached, replacing whatever the
        // field held before.
        this.templateModel = templateModel;
        cacheTemplateModel();
	}

    /**
	 * 批量设置成员后，相关更新
	 * @param newAreaSet
     * @param oldAreaRange
     */
	public void updateAreaAfterBatMembsSet(IMultiAreaSetting newAreaSet, String oldAreaRange) {
		// Re-creates an area after the batch member form returns it. The header-free range is
		// derived first, the old area is cleared, and the sheet grows if the new end lies beyond
		// the cached size. doAreaSetting then inserts the header rows and columns again, and the
		// members are drawn. The null check leaves the sheet untouched when the form returned
		// nothing.
		if(newAreaSet == null) return;
		
		this.templateModel = getTemplateModel();

		// 按“维度无属性数”来计算
		String newAreaRange = newAreaSet.getAreaRange();

		int[] newRangeIndex = SpreadAreaUtil.getGreenIndex(newAreaRange);

		int rowDimSize = newAreaSet.getRowdims().size();
		int colDimSize = newAreaSet.getColdims().size();
		Map<String, List<PropertyObj>> propertyMap = newAreaSet.getDimPropertys();
		if (propertyMap != null) {
			rowDimSize += FixTemplateProcessHelper.getPropertyCount(propertyMap, newAreaSet.getRowdims());
			colDimSize += FixTemplateProcessHelper.getPropertyCount(propertyMap, newAreaSet.getColdims());
		}
		// The returned range already includes the header bands. Subtracting the row-dimension
		// columns and column-dimension rows, properties included, gives the end before expansion.
		// Example: end column index 10 with two row dimensions and one property gives 7.
		int x_end = newRangeIndex[2];
		int y_end = newRangeIndex[3];
		// 扩展后，不带属性字段的结束点
		int noDimX = x_end  - rowDimSize;
		int noDimY = y_end  - colDimSize;

		// 清除原有设置
		int colCount = getColumnCount();
		int rowCount = getRowCount();
		// The sheet size is read before clearAreaSetting removes the old area's inserted rows and
		// columns, and is not re-read afterwards.
		clearAreaSetting(oldAreaRange);
		// Only a positive shortfall is appended. Example: end row 60 against 50 cached rows
		// appends 10 rows, and expendSheet raises the cached count.
		boolean needExtendSheet = x_end > colCount || y_end > rowCount;
		if (needExtendSheet) {
			int exRowNum = y_end - rowCount;
			int exColNum = x_end - colCount ;
			expendSheet(exRowNum, exColNum);
		}

		// The area is re-added with its header-free range. doAreaSetting expands it again by
		// inserting the header bands.
		String noDimAreaStr = newAreaRange.split(":")[0] +":"+ ExcelUtils.xy2Pos(noDimX, noDimY);
		newAreaSet.setAreaRange(noDimAreaStr);
		templateModel.addAreaRange(newAreaSet);

		// 进行设置
        doAreaSetting(noDimAreaStr, templateModel);
		// update cells
		updateFixMemberCells(newAreaSet);
		// 缓存
		cacheTemplateModel();
		// 按实际区域结束设置proxy
		getspreadContainer().endProxy();
	}

    /**
     * Draws the area's member cells and keeps its template hyperlinks.
     */
    private void updateFixMemberCells(IMultiAreaSetting multiAreaSetting) {
        updateFixMemberCells(multiAreaSetting, false);
    }

	/**
	 * 更新区域的固定成员单元格
     * @param multiAreaSetting
     * @param needClearHyper boolean
	 */
	private void updateFixMemberCells(IMultiAreaSetting multiAreaSetting, boolean needClearHyper) {
		// Pushes an area's sheet to the spread. Non-float member cells get their text for the
		// current display mode, and every cell is shifted by the area's absolute data start.
		// Header cells get the dimension style, hyperlink cells the link style, and merged cells
		// their span. With needClearHyper false, stored template links are drawn too. Links on
		// float rows are unlocked and removed from the map instead.
		if(multiAreaSetting == null  || multiAreaSetting.getAreaSheet() == null)
		 		return;

		ISheet areaSheet = multiAreaSetting.getAreaSheet();
		List<ECell> f7Cells = new ArrayList<>(16);
		List<CellArea> spanInfo = new ArrayList<>(16);
		List<AreasStyle> areasStyles = new ArrayList<>(16);
		int spreadShowType = getSpreadShowType();
		// 区域绝对起始位置
        Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(multiAreaSetting.getAreaRange(), multiAreaSetting.getStartPosition());
		List<String> longDisplayDimNums = new ArrayList<>(16);

		// Cells above and left of the data cell area are the header bands that get the dimension
		// background.
		CellArea dataCellArea = FixTemplateProcessHelper.getDataCellArea(multiAreaSetting.getAreaRange(), getTemplateModel());

		List<String> rowDims = multiAreaSetting.getRowdims();
		List<String> colDims = multiAreaSetting.getColdims();
		String[] areaRange = multiAreaSetting.getAreaRange().split(":");
		Point endPoint = ExcelUtils.pos2Point(areaRange[1]);

		int valueRowStart = dataPoint.y + colDims.size();
		int valueColStart = dataPoint.x + rowDims.size();
		int valueRowEnd = endPoint.y;
		int valueColEnd = endPoint.x;

        // 需要解锁的浮动单元格的行
        Set<Integer> restHyperLinkCellRow = new HashSet<>(16);

		// 浮动单元格处理
		if (dataPoint.x - multiAreaSetting.getRowHeaders().size() >= 0) {
			// When the float form left a range under "areaRangeForFloat" and the row-header strip
			// of this area lies inside it, the strip gets the float style.
			Point point = new Point(dataPoint.x - 1, endPoint.y);
			String areaRangeForFloat = getPageCache().get("areaRangeForFloat");
			if(StringUtils.isNotEmpty(areaRangeForFloat)) {
				String area = ExcelUtils.xy2Pos(dataPoint.x - multiAreaSetting.getRowHeaders().size(), dataPoint.y)
				+":"+ ExcelUtils.xy2Pos(point.x, point.y);
				if(SpreadAreaUtil.isInArea(area, areaRangeForFloat)) {
					FixTemplateProcessHelper.getFloatCellStyleInfo(getspreadContainer(), Collections.singletonList(new CellArea(area)));
				}
			}
		}
		
		// Cells of float rows get no value here; their rows are collected so their links can be
		// unlocked below.
		areaSheet.iteratorECells(c -> {  
			if (c == null) return;
			ECell sheetCell = new ECell();
			// Property cells keep their stored value. Member cells copy the user object and
			// display the stored name in the current mode.
			if (!c.isFloatCell()) { // 非浮动单元
                if(!TemplateHelper.checkPropertyCell(c)){
                    if (c.hasUserObject())  // 配置区域，内容收集在user object
                        sheetCell.setUserObject(c.getUserObject());

                    String cellName = (String)c.getUserObject("name");
                    // 按显示类型设置单元格值
                    setCellValueByDisplayType(spreadShowType, sheetCell, cellName != null ? cellName : "", longDisplayDimNums);
                } else {
                    sheetCell.setValue(c.getValue());
                }
            } else {
                // 模板设置时，浮动单元格没有赋值，是因为每行浮动单元格样式可能不同，这里解锁单元格之后再次样式设置
                restHyperLinkCellRow.add(c.getRow());
            }

			sheetCell.setCol(c.getCol()+dataPoint.x);
			sheetCell.setRow(c.getRow()+dataPoint.y);
			// Hyperlink cells are left out of the value update so their label is not overwritten
			// by the member-name logic.
			if(c.getUserObject("templateId") == null) {
                f7Cells.add(sheetCell);
			}

			AreasStyle areasStyle = new AreasStyle();
			// A merged cell registers its span, and the style covers the whole merged range.
			if (c.getSpanInfo() != null){
                CellArea cellSpan = new CellArea(sheetCell.getRow(),sheetCell.getCol(),c.getSpanInfo().getRowcount(),c.getSpanInfo().getColcount());
				spanInfo.add(cellSpan);
				areasStyle.setRange(Collections.singletonList(cellSpan));
			} else {
                areasStyle.setRange(Collections.singletonList(new CellArea(sheetCell.getRow(), sheetCell.getCol(), 1, 1)));
			}
			if (c.getUserObject("templateId") != null){
			    // 模板超链接
			    areasStyle.setStyle(FixTemplateProcessHelper.getCellHyperLinkStyleInfo(false));
            } else if (dataPoint.y + c.getRow() < dataCellArea.getR() && dataPoint.x + c.getCol() < dataCellArea.getC()) {
                // 维度成员区域的底色
                areasStyle.setStyle(FixTemplateProcessHelper.getDimensionCellStyleInfo(c.isFloatCell()));
            }
			areasStyles.add(areasStyle);
		});

		ISpreadContainer spreadContainer = getspreadContainer();
		// 超链接单元格样式设置
		List<CellArea> restCell = new ArrayList<>(16);
		// Each stored link position is shifted by the data start. If its row holds float cells, it
		// is unlocked and removed from the map instead of being drawn.
		if (!needClearHyper && multiAreaSetting.getCellHyperLinkMap() != null && multiAreaSetting.getCellHyperLinkMap().size() > 0){
			for (Map.Entry<String, Set<CellHyperLinkPOJO>> entry : multiAreaSetting.getCellHyperLinkMap().entrySet()) {
                if (CollectionUtils.isNotEmpty(entry.getValue())){
                    Set<CellHyperLinkPOJO> deleteCell = new HashSet<>(16);
                    for (CellHyperLinkPOJO cellHyperLinkPOJO : entry.getValue()) {
                        // 模板设置时，浮动单元格没有赋值，是因为每行浮动单元格样式可能不同，这里解锁单元格之后再次样式设置
                        if (CollectionUtils.isNotEmpty(restHyperLinkCellRow)){
                            if (!restHyperLinkCellRow.contains(cellHyperLinkPOJO.getR())){
                                setCellHyperlink(areaSheet, f7Cells, areasStyles, entry, cellHyperLinkPOJO, dataPoint);
                            } else {
                                restCell.add(new CellArea(cellHyperLinkPOJO.getR() + dataPoint.y, cellHyperLinkPOJO.getC() + dataPoint.x, 1, 1));
                                deleteCell.add(cellHyperLinkPOJO);
                            }
                        } else {
                            setCellHyperlink(areaSheet, f7Cells, areasStyles, entry, cellHyperLinkPOJO, dataPoint);
                        }
                    }
                    entry.getValue().removeAll(deleteCell);
                }
			}
		}

		// Values, styles, spans and unlocks are each sent in one batch, and only when there is
		// something to send.
		if(!f7Cells.isEmpty()){
			spreadContainer.updateCellValue2(f7Cells);
		}
		if(!areasStyles.isEmpty()){
			spreadContainer.setCellStyle(areasStyles);
		}
		if(!spanInfo.isEmpty()){
			spreadContainer.setSpan(spanInfo);
		}
		if(CollectionUtils.isNotEmpty(restCell)){
			spreadContainer.unlockCells(restCell);
		}
	}

    /**
     * 获取浮动的style
     */
    public void getFloatStyle(Object params) {
        // Client callback carrying cell styles as a list of maps with "r", "c" and "style". For
        // each cell it keeps the back colour and the colour and style of the first border present,
        // in the order left, top, right, bottom. The styles are applied to the float range cached
        // under "areaRangeForFloat", and that key is removed afterwards.
        floatStyle.clear();

        if (params instanceof HashMap) {
            Object data = ((HashMap) params).get("data");
            if (data instanceof List) {
                List dataList = (List) data;

                for (Object obj : dataList) {
                    if (obj instanceof HashMap) {
                        Object style = ((HashMap) obj).get("style");
                        Object r = ((HashMap) obj).get("r");
                        Object c = ((HashMap) obj).get("c");
                        String cell = ExcelUtils.xy2Pos((Integer) c, (Integer) r);
                        if (style instanceof HashMap) {
                            Map<String, Object> cellStyleMap = new HashMap<>(3);
                            Object backColor = ((HashMap) style).get("backColor");

                            cellStyleMap.put("backColor", backColor);

                            floatStyle.put(cell, cellStyleMap);

                            Object borderLeft = ((HashMap) style).get("borderLeft");
                            Object borderTop = ((HashMap) style).get("borderTop");
                            Object borderRight = ((HashMap) style).get("borderRight");
                            Object borderBottom = ((HashMap) style).get("borderBottom");

                            if (borderLeft instanceof HashMap) {
                                Object color = ((HashMap) borderLeft).get("color");
                                Object borderStyle = ((HashMap) borderLeft).get("style");

                                cellStyleMap.put("borderColor", color);
                                cellStyleMap.put("borderStyle", borderStyle);
                            } else if (borderTop instanceof HashMap) {
                                Object color = ((HashMap) borderTop).get("color");
                                Object borderStyle = ((HashMap) borderTop).get("style");

                                cellStyleMap.put("borderColor", color);
                                cellStyleMap.put("borderStyle", borderStyle);
                            } else if (borderRight instanceof HashMap) {
                                Object color = ((HashMap) borderRight).get("color");
                                Object borderStyle = ((HashMap) borderRight).get("style");

                                cellStyleMap.put("borderColor", color);
                                cellStyleMap.put("borderStyle", borderStyle);
                            } else if (borderBottom instanceof HashMap) {
                                Object color = ((HashMap) borderBottom).get("color");
                                Object borderStyle = ((HashMap) borderBottom).get("style");

                                cellStyleMap.put("borderColor", color);
                                cellStyleMap.put("borderStyle", borderStyle);
                            }
                        }
                    }
                }
            }
        }

        // The spread proxy is ended in a finally block, even if updateFloatCellStyle throws.
        ISpreadContainer _spreadContainer = null;
        try{
            _spreadContainer = getspreadContainer();
            FixTemplateProcessHelper.updateFloatCellStyle( floatStyle, getTemplateModel(), _spreadContainer, getPageCache().get("areaRangeForFloat"));
        }finally {
            if (_spreadContainer != null){
                _spreadContainer.endProxy();
            }
        }


        // 处理完毕后将浮动的区域范围从缓存中移除
        getPageCache().remove("areaRangeForFloat");
    }

    /**
     * 设置单元格的超链接
     *
     * @param areaSheet             当前页签
     * @param f7Cells               单元格集合，如果需要设置超链接的话，就把这个单元格放到这个集合里面
     * @param areasStyles           超链接范围样式集合，如果需要设置超链接样式的话，就把这个样式放到这个集合里面
     * @param entry                 单元格
     * @param cellHyperLinkPOJO     {@link CellHyperLinkPOJO}
     * @param dataPoint             数据起始点
     */
    private void setCellHyperlink(ISheet areaSheet, List<ECell> f7Cells
            , List<AreasStyle> areasStyles, Map.Entry<String, Set<CellHyperLinkPOJO>> entry
            , CellHyperLinkPOJO cellHyperLinkPOJO, Point dataPoint) {
        // The link key has the form "[number name]id". Splitting on "]" gives the label start and
        // the id. Only keys that split into exactly two parts are drawn, so a "]" inside the name
        // leaves the cell without a link. A missing sheet cell is created so the label can still
        // be written.
        ECell eCellNotAdd = areaSheet.getECellNotAdd(cellHyperLinkPOJO.getR() + dataPoint.y, cellHyperLinkPOJO.getC() + dataPoint.x);

        // 单元格不存在时新建
        if (eCellNotAdd == null) {
            eCellNotAdd = createCell(cellHyperLinkPOJO.getR() + dataPoint.y, cellHyperLinkPOJO.getC() + dataPoint.x, null);
        }


        String key = entry.getKey();
        String[] split = key.split("]");
        if (split.length == 2) {
            eCellNotAdd.setUserObject("templateId", split[1]);
            eCellNotAdd.setUserObject("templateName", split[0]);
            eCellNotAdd.setValue(split[0] + "]");
            f7Cells.add(eCellNotAdd);
            AreasStyle areasStyle = new AreasStyle();
            areasStyle.setStyle(FixTemplateProcessHelper.getCellHyperLinkStyleInfo(false));
            areasStyle.setRange(Collections.singletonList(new CellArea(cellHyperLinkPOJO.getR() + dataPoint.y, cellHyperLinkPOJO.getC() + dataPoint.x, 1, 1)));
            areasStyles.add(areasStyle);
        }
    }

    /**
     * Handles the member picker's return. A single DynamicObject is wrapped into a selection
     * collection, and a Map is unwrapped from its "result" entry. An empty selection clears the
     * clicked cell in both model and spread. One member picked for a multi-cell selection is
     * repeated to fill that selection. Members are written from the clicked start cell, and any
     * property cells are updated after them.
     */
    private void handleCellF7ReturnValues(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        Object result = closedCallBackEvent.getReturnData();
        if (result instanceof DynamicObject) {
            result = transReturnDynamic(result);
        } else if (result instanceof Map) {
            result = ((Map) result).get("result");
        }
        //单个/多选确定按钮选择之后
        if (result instanceof ListSelectedRowCollection) {

            SpreadSelector selector = getSpreadSelector();
            // 选择 行
            int selectedRows = selector.getEndRow() - selector.getStartRow() + 1;
            // 选择 列
            int selectedCols = selector.getEndCol() - selector.getStartCol() + 1;

            // The selection size is taken from the live selector first. The start cell comes from
            // the selector serialized by spreadF7Click, when present, because the live selection
            // may have changed while the picker was open.
            String spreadF7Click = getPageCache().get("spreadF7Click");
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(spreadF7Click)){
                selector = (SpreadSelector) ObjectSerialUtil.deSerializedBytes(spreadF7Click);
            }
            ListSelectedRowCollection coll = (ListSelectedRowCollection) result;
            List<IDimensionMember> members = new ArrayList<IDimensionMember>(16);
            int startRow = selector.getStartRow();
            int startCol = selector.getStartCol();
            if (coll.size() == 0) {
                updateTemplateModelDimMembers(startRow, startCol, null);
                setSpreadF7CellValue(startRow, startCol, null);
            } else {
                for (int i = 0; i < coll.size(); i++) {
                    ListSelectedRow row = coll.get(i);
                    DefaultDimMember dfMember = new DefaultDimMember(Long.parseLong(row.getPrimaryKeyValue().toString()),
                            row.getName(), row.getNumber(), 0);
                    if (row.getDataMap() != null && row.getDataMap().get("use") != null) {
                        dfMember.setUse(row.getDataMap().get("use").toString());
                    }
                    if (row.getDataMap() != null && row.getDataMap().get("simplename") != null) {
                        dfMember.setSimpleName(row.getDataMap().get("simplename").toString());
                    }
                    if (row.getDataMap() != null && row.getDataMap().get("shownumber") != null) {
                        dfMember.setShowNumber(row.getDataMap().get("shownumber").toString());
                    }
                    members.add(dfMember);
                }

                /* 单选状态 & 选中多个单元格  (1)选中列 (2)选中行
                 * 则剩余单元格按所选成员扩展 */
                if (members.size() == 1 && (selectedRows > 1 || selectedCols > 1)) {
                    // Example: one member picked while four cells in a column are selected becomes
                    // four copies, which updateTemplateModelDimMembers writes downwards.
                    reloveSelectMulCell(selectedRows, selectedCols, members);
                }

                Map<String, List<ECell>> cellsMap = updateTemplateModelDimMembers(startRow, startCol, members);
                List<Object> names = new ArrayList<Object>(members.size());
                members.forEach(e -> {
                    names.add(e != null ? e.getName() : null);
                });
                setSpreadF7CellValue(startRow, startCol, names);
                if (cellsMap.containsKey("property")) {
                    TemplateHelper.setSpreadPropertyValue(startRow, startCol, cellsMap.get("property")
                            , getTemplateModel(), getspreadContainer());
                }
            }
        }
    }

    /**
     * Repeats the single picked member until there is one per selected cell along the selected row
     * or column. With more than one row and more than one column selected, the list is left as it
     * is.
     */
    private void reloveSelectMulCell(int selectedRows, int selectedCols, List<IDimensionMember> members) {
        if (selectedRows > 1 && selectedCols > 1) {
        } else {
            int count = selectedRows > 1 ? selectedRows : selectedCols;
            DefaultDimMember m = (DefaultDimMember) members.get(0);
            for (int i = 1; i < count; i++) {
                DefaultDimMember cloned = new DefaultDimMember(m.getId(), m.getName(), m.getNumber(), m.getScope());
                cloned.setUse(m.getUse());
                cloned.setSimpleName(m.getSimpleName());
                members.add(cloned);
            }

        }
    }

    @NotNull
    private Object transReturnDynamic(Object result) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        ListSelectedRow row = new ListSelectedRow();
        row.setPrimaryKeyValue(((DynamicObject) result).get("id"));
        row.setNumber(((DynamicObject) result).getString("number"));
        row.setName(((DynamicObject) result).getString("name"));
        rows.add(row);
        result = rows;
        return result;
    }

    @Override
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        Map<String, List<ECell>> cellsMap = null;
        if (arg.getId() != 0
                && (!StringUtils.isEmpty(arg.getName()) || !StringUtils.isEmpty(arg.getNumber()))) {
            // Scope 10 is given to members set through inline fill-back; the picker path uses
            // scope 0.
            DefaultDimMember dimMem = new DefaultDimMember(arg.getId(), arg.getName(), arg.getNumber(), 10);
            // 设置use
            DynamicObject currentMetric = QueryServiceHelper.queryOne("epm_metricmembertree", "use",
                    new QFilter("id", "=", arg.getId()).toArray());
            if (currentMetric != null && org.apache.commons.lang.StringUtils.isNotBlank(currentMetric.getString("use"))) {
                dimMem.setUse(currentMetric.getString("use"));
            }
            cellsMap = updateTemplateModelDimMembers(arg.getR(), arg.getC(), Lists.newArrayList(dimMem));
        } else {
            cellsMap = updateTemplateModelDimMembers(arg.getR(), arg.getC(), null);
        }
        if (cellsMap != null && cellsMap.containsKey("property")) {
            TemplateHelper.setSpreadPropertyValue(arg.getR(), arg.getC(), cellsMap.get("property")
                    , getTemplateModel(), getspreadContainer());
        }
        //选择之后修改到模板上
        cacheTemplateModel();
        setSpreadF7CellValue(arg.getR(), arg.getC(), Lists.newArrayList(arg.getName()));
    }

    /**
     * Writes picked names into the spread from the given cell onward. An empty list clears just
     * that cell. Cells in the column-header band (row index below the column-dimension rows,
     * properties included) fill rightwards; other cells fill downwards. Filling stops at the
     * area's end. Example: data start row 2, two header rows, click on row 3: index 1 is below 2,
     * so names fill rightwards.
     */
    private void setSpreadF7CellValue(int r, int c, List<Object> values) {
        if (values == null || values.isEmpty()) {
            ECell eCell = new ECell();
            eCell.setRow(r);
            eCell.setCol(c);
            eCell.setValue(null);
            getspreadContainer().updateCellValue2(Lists.newArrayList(eCell));
            return;
        }
        List<ECell> eCells = new ArrayList<ECell>(16);
        IMultiAreaSetting area = FixTemplateProcessHelper.getAreaSettingOnRowCol(r, c, getTemplateModel().getAreaRanges());
        if (area == null) {
            return;
        }
        Map<String, List<PropertyObj>> propertyMap = area.getDimPropertys();
        String[] areaRange = area.getAreaRange().split(":");
        Point endPoint = ExcelUtils.pos2Point(areaRange[1]);

        /* 区域数据的绝对起始点 */
        Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());
        /* 当前行号相对于区域起始点的行号 */
        int areaRowIndex = r - dataPoint.y;
        /* 列维度的个数（含维度属性） */
        int colSize = area.getColdims().size();
        if (propertyMap.size() > 0) {
            colSize = colSize + FixTemplateProcessHelper.getPropertyCount(propertyMap, area.getColdims());
        }
        /* 当行号相对于区域起始点的行号，小于 列维度的个数时，证明当前选择的单元格位于区域的列区域 */
        boolean isOnAreaRowPartition = areaRowIndex < colSize;

        for (Object value : values) {
            if (r > endPoint.y || c > endPoint.x) break;
            ECell eCell = new ECell();
            eCell.setRow(r);
            eCell.setCol(c);
            eCell.setValue(value);
            eCells.add(eCell);

            /* 位于列区域时往右填充，位于行区域时往下填充 */
            if (isOnAreaRowPartition) {
                c++;
            } else {
                r++;
            }

        }
        getspreadContainer().updateCellValue2(Lists.newArrayList(eCells));
    }

    @Override
    public void spreadF7LookUpData(LookUpDataArgs args) {
        IDimension dimension = getDimensionOnRowCol(args.getR(), args.getC());
        if (dimension == null) {
            return;
        }
        if (FixTemplateProcessHelper.hasFloatSettingOnRowCol(args.getR(), args.getC(), getTemplateModel().getAreaRanges())) {
            return;
        }
        Long dataSetId = getTemplateModel().getTemplateBaseInfo().getDatasetID();
        String entity = dimension.getMemberModel();
        IMultiAreaSetting area = FixTemplateProcessHelper.getAreaSettingOnRowCol(args.getR(), args.getC(), getTemplateModel().getAreaRanges());

        Long viewId = DimensionViewServiceHelper.getViewId(getTemplateModel().getDimemsionViews(), dataSetId, dimension.getNumber(), area.getAreaRangeStart());
        List<QFilter> qFilters = new ArrayList<>(16);
        qFilters.add(new QFilter("model", "=", getModelId()));
        qFilters.add(new QFilter("dimension", "=", dimension.getId()));
        qFilters.add(new QFilter("disable", "=", false));
        qFilters.add(new QFilter("name", "like", args.getLeft() + args.getValue().trim() + args.getRight())
                .or(new QFilter("number", "like", args.getLeft() + args.getValue().trim() + args.getRight())));
        if (!View.NoViewDimNums.contains(dimension.getNumber())) {
            entity = "eb_viewmember";
            List<Long> viewMemberIds = DimensionServiceHelper.getViewMemberIds(getModelId(), viewId);
            qFilters.add(new QFilter("view", "=", viewId));
            qFilters.add(new QFilter("memberid", "in", viewMemberIds));
            qFilters.add(new QFilter("dimension.number", "=", dimension.getNumber()));
        }

        //科目维度需要加上数据集的条件
        if(SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())){
            qFilters.add(new QFilter("dataset", "=", dataSetId));
        }

        ORM orm = ORM.create();
        int top = 20;
        if(kd.bos.dataentity.utils.StringUtils.isNotBlank(args.getCountEnd())){
            top = args.getCountEnd();
        }

        DataSet ds = orm.queryDataSet(this.getClass().getName(), entity, "id,number,name", qFilters.toArray(new QFilter[0]), "number", top);
        DynamicObjectCollection queryCollection = orm.toPlainDynamicObjectCollection(ds,args.getCountStart() - 1, top);
        List<Object> arrs = new ArrayList<>(16);
        for (DynamicObject dynamicObject : queryCollection) {
            List<Object> arr = new ArrayList<>(16);
            arr.add(dynamicObject.getString("id"));
            arr.add(dynamicObject.getString("number"));
            arr.add(dynamicObject.getString("name"));
            arrs.add(arr);
        }

        TemplateVarUtil.addVar2FixLookUp("isNeedVar", getModelId(), dimension, args.getValue().trim(), arrs);

        ECell eCell = new ECell();
        eCell.setRowAndCol(args.getR(), args.getC());
        getspreadContainer().setLookupData(eCell, arrs);
    }

    /**
     * 重新渲染 spread
     */
    protected void rebuildSpreadView() {
        // Reloads the spread from the text stored in the database and re-caches its row and column
        // counts. Nothing changes when no stored text exists.
        String spreadSerial = getSpreadSerialFromDb();
        if (spreadSerial != null) {
            //重新加载的时候行列数也要重新记录数据
            Pair<Integer, Integer> pair = DataAndJsonTranslator.getRowColCountFromSpread(spreadSerial);
            // 重置最大行、列数
            getPageCache().put("rowCount", String.valueOf(pair.getLeft()));
            getPageCache().put("columnCount", String.valueOf(pair.getRight()));
            getspreadContainer().rebuildSpreadDoNotRecalculateAfterLoad(spreadSerial);
        }
    }

    /**
     * Returns the stored spread text of the current template id, or null when the row does not
     * exist; the DataSet is closed by try-with-resources.
     */
    private String getSpreadSerialFromDb(){
        QFilter qFilter = new QFilter("id", "=", getTemplateModel().getTemplateBaseInfo().getId());
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "eb_templateentity", "spreadserial", new QFilter[]{qFilter}, null)) {
            if (dataSet.hasNext()) {
                return dataSet.next().getString("spreadserial");
            }
        }
        return null;
    }

    /**
     * Header type marking a property column or row, compared with IHeaderInfo.getType.
     */
    private static final String PROPERTY = "Property";

    /**
     * Overlap kinds returned by FixTemplateProcessHelper.checkRowColOverlap. ROW or ROWCOL means
     * another area shares the rows, so whole rows are not inserted; COL or ROWCOL means the same
     * for columns.
     */
    private static final String ROW = "row";

    private static final String COL = "col";

    private static final String ROWCOL = "rowcol";

    /**
     * 设置维度格子F7类型
     */
    private void setF7TypeOnCells(String areaRange, ITemplateModel templateModel) {
        // Styles the two header bands of an area and marks their member cells as F7 list cells.
        // numside is the number of column-header rows and colside the number of row-header
        // columns, each counting properties. The column band spans numside rows right of the row
        // headers; the row band spans colside columns below the column headers. Property positions
        // get the property style; member positions get the dimension style and the F7 list type.
        if (StringUtils.isEmpty(areaRange)) {
            return;
        }
        if (null == templateModel) {
            return;
        }
        IMultiAreaSetting setting = templateModel.getAreaRangeByArea(areaRange);
        if (setting == null) {
            return;
        }
        List<IHeaderInfo> rows = setting.getRowHeaders();
        List<IHeaderInfo> cols = setting.getColHeaders();
        Map<String, List<PropertyObj>> dimPropertys = setting.getDimPropertys();
        List<AreasStyle> cellStyles = new ArrayList<>(16);
        List<CellArea> cellAreas = new ArrayList<>(16);
        List<CellArea> floatCellAreas = new ArrayList<>(16);

        String[] areas = setting.getAreaRange().split(":");
        int numside = setting.getColdims().size();
        int colside = setting.getRowdims().size();
        if (dimPropertys != null) {
            numside += FixTemplateProcessHelper.getPropertyCount(dimPropertys, setting.getColdims());//行维度是列属性
            colside += FixTemplateProcessHelper.getPropertyCount(dimPropertys, setting.getRowdims());//行属性
        }
        Point endPoint = ExcelUtils.pos2Point(areas[1]);
        Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(setting.getAreaRange(), setting.getStartPosition());
        // Width and height of the body beyond the header bands. Example: data start B2, end G9,
        // two header columns and two header rows give 4 columns and 6 rows.
        int colCount = endPoint.x - dataPoint.x + 1 - colside;
        int rowCount = endPoint.y - dataPoint.y + 1 - numside;
        Map<String, Boolean> cellAreaMap = new LinkedHashMap<>();
        List<Boolean> rowPropertyFlags = new LinkedList<>();
        List<Boolean> colPropertyFlags = new LinkedList<>();

        for (IHeaderInfo hi : rows) {
            rowPropertyFlags.add(PROPERTY.equals(hi.getType()));
        }
        for (IHeaderInfo hi : cols) {
            colPropertyFlags.add(PROPERTY.equals(hi.getType()));
        }
        //按列
        for (int i = 0; i < numside; i++) {
            for (int j = 0; j < colCount; j++) {
                CellArea cellArea = new CellArea(dataPoint.y + i, dataPoint.x + colside + j, 1, 1);
                cellAreas.add(cellArea);
                // Only positions covered by a header entry are recorded. The flag is true for
                // property headers, which keeps those cells out of the F7 list.
                if (i < colPropertyFlags.size()) {
                    String key = getCellAreaKey(cellArea);
                    cellAreaMap.put(key, colPropertyFlags.get(i));
                }

            }
        }
        //按行
        for (int i = 0; i < colside; i++) {
            for (int j = 0; j < rowCount; j++) {
                CellArea cellArea = new CellArea(dataPoint.y + numside + j, dataPoint.x + i, 1, 1);
                cellAreas.add(cellArea);
                if (i < rowPropertyFlags.size()) {
                    String key = getCellAreaKey(cellArea);
                    cellAreaMap.put(key, rowPropertyFlags.get(i));
                }
            }
        }
        if (!cellAreas.isEmpty()) {
            List<CellArea> dimCellAreas = new ArrayList<>(16);
            ISheet table = setting.getAreaSheet();
            cellAreas.forEach((c) -> {
                AreasStyle cellStyle = new AreasStyle();
                cellStyle.setRange(Lists.newArrayList(c));
                ECell cell = table.getECell(c.getR() - dataPoint.y, c.getC() - dataPoint.x);
                String key = getCellAreaKey(c);
                // A position with no header entry also falls into the property branch and gets the
                // property style.
                if (cellAreaMap.containsKey(key) && !cellAreaMap.get(key).booleanValue()) {
                    dimCellAreas.add(c);
                    if (cell != null && cell.isFloatCell()) {
                        floatCellAreas.add(c);
                    }
                    cellStyle.setStyle(FixTemplateProcessHelper.getDimensionCellStyleInfo(cell != null && cell.isFloatCell()));
                } else {
                    cellStyle.setStyle(FixTemplateProcessHelper.getPropertyCellStyleInfo());
                }
                cellStyles.add(cellStyle);
            });
            getspreadContainer().setCellStyle(cellStyles);
            cellAreas.removeAll(floatCellAreas);
            getspreadContainer().setFListCellArea(dimCellAreas, true, false);
        }
    }

    /**
     * Key "r_c_rc_cc" that identifies a cell area inside setF7TypeOnCells, for example "3_4_1_1";
     * an empty string is returned for null.
     */
    private String getCellAreaKey(CellArea cellAreas) {
        String result = "";
        if (cellAreas != null) {
            result = String.format("%s_%s_%s_%s", cellAreas.getR(), cellAreas.getC(), cellAreas.getRc(), cellAreas.getCc());
        }
        return result;
    }

    /**
     * 额外 样式
     */
    private void extraStylingOnArea(String area, ITemplateModel templateModel) {
        // Draws thin black borders over the area's data cell area.
        if (StringUtils.isEmpty(area) || null == templateModel) {
            return;
        }
        CellStyleInfo cellStyleInfo = new CellStyleInfo();
        List<String> bls = Lists.newArrayList("thin");
        cellStyleInfo.setBls(bls);
        List<String> blc = Lists.newArrayList("black");
        cellStyleInfo.setBlc(blc);
        FixTemplateProcessHelper.setStylesOnDataCellArea(area, templateModel, getspreadContainer(), cellStyleInfo);
    }

    /**
     * 设置表头
     */
    private void setRowColHeaders(String area, ITemplateModel templateModel) {
        // Writes the dimension and property names into the header bands. Column-dimension names go
        // down the last row-header column, each on the row given by its header position.
        // Row-dimension names go across the last column-header row. The rightmost row-band cell
        // then gets " \ " and the last column-dimension name appended, forming the corner label.
        // Both bands get a green centred style.
        if (!StringUtils.isEmpty(area) && null != templateModel) {
            IMultiAreaSetting setting = templateModel.getAreaRangeByArea(area);
            if (setting == null) {
                return;
            }
            Map<String, List<PropertyObj>> dimPropertys = setting.getDimPropertys();
            List<String> cols = setting.getColdims();
            List<String> rows = setting.getRowdims();
            int numside = cols.size();
            int colside = rows.size();
            if (dimPropertys != null) {
                numside += FixTemplateProcessHelper.getPropertyCount(dimPropertys, setting.getColdims());// 行维度是列属性
                colside += FixTemplateProcessHelper.getPropertyCount(dimPropertys, setting.getRowdims());// 行属性
            }
            Point startPoint = FixTemplateProcessHelper.getAbsolutePosPoint(setting.getAreaRange(), setting.getStartPosition());
            List<ECell> updates = new ArrayList<>(16);
            //维度格和属性格混写独立处理掉。
            IDimension dim = null;
            // The column names start in the area's first row, in the rightmost row-header column.
            int rowindex = startPoint.y;
            int colindex = startPoint.x + colside - 1;

            String lastTitleCellValue = null;
            for (String dimNumber : cols) {
                dim = getDimByNumber(dimNumber);
                if (dim != null) {
                    lastTitleCellValue = dim.getName();
                    Map<String, Integer> curDimPropIndexes = new HashMap<>(16);
                    // getDimAndPropPos returns the dimension's offset among the headers and fills
                    // its property offsets, so property names land on their own rows.
                    int curDimIndex = DimPropertyHelper.getDimAndPropPos(setting.getColHeaders(),
                        dimNumber,
                        curDimPropIndexes);
                    ECell dimCell = createCell(rowindex + curDimIndex, colindex, dim.getName());
                    updates.add(dimCell);
                    if (dimPropertys != null && dimPropertys.containsKey(dimNumber)) {
                        List<PropertyObj> dimPropertysList = dimPropertys.get(dimNumber);
                        for (PropertyObj property : dimPropertysList) {
                            Integer propIndex = curDimPropIndexes.get(property.getNumber());
                            if (propIndex != null) {
                                ECell propertyCell = createCell(rowindex + propIndex, colindex, property.getName());
                                String members = "";
                                if (property.getPropertyValueEntries() != null
                                    && property.getPropertyValueEntries().size() > 0) {
                                    members = property.getPropertyValueEntries().get(0).getNumber();
                                }
                                TemplateHelper.setPropertyCellUserObject(propertyCell, dimNumber, "",
                                    property.getNumber(), property.getName(), members);

                                updates.add(propertyCell);
                            }
                        }
                    }
                }
            }
            rowindex = startPoint.y + numside - 1;
            colindex = startPoint.x;
            ECell crossRowColCell = null;
            for (String dimNumber : rows) {
                dim = getDimByNumber(dimNumber);
                if (dim != null) {
                    Map<String, Integer> curDimPropIndexes = new HashMap<>(16);
                    int curDimIndex = DimPropertyHelper.getDimAndPropPos(setting.getRowHeaders(), dimNumber,
                        curDimPropIndexes);

                    ECell dimCell = createCell(rowindex, colindex + curDimIndex, dim.getName());
                    updates.add(dimCell);
                    // The row-band cell with the largest column, member or property, becomes the
                    // corner cell.
                    if (crossRowColCell == null || crossRowColCell.getCol() < dimCell.getCol()) {
                        crossRowColCell = dimCell;
                    }

                    if (dimPropertys != null && dimPropertys.containsKey(dimNumber)) {
                        List<PropertyObj> dimPropertysList = dimPropertys.get(dimNumber);
                        for (PropertyObj property : dimPropertysList) {
                            Integer propIndex = curDimPropIndexes.get(property.getNumber());
                            if (propIndex != null) {
                                ECell propertyCell = createCell(rowindex, colindex + propIndex, property.getName());
                                String members = "";
                                if (property.getPropertyValueEntries() != null
                                    && property.getPropertyValueEntries().size() > 0) {
                                    members = property.getPropertyValueEntries().get(0).getNumber();
                                }
                                TemplateHelper.setPropertyCellUserObject(propertyCell, dimNumber, "",
                                    property.getNumber(), property.getName(), members);
                                updates.add(propertyCell);
                                if (crossRowColCell == null || crossRowColCell.getCol() < propertyCell.getCol()) {
                                    crossRowColCell = propertyCell;
                                }
                            }
                        }
                    }
                }
            }

            if (!updates.isEmpty()) {
                //斜线表头。

                if (crossRowColCell != null && lastTitleCellValue != null) {
                    // Example: row dimensions [Entity] and column dimensions [Account, Period]
                    // give the corner text "Entity \ Period".
                    crossRowColCell.setValue(crossRowColCell.getValue() + " \\ " + lastTitleCellValue);
                }
                getspreadContainer().updateCellValue2(updates);
                AreasStyle cellStyle = new AreasStyle();
                List<CellArea> cellAreas = new ArrayList<>(16);
                CellStyleInfo cellStyleInfo = new CellStyleInfo();
                cellStyleInfo.setBkc("#66CDAA");
                cellStyleInfo.setHa(HorizontalAlignEnum.Center);
                CellArea colCell = new CellArea(startPoint.y, startPoint.x + colside - 1, numside, 1);
                CellArea rowCell = new CellArea(startPoint.y + numside - 1, startPoint.x, 1, colside);
                cellAreas.add(colCell);
                cellAreas.add(rowCell);
                cellStyle.setRange(cellAreas);
                cellStyle.setStyle(cellStyleInfo);
                getspreadContainer().setCellStyle(Lists.newArrayList(cellStyle));
            }
        }
        return;
    }

    /**
     * Builds a detached cell at the given position holding the given value.
     */
    private ECell createCell(int row, int col, String value) {
        ECell cell = new ECell();
        cell.setRowAndCol(row, col);
        cell.setValue(value);
        return cell;
    }

    /**
     * 延展维度区域
     */
    public void appendRowsAndCols4SelectedArea(String area, ITemplateModel templateModel) {
        // Makes room for the header bands of the area whose range equals the given one. Whole rows
        // are added below and whole columns to the right, unless another area shares those rows or
        // columns. The area's cells are then shifted to open colside header columns and numside
        // header rows, and the stored range is enlarged by the same amounts. When whole rows or
        // columns were inserted, the other areas are moved down or right.
        if (templateModel == null || templateModel.getAreaRanges() == null) {
            return;
        }
        List<IMultiAreaSetting> areaSettings = templateModel.getAreaRanges();
        if (areaSettings != null) {
            areaSettings.forEach((rt) -> {
                if (rt.getAreaRange().equals(area)) {
                    String[] areas = rt.getAreaRange().split(":");
                    int numside = rt.getColdims().size();
                    int colside = rt.getRowdims().size();
                    Map<String, List<PropertyObj>> dimPropertys = rt.getDimPropertys();
                    if (dimPropertys != null) {
                        numside += FixTemplateProcessHelper.getPropertyCount(dimPropertys, rt.getColdims());
                        colside += FixTemplateProcessHelper.getPropertyCount(dimPropertys, rt.getRowdims());
                    }
                    Point startPoint = ExcelUtils.pos2Point(areas[0]);
                    Point endPoint = ExcelUtils.pos2Point(areas[1]);
                    Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(rt.getAreaRange(), rt.getStartPosition());
                    // The overlap kind is computed against all other areas, so a neighbouring area
                    // in the same rows or columns keeps its rows or columns where they are.
                    List<IMultiAreaSetting> others = new ArrayList<>(areaSettings);
                    others.removeIf((e) -> e.getAreaRange().equals(area));
                    String overlapType = FixTemplateProcessHelper.checkRowColOverlap(area, others);
                    List<Integer> rowindexs = new ArrayList<>(16);
                    List<Integer> colindexs = new ArrayList<>(16);

                    if (!ROW.equals(overlapType) && !ROWCOL.equals(overlapType)) {
                        for (int i = 0; i < numside; i++) {
                            rowindexs.add(endPoint.y + i + 1);
                        }
                    }
                    if (!COL.equals(overlapType) && !ROWCOL.equals(overlapType)) {
                        for (int i = 0; i < colside; i++) {
                            colindexs.add(endPoint.x + i + 1);
                        }
                    }
                    if (rowindexs.size() > 0 || colindexs.size() > 0) {
                        getspreadContainer().insertRowCol(rowindexs, colindexs, false);
                    }
                    // The column shift covers the area from its first row and data start column;
                    // the row shift then covers the widened area, including the new header
                    // columns.
                    CellArea datacell = new CellArea(startPoint.y, dataPoint.x, endPoint.y - startPoint.y + 1,
                        endPoint.x - dataPoint.x + 1);
                    getspreadContainer().fieldInsertRowCol(datacell, dataPoint.x, colside,
                        dataPoint.x, false);

                    datacell = new CellArea(dataPoint.y, startPoint.x, endPoint.y - dataPoint.y + 1,
                        endPoint.x - startPoint.x + 1 + colside);
                    getspreadContainer().fieldInsertRowCol(datacell, dataPoint.y, numside,
                        dataPoint.y, true);
                    String oldAreaRange = rt.getAreaRange();
                    String newArea = FixTemplateProcessHelper.getExpendedAreaRange(rt.getAreaRange(), numside, colside);
                    rt.setAreaRange(newArea);
                    // The cached property selection of the area moves to its new range key, except
                    // during float setting.
                    if (!oldAreaRange.equalsIgnoreCase(newArea) && !"eb_floatsetting".equals(this.actionType)) {
                        //如果是浮动设置 不支持属性
                        this.resetAreaPropertyCache(oldAreaRange, newArea);
                    }
                    if (rowindexs.size() > 0 || colindexs.size() > 0) {
                        others = new ArrayList<>(areaSettings);
                        others.removeIf((e) -> e.getAreaRange().equals(newArea));
                        FixTemplateProcessHelper.rePositionAreaRanges(rowindexs, colindexs, others, false, getPageCache());
                    }
                    String[] newAreas = newArea.split(":");
                    Point newEndPoint = ExcelUtils.pos2Point(newAreas[1]);

                    // The expanded area is selected so the user sees its final extent.
                    getspreadContainer().setSelections(new CellArea(startPoint.y, startPoint.x,
                        newEndPoint.y - startPoint.y + 1, newEndPoint.x - startPoint.x + 1));
                }
            });
        }
        return;
    }

    /**
     * Opens the member picker for a header cell. The clicked position is serialized under
     * "spreadF7Click" for the return handler. Float cells and cells without a dimension get no
     * picker. The dimension is cached as JSON so getCurrentDimNumber can answer for the "spreadf7"
     * control. The current member or variable is preselected. beforeF7Select then builds the
     * model's member F7 with view and dataset, and the result returns through the "cellF7"
     * callback.
     */
    public void spreadF7Click(int row, int col) {
        SpreadSelector spreadSelector = new SpreadSelector(row, col, row, col);
        getPageCache().put("spreadF7Click", ObjectSerialUtil.toByteSerialized(spreadSelector));
        IDimension dimension = this.getDimensionOnRowCol(row, col);
        if (dimension == null) {
            return;
        }
        if (FixTemplateProcessHelper.hasFloatSettingOnRowCol(row, col, this.getTemplateModel().getAreaRanges())) {
            return;
        }

        QFilter qFilter = new QFilter("dimension", "=", dimension.getId());
        if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
            qFilter = qFilter.and(new QFilter("dataset", "=", this.getTemplateModel().getTemplateBaseInfo().getDatasetID()));
        }


        this.getPageCache().put("cache_spreadf7_dimension", SerializationUtils.toJsonString(dimension));

        long modelId = getModelId();

        // The BasedataEdit is registered as control "spreadf7" with this plugin as its listener,
        // so the F7 framework has a control to attach the selection to.
        BasedataEdit eb_singletreef7 = new BasedataEdit();
        eb_singletreef7.addBeforeF7SelectListener(this);
        eb_singletreef7.setEntryKey(dimension.getMemberModel());
        eb_singletreef7.setKey("spreadf7");
        eb_singletreef7.setView(this.getView());
        this.getView().createControlIndex(Lists.newArrayList(new Control[]{eb_singletreef7}));

        eb_singletreef7.getQFilters();

        BeforeF7SelectEvent beforeF7SelectEvent = new BeforeF7SelectEvent(eb_singletreef7, 0, (ArrayList) null);
        ListShowParameter formShowParameter = ShowFormHelper.createShowListForm(dimension.getMemberModel(), true);
        formShowParameter.setShowApproved(true);
        formShowParameter.setShowUsed(true);
        formShowParameter.setCustomParam("dimId",dimension.getId());
        formShowParameter.setCustomParam("isMul", true);

        IMultiAreaSetting area = FixTemplateProcessHelper.getAreaSettingOnRowCol(row, col, this.getTemplateModel().getAreaRanges());
        if (area != null) {
            formShowParameter.setCustomParam("dimNumber",dimension.getNumber());
            formShowParameter.setCustomParam("partition",area.getAreaRangeStart());
            formShowParameter.setCustomParam("canSwitchView", "false");
        }
        ECell clickCell = FixTemplateProcessHelper.getECellOnRowCol(row, col, this.getTemplateModel().getAreaRanges());
        ListSelectedRowCollection listSelectedRowCollection = formShowParameter.getListSelectedRowCollection();
        // Preselection: a variable number is resolved through eb_periodvariable in the same model
        // and dimension. A member number is resolved through the model cache in the area's view.
        if (clickCell != null && listSelectedRowCollection.size() == 0) {
            String number = (String) clickCell.getUserObject("number");
            if (StringUtils.isNotEmpty(number)) {
                if (TemplateVarCommonUtil.checkIsVar(number, dimension.getNumber())) {
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_periodvariable", "id", new QFilter("model","=", modelId).and("number","=", number).and("dimension.number","=", dimension.getNumber()).toArray());
                    if (dynamicObject != null) {
                        listSelectedRowCollection.add(new ListSelectedRow(dynamicObject.getLong("id")));
                    }
                } else {
                    if (area != null) {
                        Long viewId = DimensionViewServiceHelper.getViewId(getTemplateModel().getDimemsionViews(),
                                getTemplateModel().getTemplateBaseInfo().getDatasetID(),
                                dimension.getNumber(),
                                area.getAreaRangeStart());
                        kd.epm.eb.common.cache.impl.Member member = ModelCacheContext.getOrCreate(modelId).getMember(dimension.getNumber(), viewId, number);
                        if (member != null) {
                            listSelectedRowCollection.add(new ListSelectedRow(member.getId()));
                        }
                    }

                }
            }
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
        // 增加模型过滤
        QFilter qfModel = new QFilter("model", "=", modelId);
        qFilters.add(qfModel);

        if (qFilter != null) {
            qFilters.add(qFilter);
        }

        // beforeF7Select is called directly rather than through the control's event, before the
        // form is shown.
        beforeF7SelectEvent.setFormShowParameter(formShowParameter);
        this.beforeF7Select(beforeF7SelectEvent);
        formShowParameter.setCustomParam("isNeedVar", "isNeedVar");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "cellF7"));
        getView().showForm(formShowParameter);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        ITemplateModel templateModel = getTemplateModel();
        long dataSetId = templateModel.getTemplateBaseInfo().getDatasetID();
        ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
        String dimNumber = (String) formShowParameter.getCustomParams().get("dimNumber");
        String partition = (String) formShowParameter.getCustomParams().get("partition");
        // 缓存的视图ID优先
        String sign = dimNumber + partition;
        Long viewId = 0L;
        if (sign != null && getPageCache().get(sign + "viewId") != null) {
            viewId = Long.parseLong(getPageCache().get(sign + "viewId"));
        } else {
            viewId = DimensionViewServiceHelper.getViewId(templateModel.
                            getDimemsionViews(),
                    dataSetId,
                    dimNumber,
                    partition);
        }

        Set<Long> selected = Sets.newLinkedHashSet();
        ListSelectedRowCollection selRows = formShowParameter.getListSelectedRowCollection();
        if (selRows != null && !selRows.isEmpty()) {
            for (ListSelectedRow row : selRows) {
                selected.add(IDUtils.toLong(row.getPrimaryKeyValue()));
            }
        }
        Long modelId = templateModel.getTemplateBaseInfo().getModelID();
        Long busModelId = templateModel.getTemplateBaseInfo().getBizModel();

        MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId,NewF7Utils.getDimension(modelId,dimNumber), ListSelectedRow.class.getName());
        f7Param.setBusModelId(busModelId);
        f7Param.setDatasetId(dataSetId);
        f7Param.setViewId(viewId);
        f7Param.setVerifyPermission(false);
        f7Param.setSelectIds(selected);
        f7Param.setHideDecompose(false);
        f7Param.setHideBudgetOccupation(true);
        f7Param.setShowVariable(true);
        f7Param.setCutTree(false);
        NewF7Utils.openF7(e, f7Param);
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        String result="";
        if ("spreadf7".equalsIgnoreCase(controlKey) && !StringUtils.isEmpty(this.getPageCache().get("cache_spreadf7_dimension"))) {
            IDimension dimension = (IDimension) SerializationUtils.fromJsonString(this.getPageCache().get("cache_spreadf7_dimension"), DefaultDimension.class);
            result = dimension.getNumber();
        }
        return result;
    }

    /**
     * 更新模型的维度信息
     *
     * @param r       点击行
     * @param c       点击列
     * @param members 选中的成员
     */
    private Map<String, List<ECell>> updateTemplateModelDimMembers(int r, int c, List<IDimensionMember> members) {
        // Writes members into an area's sheet model at an absolute spread position. Rows above the
        // column-header count belong to the column-header band, whose dimension comes from the
        // column headers by row index. Other rows take the dimension from the row headers by
        // column index. Members are written rightwards in the first case and downwards in the
        // second, within the area's bounds. Returns the member cells under "dim" and their
        // property cells under "property", or an empty map.
        Map<String, List<ECell>> result = new HashMap<>(16);
        IMultiAreaSetting area =
                FixTemplateProcessHelper.getAreaSettingOnRowCol(r, c, this.getTemplateModel().getAreaRanges());
        if (area == null) {
            return result;
        }
        List<ECell> dimCells = new ArrayList<>(16);
        List<ECell> propertyCells = new ArrayList<>(16);
        Map<String, List<PropertyObj>> propertyMap = area.getDimPropertys();
        ISheet eSheet = area.getAreaSheet();
        area.getRowdims();
        area.getColdims();
        String[] areaRANGE = area.getAreaRange().split(":");
        // 当前区域的右下角位置
        Point endPoint = ExcelUtils.pos2Point(areaRANGE[1]);
        // 点击的区域的左上角位置
        Point dataPoint =
                FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());
        // Example: data start C4 and click on E5 give sheet indexes row 1, column 2.
        int areaRowIndex = r - dataPoint.y; // 在当前区域的坐标，从0开始
        int areaColIndex = c - dataPoint.x; // 在当前区域的坐标,从0开始
        int maxRowIndexInSheet = endPoint.y - dataPoint.y;
        int maxColIndexInSheet = endPoint.x - dataPoint.x;
        int rowCount = area.getColdims().size();
        int colCount = area.getRowdims().size();
        if(propertyMap != null) {
            rowCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, area.getColdims());
            colCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, area.getRowdims());
        }
        // Header counts include properties, so a property row below a column dimension still
        // counts as part of the column-header band.
        boolean isRowPartition = areaRowIndex < rowCount;
        boolean isColPartition = areaColIndex < colCount;

        String dimNum = "";
        Map<String, Integer> propPosMap = null;
        if (isRowPartition) {
            dimNum = searchDimNum(area.getColHeaders(), areaRowIndex);
            propPosMap = DimPropertyHelper.getPropPosMap(area.getColHeaders(), dimNum);
        } else {
            dimNum = searchDimNum(area.getRowHeaders(), areaColIndex);
            propPosMap = DimPropertyHelper.getPropPosMap(area.getRowHeaders(), dimNum);
        }

        // A position whose header is a property or does not exist yields no dimension. The user is
        // told to select again and nothing changes.
        if (StringUtils.isEmpty(dimNum)) {
            log.info("searchDimNum return null: r=" + r + ", c=" + c + ", areaRowIndex=" + areaRowIndex + ", rowCount=" + rowCount + ", areaColIndex=" + areaColIndex + ", colCount=" + colCount + ", area.getColHeaders()=" + area.getColHeaders() + ", area.getRowHeaders()=" + area.getRowHeaders());
            this.getView().showErrorNotification(ResManager.loadKDString("未匹配到维度，请重新选择。", "FixTemplateProcess_58", "epm-eb-formplugin", new Object[0]));
            return result;
        }

        List<String> memberNums = new ArrayList<>(16);
        if (members != null) {
            memberNums = members.stream().map(member -> member.getNumber()).collect(Collectors.toList());
        }

        // Properties of all given members are fetched in one call, keyed by member number.
        Map<String, List<PropertyObj>> memEntitys = TemplateHelper.getMembersProperties(memberNums, dimNum, this.getModelId());

        // 更新维度区成员编码与属性
        if (isRowPartition) {
            if (members != null && !members.isEmpty()) {
                for (int i = 0; i < members.size() && areaRowIndex <= maxRowIndexInSheet
                        && (areaColIndex + i) <= maxColIndexInSheet; i++) {
                    ECell cell = eSheet.getECell(areaRowIndex, areaColIndex + i);
                    // A float cell keeps no member. Its list slot is set to null, so the caller
                    // writes an empty name there and skips the member.
                    if (cell.isFloatCell()) {
                        members.set(i, null);
                        continue;
                    }
                    cell.setValue(members.get(i).getNumber());
                    cell.setUserObject("name", members.get(i).getName());
                    cell.setUserObject("number", members.get(i).getNumber());
                    cell.setUserObject("dimnumber", dimNum);
                    // Only DefaultDimMember carries use, simple name and show number. An empty
                    // show number removes the stored "shnum", so display modes fall back to the
                    // plain number.
                    if (members.get(i) instanceof DefaultDimMember) {
                        cell.setUserObject("use", ((DefaultDimMember) members.get(i)).getUse());
                        cell.setUserObject("simplename", ((DefaultDimMember) members.get(i)).getSimpleName());
                        if (StringUtils.isNotEmpty(((DefaultDimMember) members.get(i)).getShowNumber())) {
                            cell.setUserObject("shnum", ((DefaultDimMember) members.get(i)).getShowNumber());
                        } else {
                            cell.removeUserObject("shnum");
                        }
                    }

                    List<ECell> propertyCellList = TemplateHelper.setCellProperty(areaRowIndex, areaColIndex + i, dimNum,
                            members.get(i), propertyMap, propPosMap, memEntitys.get(members.get(i).getNumber()), isRowPartition, eSheet);
                    dimCells.add(cell);
                    propertyCells.addAll(propertyCellList);
                }
            } else {
                // A null or empty member list empties the clicked cell and its property cells.
                eSheet.setECellToNULL(areaRowIndex, areaColIndex);
                dimCells.add(eSheet.getECell(areaRowIndex, areaColIndex));

                List<ECell> propertyCellList = TemplateHelper.setCellProperty(areaRowIndex, areaColIndex, dimNum,
                        null, propertyMap, propPosMap, null, isRowPartition, eSheet);
                propertyCells.addAll(propertyCellList);
            }
        } else if (isColPartition) {
            if (members != null && !members.isEmpty()) {
                for (int i = 0; i < members.size() && (areaRowIndex + i) <= maxRowIndexInSheet
                        && (areaColIndex) <= maxColIndexInSheet; i++) {
                    ECell cell = eSheet.getECell(areaRowIndex + i, areaColIndex);
                    if (cell.isFloatCell()) {
                        members.set(i, null);
                        continue;
                    }
                    cell.setValue(members.get(i).getNumber());
                    cell.setUserObject("name", members.get(i).getName());
                    cell.setUserObject("number", members.get(i).getNumber());
                    cell.setUserObject("dimnumber", dimNum);
                    if (members.get(i) instanceof DefaultDimMember) {
                        cell.setUserObject("use", ((DefaultDimMember) members.get(i)).getUse());
                        cell.setUserObject("simplename", ((DefaultDimMember) members.get(i)).getSimpleName());
                        if (StringUtils.isNotEmpty(((DefaultDimMember) members.get(i)).getShowNumber())) {
                            cell.setUserObject("shnum", ((DefaultDimMember) members.get(i)).getShowNumber());
                        } else {
                            cell.removeUserObject("shnum");
                        }

                    }

                    List<ECell> propertyCellList = TemplateHelper.setCellProperty(areaRowIndex + i, areaColIndex, dimNum,
                            members.get(i), propertyMap, propPosMap, memEntitys.get(members.get(i).getNumber()), isRowPartition, eSheet);
                    dimCells.add(cell);
                    propertyCells.addAll(propertyCellList);
                }
            } else {
                eSheet.setECellToNULL(areaRowIndex, areaColIndex);
                dimCells.add(eSheet.getECell(areaRowIndex, areaColIndex));

                List<ECell> propertyCellList = TemplateHelper.setCellProperty(areaRowIndex, areaColIndex, dimNum,
                        null, propertyMap, propPosMap, null, isRowPartition, eSheet);
                propertyCells.addAll(propertyCellList);
            }
        }

        // The result stays empty when nothing was written, for example when the position was in
        // neither header band.
        if (dimCells.size() > 0) {
            result.put("dim", dimCells);
            result.put("property", propertyCells);
        }
        return result;
    }

    /**
     * Returns the member entity of the dimension with this number, or an empty string when the
     * dataset has no such dimension.
     */
    private String getMembermodel(String dimNum) {
        String MemberModel = "";
        List<IDimension> dimensions = this.getAllDims();
        for (IDimension dimension : dimensions) {
            if (dimension.getNumber().equals(dimNum)) {
                MemberModel = dimension.getMemberModel();
                break;
            }
        }
        return MemberModel;
    }

    /**
     * 获取指定的维度
     *
     * @param row
     * @param col
     */
    private IDimension getDimensionOnRowCol(int row, int col) {
        // Resolves the dimension of a header cell to the dataset's dimension object; non-header
        // cells give null.
        String dimNumber = getDimensionNumberOnRowCol(row, col);
        if (dimNumber != null) {
            return this.getDimByNumber(dimNumber);
        }

        return null;
    }

    /**
     * Returns the dimension number only for cells in a header band, not for the corner where both
     * bands meet. A column-header row needs a column index past the row headers. A row-header
     * column needs a row index past the column headers. The header at that index must have type
     * "Dimension"; property headers give null.
     */
    private String getDimensionNumberOnRowCol(int row, int col) {
        IMultiAreaSetting area = FixTemplateProcessHelper.getAreaSettingOnRowCol(row,
                col, this.getTemplateModel().getAreaRanges());
        if (area == null) {
            return null;
        }

        Map<String, List<PropertyObj>> propertyMap = area.getDimPropertys();
        Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());
        int areaRowIndex = row - dataPoint.y; // 在当前区域的坐标，从0开始
        int areaColIndex = col - dataPoint.x; // 在当前区域的坐标,从0开始
        String dimNum = null;
        if (area != null && areaRowIndex >= 0 && areaColIndex >= 0) {
            int rowCount = area.getColdims().size();
            int colCount = area.getRowdims().size();
            rowCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, area.getColdims());
            colCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, area.getRowdims());
            // 该维度 区间的行区间
            if (areaRowIndex < rowCount && areaColIndex >= colCount) {
                if (area.getColHeaders() != null && area.getColHeaders().size() > areaRowIndex) {
                    IHeaderInfo headerInfo = area.getColHeaders().get(areaRowIndex);
                    if (headerInfo != null && "Dimension".equals(headerInfo.getType())) {
                        dimNum = headerInfo.getNumber();
                    }
                }
            }
            // 该维度 区间的列区间
            else if (areaColIndex < colCount && areaRowIndex >= rowCount) {
                if (area.getRowHeaders() != null && area.getRowHeaders().size() > areaColIndex) {
                    IHeaderInfo headerInfo = area.getRowHeaders().get(areaColIndex);
                    if (headerInfo != null && "Dimension".equals(headerInfo.getType())) {
                        dimNum = headerInfo.getNumber();
                    }
                }
            }
        }
        return dimNum;
    }

    /**
     * Returns the number of the header at pos when it is a "Dimension" header. A negative or
     * out-of-range pos, or a property header, gives null.
     */
    private String searchDimNum(List<IHeaderInfo> headerInfos, int pos) {
        if (headerInfos == null || pos < 0 || headerInfos.size() <= pos) {
            return null;
        }
        IHeaderInfo headerInfo = headerInfos.get(pos);
        if (headerInfo != null && "Dimension".equals(headerInfo.getType())) {
            return headerInfo.getNumber();
        }
        return null;
    }

    @Override
    public Long getModelId() {
        // Model id lookup order: page cache, then this form's custom parameter, then the template
        // model. The first non-null value is written back to the page cache.
        final String KEY_MODEL_ID = "KEY_MODEL_ID";
        Long _modelId = IDUtils.toLong(this.getPageCache().get(KEY_MODEL_ID));
        if (IDUtils.isNull(_modelId)) {
            _modelId = IDUtils.toLong(PluginUtils.getCustomParams(this.getView(), KEY_MODEL_ID));
            if (IDUtils.isNotNull(_modelId)) {
                this.getPageCache().put(KEY_MODEL_ID, _modelId.toString());
            }
        }

        if (IDUtils.isNull(_modelId)) {
            _modelId = this.getTemplateModel().getModelId();
            if (IDUtils.isNotNull(_modelId)) {
                this.getPageCache().put(KEY_MODEL_ID, _modelId.toString());
            }
        }
        return _modelId;
    }

    /**
     * Draws the page-view panel from a spread manager bound to this model, with page locking on
     * and without permission checks.
     */
    protected void rebuildPageView() {
        IEbSpreadManager spreadManager = new EbSpreadManager();
        spreadManager.initModelObj(this.getTemplateModel());
        PageViewPanelDraw pageViewPanelDraw = new PageViewPanelDraw(this.getView(),this.getTemplateModelFullInfo(), spreadManager);
        pageViewPanelDraw.setNeedlockpage(true);
        pageViewPanelDraw.setNeedCheckPerm(false);
        pageViewPanelDraw.build();
    }

    public IClientViewProxy getClientViewProxy() {
        return this.getView().getService(IClientViewProxy.class);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        refreshEbTemplateListView();
        if (getPageCache().get("isClose") == null && isDataChanged()) {
            getView().showConfirm(ResManager.loadKDString("模板内容已改变但未保存，是否退出？", "FixTemplateProcess_41", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("isClose"));
            e.setCancel(true);
        } else {
            unlockReport();
        }
    }

    /**
     * Reads the unsaved-change flag; a missing value counts as unchanged.
     */
    private boolean isDataChanged() {
        String ischanged = getPageCache().get("isdatachanged");
        return ischanged==null?false:Boolean.parseBoolean(ischanged);
    }

    private void setTemplateChange(boolean ischanged) {
        getPageCache().put("isdatachanged",String.valueOf(ischanged));
    }

    private void setDataArea(boolean isArea) {
        getPageCache().put("issetarea",String.valueOf(isArea));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent m) {
        super.confirmCallBack(m);
        String  key = m.getCallBackId();
        if("isClose".equals(key)){
            if (m.getResult().equals(MessageBoxResult.Yes)) {
                getPageCache().put("isClose", "true");
                this.getView().close();
            }
        }else if("btn_areasetting_callback".equals(key)){//清除已设区域的确认
            if (m.getResult().equals(MessageBoxResult.Yes)){
                clearAreaSetting(getSpreadSelector().getRect());
            }
        }else if ("btn_areasetting_cellClick_callback".equals(key)){//确认清除，然后重新设置空间
            if (m.getResult().equals(MessageBoxResult.Yes)){
                clearAreaSetting(getSpreadSelector().getRect());
                cellClick(getSpreadSelector());
            }
        }else if ("btn_deletearea_callback".equals(key)){//删除已勾选的数据区域
            if (m.getResult().equals(MessageBoxResult.Yes)){
                String areaRange = getSpreadSelector().getRect();
                List<IMultiAreaSetting> listAreaSetting = FixTemplateProcessHelper.getListOverlapAreaRange(areaRange,getTemplateModel().getAreaRanges());
                Map<String, Long> dimViews = getTemplateModel().getDimemsionViews();
                // Dimension views are stored per dimension and area start, with keys ending "_"
                // plus the area start. Those of each deleted area are removed before the area
                // itself.
                if(listAreaSetting!=null && dimViews!=null && dimViews.size()>0) {
                    for (IMultiAreaSetting area : listAreaSetting) {
                        Iterator<Map.Entry<String,Long>> it = dimViews.entrySet().iterator();
                        while(it.hasNext()){
                            Map.Entry<String,Long> entry = it.next();
                            if(entry.getKey().endsWith("_"+area.getAreaRangeStart())){
                                it.remove();
                            }
                        }
                    }
                }
                clearAreaSetting(areaRange);
                hideToolbarAndContextMenuItems();
            }
            List<IMultiAreaSetting> areaRanges = getTemplateModel().getAreaRanges();
            // Runs on any answer. When no areas remain, "issetarea" becomes "false" and is passed
            // to the base-info form.
            if(areaRanges.size()==0){
                setDataArea(false);
            }
        }else if ("clearTemplateHyperLinkConfirm".equals(key)) {
            if(m.getResult().equals(MessageBoxResult.Cancel)) {
                return ;
            }

            List<AreasStyle> areasStyles = new ArrayList<>(16);
            String rect = getSpreadSelector().getRect();
            CellArea e = new CellArea(rect);
            List<ECell> cells = new ArrayList<>(16);

            //数据区域取消
            List<IMultiAreaSetting> areaSettings = FixTemplateProcessHelper.getListOverlapAreaRange(getSpreadSelector().getRect(), getTemplateModel().getAreaRanges());
            // Outside data areas, every overlapping out-of-area link is dropped. The first cell of
            // its range is emptied, and the range gets the plain style and is unlocked.
            if(CollectionUtils.isEmpty(areaSettings)){  //单独单元格
                List<String> curRactHyperLink = getCurRactHyperLink(getSpreadSelector(), getTemplateModel().getOutAreaHyperLink());
                if(CollectionUtils.isNotEmpty(curRactHyperLink)){
                    List<CellArea> ranges = new ArrayList<>(curRactHyperLink.size());
                    for (String s : curRactHyperLink) {
                        ranges.add(new CellArea(s));
                        CellArea area = new CellArea(s);
                        ECell cell = new ECell();
                        cell.setRowAndCol(area.getR(), area.getC());
                        cell.setValue(null);
                        cells.add(cell);
                        getTemplateModel().getOutAreaHyperLink().remove(s);
                    }
                    AreasStyle areasStyle = new AreasStyle();
                    areasStyle.setRange(ranges);
                    areasStyle.setStyle(FixTemplateProcessHelper.getCellHyperLinkStyleInfo(true));
                    areasStyles.add(areasStyle);
                    getspreadContainer().setCellStyle(areasStyles);
                    getspreadContainer().unlockCells(ranges);
                    getspreadContainer().updateCellValue2(cells);
                }
            }else {
                // Inside an area, a selected cell is cleared only when some link set holds its
                // position relative to the data start. Its value and templateId are removed, and
                // the position is taken out of every link set.
                IMultiAreaSetting areaSetting = areaSettings.get(0);
                ISheet areaSheet = areaSetting.getAreaSheet();
                if(areaSheet == null){
                    return;
                }
                Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaSetting.getAreaRange(), areaSetting.getStartPosition());
                Set<CellHyperLinkPOJO> hyperLinkCellList = new HashSet<>(16);
                for (int i = 0; i < e.getRc(); i++) {
                    for (int i1 = 0; i1 < e.getCc(); i1++) {
                        if (areaSetting.getCellHyperLinkMap() == null || areaSetting.getCellHyperLinkMap().size()==0){
                            continue;
                        }
                        ECell cell = areaSheet.getECellNotAdd(e.getR() + i, e.getC() + i1);
                        if(cell==null){
                            cell =  createCell(e.getR() + i, e.getC() + i1,null);
                        }
                        CellHyperLinkPOJO cellHyperLinkPOJO = new CellHyperLinkPOJO();
                        cellHyperLinkPOJO.setR(e.getR()-dataPoint.y + i);
                        cellHyperLinkPOJO.setC(e.getC()-dataPoint.x + i1);
                        boolean hasHyperInfo = false;
                        for (Map.Entry<String, Set<CellHyperLinkPOJO>> stringSetEntry : areaSetting.getCellHyperLinkMap().entrySet()) {
                            if(stringSetEntry.getValue().contains(cellHyperLinkPOJO)){
                                hasHyperInfo = true;
                                break;
                            }
                        }
                        if(cell==null || !hasHyperInfo){
                            continue;
                        }
                        cell.setValue(null);
                        cell.removeUserObject("templateId");
                        cells.add(cell);
                        hyperLinkCellList.add(new CellHyperLinkPOJO(e.getR() + i - dataPoint.y, e.getC()+ i1 - dataPoint.x));
                        AreasStyle areasStyle = new AreasStyle();
                        areasStyle.setRange( Collections.singletonList(e));
                        areasStyle.setStyle(FixTemplateProcessHelper.getCellHyperLinkStyleInfo(true));
                        areasStyles.add(areasStyle);
                    }
                }
                Map<String, Set<CellHyperLinkPOJO>> cellHyperLinkInfo = areaSetting.getCellHyperLinkMap();
                for (Map.Entry<String, Set<CellHyperLinkPOJO>> entry : cellHyperLinkInfo.entrySet()) {
                    entry.getValue().removeAll(hyperLinkCellList);
                }
                areaSetting.setCellHyperLinkMap(cellHyperLinkInfo);
                getspreadContainer().setCellStyle(areasStyles);
                getspreadContainer().unlockCells(Collections.singletonList(e));
                getspreadContainer().updateCellValue2(cells);
            }
            cacheTemplateModel();
        }else if ("publish_filter_dim_check".equals(key)) {
            // Cancel on the filter-dimension warning only re-enables publishing. Any other answer
            // continues to the save.
            if(m.getResult().equals(MessageBoxResult.Cancel)){
                this.getView().setEnable(true, new String[]{"btn_publish"});
                return;
            }
            afterPublishFilterDimCheck();
        }else if("confirmDelOrInsCol".equals(key)){ //清除确认后，再确认下是否删除插入行列
            // The parameters cached by askExecute are replayed with needCheckTitle false, so the
            // dynamic-title warning is not raised again. The cached parameters are removed
            // whatever the answer.
            if (m.getResult().equals(MessageBoxResult.Yes)) {
                String askExecuteParams = getPageCache().get("askExecuteParams");
                if(StringUtils.isNotEmpty(askExecuteParams)){
                    LinkedHashMap<String, Object> params = (LinkedHashMap<String, Object>) SerializationUtils.deSerializeFromBase64(askExecuteParams);
                    doAskExecute(params,false);
                }
            }
            getPageCache().remove("askExecuteParams");
        }
    }

    /**
     * Removes every area overlapping the given range and undoes what
     * appendRowsAndCols4SelectedArea added. Styles, hyperlink cells and locks are cleared. The
     * header columns and then the header rows are removed from inside the area. Whole rows and
     * columns at the area's end are deleted unless another area shares them, and the remaining
     * areas are moved back. Nothing happens without a selector, range or overlap.
     */
    public void clearAreaSetting(String areaRage) {
        List<IMultiAreaSetting> listAreaSetting = null;
        if (getSpreadSelector() == null || areaRage == null || (listAreaSetting = FixTemplateProcessHelper.getListOverlapAreaRange(areaRage, getTemplateModel().getAreaRanges()))==null) {
            return;
        }
        //清空属性列、数据区插入的行列
        listAreaSetting.forEach( area->{
            Map<String, List<PropertyObj>> propertyMap = area.getDimPropertys();
            String[] areaRange = area.getAreaRange().split(":");
            Point startPoint = ExcelUtils.pos2Point(areaRange[0]);
            Point endPoint = ExcelUtils.pos2Point(areaRange[1]);
            Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());
            int rowCount = area.getColdims().size();
            int colCount = area.getRowdims().size();
            if(propertyMap!=null){
                rowCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, area.getColdims());
                colCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, area.getRowdims());
            }
            //清空样式属性
            CellArea dataCellArea = FixTemplateProcessHelper.getDataCellArea(areaRage, getTemplateModel());
            // The style is cleared over the data cell area computed for the given range, not for
            // each overlapping area's own range.
            if(dataCellArea!=null){
                getspreadContainer().clearCellsStyle(Lists.newArrayList(dataCellArea));
            }

            ISheet areaSheet = area.getAreaSheet();
            List<ECell> eCells = new ArrayList<>(16);
            Map<String, Set<CellHyperLinkPOJO>> cellHyperLinkInfo = area.getCellHyperLinkMap();
            // Hyperlinked cells are emptied and lose their templateId, and the area's link map is
            // set to null.
            if(cellHyperLinkInfo != null && cellHyperLinkInfo.size()>0){
                for (Map.Entry<String, Set<CellHyperLinkPOJO>> entry : cellHyperLinkInfo.entrySet()) {
                    if(CollectionUtils.isNotEmpty(entry.getValue())){
                        for (CellHyperLinkPOJO cellHyperLinkPOJO : entry.getValue()) {
                            ECell eCellNotAdd = areaSheet.getECellNotAdd(cellHyperLinkPOJO.getR() + dataPoint.y, cellHyperLinkPOJO.getC() + dataPoint.x);
                            if(eCellNotAdd== null){
                                eCellNotAdd = createCell(cellHyperLinkPOJO.getR() + dataPoint.y, cellHyperLinkPOJO.getC() + dataPoint.x,null);
                            }
                            if(eCellNotAdd != null) {
                                eCellNotAdd.setValue(null);
                                eCellNotAdd.removeUserObject("templateId");
                                eCells.add(eCellNotAdd);
                            }
                        }
                    }
                }
                area.setCellHyperLinkMap(null);
            }
            getspreadContainer().updateCellValue2(eCells);
            getspreadContainer().unlockCells(Collections.singletonList(new CellArea(startPoint.y, startPoint.x, endPoint.y - startPoint.y + 1, endPoint.x - startPoint.x + 1)));
            //清空属性行列
            CellArea cellArea = new CellArea(startPoint.y, startPoint.x, endPoint.y - startPoint.y+1, endPoint.x - startPoint.x+1);
            // Header columns are removed first. The later row removal works on the area narrowed
            // by those columns.
            getspreadContainer().fieldDeleteRowCol(cellArea,  dataPoint.x,  colCount, false);

            //清空数据区插入的行列
            cellArea = new CellArea(startPoint.y, startPoint.x, endPoint.y - startPoint.y+1, endPoint.x - startPoint.x+1-colCount);
            getspreadContainer().fieldDeleteRowCol(cellArea,  dataPoint.y,  rowCount,true);

            //清空区域设置信息，然后进行重定位
            List<IMultiAreaSetting> otherRanges = new ArrayList<>(getTemplateModel().getAreaRanges());
            otherRanges.removeIf(e->e.getAreaRange().equals(area.getAreaRange()));
            //行列是否重叠
            String overlapType = FixTemplateProcessHelper.checkRowColOverlap(area.getAreaRange(), otherRanges);

            List<Integer> rowindexs = new ArrayList<>(16);
            List<Integer> colindexs = new ArrayList<>(16);
            //删除行： 没有行重叠和行列重叠
            if(!"row".equals(overlapType) && !"rowcol".equals(overlapType)){
                // Indexes are collected from the area's last row and column backwards, one per
                // header row and column.
                for (int i = 0; i < rowCount; i++) {
                    rowindexs.add(endPoint.y-i);
                }
            }
            //删除列
            if(!"col".equals(overlapType) &&!"rowcol".equals(overlapType)){
                for (int i = 0; i < colCount; i++) {
                    colindexs.add(endPoint.x-i);
                }
            }
            if(rowindexs.size()>0 || colindexs.size()>0){
                getspreadContainer().deleteRowCol(rowindexs, colindexs);
            }
            // Other areas are moved only when whole rows or columns were deleted.
            if(!otherRanges.isEmpty() && (rowindexs.size()>0 || colindexs.size()>0)){ //如果有其它区域
                FixTemplateProcessHelper.rePositionAreaRanges(rowindexs, colindexs, otherRanges, true,getPageCache());
            }
            //从区域范围设置集合中移除
            getTemplateModel().getAreaRanges().remove(area);
            cacheTemplateModel();//删除区域配置，更新缓存
        });
    }

    @Override
    public String getSpreadKey() {
        return "template_spread";
    }

    //移除不在全部维度中的隐藏维度
    private ITemplateModel ensureAllDims(ITemplateModel iTemplateModel) {
        // Uses getAllDims, so the dimensions are those of the template's dataset, computed once
        // per plugin instance. The model is changed in place and returned.
        List<String> allDimNumbers = this.getAllDims().stream().map(e -> e.getNumber()).collect(Collectors.toList());
        if (iTemplateModel != null) {
            iTemplateModel.getHidedimentry().removeIf(e -> !allDimNumbers.contains(e.getDimension().getNumber()));
        }
        return iTemplateModel;
    }

    @Override
    public ITemplateModel getTemplateModel() {
        // Returns the working model, building it from the page cache or this form's parameters on
        // first use, or as an empty FixTemplateModel. Base info is reloaded from "bgtemplate_info"
        // whenever it is missing or has a zero id or model id. A new template therefore picks up
        // its id after cacheTemplateModel(true).
        if (this.templateModel != null) {
            //没有基本信息
            if (templateModel.getTemplateBaseInfo() == null ||
                    templateModel.getTemplateBaseInfo().getId() == 0l ||
                    templateModel.getTemplateBaseInfo().getModelID() == 0l) {
                String templateinfo = getPageCache().get("bgtemplate_info");
                if (StringUtils.isEmpty(templateinfo)) {
                    templateinfo = (String) this.getView().getFormShowParameter().getCustomParam("bgtemplate_info");
                }
                if (StringUtils.isNotEmpty(templateinfo)) {
                    templateModel.setTemplateBaseInfo((BgTemplate) ObjectSerialUtil.deSerializedBytes(templateinfo));
                }
            }
            return this.templateModel;
        } else {
            String template = getPageCache().get("TemplateModel");
            if (StringUtils.isEmpty(template)) {
                template = (String) this.getView().getFormShowParameter().getCustomParam("TemplateModel");
            }

            if (StringUtils.isEmpty(template)) {
                this.templateModel = new FixTemplateModel();
            } else {
                this.templateModel = FixtemplateSerializerUtil.read(template);
            }
            String templateinfo = getPageCache().get("bgtemplate_info");
            if (StringUtils.isEmpty(templateinfo)) {
                templateinfo = (String) this.getView().getFormShowParameter().getCustomParam("bgtemplate_info");
            }
            if (StringUtils.isNotEmpty(templateinfo)) {
                this.templateModel.setTemplateBaseInfo((BgTemplate) ObjectSerialUtil.deSerializedBytes(templateinfo));
            }

            return this.templateModel;
        }
    }

    /**
     * Builds a fresh model from the page cache or parameters on every call, without storing it in
     * the field. Changes made to the result are not seen by cacheTemplateModel.
     */
    public ITemplateModel getCacheTemplateModel() {
        String template = getPageCache().get("TemplateModel");
        if (StringUtils.isEmpty(template)) {
            template = (String) this.getView().getFormShowParameter().getCustomParam("TemplateModel");
        }
        ITemplateModel templateModel = null;
        if (StringUtils.isEmpty(template)) {
            templateModel = new FixTemplateModel();
        } else {
            templateModel = FixtemplateSerializerUtil.read(template);
        }
        String templateinfo = getPageCache().get("bgtemplate_info");
        if (StringUtils.isEmpty(templateinfo)) {
            templateinfo = (String) this.getView().getFormShowParameter().getCustomParam("bgtemplate_info");
        }
        if (StringUtils.isNotEmpty(templateinfo)) {
            templateModel.setTemplateBaseInfo((BgTemplate) ObjectSerialUtil.deSerializedBytes(templateinfo));
        }
        return templateModel;
    }

    @Override
    public void cacheTemplateModel() {
        cacheTemplateModel(false);
    }

    @Override
    public void cacheTemplateModel(boolean isCacheBaseInfo) {
        if (templateModel != null) {
            getPageCache().put("TemplateModel", FixtemplateSerializerUtil.toJson(templateModel));
            if (isCacheBaseInfo) {
                getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateModel.getTemplateBaseInfo()));
            }
        }
    }

    private ITemplateModel getTemplateModelFullInfo() {
        // Fills a missing id or empty name of each dimension in the hidden, viewpoint and page
        // entries from the dataset's dimensions. The model is changed in place.
        ITemplateModel iTemplateModel = this.getTemplateModel();
// CHECKSTYLE:OFF
        List<IDimension> dimensions = new ArrayList<IDimension>(16);
        iTemplateModel.getHidedimentry().forEach(e->{dimensions.add(e.getDimension());});
        iTemplateModel.getViewpointmembentry().forEach(e->{dimensions.add(e.getDimension());});
        iTemplateModel.getPagemembentry().forEach(e->{dimensions.add(e.getDimension());});
        dimensions.forEach(e -> {
            if (e.getNumber() != null) {
                IDimension dimension = getDimByNumber(e.getNumber());
                if (dimension != null) {
                    if (e.getId() == null || e.getId() == 0l) {
                        e.setId(dimension.getId());
                    }
                    if (StringUtils.isEmpty(e.getName())) {
                        e.setName(dimension.getName());
                    }
                }
            }
        });
// CHECKSTYLE:ON
        return iTemplateModel;
    }

    private void lockReport() {
        // Locks the template for editing, except for forms whose entity id contains "examine" and
        // for templates without an id.
        if (this.getView().getEntityId().contains("examine")) {
            return;
        }
        Long templateid = this.getTemplateModel().getTemplateBaseInfo().getId();
        if (templateid == null || templateid == 0l) {
            return;//新增状态不锁定
        }
        TemplateMutexServiceHelper.lock(this.getTemplateModel().getTemplateBaseInfo().getId(), this.getTemplateModel().getModelId());
    }

    private void unlockReport() {
        // Releases the edit lock; unsaved templates have none.
        Long templateid = this.getTemplateModel().getTemplateBaseInfo().getId();
        if (templateid == null || templateid == 0l) {
            return;//新增状态不锁定
        }
        TemplateMutexServiceHelper.unlock(templateid, this.getTemplateModel().getModelId());
    }

    private void refreshEbTemplateListView() {
        // Resets the parent list view named by the "parentpageid" parameter.
        CloseCallBackUtil.reSetParentView(this.getView(), (String)this.getView().getFormShowParameter().getCustomParam("parentpageid"));
    }

    /**
     * @description 刷新数据单位按钮样式
     */
    protected void refreshBtnUnitStyle() {
        // Applies the data-unit style to the unit button; getDataUnit must hold an integer string.
        ReportHelper.refreshBtnUnitStyle(Integer.parseInt(getDataUnit()),this.getView(),"btn_dataunit");
    }

    protected String getDataUnit() {
// CHECKSTYLE:OFF
        return this.getTemplateModel().getTemplateBaseInfo().getDataunit().trim();
// CHECKSTYLE:ON
    }

    /**
     * 切换数据单位按钮
     */
    private void changebtnUnit(String itemkey) {
        // The unit is the last character of the button key, so "btn_unit6" stores "6". The model
        // is cached and the button style refreshed; other keys are ignored.
        Set<String> unitbtns = Sets.newHashSet("btn_unit0", "btn_unit3", "btn_unit4", "btn_unit6", "btn_unit8");
        if (unitbtns.contains(itemkey)) {
            String changeunit = itemkey.substring(itemkey.length() - 1, itemkey.length());
            getTemplateModel().getTemplateBaseInfo().setDataunit(changeunit);
            cacheTemplateModel();
            refreshBtnUnitStyle();
        }
    }

    /**
     * 打开表样基本信息界面
     */
    private void showBaseInfoForm() {

        // Opens the base-info form with the model id, serialized base info and the "issetarea"
        // flag; the close callback id is "templatebaseinfoclosecallback_eb".
        ITemplateModel templateModel = getTemplateModel();
        OpenTemplatePojo openTemplatePojo = new OpenTemplatePojo();
        Map<String, String> customParamMap = Maps.newHashMapWithExpectedSize(3);
        customParamMap.put("KEY_MODEL_ID",String.valueOf(this.getModelId()));
        customParamMap.put("bgtemplate_info",ObjectSerialUtil.toByteSerialized(templateModel.getTemplateBaseInfo()));
        customParamMap.put("issetarea",getPageCache().get("issetarea"));
        openTemplatePojo.setCustomParamMap(customParamMap);
        TemplateProcessHelper.open(this.getView(), openTemplatePojo, new CloseCallBack(this, "templatebaseinfoclosecallback_eb"));
    }

    /**
     * 打开指标样式表单
     */
    private void showMetricStyleForm() {
        // Opens the modal display-style form with the default display type and the cached model.
        CloseCallBack closeCallBack = new CloseCallBack(this, "eb_metriccellstyle");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_metriccellstyle");
        formShowParameter.setCloseCallBack(closeCallBack);
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", String.valueOf(this.getModelId()));
        formShowParameter.setCustomParam("defaultshowsetting", getTemplateModel().getTemplateBaseInfo().getDimMemDefaultDisplayType());
        if (getPageCache().get("TemplateModel") != null) {
            formShowParameter.setCustomParam("TemplateModel",getPageCache().get("TemplateModel"));
        } else {
            if (getView().getFormShowParameter().getCustomParam("TemplateModel") != null) {
                formShowParameter.setCustomParam("TemplateModel",getView().getFormShowParameter().getCustomParam("TemplateModel"));
            }
        }
        getView().showForm(formShowParameter);
    }

    /**
     * 单元格更新事件
     */
    @Override
    public void cellValueUpdate(CellValueEvent cellValueEvent) {
        // Reacts to one edited cell. Multi-language text is always updated. Outside areas,
        // formulas are checked and hyperlink names kept in sync. Property cells copy their value
        // into the area model. Body cells lose formulas unless configuration allows them. Member
        // cells are resolved by number, name or simple name, or as a variable. An unknown value
        // leaves the model cell empty with an error text in the spread. Member cells keep the
        // dimension style and F7 type.
        super.cellValueUpdate(cellValueEvent);
        Object newValue = cellValueEvent.getNewValue();
        // 获取当前行列
        ECell eCell = cellValueEvent.getCell();
        int r = eCell.getRow();
        int c = eCell.getCol();

        // 多语言处理公共类
        new TemplateMultiLangHelper(this.getModelId(), this.getTemplateModel(), this.getView()).updateCellContent(cellValueEvent);

        // 判断是否在数据区域
        IMultiAreaSetting area = FixTemplateProcessHelper.getAreaSettingOnRowCol(r, c, this.getTemplateModel().getAreaRanges());
        if (area == null) {
            Map<String, String> dimMemMap = TemplateFormulaUtil.getInstance().getFormulaDimMap(getTemplateModel());
            TemplateFormulaUtil.getInstance().checkExistFormula(this.getView(), getspreadContainer(), ExcelUtils.xy2Pos(c, r), getTemplateModel().getFormulaMap(), dimMemMap);
            this.checkRactHasHyperLink(ExcelUtils.xy2Pos(c, r), newValue);
            return;
        }
        // 属性单元格只同步值
        ECell areaCell = FixTemplateProcessHelper.getECellOnRowCol(r, c, this.getTemplateModel().getAreaRanges());
        // Property cells only take over the entered value and user objects; no member lookup is
        // done.
        if (TemplateHelper.checkPropertyCell(areaCell)) {
            areaCell.setValue(eCell.getValue());
            if (eCell.hasUserObject()) {
                areaCell.setUserObject(eCell.getUserObject());
            }
            getspreadContainer().updateCellValue2(Lists.newArrayList(eCell));
            return;
        }
        // 不在维度单元格上
        IDimension dimension = this.getDimensionOnRowCol(r, c);
        // No dimension means a body or corner cell. Inside the data area, unless formulas are
        // allowed there by configuration, the formula is removed and the cell reset. A tip is
        // shown only when a value was entered.
        if (dimension == null) {
            Point startPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());
            boolean fixTemplateAreaRangeCanSetFormula = SpreadConfigUtils.getFixTemplateAreaRangeCanSetFormula();
            if (r >= startPoint.y && c >= startPoint.x) {
                // 数据区域, 清空公式
                if (!fixTemplateAreaRangeCanSetFormula) {
                    getspreadContainer().setFormula(Lists.newArrayList(new FormulaCell(eCell, "")));
                    CellArea cellArea = new CellArea(r, c, 1, 1);
                    getspreadContainer().resetCell(Collections.singletonList(cellArea));
                    if (newValue != null)
                        this.getView().showTipNotification(ResManager.loadKDString("数据区域内不允许设置公式或值。", "FixTemplateProcess_46", "epm-eb-formplugin", new Object[0]));
                }
            }
            return;
        }
        // 是否是浮动行
        boolean isFloatCell = areaCell != null && areaCell.isFloatCell();
        if (!isFloatCell) {
            // 查找维度成员
            Long dataSetId = getTemplateModel().getTemplateBaseInfo().getDatasetID();
            Long viewId = DimensionViewServiceHelper.getViewId(getTemplateModel().getDimemsionViews(), dataSetId, dimension.getNumber(), area.getAreaRangeStart());
            Long baseViewId = getModelCacheHelper().getViewByDataSetAndDimNumber(dataSetId, dimension.getNumber());
            // The member table depends on whether the area uses the dataset's base view. Without a
            // base view configured, the base entity is used. Otherwise a different view switches
            // the query to eb_viewmember filtered by that view.
            boolean isBaseView = IDUtils.isNotNull(baseViewId) ? IDUtils.equals(viewId, baseViewId) : true;
            String entity = isBaseView ? dimension.getMemberModel() : "eb_viewmember";
            QFilter qfModel = new QFilter("model", "=", getModelId());
            QFilter qfDimension = new QFilter("dimension", "=", dimension.getId()).and(new QFilter("disable", "=", false));
            if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
                qfDimension.and(new QFilter("dataset", "=", dataSetId));
            }
            if (!isBaseView) {
                qfDimension.and(new QFilter("view", "=", viewId));
            }
            String numberName = cellValueEvent.getNewValue() + "";
            // 预算周期
            boolean isPeriod = StringUtils.equals(SysDimensionEnum.BudgetPeriod.getNumber(), dimension.getNumber());
            // getNumberName strips display decorations first, so text shown as "number:name" or
            // with a period offset still matches.
            QFilter qfNumberName = new QFilter("number", "=", getNumberName(numberName, isPeriod)).or(new QFilter("name", "=", getNumberName(numberName, isPeriod)));

            // 实体取简称或维度为自定义维度的，加上简称
            if (StringUtils.equals(SysDimensionEnum.Entity.getNumber(), dimension.getNumber())
                    || StringUtils.equals("epm_userdefinedmembertree", dimension.getMemberModel())) {
                qfNumberName.or(new QFilter("simplename", "=", getNumberName(numberName, isPeriod)));
            }

            boolean isMetric = SysDimensionEnum.Metric.getMemberTreemodel().equals(entity);//指标维度
            String selectField = isMetric ? "id,number,name,use,shownumber" : "id,number,name,shownumber";

            // Simple names are read only for entity, account and non-system dimensions.
            boolean isExistSimpleName = SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())
                    || SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())
                    || !SysDimensionEnum.include(dimension.getNumber(), true);
            String newSelectField = isExistSimpleName ? selectField + ",simplename" : selectField;
            // 查询维度
            DynamicObject memObj = null;
            boolean multiMatch = false; // 是否多个匹配成员
            DynamicObject[] mems = BusinessDataServiceHelper.load(entity, newSelectField, new QFilter[]{qfModel, qfDimension, qfNumberName});
            // Exactly one match is accepted. Several matches are reported so the user can paste
            // the number instead.
            if (mems != null) {
                if (mems.length == 1) {
                    memObj = mems[0];
                } else if (mems.length > 1) {
                    multiMatch = true;
                }
            }
            // 查询期初期末变量
            boolean isVar = false;
            // With no member found, the text is tried as a period variable in the same dimension;
            // a hit becomes a variable member.
            if (memObj == null && StringUtils.isNotEmpty(numberName)) {
                isVar = true;
                qfNumberName = new QFilter("number", "=", getNumberName(numberName, isPeriod)).or(new QFilter("name", "=", getNumberName(numberName, isPeriod)));
                memObj = BusinessDataServiceHelper.loadSingle("eb_periodvariable", selectField, new QFilter[]{qfModel, new QFilter("dimension", "=", dimension.getId()), qfNumberName});
            }
            Map<String, List<ECell>> cellsMap = null;
            if (memObj != null) {
                DefaultDimMember dimMem;
                if (isVar) {
                    dimMem = this.createVarDimMember(numberName, memObj.getString("number"));
                } else {
                    dimMem = new DefaultDimMember(memObj.getLong("id"), memObj.getString("name"), memObj.getString("number"), 0, memObj.getString("shownumber"));
                }

                if (isMetric && memObj.containsProperty("use")
                        && org.apache.commons.lang.StringUtils.isNotBlank(memObj.getString("use"))) {
                    dimMem.setUse(memObj.getString("use"));
                }
                // 只有在实体，科目和自定义维度里，才可设置简称
                if (isExistSimpleName && memObj.getDataEntityType().getProperties().containsKey("simplename")
                        && org.apache.commons.lang.StringUtils.isNotBlank(memObj.getString("simplename"))) {
                    dimMem.setSimpleName(memObj.getString("simplename"));
                }
                // 更新单元格
				cellsMap = updateTemplateModelDimMembers(r, c, Lists.newArrayList(dimMem));
            } else {
                // Not found: the model cell is emptied, and the spread shows why unless the cell
                // was cleared on purpose.
                cellsMap = this.updateTemplateModelDimMembers(r, c, null);
                if (cellValueEvent.getNewValue() != null) {
                    if (multiMatch) {
                        eCell.setValue(ResManager.loadResFormat("存在多个相同维度成员的名称，建议使用维度成员编码复制粘贴：%1。", "FixTemplateProcess_49", "epm-eb-formplugin", new Object[]{cellValueEvent.getNewValue()}));
                    } else {
                        eCell.setValue(ResManager.loadResFormat("维度成员不存在:%1", "FixTemplateProcess_42", "epm-eb-formplugin", new Object[]{cellValueEvent.getNewValue()}));
                    }
                }
                getspreadContainer().updateCellValue2(Lists.newArrayList(eCell));
            }
            if (cellsMap != null && cellsMap.containsKey("property") && cellsMap.get("property").size() > 0) {
                TemplateHelper.setSpreadPropertyValue(r, c, cellsMap.get("property"), this.getTemplateModel(), this.getspreadContainer());
            }
        } else {
            eCell.setValue(null);
            getspreadContainer().updateCellValue2(Lists.newArrayList(eCell));
        }
        // 设置单元格格式
        AreasStyle areasStyle = new AreasStyle();
        areasStyle.setStyle(FixTemplateProcessHelper.getDimensionCellStyleInfo(isFloatCell));
        areasStyle.setRange(Lists.newArrayList(new CellArea(r, c, 1, 1)));
        // Float cells get the float style but not the F7 list type.
        if (!isFloatCell) {
            getspreadContainer().setFListCellArea(areasStyle.getRange(), true, false);
        }
    }

    /**
     * 判断表样区域内是否存在超链接，
     * 如果存在超链接，设置了单元格值时将单元格值写入name，
     * 清除内容时恢复name并提示
     * @param position              修改单元格
     * @param newValue              修改的值
     */
    private void checkRactHasHyperLink(String position, Object newValue) {
        // Matches every out-of-area link range overlapping the edited cell. Clearing writes the
        // stored name back into the range's first cell.
        Map<String, Map<String, String>> outAreaHyperLink = getTemplateModel().getOutAreaHyperLink();
        if (outAreaHyperLink == null || outAreaHyperLink.size() == 0) {
            return;
        }
        for (Map.Entry<String, Map<String, String>> hyperLink : outAreaHyperLink.entrySet()) {
            String rec = hyperLink.getKey();
            if (!ExcelUtils.isOverlap(rec, position))
                continue;
            if (newValue == null) {
                CellArea cellArea = new CellArea(rec);
                List<ECell> cells = new ArrayList<>(16);
                ECell e = new ECell();
                e.setRowAndCol(cellArea.getR(), cellArea.getC());
                e.setValue(hyperLink.getValue().get("name"));
                cells.add(e);
                spreadContainer.updateCellValue2(cells);
                this.getView().showErrorNotification(ResManager.loadKDString("该区域已设置报表联查，无法清除内容。", "FixTemplateProcess_66", "epm-eb-formplugin", new Object[0]));
            } else {
                hyperLink.getValue().put("name", String.valueOf(newValue));
            }
        }
    }

    /**
     * 创建期初期末变量
     */
    private DefaultDimMember createVarDimMember(String numberName, String dimNumber) {
        // Builds a variable member from typed text and the variable's number. Text with "@" keeps
        // the part after the last "@" as name and number: "Begin@BOP" gives "@BOP". Otherwise the
        // typed text is the name and the number is the variable number plus any "+n" or "-n"
        // offset: "Period+2" with number "CP" gives "@CP+2". All "@" are removed before the single
        // leading "@" is added.
        String name;
        String number;
        if (numberName.contains("@")) {
            String[] arr = numberName.split("@");
            name = arr[arr.length - 1];
            number = name;
        } else {
            name = numberName;
            if (name.contains("+")) {
                String[] offset = numberName.split("\\+");
                number = dimNumber + "+" + offset[offset.length - 1];
            } else if (name.contains("-")) {
                String[] offset = numberName.split("-");
                number = dimNumber + "-" + offset[offset.length - 1];
            } else {
                number = dimNumber;
            }
        }
        number = number.replace("@", "");
        return new DefaultDimMember(0L, name, "@" + number, 0);
    }

    /**
     * 兼容新旧格式  eg：旧2023.12，新f-编码:2023.12
     */
    private String getNumberName(String numberName, Boolean isPeriod) {
        // For budget periods with "+" or "-", only the text before the symbol is used, so "FY+1"
        // becomes "FY". Display modes other than 1, 2 and 4 show number and name joined by ":", so
        // the text after the last ":" is kept: "f-001:Sales" becomes "Sales". Without a cached
        // mode the text is unchanged.
        String symbolStrng = symbol.stream().filter(e -> numberName.contains(e)).findAny().orElse(null);
        String spreadShowType = getPageCache().get("spreadShowType");
        String result;
        if (StringUtils.isNotEmpty(symbolStrng) && isPeriod) {
            result = numberName.substring(0, numberName.indexOf(symbolStrng));
        } else if (spreadShowType != null
                && !"4".equals(spreadShowType)
                && !"1".equals(spreadShowType)
                && !"2".equals(spreadShowType)) {
            String[] arr = numberName.split(":");
            result = arr[arr.length - 1];
        } else {
            result = numberName;
        }
        return result;
    }

    protected Object getSpreadDataModelService() {
        // Spread action adapter. Cell edits are replayed one by one into cellValueUpdate. Row and
        // column commands go to doAskExecute after their parameters are cached for a possible
        // confirmation replay.
        return new SpreadJsAction(this, getSpreadKey()) {

            /**
             * 修改单元格值
             */
            @Override
            public void updateCellValue(SpreadEvent event) {
                // Edits from the hidden spread_cache control are ignored.
                String key = ((Spread) event.getSource()).getKey();
                if ("spread_cache".equals(key))
                    return;
                super.updateCellValue(event);
                boolean valueChanged = false;
                SpreadPostDataInfo data = event.getPostData();
                for (LinkedHashMap<String, Object> e : data.getValues()) {
                    Integer r = (Integer) e.get("r");
                    Integer c = (Integer) e.get("c");
                    Object val = e.get("v");
                    // Values posted as maps are skipped. Any other value marks the template as
                    // changed, and the model is cached after every post, even if nothing was
                    // replayed.
                    if (val instanceof Map)
                        continue;
                    // 逐个单元格触发值更新
                    ECell eCell = new ECell();
                    eCell.setRow(r);
                    eCell.setCol(c);
                    CellValueEvent cellValueEvent = new CellValueEvent(null, val, eCell);
                    plugin.cellValueUpdate(cellValueEvent);
                    valueChanged = true;
                }
                if (valueChanged) {
                    FixTemplateProcess.this.setTemplateChange(true);
                }
                //缓存模板
                FixTemplateProcess.this.cacheTemplateModel();
            }

            /**
             * 执行命令
             */
            @Override
            public void askExecute(SpreadEvent event) {
                super.askExecute(event);
                Spread spread = (Spread) event.getSource();
                SpreadPostDataInfo data = spread.getPostDataInfo();
                // Parameters are cached as Base64 so the "confirmDelOrInsCol" callback can replay
                // them if the helper asks for confirmation.
                if (data.getInvokeParams() != null && data.getInvokeParams().size() > 0) {
                    LinkedHashMap<String, Object> param = data.getInvokeParams();
                    FixTemplateProcess.this.getPageCache().put("askExecuteParams", SerializationUtils.serializeToBase64(param));
                    FixTemplateProcess.this.doAskExecute(param, true);
                }
            }
        };
    }

    /**
     * 插入或删除行,列后,更新数据区域、维度视图及相关缓存
     */
    private void doAskExecute(LinkedHashMap<String,Object> param,boolean needCheckTitle) {
        // Keeps areas, dimension views, title caches, formulas and multi-language positions in
        // step after the user inserts or deletes rows or columns. A true left value from
        // insertDelRowCol stops processing before the change flag is set. Otherwise the right
        // value maps original area ranges to adjusted ones.
        String method = (String) param.get("method");
        boolean deleteCol = "deleteCol".equals(method);
        boolean deleteRow = "deleteRow".equals(method);
        boolean insertCol = "insertCol".equals(method);
        boolean insertRow = "insertRow".equals(method);

        if (deleteCol || deleteRow) {
            if (param.get("data") instanceof  List) {
                List<Integer> indexes = (List<Integer>) param.get("data");
                // Deletions are applied from the highest index down, so removing one index does
                // not move the others: [2, 5, 3] becomes [5, 3, 2].
                indexes.sort(Comparator.reverseOrder());
                // 维护模板区域的变更（摘要、存在格式、存在 tips，数据区域变更,返回的键值对顺序，按照处理顺序）
                Pair<Boolean, Map<String, String>> pair = FixTemplateProcessHelper.insertDelRowCol(getspreadContainer(), indexes, deleteRow, false, getTemplateModel().getAreaRanges(), needCheckTitle, getPageCache());
                if(pair.getLeft()) return;
                Map<String,String> originToAdjustedRanges=  pair.getRight();
                FixTemplateProcessHelper.adjustDimensionViews(getTemplateModel(),originToAdjustedRanges);
                // 模板 区域 变更, 更新界面缓存的 区域
                FixTemplateProcessHelper.adjustTitleInfoCache(originToAdjustedRanges, getPageCache());
                // 补充项，公式设置的调整
                TemplateFormulaSettingHelper.adjustFormulaSetting(getTemplateModel(), indexes, deleteRow, false, getPageCache());
                // 更新缓存的模板
                cacheTemplateModel();
                // 补充项 多语言设置的调整
                TemplateMultiLangHelper.adjustMultiLangRowCol(indexes,deleteRow,false,getPageCache());
            }
        } else if (insertCol || insertRow) {
            if (param.get("data") instanceof List) {
                List<Integer> indexes = (List<Integer>) param.get("data");
                // 维护模板区域的变更（摘要、存在格式、存在 tips，数据区域变更,返回的键值对顺序，按照处理顺序）
                Pair<Boolean, Map<String, String>> pair = FixTemplateProcessHelper.insertDelRowCol(getspreadContainer(),indexes, insertRow, true, getTemplateModel().getAreaRanges(), needCheckTitle, getPageCache());
                if(pair.getLeft()) return;
                Map<String,String> originToAdjustedRanges=  pair.getRight();
                FixTemplateProcessHelper.adjustDimensionViews(getTemplateModel(),originToAdjustedRanges);
                // 模板 区域 变更, 更新界面缓存的 区域
                FixTemplateProcessHelper.adjustTitleInfoCache(originToAdjustedRanges, getPageCache());
                // 补充项，公式设置的调整
                TemplateFormulaSettingHelper.adjustFormulaSetting(getTemplateModel(), indexes, insertRow, true, getPageCache());
                // 更新缓存的模板
                cacheTemplateModel();
                // 补充项 多语言设置的调整
                TemplateMultiLangHelper.adjustMultiLangRowCol(indexes,insertRow,true,getPageCache());
            }

            else if (param.get("data") instanceof HashMap) {
                Integer selectIndex = (Integer) ((Map) param.get("data")).get("selectIndex");
                //插入的数量
                Integer count = (Integer) ((Map) param.get("data")).get("count");
                // The map form carries a start index and a count. selectIndex 4 with count 3
                // becomes [4, 5, 6].
                List<Integer> indexes = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    indexes.add(selectIndex + i);
                }
                // 维护模板区域的变更（摘要、存在格式、存在 tips，数据区域变更,返回的键值对顺序，按照处理顺序）
                Pair<Boolean, Map<String, String>> pair = FixTemplateProcessHelper.insertDelRowCol(getspreadContainer(),indexes, insertRow, true, getTemplateModel().getAreaRanges(), needCheckTitle, getPageCache());
                if(pair.getLeft()) return;
                Map<String,String> originToAdjustedRanges=  pair.getRight();
                FixTemplateProcessHelper.adjustDimensionViews(getTemplateModel(),originToAdjustedRanges);
                // 模板 区域 变更, 更新界面缓存的 区域
                FixTemplateProcessHelper.adjustTitleInfoCache(originToAdjustedRanges, getPageCache());

                // Only this insert form also checks the stored template for outline elements.
                FixTemplateProcessHelper.templateHasOutLineElements(getView(), getTemplateModel().getTemplateBaseInfo().getId());
                // 补充项，公式设置的调整
                TemplateFormulaSettingHelper.adjustFormulaSetting(getTemplateModel(), indexes, insertRow, true, getPageCache());
                // 更新缓存的模板
                cacheTemplateModel();
                // 补充项 多语言设置的调整
                TemplateMultiLangHelper.adjustMultiLangRowCol(indexes,insertRow,true,getPageCache());
            }

        }
        // Every completed insert or delete marks the template as changed for beforeClosed and
        // showPreviewForm.
        setTemplateChange(true);
    }

    /**
     * 插入、删除行列时确认操作方法
     */
    public void showConfirmDeleteTitle(Object params){
        // Asks whether deleting columns inside a data area should go ahead, since it affects
        // dynamic column titles. Yes replays the cached command through "confirmDelOrInsCol".
        this.getView().showConfirm(ResManager.loadKDString("在数据区域内删除列，会影响已经设置的动态列标题，删除列后需要重新设置，请确认是否继续执行当前列删除操作？",
            "FixTemplateProcess_67", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("confirmDelOrInsCol", this));
    }

    private IDimension getDimByNumber(String dimNumber){
        // Linear search of the dataset dimensions by number; null for a null or unknown number.
        if(dimNumber == null){
            return null;
        }
        List<IDimension> dimensions = getAllDims();
        for (IDimension dimension : dimensions) {
            if(dimNumber.equals(dimension.getNumber())){
                return dimension;
            }
        }
        return null;

    }

    private List<IDimension> getAllDims(){
        // Built on first call from the model cache for the template's dataset and kept afterwards.
        // Each Dimension is copied into a DefaultDimension.
        if(allDims == null){
            IModelCacheHelper modelCacheHelper  = ModelCacheContext.getOrCreate( getModelId());
            List<Dimension> dims = modelCacheHelper.getDimensionList(getTemplateModel().getTemplateBaseInfo().getDatasetID());

            allDims = new ArrayList<IDimension>(16);
            dims.forEach(d->{
                IDimension dim = new DefaultDimension();
                dim.setId(d.getId());
                dim.setNumber(d.getNumber());
                dim.setShortNumber(d.getShortNumber());
                dim.setName(d.getName());
                dim.setDSeq(d.getSeq());
                dim.setMemberModel(d.getMemberModel());
                allDims.add(dim);
            } );
        }
        return allDims;
    }

    @Override
    public void cellClick(SpreadSelector selector) {
        // 子页面场景
        String pageId = getPageCache().get("pageid");

        // A click is first forwarded to an open child form. The sequence-column form comes first,
        // then the form whose page id is cached under "pageid". Area, float, mobile and title
        // forms each take the selection in their own field. With no child open, the context menu
        // is rebuilt for the position and the clear-cells tool is enabled only over data areas.
        String rect = null;
        if (getSpreadSelector() == null || (rect = getSpreadSelector().getRect()) == null) {
            return;
        }

        //获取画布弹出界面
        IFormView mainPageView = getView().getMainView();
        IFormView childFormView = null;
        List<IMultiAreaSetting> areaSettings = FixTemplateProcessHelper.getListOverlapAreaRange(rect, getTemplateModel().getAreaRanges());
        String seqPageId = getPageCache().get("seq_pageid");
        // The sequence form is checked first; when it is open, the other child forms are not
        // consulted.
        if((mainPageView != null) &&(childFormView = mainPageView.getView(seqPageId)) != null) {
            if(openSeqSetting(rect, childFormView, areaSettings)) {
                return;
            }
        }
        else
        if ((mainPageView != null) &&(childFormView = mainPageView.getView(pageId)) != null) {
            IDataModel imodel = childFormView.getModel();
            if ("eb_fixtemplateareasetting".equals(((FormView) childFormView).getFormId())) {
                String[] startEndPos = rect.split(":");
                // A single-cell click fills the start position only when the area form flagged
                // "startfocus", and the flag is then removed. A range click fills the area range.
                if (startEndPos[0].equals(startEndPos[1])){
                    IPageCache pageCache = childFormView.getPageCache();
                    if (pageCache != null) {
                        String startfocus = pageCache.get("startfocus");
                        if (StringUtils.isNotEmpty(startfocus)){
                            imodel.setValue("startposition", startEndPos[0]);
                            pageCache.remove("startfocus");
                        }
                    }
                }else{
                    imodel.setValue("area", rect);
                }
                getView().sendFormAction(childFormView);

            } else if (childFormView != null && "eb_floatsetting".equals(((FormView) childFormView).getFormId())) {
                // The float form's target row comes from the cached "row".
                String row = getPageCache().get("row");
                if (row != null) {
                    imodel.setValue("floatrange", rect, Integer.parseInt(row));
                    getView().sendFormAction(childFormView);
                }
            }else if(childFormView != null && "eb_mobreportsetting".equals(((FormView) childFormView).getFormId())){
                // The mobile form receives a small sheet of member combinations for the selection
                // from getSheetCellDimMems.
                ISheet sheet = getSheetCellDimMems(selector);
                MobReportSettingPlugin plugin = new MobReportSettingPlugin();
                // 设置当前选中的区域
                getPageCache().put("rect", rect);
                plugin.setView(childFormView);
                plugin.fillSpreadAp(sheet);
                getView().sendFormAction(childFormView);
            } else if (childFormView != null && "eb_fixtemplate_title".equals(((FormView) childFormView).getFormId())) {
                // Every title row selected in the title form gets the clicked range.
                String selectRows = getPageCache().get("selectRows");
                if (StringUtils.isNotEmpty(selectRows)){
                    // 获取到选中的行
                    int[] rows = (int[]) SerializationUtils.deSerializeFromBase64(selectRows);
                    // 设置选中行的标题区域范围
                    for(int i :rows){
                        imodel.setValue("titlerange",rect,  i);
                    }
                    getView().sendFormAction(childFormView);
                }
            }
        } else {
            // 先移除超链接及多语言相关的右键菜单
            getspreadContainer().deleteContextMenuItems(new String[]{"templateHyperLink",
                    "clearTemplateHyperLink","openHyperLinkTemplate", "multiLangInfo" });
            // 选中单元格在动态区域内，支持设置该区域的整体模板超链接
            if (areaSettings != null) {
                // 判断选中位置是否在数据区域的数值区域内
                if (areaSettings.size() == 1) {
                    // Inside one area, hyperlink items are offered only when the selection lies in
                    // the value body. The body is the area without its header rows and columns,
                    // and the selection must not cross a float row band. "Open linked template" is
                    // added when the top-left cell has a link and getTemplateId resolves it.
                    IMultiAreaSetting area= areaSettings.get(0);
                    List<String> rowDims = area.getRowdims();
                    List<String> colDims = area.getColdims();
                    // 获取数据 区域 单元格的 范围
                    String[] areaRange = area.getAreaRange().split(":");
                    Point endPoint = ExcelUtils.pos2Point(areaRange[1]);

                    // 数据区域 起点, 左上角坐标
                    Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(), area.getStartPosition());
                    // 不包括 行/列维 ,值区域 的起止行列.
                    int valueRowStart = dataPoint.y +colDims.size();
                    int valueColStart = dataPoint.x + rowDims.size();
                    int valueRowEnd = endPoint.y;
                    int valueColEnd = endPoint.x;
                    if(valueRowStart<=selector.getStartRow() &&valueColStart <= selector.getStartCol()
                            && valueColEnd >= selector.getEndCol() && valueRowEnd >= selector.getEndRow()){
                        // 排除浮动行
                        if(CollectionUtils.isEmpty(area.getFloatInfos()) ) {
                            getspreadContainer().addContextMenuItems("templateHyperLink",
                                    ResManager.loadKDString("设置模板超链接", "FixTemplateProcess_50",
                                            "epm-eb-formplugin", new Object[0]),
                                    new ContextMenuWorkArea().setViewport(true)
                            );
                            getspreadContainer().addContextMenuItems("clearTemplateHyperLink",
                                    ResManager.loadKDString("清除模板超链接", "FixTemplateProcess_51",
                                            "epm-eb-formplugin", new Object[0]),
                                    new ContextMenuWorkArea().setViewport(true)
                            );
                        } else {
                            // A selection crossing any float band loses the hyperlink items.
                            boolean includeFloatRow = false;
                            for(MultiAreaSetting.FloatInfo floatInfo : area.getFloatInfos()){
                                int floatRow = dataPoint.y + floatInfo.getRow_offset();
                                int floatEndRow =  dataPoint.y + floatInfo.getRowEnd_offset();
                                if(selector.getStartRow() <= floatEndRow && selector.getEndRow() >= floatRow){
                                    includeFloatRow = true;
                                    break;
                                }
                            }
                            // 可以设置整体模板超链接
                            if(!includeFloatRow) {
                                getspreadContainer().addContextMenuItems("templateHyperLink",
                                        ResManager.loadKDString("设置模板超链接", "FixTemplateProcess_50",
                                                "epm-eb-formplugin", new Object[0]),
                                        new ContextMenuWorkArea().setViewport(true)
                                );
                                getspreadContainer().addContextMenuItems("clearTemplateHyperLink",
                                        ResManager.loadKDString("清除模板超链接", "FixTemplateProcess_51",
                                                "epm-eb-formplugin", new Object[0]),
                                        new ContextMenuWorkArea().setViewport(true)
                                );
                            }
                        }

                        // 判断是否需要在右键菜单显示 打开单元格的超链接
                        Map<String,Set<CellHyperLinkPOJO>> cellHyperLinkInfo = area.getCellHyperLinkMap();
                        if(cellHyperLinkInfo != null && cellHyperLinkInfo.size() > 0){
                            for (Map.Entry<String, Set<CellHyperLinkPOJO>> entry : cellHyperLinkInfo.entrySet()) {
                                if(CollectionUtils.isNotEmpty(entry.getValue())){
                                    Optional<CellHyperLinkPOJO> first = entry.getValue().stream().filter(x -> x.getR() + dataPoint.y == selector.getStartRow() && x.getC() + dataPoint.x == selector.getStartCol()).findFirst();
                                   // 选中一个单元格，判断其单元格有超链接
                                    if(first.isPresent()){
                                        Long templateId = getTemplateId();
                                        if (templateId != null && templateId != 0L) {
                                            getspreadContainer().addContextMenuItems("openHyperLinkTemplate",
                                                    ResManager.loadKDString("联查模板", "FixTemplateProcess_53",
                                                            "epm-eb-formplugin", new Object[0]),
                                                    new ContextMenuWorkArea().setViewport(true)
                                            );
                                            break;
                                        }
                                    }
                                }
                            }

                        }
                    } else {
                        // Outside the value body, multi-language info is offered only when the
                        // cell is also outside the data range.
                        if(!FixTemplateHelper.isInDataRange(selector.getStartRow(), selector.getStartCol(), templateModel)){
                            getspreadContainer().addContextMenuItems("multiLangInfo",
                                    ResManager.loadKDString("查看多语言设置", "FixTemplateProcess_72",
                                            "epm-eb-formplugin", new Object[0]),
                                    new ContextMenuWorkArea().setViewport(true)
                            );
                        }
                    }
                }
                // 选区未与任何数据区域重叠
                else if (areaSettings.size() == 0) {
                    // 判断选中单元格，满足设置模板超链接条件
                    outAreaShowHyperLinkInfo();
                }
            } else {
                // 判断选区内的超链接信息：判断条件（公式对应的链接信息、区域对应的链接信息、多语言模板超链接）
                outAreaShowHyperLinkInfo();
            }
            // 点击单元格，如果选中该区域为数据区域，需要设置清除单元格按钮亮显
            if (areaSettings != null && areaSettings.size() > 0) {
                // Clear-cells is enabled when the selection touches a data area and locked
                // otherwise.
                getspreadContainer().lockToolbarItems(Lists.newArrayList(ToolBarItemsEnum.CLEARCELLS),
                        new ArrayList<>(16));
            } else {
                getspreadContainer().lockToolbarItems(new ArrayList<>(16),
                        Lists.newArrayList(ToolBarItemsEnum.CLEARCELLS));
            }
        }
    }

    /**
     * The sequence column must lie outside every data area; an overlap shows a tip and returns
     * true. Otherwise the column letters of the selection's start go to the child form:
     * "AB12:AB20" gives "AB". Returns false after forwarding.
     */
    protected boolean openSeqSetting(String rect, IFormView childFormView, List<IMultiAreaSetting> areaSettings) {
        // 选择的区域在数据区域内则提示无法设置序号列。
        if(CollectionUtils.isNotEmpty(areaSettings)){
            String msg = ResManager.loadKDString("序号列必须在数据区域外，请重新选择", "FixTemplateProcess_57",
                "epm-eb-formplugin", new Object[0]);
            getView().showTipNotification( msg);
            return true;
        }
        // 打开序号列设置
        String[] split = rect.split(":");
        String rangeIndex = split[0];
        rangeIndex = rangeIndex.replaceAll("[0-9]","");
        childFormView.getModel().setValue("seqcol", rangeIndex);
        getView().sendFormAction(childFormView);
        return false;
    }

    /**
     * Context items for a selection outside areas without formula links. A single cell gets set
     * and clear link, plus open link when exactly one out-of-area link overlaps it. A range gets
     * clear only, and both get multi-language info. A selection covering formula links gets only
     * the clear item.
     */
    private void outAreaShowHyperLinkInfo() {
        if (getTemplateModel() != null) {
            // 每次选中都需要，判断公式对应的超链接，且选中框满足条件才加载
            List<String> curAreaFormulasRec = TemplateFormulaUtil.getInstance().getCurAreaFormulasRec(getSpreadSelector(), getTemplateModel().getFormulaMap());
            if (CollectionUtils.isEmpty(curAreaFormulasRec)) {
                // 选中区域为单元格，如果单元格对应的样式存在超链接信息，需要显示超链接操作按钮
                if (getSpreadSelector().getStartRow() == getSpreadSelector().getEndRow() &&
                        getSpreadSelector().getStartCol() == getSpreadSelector().getEndCol() ) {
                    getspreadContainer().addContextMenuItems("templateHyperLink",
                            ResManager.loadKDString("设置模板超链接", "FixTemplateProcess_50",
                                    "epm-eb-formplugin", new Object[0]),
                            new ContextMenuWorkArea().setViewport(true)
                    );
                    getspreadContainer().addContextMenuItems("clearTemplateHyperLink",
                            ResManager.loadKDString("清除模板超链接", "FixTemplateProcess_51",
                                    "epm-eb-formplugin", new Object[0]),
                            new ContextMenuWorkArea().setViewport(true)
                    );
                    // 如果选中区域对应的样式存在超链接，需要动态添加联查模板
                    List<String> curRactHyperLink = getCurRactHyperLink(getSpreadSelector(), getTemplateModel().getOutAreaHyperLink());
                    if(CollectionUtils.isNotEmpty(curRactHyperLink)&&curRactHyperLink.size()==1){
                        getspreadContainer().addContextMenuItems("openHyperLinkTemplate",
                                ResManager.loadKDString("联查模板", "FixTemplateProcess_53",
                                        "epm-eb-formplugin", new Object[0]),
                                new ContextMenuWorkArea().setViewport(true)
                        );
                    }

                }
                // 选中区域为区域，支持清除选中区域包含的超链接
                else {
                    getspreadContainer().addContextMenuItems("clearTemplateHyperLink",
                            ResManager.loadKDString("清除模板超链接", "FixTemplateProcess_51",
                                    "epm-eb-formplugin", new Object[0]),
                            new ContextMenuWorkArea().setViewport(true)
                    );
                }
                // 补充项 多语言设置 提示
                getspreadContainer().addContextMenuItems("multiLangInfo",
                        ResManager.loadKDString("查看多语言设置", "FixTemplateProcess_72",
                                "epm-eb-formplugin", new Object[0]),
                        new ContextMenuWorkArea().setViewport(true)
                );

            } else {
                // 支持清除选中区域包含的超链接
                getspreadContainer().addContextMenuItems("clearTemplateHyperLink",
                        ResManager.loadKDString("清除模板超链接", "FixTemplateProcess_51",
                                "epm-eb-formplugin", new Object[0]),
                        new ContextMenuWorkArea().setViewport(true)
                );
            }
        }
    }

    /**
     * Builds a zero-based sheet for the mobile form, one cell per selected position inside the
     * first overlapping area. Row-dimension members are read leftwards along the row, counting
     * float cells, and column-dimension members upwards. Area viewpoint members are added. A cell
     * is kept when those members reach the template's row/column dimension count minus the floats.
     * Example: three dimensions, one float, two members found: kept.
     */
    private ISheet getSheetCellDimMems(  SpreadSelector selector)
    {
        ISheet sheet=new ESheet();
        if(selector==null)
        {
            return sheet;
        }
        int startRow=selector.getStartRow();
        int endRow=selector.getEndRow();
        int startCol=selector.getStartCol();
        int endCol=selector.getEndCol();

        List<IMultiAreaSetting> as=FixTemplateProcessHelper.getListOverlapAreaRange(getSpreadSelector().getRect(),getTemplateModel().getAreaRanges());

        if(as==null || as.size()<=0)
        {
            return sheet;
        }

        String[] orderedDimNumbers =  getTemplateModel().getRowcolDims().toArray(new String[0]);
        int rowColDimSize = orderedDimNumbers.length;  // 需要的页面行列维度个数


        if(as!=null && as.size()>0)
        {
            IMultiAreaSetting area=as.get(0);

            ISheet eSheet=area.getAreaSheet();



            List<String>  rowDims = area.getRowdims();
            List<String> colDims = area.getColdims();

            String[] areaRange = area.getAreaRange().split(":");
            Point endPoint = ExcelUtils.pos2Point(areaRange[1]);//区域的终点

            Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint( area.getAreaRange(), area.getStartPosition());

            int dataRowStart = dataPoint.y;
            int dataColStart = dataPoint.x;

            Map<String,Long> viewIds= DimensionViewServiceHelper.getViewIds(getTemplateModel().getDimemsionViews(),areaRange[0]);


            int ridx = 0;
            for (int r = startRow; r <= endRow; r++) {
                int cidx = 0;
                for (int c = startCol; c <= endCol ; c++) {

                    //行列坐标换成区域sheet的坐标系
                    int _r = r - dataRowStart;
                    int _c = c - dataColStart;

                    int maxRowIndexInSheet = endPoint.y - dataRowStart;
                    int maxColIndexInSheet = endPoint.x - dataColStart;
                    // Past the area's right or bottom edge the rest of that row is skipped, but
                    // the following rows are still processed.
                    if(_r > maxRowIndexInSheet || _c > maxColIndexInSheet){
                        break;
                    }
                    area.getColdims().size();
                    area.getRowdims().size();

                    HashMap<String,String> memNumbers=new HashMap<String,String>(16);
                    int floatCnt = 0;
                    for(int _ic = _c-1; _ic >=0; _ic--){  // 从cell获取行方向的成员
                        ECell cell = eSheet.getECellNotAdd(_r, _ic);
                        if(cell == null){
                            continue;
                        }
                        if(cell.isFloatCell()){  // 浮动单元格只计数，不取成员
                            floatCnt ++;
                            continue ;
                        }

                        if(!cell.hasUserObject()){
                            continue ;
                        }

                        String dimNumber = (String) cell.getUserObject("dimnumber");
                        String memNumber = (String) cell.getUserObject("number");
                        if(memNumber != null && rowDims.contains(dimNumber)){
                            memNumbers.put(dimNumber ,memNumber);
                        }

                    }


                    for(int _ir = _r-1; _ir >=0 ; _ir--){  // 从cell获取列方向的成员
                        ECell cell = eSheet.getECellNotAdd(_ir, _c);

                        if(cell == null){
                            continue;
                        }
                        if(!cell.hasUserObject()){
                            continue ;
                        }

                        String dimNumber = (String) cell.getUserObject("dimnumber");
                        String memNumber = (String) cell.getUserObject("number");
                        if(memNumber != null && colDims.contains(dimNumber)){
                            memNumbers.put(dimNumber ,memNumber);
                        }
                    }

                    if(area.getAreaViewpointmembentry() != null){
                        area.getAreaViewpointmembentry().forEach(e -> {
                            if(e.getDimension() != null && e.getMember() != null) {
                                memNumbers.put(e.getDimension().getNumber() , e.getMember().getNumber());
                            }
                        });
                    }


                    // A kept float cell also carries the float info of its row band and the area's
                    // view ids.
                    if(memNumbers.size() >= rowColDimSize - floatCnt){// 能获取到数据的单元格信息

                        ECell eCell = sheet.getECell(ridx, cidx);
                        eCell.setFloatCell(floatCnt > 0);
                        eCell.setUserObject("memNumbers", memNumbers);
                        if(eCell.isFloatCell()) {
                            if(area.getFloatInfos() != null) {
                                for (MultiAreaSetting.FloatInfo floatInfo : area.getFloatInfos()) {
                                    if (_r >= floatInfo.getRow_offset() && _r <= floatInfo.getRowEnd_offset()) {
                                        eCell.setUserObject("floatInfo", floatInfo);
                                        eCell.setUserObject("viewIds", viewIds);
                                        break;
                                    }
                                }
                            }
                        }
                        eCell.setValue(MobReportHelper.getMemberDisplay(getModelCacheHelper(), orderedDimNumbers, memNumbers, getTemplateModel().getTemplateBaseInfo().getBizModel()));


                    }

                    cidx++;
                }
                ridx++;
            }


        }

        return sheet;

    }

    /**
     * Returns the cached helper, creating it on first call.
     */
    public IModelCacheHelper getModelCacheHelper()
    {
        return getModelCacheHelper(true);
    }

    /**
     *  获取缓存帮助类
     */
    public IModelCacheHelper getModelCacheHelper(boolean isCreate)
    {
        // With isCreate false and no helper yet, null is returned.
        if(modelCacheHelper!=null)
        {
            return modelCacheHelper;
        }
        if(isCreate)
        {
            modelCacheHelper= ModelCacheContext.getOrCreate(getTemplateModel().getModelId());
        }
        return modelCacheHelper;

    }

    private void hideToolbarAndContextMenuItems() {
        // Toolbar and context items are locked or shown as a pair of hide and show lists.
        getspreadContainer().lockToolbarItems(getHideToolBarItems(), getShowToolBarItems());
        getspreadContainer().hideContextMenuItems(getHideContextMenuItems(), getShowContextMenuItems());
    }

    /**
     * Switch view and upload are always hidden. Insert row/column is hidden once any area exists,
     * because inserts then go through the context menu and doAskExecute.
     */
    private List<ToolBarItemsEnum> getHideToolBarItems(){
        List<ToolBarItemsEnum> list = Lists.newArrayList(
                ToolBarItemsEnum.SWITCHVIEW  //切换视图
                ,ToolBarItemsEnum.UPLOADFILE  //上传附件
        );
        if(getTemplateModel().getAreaRanges() != null){
            if(getTemplateModel().getAreaRanges().size()>0) {
                list.add(ToolBarItemsEnum.INSERTROWANDCOL);   //新增行列
            }
        }
        return list;
    }

    /**
     * Insert row/column is offered only while no area exists.
     */
    private List<ToolBarItemsEnum> getShowToolBarItems() {
        List<ToolBarItemsEnum> list = new ArrayList<>(16);
        if(getTemplateModel().getAreaRanges() == null
                || getTemplateModel().getAreaRanges().size() == 0){
            list.add(ToolBarItemsEnum.INSERTROWANDCOL);
        }
        return list;
    }

    /**
     * Context menu items always hidden in the designer.
     */
    private List<ContextMenuItemsEnum> getHideContextMenuItems(){
        List<ContextMenuItemsEnum> list = Lists.newArrayList(
                ContextMenuItemsEnum.CLEARCONTENTS,  //清除内容
                ContextMenuItemsEnum.INSERTSHEET,//新增sheet
                ContextMenuItemsEnum.DELETESHEET,//删除sheet
                ContextMenuItemsEnum.SORT,//排序
                ContextMenuItemsEnum.SLICERSORTASCEND,//正序
                ContextMenuItemsEnum.SLICERSORTDESCEND,//倒序
                ContextMenuItemsEnum.HIDEROWS,//隐藏行
                ContextMenuItemsEnum.UNHIDEROWS,//取消隐藏行
                ContextMenuItemsEnum.HIDECOLUMNS,//隐藏列
                ContextMenuItemsEnum.UNHIDECOLUMNS,//取消隐藏列
                ContextMenuItemsEnum.HIDESHEET,//隐藏sheet
                ContextMenuItemsEnum.UNHIDESHEET,//取消隐藏sheet
                ContextMenuItemsEnum.DELETEROWORCOLUMNS,  //删除行列
                ContextMenuItemsEnum.REMOVESLICER    // 删除所有片段
        );
        return list;
    }

    /**
     * Row and column insert and delete stay in the context menu. Their commands reach askExecute,
     * and doAskExecute keeps the areas consistent.
     */
    private List<ContextMenuItemsEnum> getShowContextMenuItems() {
        List<ContextMenuItemsEnum> list = new ArrayList<>(16);
        list.add(ContextMenuItemsEnum.INSERTROWS);
        list.add(ContextMenuItemsEnum.INSERTCOLUMNS);
        list.add(ContextMenuItemsEnum.DELETEROWS);
        list.add(ContextMenuItemsEnum.DELETECOLUMNS);

        return list;
    }

    /**
     * Cached column count, or the default maximum when nothing is cached.
     */
    private Integer getColumnCount(){
        String str = getPageCache().get("columnCount");
        if(str != null){
            return Integer.valueOf(str);
        }
        return AbstractESheet.getDefaultMaxCol();
    }

    /**
     * Cached row count, or the default maximum when nothing is cached.
     */
    private Integer getRowCount(){
        String str = getPageCache().get("rowCount");
        if(str != null){
            return Integer.valueOf(str);
        }
        return AbstractESheet.getDefaultMaxRow();
    }

    private void cacheRowCount(int rc){
        this.getPageCache().put("rowCount", String.valueOf(rc));
    }

    private void cacheColumnCount(int cc){
        this.getPageCache().put("columnCount", String.valueOf(cc));
    }

    /**
     * Appends rows and columns to the spread and raises the cached counts by the same amounts;
     * non-positive values are ignored.
     */
    private void expendSheet(int rows, int cols){
        if(rows > 0 || cols > 0){
            this.getspreadContainer().appendRowCols(rows, cols);
            if(rows > 0){
                cacheRowCount(this.getRowCount() + rows);
            }
            if(cols > 0){
                cacheColumnCount(this.getColumnCount()+ cols);
            }
        }
    }

    /**
     *  批量保存成员引用关系
     */
    public  void saveMemberQuote(ITemplateModel templateModel) {
        // Builds member-quote records for every member the template references and sends them to
        // the MemberQuoteService "save" operation. An empty list sends nothing.
        if(templateModel != null) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(templateModel.getModelId());
            Long resourceId = templateModel.getTemplateBaseInfo().getId();
            Long datasetId = templateModel.getTemplateBaseInfo().getDatasetID();
            List<MemberQuoteDao> quotes = QuoteTemplateBuilder.get().build(templateModel.getModelId(), datasetId,templateModel, resourceId, modelCacheHelper);
            if(!quotes.isEmpty()){
                DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService","save", new Object[]{quotes});
            }
        }
    }

    /*
     维度属性值相关操作
    */
    private void initDimPropertyData(){
        // For a saved template with property records, each record's F7 items are cached as JSON
        // under "CacheDimPropertySelected_" plus its area range.
        Long templateid=getTemplateModel().getTemplateBaseInfo().getId();
        if(templateid.longValue()==0)
            return;
        List<Long> propertyPks= TemplateHelper.isExistsPropertySetDy(templateid);
        if(propertyPks.size()==0)
            return;
        DynamicObjectType dimPropertySetType= EntityMetadataCache.getDataEntityType("eb_dimproperty");
        Object[] pks=propertyPks.toArray(new Object[propertyPks.size()]);
        DynamicObject[] dimPropertySetDys=BusinessDataServiceHelper.load(pks,dimPropertySetType);
        if(dimPropertySetDys == null||dimPropertySetDys.length==0 ){
            return;
        }
        for(int pos=0;pos< dimPropertySetDys.length;pos++){
            List<Map<String,String>> f7items=TemplateHelper.getF7ItemByDy(dimPropertySetDys[pos]);
            if(f7items.size()>0){
                String area =dimPropertySetDys[pos].getString("arearange");
                String cacheAreaKey=getAreaCacheKey(area);
                getPageCache().put(cacheAreaKey, SerializationUtils.toJsonString(f7items));
            }
        }
    }

    /**
     * Replaces the template's property records. Existing ones are deleted first, then one record
     * per area with properties is built and saved in a separate requiresNew transaction.
     */
    private void saveF7Propertyitems(){
        Long templateid=getTemplateModel().getTemplateBaseInfo().getId();
        if(templateid!=null && templateid.longValue()!=0){
            TemplateHelper.delDimproperty(Collections.singletonList(templateid));
        }
        List<DynamicObject> dimPropertySetDys=new ArrayList<>(6);
        for(IMultiAreaSetting areaRange:getTemplateModel().getAreaRanges()){
            DynamicObject propertyDy=getF7Propertyitem(areaRange);
            if(propertyDy != null){
                dimPropertySetDys.add(propertyDy);
            }
        }
        if(dimPropertySetDys.size()==0){
            return;
        }
        try(TXHandle h= TX.requiresNew("epm_FixSaveF7items")) {
            SaveServiceHelper.save(dimPropertySetDys.toArray(new DynamicObject[dimPropertySetDys.size()]));
        }
    }

    /**
     * No properties means no record. The first existing record found is updated, otherwise a new
     * one is created for the area.
     */
    private DynamicObject getF7Propertyitem(IMultiAreaSetting areaRange){
        DynamicObject dimPropertySetDy=null;
        if(areaRange.getDimPropertys().size()==0){
            return dimPropertySetDy;
        }
        Long templateid=getTemplateModel().getTemplateBaseInfo().getId();
        List<Long> propertyPks= TemplateHelper.isExistsPropertySetDy(templateid);
        Long modelId=getTemplateModel().getModelId();
        List<Map<String,String>> f7items=TemplateHelper.getF7itemsByPropertyObj(areaRange.getDimPropertys(),modelId);
        if(propertyPks.size()==0){
            dimPropertySetDy=TemplateHelper.createDimPropertyDy(f7items,templateid,areaRange.getAreaRange(),modelId);
        }
        else {
            dimPropertySetDy= BusinessDataServiceHelper.loadSingle(propertyPks.get(0),"eb_dimproperty");
            dimPropertySetDy=TemplateHelper.modifyDimPropertyDy(f7items,dimPropertySetDy);
        }
        return dimPropertySetDy;
    }

    /**
     * Page-cache key of an area's property selection, for example
     * "CacheDimPropertySelected_B2:G9".
     */
    private String getAreaCacheKey(String area){
        String cacheAreaKey="CacheDimPropertySelected_"+area;
        return cacheAreaKey;
    }

    /**
     * Moves the cached selection to the new range key when the range changed, for example from
     * "B2:E9" to "B2:G11".
     */
    private void resetAreaPropertyCache(String oldAreaRange, String newAreaRange){
        if(!oldAreaRange.equalsIgnoreCase(newAreaRange)){
            String oldAreaCacheKey= getAreaCacheKey(oldAreaRange);
            String newAreaCacheKey= getAreaCacheKey(newAreaRange);
            this.getPageCache().put(newAreaCacheKey, this.getPageCache().get(oldAreaCacheKey));
            this.getPageCache().remove(oldAreaCacheKey);
        }
    }

    /**
     * Reloads property definitions for every area, rewrites property cells in the current display
     * mode and redraws header names. Any exception only shows a tip, so a failure leaves the
     * remaining areas as they were.
     */
    private void resetDimPropertyName(){
        try {
            ITemplateModel templateModel=getTemplateModel();
            for (IMultiAreaSetting multiAreaSetting : templateModel.getAreaRanges()) {
                Map<String, List<PropertyObj>> newPropertyMap =TemplateHelper.reloadHeadDimensionPropertys(getModelId(),multiAreaSetting.getDimPropertys());
                multiAreaSetting.setDimPropertys(newPropertyMap);
                //刷新对应的头区域
                List<List<ECell>> ecellLists= multiAreaSetting.getAreaSheet().getTable();
                if(ecellLists==null||ecellLists.size()==0){
                    continue;
                }
                List<ECell> updateECells= DimPropertyHelper.getUpdatePropertyCells(ecellLists,getModelId(),getSpreadShowType());
                if(!updateECells.isEmpty()){
                    updateECells= FixTemplateProcessHelper.getRealECells(updateECells,multiAreaSetting);
                    ISpreadContainer spreadContainer = getspreadContainer();
                    spreadContainer.updateCellValue2(updateECells);
                }
                setRowColHeaders(multiAreaSetting.getAreaRange(),templateModel);
            }
            cacheTemplateModel();
        }
        catch (Exception e){
            getView().showTipNotification(ResManager.loadKDString("维度属性值更新失败。", "FixTemplateProcess_32", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Opens the weave description form, passing the template id only when it exists.
     */
    private void openWeaveDescPage() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_weavedescription");
        ITemplateModel templateModel = getTemplateModel();
        BgTemplate bgTemplate = templateModel.getTemplateBaseInfo();

        if (bgTemplate.getId() != null && bgTemplate.getId() != 0L) {
            formShowParameter.setCustomParam("templateId", bgTemplate.getId());
        }

        formShowParameter.setCloseCallBack(new CloseCallBack(this, "weaveDes"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(formShowParameter);
    }

    /**
     * Saves the weave attachment only with a template id, a cached weave id, and a file url or
     * description.
     */
    private void saveWeaveDescAttachment(Long tempId){
        if(tempId == null || tempId==0){
            return;
        }
        String url=  getPageCache().get("file_url");
        String desc=  getPageCache().get("desc_info");
        String weaveId=  getPageCache().get("weaveId");
        if(StringUtils.isEmpty(weaveId)){ // 编制说明ID为空时
            return;
        }
        if(StringUtils.isEmpty(url) && StringUtils.isEmpty(desc)){
            return;
        }
        AttachmentHelper.saveAttachInTemplate(tempId,url,desc,weaveId);

    }

    /**
     * Opens the mobile report settings form with template info, model ids and dataset. Without any
     * cached or passed template model it shows a tip instead.
     */
    public void onClickMobReportSetting() {

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_mobreportsetting");
        formShowParameter.setPageId(getView().getPageId() + "eb_mobreportsetting");
        formShowParameter.setParentPageId(getView().getPageId());

        // 模板信息
        formShowParameter.setCustomParam("bgtemplate_info",
                ObjectSerialUtil.toByteSerialized(getTemplateModel().getTemplateBaseInfo()));
        formShowParameter.setCustomParam("template_id", getTemplateModel().getTemplateBaseInfo().getId());
        formShowParameter.setCustomParam("KEY_MODEL_ID",getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        formShowParameter.setCustomParam("KEY_BUSMODEL_ID",getTemplateModel().getTemplateBaseInfo().getBizModel());
        formShowParameter.setCustomParam("DATASETID",getTemplateModel().getTemplateBaseInfo().getDatasetID());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "mobReportSetting"));
        if(null != this.getPageCache().get("TemplateModel")){

            formShowParameter.setCustomParam("TemplateModel" ,this.getPageCache().get("TemplateModel"));
        }else{
            if(null == getView().getFormShowParameter().getCustomParam("TemplateModel")){
                getView().showTipNotification(ResManager.loadKDString(
                        "请设置预算模板。", "MobReportSettingPlugin_16", "epm-eb-formplugin", new Object[0]));
                return;
            }
            formShowParameter.setCustomParam("TemplateModel" ,getView().getFormShowParameter().getCustomParam("TemplateModel"));
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        getView().showForm(formShowParameter);

    }

    @Override
    public String getBaseName(String controlType) {
        // Base entity name reported to the sub-model controller.
        return "eb_fixtemplate";
    }

    @Override
    public Map<String, MainSubControlMsg> getControlTypeMap() {
        // Save and publish are the two controlled operations.
        Map<String, MainSubControlMsg> controlTypeMap = new HashMap<>(16);
        controlTypeMap.put("btn_save", new MainSubControlMsg("1"));
        controlTypeMap.put("btn_publish", new MainSubControlMsg("1"));
        return controlTypeMap;
    }

    @Override
    public String getDataMeta(String controlType) {
        return "eb_templateentity";
    }

    @Override
    public Set<String> getNumbers(String controlType, Map<String, Object> otherParams) {
        // The template number is reported only for a saved template that has one.
        Set<String> set = new HashSet<>(2);
        if (getTemplateModel().getTemplateBaseInfo() != null
                && getTemplateModel().getTemplateBaseInfo().getId() != 0L
                && StringUtils.isNotEmpty(getTemplateModel().getTemplateBaseInfo().getNumber())) {
            set.add(getTemplateModel().getTemplateBaseInfo().getNumber());
        }
        return set;
    }

    @Override
    public String getMainSubModelNumber() {
        // Uses the template number when present, otherwise the interface default.
        if (getTemplateModel().getTemplateBaseInfo() != null
                && StringUtils.isNotEmpty(getTemplateModel().getTemplateBaseInfo().getNumber())) {
            return getTemplateModel().getTemplateBaseInfo().getNumber();
        }
        return BgmdMainSubController.super.getMainSubModelNumber();
    }

    @Override
    public Boolean needCheckNumber(String controlType) {
        // True when the stored number of a saved template differs from the one being edited.
        Long id = getTemplateModel().getTemplateBaseInfo().getId();
        if (id != 0L) {
            QFilter qFilter = new QFilter("id", "=", id);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(getDataMeta(controlType), "number", qFilter.toArray());
            if (dynamicObject != null && !StringUtils.equals(getTemplateModel().getTemplateBaseInfo().getNumber(), dynamicObject.getString("number")))
                return true;
        }
        return false;
    }

    /**
     * Builds a preview spread manager for publishing, showing names only and skipping permission
     * checks. A report manager is built only when areas exist, and its KDBizException is logged
     * and rethrown.
     */
    public IEbSpreadManager getCacheSpreadManage() throws KDBizException {
        // 取缓存的模板模型
        ITemplateModel templateModel = getTemplateModel();
        IEbSpreadManager ebSpreadManager = new FixSpreadManager();
        ebSpreadManager.initModelObj(templateModel);
        // 不显示编码
        ebSpreadManager.setShowNumber(false);
        // 不显示指标、成员的编码。全部显示名称
        ebSpreadManager.setShowMetricNumber(false);
        ebSpreadManager.setIsPreview(true);
        // 设置接口不需要校验权限。
        ebSpreadManager.setNeedCheckPerm(false);
        // 仅当模板中存在域区则需构建表单管理器
        if (templateModel.getAreaRanges() != null && templateModel.getAreaRanges().size() > 0) {
            try {
                ebSpreadManager.buildReportManager(templateModel);
            } catch (KDBizException e) {
                log.error(e);
                throw e;
            }
        }
        return ebSpreadManager;
    }

    /**
     * Created on first call and kept for this plugin instance.
     */
    public ISpreadContainer getCacheSpreadContainer() {
        if (cacheSpreadContainer == null) {
            cacheSpreadContainer = new SpreadContainer(this.getView(), "spread_cache");
        }
        return cacheSpreadContainer;
    }

    /**
     * Publish callback holding the rendered spread text. Outline elements are replaced unless
     * "resetOutLineInfo" is "true". The template's eb_exportinfo row is then replaced in one
     * transaction, and the reset flag is removed afterwards.
     */
    public void cacheSpreadJson(Object param) {

        if (getTemplateModel() != null && param instanceof Map) {
            String spreadserial = ((Map) param).get("data") + "";

            Long templateId = getTemplateModel().getTemplateBaseInfo().getId();

            if (!"true".equals(getPageCache().get("resetOutLineInfo"))) {// 重置大纲模式不替换
                spreadserial = FixTemplateProcessHelper.replaceOutlineElements(templateId, spreadserial);
            }

            // 使用事务
            try (TXHandle th = TX.required()) {
                // The old export row is deleted and the new one saved together, so a failure rolls
                // both back.
                try {
                    // 清除原有缓存。
                    DeleteServiceHelper.delete("eb_exportinfo",
                            new QFilter[]{new QFilter("template", "=", templateId)});
                    // 保存新的 缓存数据。
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_exportinfo");
                    dynamicObject.set("template", templateId);
                    dynamicObject.set("spreadserial", spreadserial);
                    // 时间 记录为当前时间
                    dynamicObject.set("createtime", TimeServiceHelper.now());
                    // 保存
                    SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                } catch (Exception e) {
                    th.markRollback();
                    throw e;
                }
            }
            //清除重置标识
            getPageCache().remove("resetOutLineInfo");
        }
    }

    /**
     * Opens the template picker for a hyperlink. In an area with floats, a selection inside the
     * value body that crosses a float band is refused. Example: data start row 5 and a float
     * covering offsets 2 to 4 block rows 7 to 9. The template already linked at the selection is
     * preselected when it still exists.
     */
    public void templateHyperLink(Object param) {
        String rect = null;
        SpreadSelector selector = getSpreadSelector();
        if (selector != null && (rect = selector.getRect()) != null) {
            List<IMultiAreaSetting> areaSettings = FixTemplateProcessHelper.getListOverlapAreaRange(rect, getTemplateModel().getAreaRanges());
            if (areaSettings != null && areaSettings.size() == 1) {
                IMultiAreaSetting areaSetting1 = areaSettings.get(0);
                List<String> rowDims1 = areaSetting1.getRowdims();
                List<String> colDims1 = areaSetting1.getColdims();
                String[] areaRange = areaSetting1.getAreaRange().split(":");
                Point endPoint1 = ExcelUtils.pos2Point(areaRange[1]);
                // 得到域区开始点在表格中的位置
                Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaSetting1.getAreaRange(), areaSetting1.getStartPosition());
                // 值区域 范围 左上角
                int valueRowStart = dataPoint.y + colDims1.size();
                int valueColStart = dataPoint.x + rowDims1.size();
                // 值区域 范围 右下角
                int valueRowEnd = endPoint1.y;
                int valueColEnd = endPoint1.x;
                // 选中范围在值区域内
                if (valueRowStart <= selector.getStartRow() && valueColStart <= selector.getStartCol() && valueColEnd >= selector.getEndCol() && valueRowEnd >= selector.getEndRow()
                        && CollectionUtils.isNotEmpty(areaSetting1.getFloatInfos())) {
                    //选中单元格与浮动区域重叠时，提示浮动区域不支持设置模板超链接
                    boolean check = false;
                    for (MultiAreaSetting.FloatInfo floatInfo : areaSetting1.getFloatInfos()) {
                        int row = dataPoint.y + floatInfo.getRow_offset();
                        int rowEnd = dataPoint.y + floatInfo.getRowEnd_offset();
                        if (selector.getStartRow() <= rowEnd && selector.getEndRow() >= row) {
                            check = true;
                            break;
                        }
                    }
                    if (check) {
                        getView().showTipNotification(ResManager.loadKDString("浮动区域不支持设置模板超链接，请在在固定区域或区域外选中单元格设置。", "FixTemplateProcess_69", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                }
            }
        }


        // getTemplateId resolves the template currently linked at the selection, if any.
        Long templateId = getTemplateId();


        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_template_singlef7");
        //设置与多维模型的关系
        formShowParameter.setCustomParam("model", getModelId());
        // 设置业务模型
        formShowParameter.setCustomParam("businessModel", getTemplateModel().getTemplateBaseInfo().getBizModel());
        formShowParameter.setShowTitle(false);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        if (templateId != null && templateId != 0) {
            boolean exists = QueryServiceHelper.exists("eb_templateentity", templateId);
            if (exists) {
                formShowParameter.setCustomParam("selectId", templateId);
            }
        }
        CloseCallBack callBack = new CloseCallBack(this, "templateHyperLink");
        formShowParameter.setCloseCallBack(callBack);

        formShowParameter.setCustomParam("templateNumber", getTemplateModel().getTemplateBaseInfo().getNumber());
        this.getView().showForm(formShowParameter);

    }

    /**
     * Resolves the selection's linked template id. Outside areas, the first overlapping
     * out-of-area link gives a number that is looked up in the same model. Inside an area, all
     * linked cells in the selection must share one key. Its number is the first space-separated
     * word before "]", without "[", so "[T01 Sales]88" gives T01. Returns null otherwise.
     */
    private Long getTemplateId() {


        if (getSpreadSelector() == null || getSpreadSelector().getRect() == null) {
        } else {
            String rect = getSpreadSelector().getRect();

            List<IMultiAreaSetting> areaSettings = FixTemplateProcessHelper.getListOverlapAreaRange(rect, getTemplateModel().getAreaRanges());
            if (CollectionUtils.isEmpty(areaSettings)) {
                List<String> curAreaFormulasRec = TemplateFormulaUtil.getInstance().getCurAreaFormulasRec(getSpreadSelector(), templateModel.getOutAreaHyperLink());
                if (CollectionUtils.isNotEmpty(curAreaFormulasRec)) {
                    Map<String, String> map = templateModel.getOutAreaHyperLink().get(curAreaFormulasRec.get(0));
                    if (map == null || map.isEmpty()) {
                        return null;
                    }
                    QFilter qFilter = new QFilter("number", "=", map.get("number"));
                    qFilter.and(new QFilter("model", "=", getTemplateModel().getModelId()));
                    DynamicObject dynamicObject1 = BusinessDataServiceHelper.loadSingle("eb_templateentity", "id", new QFilter[]{qFilter});
                    if (dynamicObject1 != null) {
                        return dynamicObject1.getLong("id");
                    }


                }
                return null;
            }
            IMultiAreaSetting areaSetting = areaSettings.get(0);


            Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaSetting.getAreaRange(), areaSetting.getStartPosition());

            if (areaSetting.getCellHyperLinkMap() == null || areaSetting.getCellHyperLinkMap().size() <= 0) {
                return null;
            }
            Map<String, Set<CellHyperLinkPOJO>> cellHyperLinkMap = areaSetting.getCellHyperLinkMap();
            String key = null;
            boolean same = true;
            CellArea cellArea = new CellArea(rect);


            // The labelled block lets a second, different key leave both loops at once with same
            // set to false.
            tag:
            {
                for (int i = 0; i < cellArea.getRc(); i++) {
                    for (int i1 = 0; i1 < cellArea.getCc(); i1++) {
                        int row = cellArea.getR() + i;
                        int col = cellArea.getC() + i1;
                        Iterator<Map.Entry<String, Set<CellHyperLinkPOJO>>> iterator = cellHyperLinkMap.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, Set<CellHyperLinkPOJO>> next = iterator.next();
                            if (CollectionUtils.isNotEmpty(next.getValue())) {
                                Optional<CellHyperLinkPOJO> first = next.getValue().stream().filter(in -> ((in.getR() + dataPoint.y == row) && (in.getC() + dataPoint.x == col))).findFirst();
                                if (first.isPresent()) {
                                    String key1 = next.getKey();
                                    if (key == null) {
                                        key = key1;
                                        same = true;

                                        break;
                                    }
                                    // A match with the current key only ends the scan of the map
                                    // for that cell; unlinked cells do not affect the result.
                                    if (key != null && key.equals(key1)) {

                                        break;
                                    }
                                    if (key != null && !key.equals(key1)) {
                                        same = false;
                                        break tag;
                                    }
                                }
                            }
                        }
                    }
                }
            }


            //最终判断是不是同一个
            if (same && key != null) {
                String[] split = key.split("]");
                if (split.length == 2) {
                    String[] tempInfo = split[0].split(" ");
                    if (tempInfo.length < 2) {
                        return null;
                    }
                    String templateNumber = tempInfo[0];
                    String replace = templateNumber.replace("[", "");
                    QFilter qFilter = new QFilter("number", "=", replace);
                    qFilter.and(new QFilter("model", "=", getTemplateModel().getModelId()));
                    DynamicObject dynamicObject1 = BusinessDataServiceHelper.loadSingle("eb_templateentity", "id", new QFilter[]{qFilter});
                    if (dynamicObject1 != null) {
                        return dynamicObject1.getLong("id");
                    }

                }
            }

        }
        return null;
    }

    /**
     * Asks for confirmation; the clearing runs in confirmCallBack under
     * "clearTemplateHyperLinkConfirm".
     */
    public void clearTemplateHyperLink(Object param) {
        this.getView().showConfirm(ResManager.loadKDString("是否清除单元格所选超链接设置？", "FixTemplateProcess_52", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("clearTemplateHyperLinkConfirm", this));
    }

    /**
     * Opens the template linked at the selection. Outside areas exactly one overlapping link is
     * required. Inside an area the top-left cell's key is split on spaces and its first word,
     * without "[", is looked up. A missing template shows a tip, and no link at all shows another.
     */
    public void openHyperLinkTemplate(Object param) {
        //根据当前的单元格选择对应的模板，打开指定的模板。

        if (param == null || getSpreadSelector() == null || getSpreadSelector().getRect() == null) {
            return;
        }
        List<IMultiAreaSetting> areaSettings = FixTemplateProcessHelper.getListOverlapAreaRange(getSpreadSelector().getRect(), getTemplateModel().getAreaRanges());
        if (areaSettings == null || areaSettings.size() == 0) {  //域区外
            List<String> curRactHyperLink = getCurRactHyperLink(getSpreadSelector(), getTemplateModel().getOutAreaHyperLink());
            if (CollectionUtils.isNotEmpty(curRactHyperLink) && curRactHyperLink.size() == 1) {
                Map<String, String> map = getTemplateModel().getOutAreaHyperLink().get(curRactHyperLink.get(0));
                QFilter qFilter = new QFilter("number", "=", map.getOrDefault("number", ""));
                qFilter.and(new QFilter("model", "=", getModelId()));
                DynamicObject dynamicObject1 = BusinessDataServiceHelper.loadSingle("eb_templateentity", "id", new QFilter[]{qFilter});
                if (dynamicObject1 != null) {
                    kd.epm.eb.formplugin.template.helper.TemplateHelper.handleOpenTemplateProcess(dynamicObject1, getView(), this);
                } else {
                    getView().showTipNotification(ResManager.loadKDString("当前设置模板已删除", "FixTemplateProcess_54", "epm-eb-formplugin", new Object[0]));
                }
            }
            return;
        }
        IMultiAreaSetting areaSetting = areaSettings.get(0);

        SpreadSelector selector = getSpreadSelector();
        Map<String, Set<CellHyperLinkPOJO>> cellHyperLinkInfo = areaSetting.getCellHyperLinkMap();
        Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaSetting.getAreaRange(), areaSetting.getStartPosition());
        boolean isOpen = false;
        if (cellHyperLinkInfo != null && cellHyperLinkInfo.size() > 0) {
            int startRow = selector.getStartRow();
            int startCol = selector.getStartCol();
            for (Map.Entry<String, Set<CellHyperLinkPOJO>> entry : cellHyperLinkInfo.entrySet()) {
                if (CollectionUtils.isNotEmpty(entry.getValue())) {
                    Optional<CellHyperLinkPOJO> first = entry.getValue().stream().filter(in -> ((in.getR() + dataPoint.y == startRow) && (in.getC() + dataPoint.x == startCol))).findFirst();
                    if (first.isPresent()) {
                        String key = entry.getKey();
                        String[] split = key.split(" ");
                        if (split.length >= 2) {
                            QFilter qFilter = new QFilter("number", "=", split[0].replace("[", ""));
                            qFilter.and(new QFilter("model", "=", getModelId()));
                            DynamicObject dynamicObject1 = BusinessDataServiceHelper.loadSingle("eb_templateentity", "id", new QFilter[]{qFilter});
                            if (dynamicObject1 != null) {
                                isOpen = true;
                                kd.epm.eb.formplugin.template.helper.TemplateHelper.handleOpenTemplateProcess(dynamicObject1, getView(), this);

                            } else {
                                isOpen = true;
                                getView().showTipNotification(ResManager.loadKDString("当前设置模板已删除", "FixTemplateProcess_54", "epm-eb-formplugin", new Object[0]));
                            }
                            break;
                        }
                    }
                }

            }
        }
        if (!isOpen) {
            getView().showTipNotification(ResManager.loadKDString("当前单元格未设置模板超链接。", "FixTemplateProcess_55", "epm-eb-formplugin", new Object[0]));

        }


    }

    /**
     * 多语言设置
     *
     * @param param
     */
    public void multiLanguageInit(Object param) {
        // Delegates multi-language setup to the helper with the current model.
        TemplateMultiLangHelper templateMultiLangHelper = new TemplateMultiLangHelper(getModelId(), getTemplateModel(), this.getView());
        templateMultiLangHelper.multiLanguageInit(param);
    }

    /**
     * 单元格多语言设置
     *
     * @param param
     */
    public void multiLangInfo(Object param) {
        // Opens the cell language form for the selection's start cell; unsaved templates and
        // missing selections are ignored.
        if (param == null || getSpreadSelector() == null || getSpreadSelector().getRect() == null) {
            return;
        }
        Long templateId = getTemplateModel().getTemplateBaseInfo().getId();
        if (IDUtils.isNull(templateId)) {
            return;
        }
        SpreadSelector selector = getSpreadSelector();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_template_multilan_cell");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("model", getModelId());
        showParameter.setCustomParam("templateId", templateId);
        showParameter.setCustomParam("cell", selector.getStartPosition());
        getView().showForm(showParameter);
    }

}
