package kd.epm.eb.formplugin.template.templateview;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.quote.utils.QuoteTemplateBuilder;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.report.mob.MobReportHelper;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubController;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.sheet.AbstractESheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ESheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.AttachmentHelper;
import kd.epm.eb.spread.utils.DimPropertyHelper;

public class FixTemplateProcess extends AbstractSpreadPlugin implements ITemplateModelSupport, BeforeF7SelectListener, EbMembPerm, BgmdMainSubController, ISpreadRightClickSupport {


    private   ITemplateModel templateModel = null;
    private IModelCacheHelper modelCacheHelper ;





    /**
     * Builds a new sheet holding each selected cell's dimension members and their display text. It
     * returns an empty sheet when the selector is null or nothing overlaps a template area.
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
            // Only the first overlapping area is read, even when the selection spans several.
            IMultiAreaSetting area=as.get(0);

            ISheet eSheet=area.getAreaSheet();



            List<String>  rowDims = area.getRowdims();
            List<String> colDims = area.getColdims();

            // The range must have the "start:end" form; index 1 is read without a length check.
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
                    // Past the area's end this leaves only the current row, so cidx is not
                    // advanced for the rest of it. ridx still grows, so result positions stay
                    // relative to the selection's top-left.
                    if(_r > maxRowIndexInSheet || _c > maxColIndexInSheet){
                        break;
                    }
                    area.getColdims().size();
                    area.getRowdims().size();

                    HashMap<String,String> memNumbers=new HashMap<String,String>(16);
                    int floatCnt = 0;
                    // Scans left from the column before the cell down to column 0 for
                    // row-dimension members. Because put overwrites, the leftmost header for a
                    // dimension wins over nearer ones.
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


                    // Scans up from the row above the cell to row 0 for column-dimension members;
                    // the topmost header wins. Float cells are not counted here, only in the row
                    // scan.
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

                    // Viewpoint members are put last, so they replace any header member of the
                    // same dimension.
                    if(area.getAreaViewpointmembentry() != null){
                        area.getAreaViewpointmembentry().forEach(e -> {
                            if(e.getDimension() != null && e.getMember() != null) {
                                memNumbers.put(e.getDimension().getNumber() , e.getMember().getNumber());
                            }
                        });
                    }


                    // A cell qualifies once the collected members reach the number of row and
                    // column dimensions minus the float cells passed on the left; viewpoint
                    // members count too. With 4 dimensions and 1 float cell, 3 members are enough.
                    if(memNumbers.size() >= rowColDimSize - floatCnt){// 能获取到数据的单元格信息

                        ECell eCell = sheet.getECell(ridx, cidx);
                        eCell.setFloatCell(floatCnt > 0);
                        eCell.setUserObject("memNumbers", memNumbers);
                        if(eCell.isFloatCell()) {
                            if(area.getFloatInfos() != null) {
                                for (MultiAreaSetting.FloatInfo floatInfo : area.getFloatInfos()) {
                                    // Bounds are inclusive, and the first float info whose row
                                    // span holds _r is used.
                                    if (_r >= floatInfo.getRow_offset() && _r <= floatInfo.getRowEnd_offset()) {
                                        eCell.setUserObject("floatInfo", floatInfo);
                                        eCell.setUserObject("viewIds", viewIds);
                                        break;
                                    }
                                }
                            }
                        }
                        // The display text follows the order of the template's row and column
                        // dimensions, not the order the members were found.
                        eCell.setValue(MobReportHelper.getMemberDisplay(getModelCacheHelper(), orderedDimNumbers, memNumbers, getTemplateModel().getTemplateBaseInfo().getBizModel()));


                    }

                    cidx++;
                }
                ridx++;
            }


        }

        return sheet;

    }

    public IModelCacheHelper getModelCacheHelper()
    {
        return getModelCacheHelper(true);
    }

    /**
     *  获取缓存帮助类
     */
    public IModelCacheHelper getModelCacheHelper(boolean isCreate)
    {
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
        getspreadContainer().lockToolbarItems(getHideToolBarItems(), getShowToolBarItems());
        getspreadContainer().hideContextMenuItems(getHideContextMenuItems(), getShowContextMenuItems());
    }

    private List<ToolBarItemsEnum> getHideToolBarItems(){
        List<ToolBarItemsEnum> list = Lists.newArrayList(
                ToolBarItemsEnum.SWITCHVIEW  //切换视图
                ,ToolBarItemsEnum.UPLOADFILE  //上传附件
        );
        // INSERTROWANDCOL is hidden when any area exists and shown otherwise. This list and the
        // show list are complementary, so exactly one of them holds it.
        if(getTemplateModel().getAreaRanges() != null){
            if(getTemplateModel().getAreaRanges().size()>0) {
                list.add(ToolBarItemsEnum.INSERTROWANDCOL);   //新增行列
            }
        }
        return list;
    }

    private List<ToolBarItemsEnum> getShowToolBarItems() {
        List<ToolBarItemsEnum> list = new ArrayList<>(16);
        if(getTemplateModel().getAreaRanges() == null
                || getTemplateModel().getAreaRanges().size() == 0){
            list.add(ToolBarItemsEnum.INSERTROWANDCOL);
        }
        return list;
    }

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

