package kd.epm.eb.formplugin.template.templateview;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.ebSpread.util.DataAndJsonTranslator;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubController;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.afix.multisetting.CellHyperLinkPOJO;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;

/**
 * 固定报表模板
 */
public class FixTemplateProcess extends AbstractSpreadPlugin implements ITemplateModelSupport,
        BeforeF7SelectListener, EbMembPerm, BgmdMainSubController, ISpreadRightClickSupport {

    private Map<String, Map<String, Object>> floatStyle = new HashMap<>(10);

    /**
     * 获取浮动的style
     */
    public void getFloatStyle(Object params) {
        // Cleared so styles from an earlier call are not applied again. If params is not a
        // HashMap, the update below still runs with an empty map.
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
                        // xy2Pos takes the column before the row. r and c must be Integer: a
                        // missing one fails on unboxing, and another type fails the cast.
                        String cell = ExcelUtils.xy2Pos((Integer) c, (Integer) r);
                        if (style instanceof HashMap) {
                            // The map is stored before the border keys are added. Later puts still
                            // reach floatStyle because it is the same object.
                            Map<String, Object> cellStyleMap = new HashMap<>(3);
                            Object backColor = ((HashMap) style).get("backColor");

                            cellStyleMap.put("backColor", backColor);

                            floatStyle.put(cell, cellStyleMap);

                            Object borderLeft = ((HashMap) style).get("borderLeft");
                            Object borderTop = ((HashMap) style).get("borderTop");
                            Object borderRight = ((HashMap) style).get("borderRight");
                            Object borderBottom = ((HashMap) style).get("borderBottom");

                            // Only the first border side present is recorded, checked in the order
                            // left, top, right, bottom.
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

        ISpreadContainer _spreadContainer = null;
        try{
            _spreadContainer = getspreadContainer();
            FixTemplateProcessHelper.updateFloatCellStyle( floatStyle, getTemplateModel(), _spreadContainer, getPageCache().get("areaRangeForFloat"));
        }finally {
            // The proxy is ended even if the style update throws.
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
        // The hyperlink position is relative to the data start, so it is shifted by the area's
        // start point.
        ECell eCellNotAdd = areaSheet.getECellNotAdd(cellHyperLinkPOJO.getR() + dataPoint.y, cellHyperLinkPOJO.getC() + dataPoint.x);

        // 单元格不存在时新建
        if (eCellNotAdd == null) {
            eCellNotAdd = createCell(cellHyperLinkPOJO.getR() + dataPoint.y, cellHyperLinkPOJO.getC() + dataPoint.x, null);
        }


        String key = entry.getKey();
        // The key is split on "]": "Plan]1001" gives name "Plan", template id "1001", and the cell
        // shows "Plan]". A key with no "]", more than one "]", or ending in "]" does not give two
        // parts, so that cell gets no link.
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

    private void handleCellF7ReturnValues(ClosedCallBackEvent closedCallBackEvent) {
        // Return data is normalized to a ListSelectedRowCollection. A single DynamicObject becomes
        // a one-row collection, and a Map is unwrapped from its "result" entry.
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

            String spreadF7Click = getPageCache().get("spreadF7Click");
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(spreadF7Click)){
                selector = (SpreadSelector) ObjectSerialUtil.deSerializedBytes(spreadF7Click);
            }
            ListSelectedRowCollection coll = (ListSelectedRowCollection) result;
            List<IDimensionMember> members = new ArrayList<IDimensionMember>(16);
            int startRow = selector.getStartRow();
            int startCol = selector.getStartCol();
            // An empty selection clears the member and the shown value at the start cell.
            if (coll.size() == 0) {
                updateTemplateModelDimMembers(startRow, startCol, null);
                setSpreadF7CellValue(startRow, startCol, null);
            } else {
                for (int i = 0; i < coll.size(); i++) {
                    ListSelectedRow row = coll.get(i);
                    // The primary key must parse as a long, or this throws NumberFormatException.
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
     * A block of several rows and several columns adds nothing, so only the start cell gets the
     * member. For a single row or column of 4 cells, 3 copies are added, for 4 members. The copies
     * do not carry showNumber.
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
        // An id of 0, or an empty name and number together, clears the member at the cell.
        if (arg.getId() != 0
                && (!StringUtils.isEmpty(arg.getName()) || !StringUtils.isEmpty(arg.getNumber()))) {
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
        // This list always has one element, even when the name is null. It therefore takes the
        // area path below, not the clearing path.
        setSpreadF7CellValue(arg.getR(), arg.getC(), Lists.newArrayList(arg.getName()));
    }

    private void setSpreadF7CellValue(int r, int c, List<Object> values) {
        // An empty or null list clears only the start cell and skips the area lookup.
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
        // A cell outside every area gets no value written.
        if (area == null) {
            return;
        }
        Map<String, List<PropertyObj>> propertyMap = area.getDimPropertys();
        // The range must have the form "A1:D10". The part after the colon gives the last row and
        // column.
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
            // Values that would land past the area's end row or end column are dropped, not
            // written outside the area.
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
        // Cells in a floating area get no lookup list.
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
        // left and right wrap the trimmed input, and a row matches on either name or number.
        qFilters.add(new QFilter("name", "like", args.getLeft() + args.getValue().trim() + args.getRight())
                .or(new QFilter("number", "like", args.getLeft() + args.getValue().trim() + args.getRight())));
        // Dimensions outside NoViewDimNums are searched in eb_viewmember and limited to members of
        // the resolved view.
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
        // 20 rows are returned when no count end is given.
        int top = 20;
        if(kd.bos.dataentity.utils.StringUtils.isNotBlank(args.getCountEnd())){
            top = args.getCountEnd();
        }

        DataSet ds = orm.queryDataSet(this.getClass().getName(), entity, "id,number,name", qFilters.toArray(new QFilter[0]), "number", top);
        // countStart is 1-based, so a start of 1 gives offset 0. top is used both as the query
        // limit and as the page length.
        DynamicObjectCollection queryCollection = orm.toPlainDynamicObjectCollection(ds,args.getCountStart() - 1, top);
        List<Object> arrs = new ArrayList<>(16);
        for (DynamicObject dynamicObject : queryCollection) {
            List<Object> arr = new ArrayList<>(16);
            arr.add(dynamicObject.getString("id"));
            arr.add(dynamicObject.getString("number"));
            arr.add(dynamicObject.getString("name"));
            arrs.add(arr);
        }

        // Variables that match the input are added to the same result list.
        TemplateVarUtil.addVar2FixLookUp("isNeedVar", getModelId(), dimension, args.getValue().trim(), arrs);

        ECell eCell = new ECell();
        eCell.setRowAndCol(args.getR(), args.getC());
        getspreadContainer().setLookupData(eCell, arrs);
    }

    /**
     * 重新渲染 spread
     */
    protected void rebuildSpreadView() {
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

    private String getSpreadSerialFromDb(){
        QFilter qFilter = new QFilter("id", "=", getTemplateModel().getTemplateBaseInfo().getId());
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "eb_templateentity", "spreadserial", new QFilter[]{qFilter}, null)) {
            // Only the first matching row is read. With no row, null is returned.
            if (dataSet.hasNext()) {
                return dataSet.next().getString("spreadserial");
            }
        }
        return null;
    }

}
