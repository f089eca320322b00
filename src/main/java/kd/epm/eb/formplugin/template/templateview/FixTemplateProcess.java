package kd.epm.eb.formplugin.template.templateview;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.business.template.TemplateUtils;
import kd.epm.eb.business.template.lang.TemplateMultiLangService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebBusiness.template.multilang.helper.TemplateFormulaSettingHelper;
import kd.epm.eb.ebBusiness.template.multilang.helper.TemplateTitleHelper;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubController;
import kd.epm.eb.formplugin.template.service.FixReportFloatRowSeqService;
import kd.epm.eb.formplugin.template.service.FixReportTotalTitleService;
import kd.epm.eb.formplugin.template.templateview.lang.TemplateMultiLangHelper;
import kd.epm.eb.formplugin.utils.FormPluginTipUtils;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.AbstractESheet;

import org.apache.commons.collections4.CollectionUtils;

public class FixTemplateProcess extends AbstractSpreadPlugin implements  ITemplateModelSupport,
        BeforeF7SelectListener, EbMembPerm, BgmdMainSubController, ISpreadRightClickSupport {

    private static final String TOOLBARAP = "toolbarap";
    private static final String EB_FIXTEMPLATEAREASETTING = "eb_fixtemplateareasetting";
    private static final String EB_FIXTEMPLATEDIMSETTING = "eb_fixtemplatedimsetting";
    private static final String EB_FIXTEMPLATEPREVIEW = "eb_fixtemplatepreview";
    private static final String EB_BATCHDIMEMSETTING = "eb_batchdimemsetting";
    private static final String EB_FLOATSETTING = "eb_floatsetting";
    private static final String EB_MOBREPORTSETTING = "eb_mobreportsetting";
    private static final String EB_METRICCELLSTYLE = "eb_metriccellstyle";
    private static final String EB_FIXTEMPLATE_TITLE = "eb_fixtemplate_title";
    private ITemplateModel templateModel = null;
    private static final String TEMPLATEBASEINFOCLOSECALLBACK_EB = "templatebaseinfoclosecallback_eb";
    private static final String ISDATACHANGED = "isdatachanged";
    private static final String ISEDIT = "edit";
    private static final String ISSETAREA = "issetarea";
    private List<IDimension> allDims;
    private static final String COLUMNCOUNT = "columnCount";
    private static final String ROWCOUNT = "rowCount";
    private static final String SPREADF7_DIMENSION = "cache_spreadf7_dimension";
    private static final List<String> symbol = new ArrayList<>(Arrays.asList("+", "-"));
    private static final String DIMMEMBER_DEFAULTSHOWTYPE = "defaultshowsetting";
    private String actionType;

    private ISpreadContainer cacheSpreadContainer;

    private Map<String, Map<String, Object>> floatStyle = new HashMap<>(10);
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
        super.afterCreateNewData(e);

        // 加载模板信息并显示
        Long templateid = getTemplateModel().getTemplateBaseInfo().getId();
        // A null or zero id marks a template that has never been saved, so an empty one-sheet book
        // is built instead of loading stored content.
        if (templateid == null || templateid == 0) {
            IEBook book = new EBook(new String[]{"Sheet1"});
            getspreadContainer().rebuildSpreadDoNotRecalculateAfterLoad(book.getEmptyJson());
            // Counts are cached as strings under columnCount and rowCount because the page cache
            // holds only strings.
            getPageCache().put(COLUMNCOUNT, String.valueOf(AbstractESheet.getDefaultMaxCol()));
            getPageCache().put(ROWCOUNT, String.valueOf(AbstractESheet.getDefaultMaxRow()));
        } else {
            // The ERP flag is cached as "1" or "0" for later requests; when set, every editing
            // button is disabled and only a tip is shown, so the template stays viewable but not
            // editable.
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
            // The key is written only when a value exists, so an absent exclusiveDim entry means
            // no exclusive dimension is set.
            if (StringUtils.isNotEmpty(exclusiveDim)) {
                getPageCache().put("exclusiveDim", exclusiveDim);
            }
            rebuildSpreadView();
            getPageCache().put("edit", "1");
            lockReport();
            // 先手动设置单元格显示样式
            setSpreadShowType(getTemplateModel().getTemplateBaseInfo().getDimMemDefaultDisplayType());
            // 先删除无效的维度视图，再更新视图
            FixTemplateProcessHelper.removeInvalidDimensionViews(getTemplateModel());
            StringBuilder stringBuilder = FixTemplateProcessHelper.updateView(getTemplateModel(), getModelCacheHelper());
            // A non-empty builder means some member views could not be resolved; the formula map,
            // titles and cached model are then left unchanged, and the collected messages are
            // shown with the prompt appended.
            if(StringUtils.isNotEmpty(stringBuilder.toString())){
                String string = ResManager.loadKDString("所选成员视图信息异常，请修改模板重新发布或保存。", "FixTemplateProcess_16", "epm-eb-formplugin");
                getView().showErrorNotification(stringBuilder.append(string).toString());
            }else {
                TemplateFormulaSettingHelper.updateTemplateFormulaMap(getTemplateModel(), getPageCache());
                TemplateTitleHelper.updateTemplateTitle(getTemplateModel(), getPageCache());
                cacheTemplateModel();
            }
            resetDimPropertyName();
            buildSpreadRowColDimension(getSpreadShowType(), true);
            // 缓存浮动标题信息
            FixReportTotalTitleService.cacheFloatTitleInfo(templateid, getModelId(), getPageCache());
            // 缓存浮动行序号信息
            FixReportFloatRowSeqService.cacheFloatRowSeqInfo(templateid, getModelId(), getPageCache());
        }

        rebuildPageView();
        refreshBtnUnitStyle();

        // 按钮显示控制
        hideToolbarAndContextMenuItems();

        // A published template hides the save button, so only publish remains.
        if (checkTemplateIsPublish()) {
            getView().setVisible(false, "btn_save");
        }
        getView().setVisible(false, "btn_dataunit");

        // Row/column dimensions and members are stored Base64-serialized so later requests on this
        // page can rebuild them without querying again.
        getView().getPageCache().put("rowcoldims", SerializationUtils.serializeToBase64(getTemplateModel().getRowcolDims()));
        getView().getPageCache().put("members", SerializationUtils.serializeToBase64(dealWithMember()));

        initDimPropertyData();
        getView().setVisible(false, "spread_cache");
        // The report section button is shown only when the form is not the new form.
        getView().setVisible(!isNewEbForm(),"btn_rptsection");
        initMultiLang(true);
    }

    //region 多语言初始化
    private void initMultiLang(boolean refreshStyle) {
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
        super.itemClick(evt);

        // The finally block runs on every exit path, including the early return of the
        // multi-language branch and each return inside the switch, so endSpreadProxy is always
        // called once per click.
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
                    if (hasMutexPageOpen(EB_FIXTEMPLATEAREASETTING)) return;//防止重复打开
                    if(getSpreadSelector() == null){
                        getView().showErrorNotification(ResManager.loadKDString("请选择要设置的区域。", "FixTemplateProcess_33", "epm-eb-formplugin"));
                        return;
                    }
                    // A selection that overlaps existing areas opens the first overlapping area
                    // for editing; otherwise a new area is being defined.
                    List<IMultiAreaSetting> areaSetting = FixTemplateProcessHelper.getListOverlapAreaRange(
                            getSpreadSelector().getRect(), getTemplateModel().getAreaRanges());
                    if(areaSetting != null && areaSetting.size() > 0){
                        // The spread JSON is requested with the callback key before the form
                        // opens.
                        getspreadContainer().getSpreadJson("showAreaSettingFormSpread");
                        showAreaSettingForm(areaSetting.get(0));
                    }else{
                        // With two or more existing areas, adding the selection must keep the same
                        // layout (horizontal, vertical or non-crossing) as the existing areas.
                        // With zero or one area no layout check is made.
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
                    // With no selection the click does nothing and shows no message.
                    if(getSpreadSelector() == null){
                        return;
                    }
                    List<IMultiAreaSetting> areas = FixTemplateProcessHelper.getListOverlapAreaRange(
                            getSpreadSelector().getRect(), getTemplateModel().getAreaRanges());
                    if(areas != null && areas.size() > 0){
                        // The prompt lists every overlapping range joined by commas, for example
                        // "A1:C5,E1:F5"; deleteCharAt drops the trailing comma, and the list is
                        // never empty here. The deletion itself happens in the
                        // btn_deletearea_callback handler after the user confirms; with no
                        // overlap, no prompt is shown.
                        StringBuilder sb = new StringBuilder(ResManager.loadKDString("确认删除数据区域", "FixTemplateProcess_34", "epm-eb-formplugin"));
                        for(IMultiAreaSetting area : areas){
                            sb.append(area.getAreaRange()).append(",");
                        }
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
                    String itemKeyString = itemKey;
                    if ("btn_shownumber".equals(itemKeyString)) {
                        showType = MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex();
                    } else if ("btn_closenumber".equals(itemKeyString)) {
                        showType = MemberDisplayTypeEnum.NAME.getIndex();
                    } else if ("btn_showonlynumber".equals(itemKeyString)) {
                        showType = MemberDisplayTypeEnum.NUMBER.getIndex();
                    } else if ("btn_showsimname".equals(itemKeyString)) {
                        showType = MemberDisplayTypeEnum.SIMPLENAME.getIndex();
                    } else if ("show_dimnumbername".equals(itemKeyString)) {
                        showType = MemberDisplayTypeEnum.NUMBERANDNAME.getIndex();
                    }else if ("btn_shownumsimname".equals(itemKeyString)){
                        showType = MemberDisplayTypeEnum.NUMBERSIMNAME.getIndex();
                    }else if ("btn_showsimnamenum".equals(itemKeyString)){
                        showType = MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex();
                    } else {
                        showType = 1;
                    }
                    // The display type is stored first, then the row and column labels are rebuilt
                    // with it, then the property names are reset to match.
                    setSpreadShowType(showType);
                    buildSpreadRowColDimension(showType, true);
                    resetDimPropertyName();
                    getView().showSuccessNotification(ResManager.loadKDString("切换成功。", "FixTemplateProcess_36", "epm-eb-formplugin"));
                    return;
                case "btn_refreshname":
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
                    // This uses the area-setting mutex key, so the float setting form and the area
                    // setting form cannot be open at the same time.
                    if (hasMutexPageOpen(EB_FIXTEMPLATEAREASETTING)) return;//防止重复打开
                    showFloatSettingForm();
                    return;
                case "btn_save":
                    // A true result from checkRangeRule means validation failed and the save
                    // stops.
                    if(checkRangeRule())
                        return;
                    checkPropertyExist();
                    canDoOperation("btn_save");
                    Set<Long> save = new HashSet<>(2);
                    save.add(getTemplateModel().getTemplateBaseInfo().getId());
                    updateSubSign("btn_save", getTemplateModel().getTemplateBaseInfo().getNumber(), save);
                    // Setting template_publish to "false" marks this as a plain save before
                    // actionSave runs.
                    getPageCache().put("template_publish", "false");
                    actionSave();
                    return;
                case "btn_publish":
                    log.error("disable btn_plulish");
                    // The publish button is disabled right away to block repeated clicks, and each
                    // failed check below enables it again before returning.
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
                    checkAreaHasEmptyInfo();
                    checkPropertyExist();
                    // When filter dimensions cover both rows and columns, publishing pauses for
                    // confirmation and resumes from the publish_filter_dim_check callback;
                    // otherwise it goes on directly.
                    boolean filterDimContain = checkFilterDimContainRowAndCol();
                    if(filterDimContain){
                        getView().showConfirm(ResManager.loadKDString("筛选维度同时包含了列维度和行维度，筛选数据采用整行或列隐藏的形式，可能会影响数据完整性，建议仅使用行维或列维筛选。","FixTemplateProcess_56",
                                        "epm-eb-formplugin"), MessageBoxOptions.OKCancel,new ConfirmCallBackListener("publish_filter_dim_check"));
                        return;
                    }
                    afterPublishFilterDimCheck();
                    return;
                case "btn_preview":
                    checkAreaHasEmptyInfo();
                    // Empty-area checks run first, then the spread JSON is requested with the
                    // showPreviewForm callback key.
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
                    AnalyseReportUtil.getInstance().openRptSectionForm4BgTemp(getTemplateModel(),getView());
                    return;
                default:
                    // Any key not listed above is passed to changebtnUnit.
                    changebtnUnit(itemKey);
                    return;
            }
        }finally {
            //switch里有return，这里保证最后调用
            this.endSpreadProxy();
        }

    }

}
