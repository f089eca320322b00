package kd.epm.eb.formplugin.report.reportview;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.GroupNodeTypeEnum;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellGroupNodeInfo;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.style.HorizontalAlignEnum;
import kd.epm.eb.spread.command.style.VerticalAlignEnum;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * Report view plugin that expands and collapses dimension members in the first sheet, and maps
 * member keys to the cells showing them.
 */
public class DynamicReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport, ISpreadRightClickSupport, ApproveBillEditSupport {

    private static Log log = LogFactory.getLog(DynamicReportProcess.class);

    public void collapseNode(EbSpreadManager ebSpreadManager, int r, int c, boolean isRow, int collapseLevel) {

        Map<String, Object> result = new HashMap<>(16);
        Stack<ECell> cells = new Stack<>();
        List<Integer> indexes = new LinkedList<>();

        ISheet sheet = getSpreadManager().getEbook().getSheet(0);
        // A collapseLevel of zero or less collapses the clicked node itself in one model call.
        if (collapseLevel <= 0) {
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
                    Integer targetLevel = selectedCellLevel + collapseLevel;

                    // A positive collapseLevel keeps the clicked node open and collapses only its
                    // descendants exactly collapseLevel levels below it. The scan runs along the
                    // node's column for rows, or along its row for columns. It skips cells without
                    // a level and stops at the first cell whose level is at or above the node's,
                    // since that marks the end of its subtree. For example, with the node at level
                    // 2 and collapseLevel 1, the level-3 cells up to the next level-2 cell are
                    // collected.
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
                // Rows below r have moved up after the deletion, so their refresh marks no longer
                // fit and are dropped. Rows up to r keep their position.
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
            // Group-node rows are made 60 high and aligned top and center, with one area per group
            // row.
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
        // Only cells that carry both a dimension number and a member number respond. The cell
        // belongs to the row axis when its dimension is among the row partition dimensions.
        if (eCell != null && (dimNumber = (String) eCell.getUserObject("dimnumber")) != null && (memNumber = (String) eCell.getUserObject("number")) != null) {
            boolean isRow = getSpreadManager().getRowpartitionDims().contains(dimNumber);

            // Zero collapses the clicked node itself rather than a deeper level.
            collapseNode(ebSpreadManager, r, c, isRow, 0);
        }
    }

    /**
     * 鼠标右键展开所有
     * @param r 行号 从0开始
     * @param c 列号 从0开始
     */
    public void expandAll(int r, int c) {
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

            // A level of 15 bounds the recursion depth of the expansion. The hide call receives
            // whether anything was inserted, the clicked row or column, and the inserted count.
            int expandCnt = expandNode(ebSpreadManager, r,c,isRow, 15);
            hideDisableMemberEmptyRowCols(expandCnt==0, isRow, isRow? r : c, expandCnt);
        }
    }

