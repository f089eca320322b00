package kd.epm.eb.formplugin.template.templateview;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebBusiness.template.multilang.helper.TemplateTitleHelper;
import kd.epm.eb.ebSpread.util.DataAndJsonTranslator;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubController;
import kd.epm.eb.formplugin.utils.FixReportDynamicTitleUtils;
import kd.epm.eb.formplugin.utils.TemplateCellHyperLinkUpdateUtils;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.FixTemplateDynTitleOpenPojo;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.DimPropertyHelper;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class FixTemplateProcess extends AbstractSpreadPlugin implements ITemplateModelSupport, BeforeF7SelectListener, EbMembPerm, BgmdMainSubController, ISpreadRightClickSupport {

    /**
     * 目前打开编辑器的是新建的(新建时到、打开一个已有的模板)
     */
    private ITemplateModel templateModel = null;

    /**
     * 获取动态标题设置界面弹窗
     */
    public void showDynamicTitleSettingForm(){
        String area = null;
        // 根据spread选区 确认 区域
        if (getSpreadSelector() == null || StringUtils.isEmpty( area = getSpreadSelector().getRect())) {// 未选择区域
            // With no selection, the top-left cell is used. getAreaRangeByArea then decides
            // whether it falls inside a configured area.
            area = "A1:A1";
        }
        IMultiAreaSetting currentArea = getTemplateModel().getAreaRangeByArea(area);
        if(currentArea == null){
            this.getView().showTipNotification(ResManager.loadKDString("请选择一个区域范围。", "FixTemplateProcess_31", "epm-eb-formplugin", new Object[0]));
            return;
        }
        //验证区域是否有动态标题列
        String startPosition = currentArea.getStartPosition();
        // The start position is expected as two parts joined by ":". The second part is the row
        // count reserved for dynamic titles, and anything else returns silently.
        String[] split = startPosition.split(":");
        if(split.length != 2){//一般不会发生
            return;
        }
        String rowPosition = split[1];
        // A reserved row count of "0" means the area has no dynamic title row, so the popup is not
        // opened.
        if("0".equals(rowPosition)){//未预留动态标题列行
            this.getView().showTipNotification(ResManager.loadKDString("选中的数据区域没有预留动态标题列行。", "FixTemplateProcess_60", "epm-eb-formplugin", new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_fixtemplate_title");
        // The child page id is the parent page id plus the form id. hasMutexPageOpen finds open
        // popups by the same pattern, so changing it here would hide the popup from that lookup.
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
        // The popup reads its input only from this Base64 custom parameter, so the key and the
        // pojo type must match what the title-setting form deserializes.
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
        // The published template id is collected so updateSubSign can mark the save button for it.
        Set<Long> publish = new HashSet<>(2);
        publish.add(this.getTemplateModel().getTemplateBaseInfo().getId());
        this.updateSubSign("btn_save", getTemplateModel().getTemplateBaseInfo().getNumber(),publish);
        // The publish flag is set in the page cache before actionSave runs, so it is already
        // present during the save.
        this.getPageCache().put("template_publish","true");
        this.actionSave();
    }

    private boolean checkFilterDimContainRowAndCol(){
        ITemplateModel templateModel = this.getTemplateModel();
        // No model, no filter dimensions or no areas means nothing can conflict, so saving is not
        // blocked.
        if(templateModel == null || CollectionUtils.isEmpty(templateModel.getFilterDims()) ||
                CollectionUtils.isEmpty(templateModel.getAreaRanges())){//数据为空，直接可以保存
            return false;
        }
        boolean filterDimContainRowAndCol = false;//过滤维度是否包含行列轴主维|此值为true时，阻断保存
        List<String> filterDims = templateModel.getFilterDims();
        for (IMultiAreaSetting areaRange : templateModel.getAreaRanges()) {
            List<String> rowDims = areaRange.getRowdims();
            List<String> colDims = areaRange.getColdims();
            // Saving is blocked only when the filter dimensions overlap both the row dimensions
            // and the column dimensions of one area. Overlap with only one axis does not count,
            // and neither does an area with either list empty.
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
        ITemplateModel templateModel = this.getTemplateModel();
        if (templateModel == null || CollectionUtils.isEmpty(templateModel.getAreaRanges())) {
            return;
        }
        Long modelId = getModelId();
        // Property items from all areas are gathered first, and existence is checked once for the
        // whole model. Areas without properties are skipped.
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
        String pageId = this.getPageCache().get("mob_pageid");
        IFormView mainPageView = this.getView().getMainView();
        // Without a stored mobile-report page id or a main view, there is nothing to check. A true
        // result means the mobile-report popup is still open and the caller should stop.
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
        // Row/column overlap only matters with two or more areas. Mixing both horizontal and
        // vertical arrangement is rejected.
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
        // Only these four form ids are mutually exclusive. Any other form id returns false without
        // looking up open views.
        if(!"eb_batchdimemsetting".equals(formId)
                && !"eb_fixtemplateareasetting".equals(formId)
                && !"eb_floatsetting".equals(formId)
                && !"eb_mobreportsetting".equals(formId)
        ){
            return false;
        }
        String pageId = this.getView().getPageId();
        // Each open popup is found as a child view keyed by this page id plus its form id. Any one
        // of the four being open blocks opening another of them.
        return this.getView().getView(pageId + "eb_batchdimemsetting") != null
                || this.getView().getView(pageId + "eb_fixtemplateareasetting") != null
                || this.getView().getView(pageId + "eb_floatsetting") != null
                || this.getView().getView(pageId + "eb_mobreportsetting") != null;
    }

    private Map<String,Map<String,String>> getTemplateVars() {
        Map<String,Map<String,String>> returns = new HashMap<>(16);
        // Variable names are loaded only when the quoted members report "1". Otherwise an empty
        // map is passed on.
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
        List<String> longDisplayDimNums = new ArrayList<>(16);
        Map<String,Map<String,String>> varNumberNameMap = getTemplateVars();
        Map<String, List<ECell>> areaCells = getListECellFromAreaRanges(false);
        List<ECell> cells = new LinkedList<>();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        if (areaCells != null) {
            // View ids are cached per dimension and area, for example "Entity_B3", so each view is
            // resolved once per area and not once per cell.
            Map<String, Long> viewIdCache = new HashMap<>(16);
            for (Map.Entry<String, List<ECell>> entry : areaCells.entrySet()) {
                String areaIndex = entry.getKey();
                for (ECell e : entry.getValue()) {
                    if (TemplateHelper.checkPropertyCell(e)) {
                        continue;
                    }
                    // Cells that carry a templateId are left out of the name refresh.
                    if (e.getUserObject("templateId") != null) {
                        continue;
                    }
                    // String.valueOf turns a missing value or name into the text "null".
                    String memNumber = String.valueOf(e.getValue());
                    String memName = String.valueOf(e.getUserObject("name"));
                    if (needRefreshName) {
                        String dimNumber = String.valueOf(e.getUserObject("dimnumber"));
                        Long viewId = viewIdCache.get(dimNumber + "_" + areaIndex);
                        if (viewId == null) {
                            viewId = IDUtils.toLong(DimensionViewServiceHelper.getViewId(this.getTemplateModel().getDimensionView(), dimNumber, areaIndex));
                            viewIdCache.put(dimNumber + "_" + areaIndex, viewId);
                        }
                        // If the member is not found, the stored name is kept and no short name or
                        // display number is written.
                        Member member = modelCacheHelper.getMember(dimNumber, viewId, memNumber);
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
                    setCellValueByDisplayType(memberDisplayType, e, memName, longDisplayDimNums);
                    cells.add(e);
                }
            }
            // All collected cells go to the spread in one batched update after every area is
            // processed.
            this.getspreadContainer().updateCellValue2(cells);
        }

    }

    private void buildSpreadRowColDimension(int memberDisplayType) {
        buildSpreadRowColDimension(memberDisplayType, false);
    }

    private Map<String, List<ECell>> getListECellFromAreaRanges( boolean includeFloatCell) {
        List<IMultiAreaSetting> areaSettings = this.getTemplateModel().getAreaRanges();
        if (areaSettings != null) {
            Map<String, List<ECell>> areaCells = new HashMap<String, List<ECell>>(16);
            areaSettings.forEach((IMultiAreaSetting area) -> {
                List<ECell> eCells = new ArrayList<>(16);
                // Areas are keyed by their start cell, so two areas with the same start share one
                // entry and the later one replaces the earlier.
                areaCells.put(area.getAreaRangeStart(), eCells);

                /*** 以excel设置的startcell开始 ***/
                Point startPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area.getAreaRange(),area.getStartPosition());
                int startCol = startPoint.x,startRow = startPoint.y;
                ISheet sheet = area.getAreaSheet();
                List<ECell> originCells = sheet.packageIntoECells();
                for (ECell cell : originCells) {
                    // Passing true drops float cells and passing false keeps them. Property cells
                    // are always dropped.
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
                    // Cells that carry a templateId keep their own sheet coordinates instead of
                    // the shifted ones.
                    if(cell.getUserObject("templateId") != null){
                        c.setRowAndCol(cell.getRow(), cell.getCol());
                    }
                    eCells.add(c);
                }
            });
            return areaCells;
        }
        // Null here, and not an empty map, when the model has no area list. Callers must check for
        // it.
        return null;
    }


    /**
     * 保存模板区域设置
     */
    private void actionSave() {
        //保存前，更新动态标题行中的值
        if(!checkMember()){
            ITemplateModel templateModel = getTemplateModel();
            List<IMultiAreaSetting> areaSettings = templateModel.getAreaRanges();
            for (IMultiAreaSetting areaSetting : areaSettings) {
                String areaRangeStart = areaSetting.getAreaRangeStart();
                // Dynamic title cells are positioned from the area's start cell, so that start
                // cell is converted to a point first.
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
        // Publishing is re-enabled and the row/column dimensions and members are cached whether or
        // not the dynamic title refresh above ran.
        getView().getPageCache().put("rowcoldims", SerializationUtils.serializeToBase64(getTemplateModel().getRowcolDims()));
        getView().getPageCache().put("members", SerializationUtils.serializeToBase64(dealWithMember()));
    }

    /**
     * 保存调用
     */
    public void saveSpreadJson(Object param) {
        if (getTemplateModel() != null) {
            if (param instanceof Map) {
                // Concatenating with "" turns a missing "data" entry into the text "null" rather
                // than null.
                String spreadserial = ((Map) param).get("data") + "";
                JSONObject spreadJson = DataAndJsonTranslator.fromSpreadJson( spreadserial);
                Pair<List<Integer[]>, List<Integer[]>> lockedAndWordWrapPair = DataAndJsonTranslator.getLockedAndWordWrapPair(spreadJson);
                JSONObject dataTable = DataAndJsonTranslator.getDataTable(spreadJson, "Sheet1");
                // Locked and word-wrap cells are applied only when the spread JSON yields them.
                if (lockedAndWordWrapPair != null) {
                    FixTemplateProcessHelper.applyLockedCells(lockedAndWordWrapPair.getLeft(),lockedAndWordWrapPair.getRight(), getTemplateModel());
                }
                // The serialized spread is stored on the model before the cell info update and the
                // save, so both work on the current content.
                getTemplateModel().setSpreadSerilal(spreadserial);
                updateCellInfo(spreadJson, dataTable, true);
                saveTemplateModel(spreadJson);
                // 更新-设置互斥维度标识
                saveSetExclusive();
                // Marks the page as edited after a successful save path.
                getPageCache().put("edit", "1");
            }
        }
    }

    private void saveSetExclusive() {
        String exclusiveDim = getPageCache().get("exclusiveDim");
        // An empty exclusive dimension deletes the record for this model and template. Otherwise
        // at most one record per model and template is updated or created.
        if(StringUtils.isNotEmpty(exclusiveDim)){
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_setexclusive", new QFilter("model", "=", this.getModelId())
                    .and("template", "=", getTemplateModel().getTemplateBaseInfo().getId()).toArray());

            Dimension dimension = this.getModelCacheHelper().getDimension(exclusiveDim);
            // An unknown dimension stops here, leaving any existing record unchanged.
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
     * This is the repair entry point. It takes the same "data" map as saving but runs the non-save
     * path.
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
        if (getTemplateModel() != null) {
            ITemplateModel templateModel = getTemplateModel();
            TemplateCellHyperLinkUpdateUtils.removeRepeatCellInfo(spreadJson, dataTable, templateModel);
            // Outside a save, the repaired model is written straight to the template entity's data
            // field and the cached model is refreshed.
            if (!isSave) {
                DynamicObject t = BusinessDataServiceHelper.loadSingle("eb_templateentity",
                        "data", new QFilter[]{new QFilter("id", "=", getTemplateModel().getTemplateBaseInfo().getId())});
                // If no template entity row exists, nothing is written, but the cache is still
                // refreshed and success is shown.
                if (t != null) {
                    t.set("data", FixtemplateSerializerUtil.toJson(ensureAllDims(templateModel)));
                    SaveServiceHelper.save(new DynamicObject[]{t});
                }
                cacheTemplateModel();
                this.getView().showSuccessNotification(ResManager.loadKDString("修复成功", "FixTemplateProcess_63", "epm-eb-formplugin", new Object[0]));

            }
        }
    }

}
