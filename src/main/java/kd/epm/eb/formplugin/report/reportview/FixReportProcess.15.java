package kd.epm.eb.formplugin.report.reportview;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.ebcommon.common.TotalRowTitleFormtEnum;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.RightPanelEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportSortDiminfoDto;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.DisplayUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.command.PeriodDistributionCommand2;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.formplugin.utils.ReportAdjustUtils;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.DimPropertyHelper;
import kd.epm.eb.spread.utils.ReportHelper;
import org.apache.commons.collections4.CollectionUtils;

public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport,ApproveBillEditSupport, IRptMutexSupport {


    protected ITemplateModel templateModel = null;
    private Log logger = LogFactory.getLog(FixReportProcess.class);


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
                    temp = new FixReportSortDiminfoDto("0", "0", i, (String)dimList.get(i), false);
                    sortDtoList.add(temp);
                }

                Map map;
                // Sort info is kept per area index, so existing entries of other areas are
                // preserved and only this area's entry is replaced.
                if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(sortInfo)) {
                    map = (Map)SerializationUtils.fromJsonString(sortInfo, Map.class);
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

}