    /**
     * 按层级展开节点并插入对应的行列
     * @return 插入的行列数
     */
    public int expandNode(EbSpreadManager ebSpreadManager, int r, int c,boolean isRow,int expandLevel) {
        Map<String, Object> result = new HashMap<>(16);
        // 获取所有要展开的cells
        internalExpandNode(ebSpreadManager, r, c, isRow, expandLevel,result);
        // count is absent only when no expansion produced both count and cells. A total of zero
        // still passes here and ends at the cells check.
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
                // Inserts the total of all nested expansions below r, then clears tags on the new
                // rows within the value-area columns.
                getSpreadContainer().insertRowsBelow(r, count, true);

                // 清除插入行的单元格标记
                int valueAreaColStart = sheet.getValueAreaColStart();
                int realMaxCols = sheet.getRealMaxCols();
                getSpreadContainer().clearRowCellTags3(r, count, valueAreaColStart, realMaxCols);

            } else {
                // Same as for rows: inserts count columns after c and clears their tags within the
                // value-area rows.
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
                if (e.getUserObject("groupNode") != null && e.getUserObject("level") != null) {
                    // Leaf cells get no group-node marker. The row-height check below still reads
                    // the raw groupNode, so a leaf that carries a group node still gets a taller
                    // row.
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
            if (refreshedRows != null) {
                if (isRow) {
                    Set<Integer> renewRows = new HashSet<>(16);
                    for (Integer row : refreshedRows) {
                        // Rows after r move down by count. For example, with r = 5 and count = 3,
                        // a refreshed row 8 becomes 11 while row 5 stays 5.
                        if (row <= r) {
                            renewRows.add(row);
                        } else {
                            renewRows.add(row + count);
                        }
                    }
                    cacheRefreshRows(renewRows);
                } else {
                    // Inserting columns changes every row, so all refresh marks are dropped.
                    removeRefreshRows();
                }
            }

            // 加载展开的行列数
            if (isRow) {
                Integer defaultCount = 1000;

                try {
					defaultCount = (Integer) ParamQueryServiceHelper.getChildValue(getModelId(), ParamEnum.BG065, "defaultloadrow");
                } catch (Exception e) {
                    log.error("load params error:", e);
                }
                // The fallback of 1000 applies when the parameter fails to load, is missing or is
                // zero. At most that many new rows are then refreshed after r. For example, count
                // 2500 with a limit of 1000 refreshes r to r + 1000.
                if (defaultCount == null || defaultCount == 0) {
                    defaultCount = 1000;
                }
                // 按参数限制加载的行数
                refreshRows(r, r + (count < defaultCount ? count : defaultCount));
            } else {
                // A column expansion refreshes the last visible row range when one is recorded,
                // otherwise the first defaultCount rows.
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

            // In the report query process the sheet is locked again after the insertions.
            if (isReportQueryProcess()) {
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
        // Depth zero makes one expandNode call with false. A positive level expands with true and
        // then recurses into each child with level - 1. For example, a level of 1 expands the node
        // and then each of its direct children.
        if (level <= 0) {
            Map<String, Object> result = ebSpreadManager.expandNode(r, c,false);
            updateResult(result, allResult);
        } else {
            Map<String, Object> result = ebSpreadManager.expandNode(r, c,true);
            Integer count;
            if (result != null && (count = (Integer) result.get("count")) != null && count > 0) {
                updateResult(result,allResult);
                ISheet sheet = ebSpreadManager.getEbook().getSheet(0);
                List<ECell> childCells = new LinkedList<>();
                // The children are the count cells right after the node: below it for rows, to the
                // right for columns. They are gathered before any recursion, because each
                // recursive expansion inserts more rows or columns.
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
     * Merges one expansion result into allResult. It does this only when the result holds both
     * count and cells and allResult is not null. A zero count shows the tip that there is no
     * data-query permission on the child members.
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
        	
        	// Counts add up across calls. For example, expansions returning 3 and 2 leave count 5.
        	// Cells are appended, and the list is created on first use.
        	int allCount=allResult.get("count")==null?0:(int) allResult.get("count");
        	List<ECell> allCells=allResult.get("cells")==null?new LinkedList<>():(List<ECell>) allResult.get("cells");
        	allResult.put("count", allCount+count);
        	if(cells.size()>0) {
        		allCells.addAll(cells);
        		allResult.put("cells", allCells);
        	}
        } 
    }
    

    @Override
    public Map<MembersKey, List<ECell>> getCellByMemberMap(Map<String, Integer> dimIndex, Set<MembersKey> membersKeySet) {
        // 过滤过期的key
        super.getCellByMemberMap(dimIndex, membersKeySet);

        Map<MembersKey, List<ECell>> resultMap = new HashMap<>(membersKeySet.size());

        IEbSpreadManager spreadManager = getSpreadManager();
        Map<String, PageViewDimMember> pageViewDims = spreadManager.getPageViewDims();

        // 过滤掉维度不匹配的key
        Iterator<MembersKey> iterator = membersKeySet.iterator();
        // Removes keys from the caller's set in place when, on any page-view dimension, the key's
        // member differs from the member currently selected on the page.
        while (iterator.hasNext()) {
            MembersKey membersKey = iterator.next();
            for (Map.Entry<String, PageViewDimMember> entry : pageViewDims.entrySet()) {
                String dimNum = entry.getKey();
                PageViewDimMember member = entry.getValue();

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
     * Returns ECell.cloneECell of the cell at row and col, or null when the sheet has no cell
     * there.
     */
    public ECell getECell(MultiAreaManager multiAreaManager, int row, int col) {
        ECell eCell = getSpreadManager().getEbook().getSheet(0).getECell(row, col);
        if (eCell != null) {
            return ECell.cloneECell(eCell);
        }
        return null;
    }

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

                // A row matches only when its non-blank members, joined in the map's iteration
                // order, equal a key string. A row with a blank member yields a shorter string.
                Set<MembersKey> keySet = memStrMap.get(String.join(",", memNumList));

                if (keySet != null) {
                    // One row can serve several keys that share its row members.
                    matchRowMemMap.put(row, memberMap);
                    for (MembersKey membersKey : keySet) {
                        List<Integer> matchRows = matchRowMap.computeIfAbsent(membersKey, k -> new ArrayList<>(10));
                        matchRows.add(row);
                    }
                }
            }
        }
    }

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

                // Same matching rule as for rows, applied to column members.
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
}
