package kd.epm.eb.formplugin.report.reportview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.template.templateview.FixTemplateProcessHelper;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.model.ReportMemberModel;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.AttachmentHelper;
import kd.epm.eb.spread.utils.DimPropertyHelper;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener,ITemplateModelSupport, ApproveBillEditSupport, IRptMutexSupport {

    /**
     * Builds the member sets for the rows in viewArea, one leaf map and one total map per area,
     * plus the row and column member-number tuples. Returns null when there is no spread manager,
     * no areas, or no area yields a complete map.
     */
    public ReportMemberModel getAllDimensionMembers(OlapQuerySync.ViewArea viewArea){
        FixSpreadManager fixSpreadManager = (FixSpreadManager) getSpreadManager();
        List<MultiAreaManager> multiAreaManagers;
        if (fixSpreadManager == null || (multiAreaManagers = fixSpreadManager.getMultiAreaManager()) == null) {
            return null;
        }
        //返回rangemembernumberset集合,每个sheet一个map
        List<Map<String, Set<CellDimMember>>> membersWithinView = new ArrayList<>(16);
        List<Map<String, List<String[]>>> rowMemberRelList = new ArrayList<>(16);
        Map<String, List<String[]>> colMemberRelMap = new HashMap<>(16);

        for (MultiAreaManager multiAreaManager : multiAreaManagers) {
            //每个sheet一个map,key为维度number,value为member集合
            String areaIndex = multiAreaManager.getAreaIndex();
            List<String> row_dimnums = multiAreaManager.getRowpartitionDims();
            List<String> col_dimnums = multiAreaManager.getColpartitionDims();
            List<List<CellDimMember>> rowPartitionDimMems = multiAreaManager.getRowpartitionDimMems();
            Map<String, Integer> rowDimPosMap = DimPropertyHelper.getDimPosMap(multiAreaManager.getRowHeaders());
            Map<String, Integer> colDimPosMap = DimPropertyHelper.getDimPosMap(multiAreaManager.getColHeaders());

            List<Set<CellDimMember>> leafRowDimMems = new ArrayList<>(16);
            List<Set<CellDimMember>> totalRowDimMems = new ArrayList<>(16);
            row_dimnums.forEach(e -> leafRowDimMems.add(new HashSet(16)));
            row_dimnums.forEach(e -> totalRowDimMems.add(new HashSet(16)));

            Map<String,Set<CellDimMember>> leafMemberWithinView = new HashMap<>(16);
            Map<String, List<String[]>> leafRowMemberRelMap = new HashMap<>(16);
            Map<String,Set<CellDimMember>> totalMemberWithinView = new HashMap<>(16);
            Map<String, List<String[]>> totalRowMemberRelMap = new HashMap<>(16);

            List<String[]> leafRowMemberRelList = leafRowMemberRelMap.computeIfAbsent(areaIndex, k -> new ArrayList<>(1000));
            List<String[]> totalRowMemberRelList = totalRowMemberRelMap.computeIfAbsent(areaIndex, k -> new ArrayList<>(1000));
            List<String[]> colRelList = colMemberRelMap.computeIfAbsent(areaIndex, k -> new ArrayList<>(1000));
            boolean hasRowMembers = false;

            MultiAreaManager.ValueArea valueAreaStart = multiAreaManager.getValueAreaStart();
            int row_start = valueAreaStart.getRow_start();
            int relatedRow = -1;
            int endRow = viewArea.getEndrow();
            if(this.getExportTypeEnum() == null){
                // Without an export type the scan also covers every partition row, not just the
                // visible ones; with an export type only the view's rows are read.
                endRow = Math.max(viewArea.getEndrow(), rowPartitionDimMems.size());
            }

            Set<Integer> refreshedRows = this.getRefreshedRows();
            //获取行维度所有成员
            for(int row = viewArea.getStartrow(); row <= endRow; ++row
            ) {
                relatedRow = row - row_start;

                if (this.outsideViewArea(refreshedRows,row, relatedRow)) continue;
                List<CellDimMember> row_dimMembers = rowPartitionDimMems.get(relatedRow);
                if(row_dimMembers==null || row_dimMembers.size() == 0){
                    continue;
                }
                Boolean isFullDim = DimPropertyHelper.isFullDimCells(rowDimPosMap, row_dimMembers);
                if(isFullDim) {
                    int rowDimPos = 0;
                    String[] rowMemberRel = new String[row_dimnums.size()];

                    //判断合计行
                    boolean isTotalRow = false;
                    for (CellDimMember cellDimMember : row_dimMembers) {
                        if(isTotalRow) {
                            break;
                        }
                        if (cellDimMember == null) {
                            continue;
                        }
                        if (cellDimMember.isProperty()) {
                            continue;
                        }
                        // A row counts as a total row as soon as any non-null, non-property member
                        // is not a leaf; the loop breaks on the first such member, so one parent
                        // member is enough to route the whole row to the total sets.
                        isTotalRow = !cellDimMember.isIsleaf();

                    }
                    for(CellDimMember cellDimMember : row_dimMembers){
                        if (cellDimMember == null){
                            continue;
                        }
                        if(cellDimMember.isProperty()){
                            continue;
                        }
                        if(isTotalRow){
                            totalRowDimMems.get(rowDimPos).add(cellDimMember);
                        }else{
                            leafRowDimMems.get(rowDimPos).add(cellDimMember);
                        }
                        rowMemberRel[rowDimPos] = cellDimMember.getDimMemberNumber();
                        // The slot advances only for real dimension members, so properties and
                        // nulls do not shift later dimensions out of their row_dimnums position.
                        rowDimPos ++;
                    }
                    if(isTotalRow) {
                        totalRowMemberRelList.add(rowMemberRel);
                    }else{
                        leafRowMemberRelList.add(rowMemberRel);
                    }
                    hasRowMembers = true;
                }
            }

            // Column and page dimensions are collected only when at least one full row was found;
            // otherwise the area's maps stay empty and are dropped below.
            if(hasRowMembers) {
                //行维度和行关系添加完整,对行维度成员去重
                for (int i = 0; i < row_dimnums.size(); i++) {
                    Set<CellDimMember> leafMembers = leafMemberWithinView.computeIfAbsent(row_dimnums.get(i),k -> new HashSet<>(16));
                    leafMembers.addAll(leafRowDimMems.get(i));
                    Set<CellDimMember> totalMembers = totalMemberWithinView.computeIfAbsent(row_dimnums.get(i),k -> new HashSet<>(16));
                    totalMembers.addAll(totalRowDimMems.get(i));
                }

                //列维度
                List<List<CellDimMember>> colPartitionDimMems = multiAreaManager.getColpartitionDimMems();
                // One array per column entry, null entries included, so colRelList stays indexed
                // by colCounter.
                colPartitionDimMems.forEach(e -> colRelList.add(new String[col_dimnums.size()]));

                //内层列维度循环
                int colDimIndex = 0;
                for (String col_dimnum : col_dimnums) {
                    Set<CellDimMember> leafMembers = leafMemberWithinView.computeIfAbsent(col_dimnum,k -> new HashSet<>(16));
                    Set<CellDimMember> totalMembers = totalMemberWithinView.computeIfAbsent(col_dimnum,k -> new HashSet<>(16));
                    int colDimPos = colDimPosMap.get(col_dimnum);
                    for (int colCounter = 0; colCounter < colPartitionDimMems.size(); colCounter++) {
                        List<CellDimMember> m = colPartitionDimMems.get(colCounter);
                        if (m == null) {
                            continue;
                        }
                        String[] colRelArr = colRelList.get(colCounter);

                        CellDimMember cellDimMember = m.get(colDimPos);
                        if(cellDimMember == null){
                            continue;
                        }
                        if(cellDimMember.isProperty()){
                            continue;
                        }
                        leafMembers.add(cellDimMember);
                        // Column members go into both sets: the leaf/total split is decided by
                        // rows only.
                        totalMembers.add(cellDimMember);

                        colRelArr[colDimIndex] = cellDimMember.getDimMemberNumber();
                    }
                    colDimIndex++;
                }
                Map<String, PageViewDimMember> areaPageViewDims = multiAreaManager.getAreaPageViewDims();
                for (Map.Entry<String, PageViewDimMember> entry : areaPageViewDims.entrySet()) {
                    Set<CellDimMember> leafMembers = leafMemberWithinView.computeIfAbsent(entry.getKey(),k -> new HashSet<>(16));
                    leafMembers.add(new CellDimMember(entry.getValue().isIsleaf(), entry.getValue().getNumber(), multiAreaManager.getAreaIndex()));
                    Set<CellDimMember> totalMembers = totalMemberWithinView.computeIfAbsent(entry.getKey(),k -> new HashSet<>(16));
                    totalMembers.add(new CellDimMember(entry.getValue().isIsleaf(), entry.getValue().getNumber(), multiAreaManager.getAreaIndex()));
                }
            }
            // Members that still lack a partition are stamped with this area's index, so members
            // from different areas stay apart.
            for(Set<CellDimMember> cellDimMembers : leafMemberWithinView.values()){
                cellDimMembers.forEach(e -> {
                    if(e.getPartition() == null){
                        e.setPartition(areaIndex);
                    }
                });
            }
            for(Set<CellDimMember> cellDimMembers : totalMemberWithinView.values()){
                cellDimMembers.forEach(e -> {
                    if(e.getPartition() == null){
                        e.setPartition(areaIndex);
                    }
                });
            }
            // The leaf map and the total map are added as separate entries, and only when every
            // dimension has at least one member; rowMemberRelList gets its entry at the same time,
            // so both lists keep matching indexes. An area can therefore add zero, one or two
            // entries.
            if (!leafMemberWithinView.isEmpty() && leafMemberWithinView.entrySet().stream().noneMatch(x-> x.getValue().isEmpty())) {
                membersWithinView.add(leafMemberWithinView);
                rowMemberRelList.add(leafRowMemberRelMap);
            }

            if (!totalMemberWithinView.isEmpty() && totalMemberWithinView.entrySet().stream().noneMatch(x-> x.getValue().isEmpty())) {
                membersWithinView.add(totalMemberWithinView);
                rowMemberRelList.add(totalRowMemberRelMap);
            }
        }
        if(CollectionUtils.isEmpty(membersWithinView)){
            return null;
        }

        //添加前端选中的，存在于模型中而不存在于可视化区域的维度成员，如果和其它维度同排列，添加表模型或全量维度成员
        List<Map<String, Set<CellDimMember>>> alldimensionWithMembers = new ArrayList<>(16);
        alldimensionWithMembers.addAll(membersWithinView);
        for (Map.Entry<String, Set<String>> entry : fixSpreadManager.getAlldimensionWithMembers().entrySet()) {
            for(Map<String,Set<CellDimMember>> stringSetMap : membersWithinView) {
                // computeIfAbsent only fills dimensions the view did not produce; when the model
                // set is null, toSetCellDimMember returns null and nothing is stored.
                // alldimensionWithMembers holds the same map objects, so these additions show up
                // in the returned model.
                stringSetMap.computeIfAbsent(entry.getKey(), f -> toSetCellDimMember(entry.getValue()));
            }
        }
        return new ReportMemberModel(alldimensionWithMembers, rowMemberRelList, colMemberRelMap);
    }

    protected boolean outsideViewArea(Set<Integer> refreshedRows,int row, int relatedRow) {
        // Parsed as (view present && row already refreshed) || relatedRow < 0, so rows above the
        // value area are always skipped, while refreshed rows are skipped only when a view is
        // attached.
        return this.getView() != null && refreshedRows.contains(row) || relatedRow < 0;
    }
    private Set<CellDimMember> toSetCellDimMember(Set<String> origin){
        if(origin != null){
            Set<CellDimMember> target = new HashSet<>(origin.size());
            origin.forEach(
                    e -> target.add(new CellDimMember(e))
                    );
            return target;
        }
        return null;
    }

    //根据选中区域的左上角(起始cell)获取维度和成员
    public Map<String, String> getMemberMapByCell(String range) {
        Map<String, String> allDimMap = new LinkedHashMap<>(16);

        int col = getSpreadSelector().getStartCol();
        int row = getSpreadSelector().getStartRow();
        AreaInfo areaInfo = getSpreadManager().getAreaInfoByRowCol(row, col);
//		区域标识-1的区域不能做任务
        if (areaInfo == null || areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0) {
            return allDimMap;
        }
        Map<String, CellDimMember> dimMemberMap = new LinkedHashMap<>();
        Map<String, CellDimMember> rowMems = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
        if(rowMems != null) {
            dimMemberMap.putAll(rowMems);
        }
        Map<String, CellDimMember> colMems = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(areaInfo.getRelativecol());
        if(colMems != null) {
            dimMemberMap.putAll(colMems);
        }
        for(Map.Entry<String, CellDimMember> entry : dimMemberMap.entrySet()){
            // A null member on the selected row or column means the cell is not fully bound, so an
            // empty map is returned.
            if(entry.getValue() == null) {
                return allDimMap;
            }
        }
        Map<String, PageViewDimMember> pageViewDimMemberMap = areaInfo.getMultiAreaManager().getAreaPageViewDims();
        if (pageViewDimMemberMap != null) {
            for (Map.Entry<String, PageViewDimMember> entry : pageViewDimMemberMap.entrySet()) {
                dimMemberMap.put(entry.getKey(), new CellDimMember(entry.getValue().isIsleaf(), entry.getValue().getNumber()));
            }
        }
        // Gives up unless the cell plus page dimensions cover exactly the template's row/column
        // dimensions.
        if (dimMemberMap.size() != getTemplateModel().getRowcolDims().size()) {
            return allDimMap;
        }

        Map<String, String> rowColDimMap = dimMemberMap.entrySet()
                .stream()
                .collect(Collectors.toMap(key -> key.getKey(),
                        value -> ((CellDimMember) (value.getValue())).getDimMemberNumber()));

        Map<String, Set<String>> allDimMems =
                areaInfo.getMultiAreaManager().getEbSpreadManager().getAlldimensionWithMembers();

        for(Map.Entry<String, Set<String>> dimMem: allDimMems.entrySet()) {
        	String curDim = dimMem.getKey();
        	if (rowColDimMap.containsKey(curDim) ) {
        		allDimMap.put(dimMem.getKey(), rowColDimMap.get(curDim));
        	} else {
        		// Dimensions not on the cell take the first member of their model set, in that
        		// set's iteration order, or "" when the set is null or empty.
        		String curMem = "";
        		if (dimMem.getValue() != null && dimMem.getValue().size() > 0) {
        			curMem = dimMem.getValue().iterator().next();
        		}
        		allDimMap.put(dimMem.getKey(), curMem);
        	}
        }
        // 根据维度集排列维度顺序
        Long datasetId = getTemplateModel().getTemplateBaseInfo().getDatasetID();
        List<Dimension> dimensions = getModelCacheHelper().getDimensionList(datasetId);
        List<String> orderDims = dimensions.stream().map(dimsion -> dimsion.getNumber()).collect(Collectors.toList());
        // The result follows the dataset's dimension order, not the order collected above.
        Map<String, String> result = AttachmentHelper.sortDimByDataSet(allDimMap, orderDims);
        return result;
    }

    /**
     *
     * @param memberskeyStr
     *            成员数据标识
     * @param remark
     *            备注
     * @param isShow
     *            是否显示
     */
    //刷新cellTag图标，根据传递的成员主键遍历模板单元格
    @Override
    public int refreCellTags(String memberskeyStr, String remark, Boolean isShow) {
        Map<String, Integer> dimindexs = getDimIndex();
        dimindexs = AttachmentHelper.sortDimNumByPos(dimindexs);
        List<String> allDimNums = dimindexs.keySet().stream().collect(Collectors.toList());
        MembersKey selMembersKey = AttachmentHelper.getMembersKeyByStr(memberskeyStr, allDimNums);
        MembersKey membersKey = new MembersKey();
        List<String> attachementRanges = new ArrayList<>(16);
        Map<String,String> rangesRemarkMap = new HashMap<>(16);
        List<MultiAreaManager> multiAreaManager = getSpreadManager().getMultiAreaManager();
        for (MultiAreaManager areaManager : multiAreaManager) {
            areaManager.getValueAreaStart();
            Point dataPoint = FixTemplateProcessHelper.getAbsolutePosPoint(areaManager.getAreaRange().toString(),areaManager.getStartpoint());
            List<String> row_dimnums = areaManager.getRowpartitionDims();
            List<String> col_dimnums = areaManager.getColpartitionDims();
            int rowHeadDimsCount = row_dimnums.size();
            int colHeadDimsCount = col_dimnums.size();
            if(areaManager.getDimPropertys() != null){
                rowHeadDimsCount += DimPropertyHelper.getPropertyCount(areaManager.getDimPropertys(), row_dimnums);
                colHeadDimsCount += DimPropertyHelper.getPropertyCount(areaManager.getDimPropertys(), col_dimnums);
            }
            areaManager.getData().getDataSheet();
            for (int row = 0; row < areaManager.getRowpartitionDimMems().size(); row++) {
                int relativerow = row;
                if (areaManager.getFloatonWhere() == 1) {
                    // With floatonWhere 1 the column header rows sit above the data, so the row
                    // offset includes them; with 0 the row headers sit to the left and shift the
                    // column instead. Header counts include property rows and columns.
                    relativerow += colHeadDimsCount;
                }
                List<CellDimMember> row_dimMembers = areaManager.getRowpartitionDimMems().get(row);
                for (int col = 0; col < areaManager.getColpartitionDimMems().size(); col++) {
                    List<CellDimMember> col_dimMembers = areaManager.getColpartitionDimMems().get(col);
                    if (col_dimMembers == null || col_dimMembers.size() == 0) {
                        continue;
                    }
                    // Columns whose member count differs from the column header count are not
                    // value columns and are skipped.
                    if (col_dimMembers.size() != colHeadDimsCount) {
                        continue;
                    }
                    membersKey = new MembersKey();
                    String metricType = getDimNumbers(membersKey, dimindexs, row_dimnums, col_dimnums,
                            row_dimMembers, col_dimMembers, areaManager);
                    // A null metric type means getDimNumbers could not build a full key, so the
                    // cell is not compared.
                    if (metricType != null) {
                        int relativecol = col;
                        if (areaManager.getFloatonWhere() == 0) {
                            relativecol += rowHeadDimsCount;
                        }
                        if(selMembersKey.equals(membersKey)){
                            // Sheet position is the area-relative cell plus the area's absolute
                            // data start point.
                            String axis = ExcelUtils.xy2Pos(relativecol + dataPoint.x, relativerow + dataPoint.y);
                            attachementRanges.add(axis);
                            rangesRemarkMap.put(axis,remark);
                        }
                    }
                }
            }
        }
        if(attachementRanges.size() > 0){
            //界面cellTags数据刷新
            AttachmentHelper.setTaskCellTagsByRange(attachementRanges,isShow,spreadContainer);
        }
        if(rangesRemarkMap.size() > 0){
            //界面cellComment数据刷新
            AttachmentHelper.setCellCommonByRange(rangesRemarkMap,isShow,spreadContainer);
        }

        // Number of cells whose member key matched the selected key.
        return attachementRanges.size();
    }

    /**
     *
     * 清除传入位置的格标注和批注
     *
     */
    @Override
    public int resetCellTags(List<Map<String, String>> rangeList) {
        List<Map<String, Object>> commentList = new ArrayList<>(16);
        List<Map<String, Object>> cellTagList = new ArrayList<>(16);
        for(Map<String, String> rangeMap : rangeList){
            for (Map.Entry<String,String> entry : rangeMap.entrySet()) {
                // Each entry's key and value are parsed as integer cell coordinates; non-numeric
                // text throws NumberFormatException.
                Map<String, Object> comment = AttachmentHelper.getComment(Integer.parseInt(entry.getKey()),Integer.parseInt(entry.getValue()),"",false);
                Map<String, Object> cellTag = AttachmentHelper.getCellTag(Integer.parseInt(entry.getKey()),Integer.parseInt(entry.getValue()),false, 1);
                commentList.add(comment);
                cellTagList.add(cellTag);
            }
        }

        if(cellTagList.size() > 0){
            //清除cellTag数据
            AttachmentHelper.setTaskCellTagsByRange(cellTagList,spreadContainer);
        }

        if(commentList.size() > 0){
            //清除comment数据
            AttachmentHelper.setCellCommonByRange(commentList,spreadContainer);
        }
        // Count of cleared cells, one per map entry across all maps.
        return cellTagList.size();
    }

    public Set<String> getRowDimRelationMemNum(String dim) {
        Map<String, String> dimMemberMap = getBeforeDimRowMemberMapByCell();
        return getDimRelationMemNum(dim, dimMemberMap);
    }

    /**
     * Builds the view, page and preceding row members at the selected cell. Outside the value area
     * only the view and page members are returned.
     */
    public Map<String, String> getBeforeDimRowMemberMapByCell() {
        //数据源的视图维度列表
        List<String> viewDims = getTemplateModel().getViewpointmembentry()
                .stream()
                .map(pageEntry -> pageEntry.getDimension().getNumber())
                .collect(Collectors.toList());
        List<String> pageDims = getTemplateModel().getPagemembentry()
                .stream()
                .map(pageEntry -> pageEntry.getDimension().getNumber())
                .collect(Collectors.toList());
        viewDims.addAll(pageDims);

        Map<String, String> dimMap = getSpreadManager().getPageViewDims()
                .entrySet()
                .stream()
                .filter(kvEntry -> viewDims.contains(kvEntry.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey,
                        value -> (value.getValue()).getNumber(),
                        (o1, o2) -> o2,
                        LinkedHashMap::new));
        int col = getSpreadSelector().getStartCol();
        int row = getSpreadSelector().getStartRow();
        AreaInfo areaInfo = getSpreadManager().getAreaInfoByRowCol(row, col);
        if (areaInfo == null || areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0) {
            return dimMap;
        }
        String dim = getDimByAreaInfo(areaInfo);
        MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();

        // 得到某一块区域上的mems，覆盖视图、页面维度
        Map<String, PageViewDimMember> areaPageViewDims = areaInfo.getMultiAreaManager()
                .getAreaPageViewDims();
        if (MapUtils.isNotEmpty(areaPageViewDims)) {
            // The area's own page/view members override the sheet-wide ones and may add dimensions
            // not listed in the template.
            areaPageViewDims.forEach((k,v) -> dimMap.put(k,v.getNumber()));
        }

        Map<String, CellDimMember> rowMems = multiAreaManager.getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
        List<String> rowpartitionDims = multiAreaManager.getRowpartitionDims();
        for (String rowdim : rowpartitionDims) {
            // Only the row dimensions that precede the current area's dimension are taken; the
            // current one and those after it are left out.
            if (dim.equals(rowdim)) {
                break;
            }
            if (rowMems.get(rowdim) != null) {
                dimMap.put(rowdim, rowMems.get(rowdim).getDimMemberNumber());
            }
        }
        return dimMap;
    }
    /**
     * 获取当前选中单元格的成员和行维度map（含属性），空成员默认赋值为""
     */
    @Override
    public Map<String, String> getRowMemberMapByCell() {
        Map<String, String> dimMap = new LinkedHashMap<>(16);
        int col = this.getSpreadSelector().getStartCol();
        int row = this.getSpreadSelector().getStartRow();
        AreaInfo areaInfo = this.getSpreadManager().getAreaInfoByRowCol(row, col);
        // Selections outside an area's value range give an empty map.
        if (areaInfo == null || areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0) {
            return dimMap;
        }
        Map<String, CellDimMember> dimMemberMap = new LinkedHashMap<>();
        Map<String, CellDimMember> rowMems = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(areaInfo.getRelativerow());
        if (rowMems != null) {
            dimMemberMap.putAll(rowMems);
        }
        dimMap = dimMemberMap.entrySet()
                .stream()
                .collect(Collectors.toMap(key -> key.getKey(),
                        value -> value.getValue() == null ? "" : ((CellDimMember) (value.getValue())).getDimMemberNumber()
                ));
        return dimMap;
    }

    /**
     * 获取当前单元格所在区域的循环维度
     */
    public List<String> getRowFloatDimByCell() {
        List<String> dimList = new ArrayList<>(16);

        Map<String, ECell> dimCellMap = getRowFloatDimCellByCell();
        // Null or empty loop dimension info gives an empty list.
        if (dimCellMap == null || dimCellMap.size() == 0) {
            return dimList;
        }

        dimList = dimCellMap.keySet()
                .stream()
                .collect(Collectors.toList());
        return dimList;
    }

    /**
     * 获取当前选中单元格所在区域的循环维度信息
     */
    public Map<String, ECell> getRowFloatDimCellByCell() {
        int col = this.getSpreadSelector().getStartCol();
        int row = this.getSpreadSelector().getStartRow();
        // Uses the top-left cell of the current selection.
        return getRowFloatDimCellByCell(row, col);
    }
}
