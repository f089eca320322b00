package kd.epm.eb.formplugin.template.templateview;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.utils.CloseCallBackUtil;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubController;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateMutexServiceHelper;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.CellHyperLinkPOJO;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.ReportHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @ClassName FixTemplateProcess
 * 固定模板操作
 */

public class FixTemplateProcess extends AbstractSpreadPlugin implements ITemplateModelSupport, BeforeF7SelectListener,
        EbMembPerm, BgmdMainSubController, ISpreadRightClickSupport {


    private ITemplateModel templateModel = null;

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The parent list view is reset on every close attempt, including cancelled ones.
        refreshEbTemplateListView();
        // The prompt appears only when changes are flagged and the user has not already confirmed.
        // Closing is cancelled until the confirm callback closes the view again.
        if (getPageCache().get("isClose") == null && isDataChanged()) {
            getView().showConfirm(ResManager.loadKDString("模板内容已改变但未保存，是否退出？", "FixTemplateProcess_41", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("isClose"));
            e.setCancel(true);
        } else {
            unlockReport();
        }
    }

    private boolean isDataChanged() {
        // A missing flag counts as unchanged.
        String ischanged = (String) getPageCache().get("isdatachanged");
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
                // The flag is set before closing, so beforeClosed skips the prompt the second time
                // and unlocks the template.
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
                // The range is cleared first, then cellClick runs again on the emptied selection.
                cellClick(getSpreadSelector());
            }
        }else if ("btn_deletearea_callback".equals(key)){//删除已勾选的数据区域
            if (m.getResult().equals(MessageBoxResult.Yes)){
                String areaRange = getSpreadSelector().getRect();
                List<IMultiAreaSetting> listAreaSetting = FixTemplateProcessHelper.getListOverlapAreaRange(areaRange,getTemplateModel().getAreaRanges());
                Map<String, Long> dimViews = getTemplateModel().getDimemsionViews();
                if(listAreaSetting!=null && dimViews!=null && dimViews.size()>0) {
                    for (IMultiAreaSetting area : listAreaSetting) {
                        Iterator<Map.Entry<String,Long>> it = dimViews.entrySet().iterator();
                        while(it.hasNext()){
                            Map.Entry<String,Long> entry = it.next();
                            // Dimension view keys ending in "_" plus an area's start position
                            // belong to that area, so they are dropped with it.
                            if(entry.getKey().endsWith("_"+area.getAreaRangeStart())){
                                it.remove();
                            }
                        }
                    }
                }
                // The views are pruned before clearAreaSetting, because that call removes the area
                // from the model.
                clearAreaSetting(areaRange);
                hideToolbarAndContextMenuItems();
            }
            // This check runs whatever the answer was, and resets the area flag once no data area
            // is left.
            List<IMultiAreaSetting> areaRanges = getTemplateModel().getAreaRanges();
            if(areaRanges.size()==0){
                setDataArea(false);
            }
        }else if ("clearTemplateHyperLinkConfirm".equals(key)) {
            // Only Cancel aborts; any other result goes on to clear the hyperlinks.
            if(m.getResult().equals(MessageBoxResult.Cancel)) {
                return ;
            }

            List<AreasStyle> areasStyles = new ArrayList<>(16);
            String rect = getSpreadSelector().getRect();
            CellArea e = new CellArea(rect);
            List<ECell> cells = new ArrayList<>(16);

            //数据区域取消
            List<IMultiAreaSetting> areaSettings = FixTemplateProcessHelper.getListOverlapAreaRange(getSpreadSelector().getRect(), getTemplateModel().getAreaRanges());
            // No data area overlaps the selection, so the hyperlinks come from the free cells
            // outside any area.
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
                        // Each hyperlink is removed from the model as soon as its cell is cleared.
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
                // Only the first overlapping area is handled, even when the selection overlaps
                // several.
                IMultiAreaSetting areaSetting = areaSettings.get(0);
                ISheet areaSheet = areaSetting.getAreaSheet();
                if(areaSheet == null){
                    return;
                }
                // Hyperlinks are stored relative to the data start point. A selected row 10 with a
                // data start row of 4 is looked up as row 6.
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
                            // This match relies on how CellHyperLinkPOJO defines equality, since a
                            // fresh object is compared against the stored sets.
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
                        // Cleared positions are collected and removed from every hyperlink set
                        // after the loop, so no set is changed while it is being scanned.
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
            // Cancelling enables the publish button again.
            if(m.getResult().equals(MessageBoxResult.Cancel)){
                this.getView().setEnable(true, new String[]{"btn_publish"});
                return;
            }
            afterPublishFilterDimCheck();
        }else if("confirmDelOrInsCol".equals(key)){ //清除确认后，再确认下是否删除插入行列
            if (m.getResult().equals(MessageBoxResult.Yes)) {
                // The parameters were stored before the prompt and are run again with false. The
                // cache entry is removed whatever the answer.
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
     * For each area overlapping the range, this clears styles and hyperlinks, unlocks cells, and
     * deletes property and inserted rows and columns. Sheet rows and columns are deleted unless
     * another area shares them. The other areas are then repositioned, and the area is removed
     * from the model and the cache. It returns quietly when there is no selector, the range is
     * null or no overlap list is returned.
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
            // Rows come from the column dimensions and columns from the row dimensions, because
            // column dimensions sit in header rows and row dimensions in header columns; member
            // property rows or columns are added to each count.
            int rowCount = area.getColdims().size();
            int colCount = area.getRowdims().size();
            if(propertyMap!=null){
                rowCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, area.getColdims());
                colCount += FixTemplateProcessHelper.getPropertyCount(propertyMap, area.getRowdims());
            }
            //清空样式属性
            CellArea dataCellArea = FixTemplateProcessHelper.getDataCellArea(areaRage, getTemplateModel());
            if(dataCellArea!=null){
                getspreadContainer().clearCellsStyle(Lists.newArrayList(dataCellArea));
            }

            ISheet areaSheet = area.getAreaSheet();
            List<ECell> eCells = new ArrayList<>(16);
            Map<String, Set<CellHyperLinkPOJO>> cellHyperLinkInfo = area.getCellHyperLinkMap();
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
            getspreadContainer().unlockCells(Collections.singletonList(new CellArea(startPoint.y, startPoint.x, endPoint.y - startPoint.y, endPoint.x - startPoint.x)));
            //清空属性行列
            CellArea cellArea = new CellArea(startPoint.y, startPoint.x, endPoint.y - startPoint.y+1, endPoint.x - startPoint.x+1);
            // Property columns go first, counted from the data start column.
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
            // Other areas are repositioned only when rows or columns were actually deleted, so
            // their stored ranges follow the shifted sheet.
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
        List<String> allDimNumbers = this.getAllDims().stream().map(e -> e.getNumber()).collect(Collectors.toList());
        if (iTemplateModel != null) {
            iTemplateModel.getHidedimentry().removeIf(e -> !allDimNumbers.contains(e.getDimension().getNumber()));
        }
        return iTemplateModel;
    }

    /**
     * The model is built once from the page cache, falling back to the show parameter; an empty
     * value gives a new FixTemplateModel. Base info is reloaded whenever it is missing or its id
     * or model id is zero.
     */
    @Override
    public ITemplateModel getTemplateModel() {
        if (this.templateModel != null) {
            //没有基本信息
            if (templateModel.getTemplateBaseInfo() == null ||
                    templateModel.getTemplateBaseInfo().getId() == 0l ||
                    templateModel.getTemplateBaseInfo().getModelID() == 0l) {
                String templateinfo = (String) getPageCache().get("bgtemplate_info");
                if (StringUtils.isEmpty(templateinfo)) {
                    templateinfo = (String) this.getView().getFormShowParameter().getCustomParam("bgtemplate_info");
                }
                if (StringUtils.isNotEmpty(templateinfo)) {
                    templateModel.setTemplateBaseInfo((BgTemplate) ObjectSerialUtil.deSerializedBytes(templateinfo));
                }
            }
            return this.templateModel;
        } else {
            String template = (String) getPageCache().get("TemplateModel");
            if (StringUtils.isEmpty(template)) {
                template = (String) this.getView().getFormShowParameter().getCustomParam("TemplateModel");
            }

            if (StringUtils.isEmpty(template)) {
                this.templateModel = new FixTemplateModel();
            } else {
                this.templateModel = FixtemplateSerializerUtil.read(template);
            }
            String templateinfo = (String) getPageCache().get("bgtemplate_info");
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
     * This always builds a fresh copy from the cache and never touches the held model.
     */
    public ITemplateModel getCacheTemplateModel() {
        String template = (String) getPageCache().get("TemplateModel");
        if (StringUtils.isEmpty(template)) {
            template = (String) this.getView().getFormShowParameter().getCustomParam("TemplateModel");
        }
        ITemplateModel templateModel = null;
        if (StringUtils.isEmpty(template)) {
            templateModel = new FixTemplateModel();
        } else {
            templateModel = FixtemplateSerializerUtil.read(template);
        }
        String templateinfo = (String) getPageCache().get("bgtemplate_info");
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

    /**
     * Nothing is written until the model has been loaded. Base info is written only when asked
     * for.
     */
    @Override
    public void cacheTemplateModel(boolean isCacheBaseInfo) {
        if (templateModel != null) {
            getPageCache().put("TemplateModel", FixtemplateSerializerUtil.toJson(templateModel));
            if (isCacheBaseInfo) {
                getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateModel.getTemplateBaseInfo()));
            }
        }
    }

    /**
     * Hidden, viewpoint and page dimensions only get an id or name filled in when theirs is blank.
     * Values already set are never overwritten.
     */
    private ITemplateModel getTemplateModelFullInfo() {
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

    /**
     * Views whose entity id contains "examine" are never locked, and neither are templates without
     * an id (null or 0).
     */
    private void lockReport() {
        if (this.getView().getEntityId().contains("examine")) {
            return;
        }
        Long templateid = this.getTemplateModel().getTemplateBaseInfo().getId();
        if (templateid == null || templateid == 0l) {
            return;//新增状态不锁定
        }
        TemplateMutexServiceHelper.lock(this.getTemplateModel().getTemplateBaseInfo().getId(), this.getTemplateModel().getModelId());
    }

    /**
     * Unlocking skips only templates without an id. It has no "examine" check.
     */
    private void unlockReport() {
        Long templateid = this.getTemplateModel().getTemplateBaseInfo().getId();
        if (templateid == null || templateid == 0l) {
            return;//新增状态不锁定
        }
        TemplateMutexServiceHelper.unlock(templateid, this.getTemplateModel().getModelId());
    }

    private void refreshEbTemplateListView() {
        CloseCallBackUtil.reSetParentView(this.getView(), (String)this.getView().getFormShowParameter().getCustomParam("parentpageid"));
    }

    /**
     * @description 刷新数据单位按钮样式
     */
    protected void refreshBtnUnitStyle() {
        // The data unit must parse as an integer after trimming.
        ReportHelper.refreshBtnUnitStyle(Integer.parseInt(getDataUnit()),this.getView(),"btn_dataunit");
    }

    protected String getDataUnit() {
// CHECKSTYLE:OFF
        return this.getTemplateModel().getTemplateBaseInfo().getDataunit().trim();
// CHECKSTYLE:ON
    }
}