    private List<ContextMenuItemsEnum> getShowContextMenuItems() {
        List<ContextMenuItemsEnum> list = new ArrayList<>(16);
        list.add(ContextMenuItemsEnum.INSERTROWS);
        list.add(ContextMenuItemsEnum.INSERTCOLUMNS);
        list.add(ContextMenuItemsEnum.DELETEROWS);
        list.add(ContextMenuItemsEnum.DELETECOLUMNS);

        return list;
    }

    private Integer getColumnCount(){
        // The page cache stores the count as text; a non-numeric value makes Integer.valueOf
        // throw. With no entry, the sheet default is used.
        String str = getPageCache().get("columnCount");
        if(str != null){
            return Integer.valueOf(str);
        }
        return AbstractESheet.getDefaultMaxCol();
    }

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
     * Each count is only extended for a positive value. The cached count grows from its current
     * value, or from the default when nothing is cached yet.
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
        // A null model does nothing, and an empty quote list skips the service call.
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
        Long templateid=getTemplateModel().getTemplateBaseInfo().getId();
        // An id of 0 means the template is not saved yet, so there are no stored property sets; a
        // null id would throw here.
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
                // Each area range gets its own key holding the F7 items as JSON. Areas without
                // items get no key.
                getPageCache().put(cacheAreaKey, SerializationUtils.toJsonString(f7items));
            }
        }
    }


    private void saveF7Propertyitems(){
        Long templateid=getTemplateModel().getTemplateBaseInfo().getId();
        if(templateid!=null && templateid.longValue()!=0){
            // Stored property sets for the template are deleted before the new ones are built and
            // saved.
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
        // The save runs in its own new transaction, separate from the delete above.
        try(TXHandle h= TX.requiresNew("epm_FixSaveF7items")) {
            SaveServiceHelper.save(dimPropertySetDys.toArray(new DynamicObject[dimPropertySetDys.size()]));
        }
    }

    private DynamicObject getF7Propertyitem(IMultiAreaSetting areaRange){
        DynamicObject dimPropertySetDy=null;
        if(areaRange.getDimPropertys().size()==0){
            return dimPropertySetDy;
        }
        Long templateid=getTemplateModel().getTemplateBaseInfo().getId();
        List<Long> propertyPks= TemplateHelper.isExistsPropertySetDy(templateid);
        Long modelId=getTemplateModel().getModelId();
        List<Map<String,String>> f7items=TemplateHelper.getF7itemsByPropertyObj(areaRange.getDimPropertys(),modelId);
        // When records exist, only the first one is loaded and updated with this area's items.
        if(propertyPks.size()==0){
            dimPropertySetDy=TemplateHelper.createDimPropertyDy(f7items,templateid,areaRange.getAreaRange(),modelId);
        }
        else {
            dimPropertySetDy= BusinessDataServiceHelper.loadSingle(propertyPks.get(0),"eb_dimproperty");
            dimPropertySetDy=TemplateHelper.modifyDimPropertyDy(f7items,dimPropertySetDy);
        }
        return dimPropertySetDy;
    }

    private String getAreaCacheKey(String area){
        // Example key: "CacheDimPropertySelected_A1:D10" for range A1:D10.
        String cacheAreaKey="CacheDimPropertySelected_"+area;
        return cacheAreaKey;
    }

    private void resetAreaPropertyCache(String oldAreaRange, String newAreaRange){
        // Ranges that differ only in letter case count as the same, so the entry is not moved.
        if(!oldAreaRange.equalsIgnoreCase(newAreaRange)){
            String oldAreaCacheKey= getAreaCacheKey(oldAreaRange);
            String newAreaCacheKey= getAreaCacheKey(newAreaRange);
            this.getPageCache().put(newAreaCacheKey, this.getPageCache().get(oldAreaCacheKey));
            this.getPageCache().remove(oldAreaCacheKey);
        }
    }

    /**
     * Any failure is caught and shown as a tip. Cells already sent to the spread stay updated, but
     * the template model is only re-cached when every area succeeds.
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


    private void openWeaveDescPage() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_weavedescription");
        ITemplateModel templateModel = getTemplateModel();
        BgTemplate bgTemplate = templateModel.getTemplateBaseInfo();

        // The template id is passed only for a saved template (not null and not 0).
        if (bgTemplate.getId() != null && bgTemplate.getId() != 0L) {
            formShowParameter.setCustomParam("templateId", bgTemplate.getId());
        }

        // "weaveDes" is the callback key the close handler matches on.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "weaveDes"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(formShowParameter);
    }



    private void saveWeaveDescAttachment(Long tempId){
        // Nothing is saved for an unsaved template, a missing weave id, or when both the file url
        // and the description are empty.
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


    public void onClickMobReportSetting() {

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_mobreportsetting");
        // The page id is derived from the parent page id, so reopening from the same view gives
        // the same id.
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
        // The template model in the page cache takes precedence over the one passed to this form.
        // With neither, a tip is shown and nothing opens.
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

}
