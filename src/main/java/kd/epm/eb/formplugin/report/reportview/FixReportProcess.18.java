package kd.epm.eb.formplugin.report.reportview;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.report.query.ReportQueryListPagePlugin;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPlugin;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.formplugin.workbench.WorkbenchReportPlugin;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class FixReportProcess extends AbstractReportPlugin implements BeforeF7SelectListener, ITemplateModelSupport, ApproveBillEditSupport, IRptMutexSupport {


    /**
     *  单元设置的行和列的维度
     */
    private Set<Integer> insertedRowCols = null;

    /**
     *  悬浮单元更新(更新成员And添加行)的行和列的位置索引
     */
    private Set<Integer> updatedRowCols = null;


    protected List<String> queryF7Members(SetFilterEvent evt, MemberF7Parameter f7Param) {

        List<String> data = new ArrayList<>();

        QFBuilder builder = new QFBuilder();
        builder.add(evt.getMergeQFilters());


        // The DataSet is closed by try-with-resources even if reading fails. Only "number" is
        // fetched, in the F7 order.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                f7Param.entityNumber(), "number", builder.toArrays(), f7Param.orderBy())) {


            while (dataSet.hasNext()) {

                Row row = dataSet.next();

                data.add(row.getString("number"));

            }

        }

        return data;
    }


    /**
     * A null set and an empty set both mean no float members were inserted.
     */
    public boolean floatMembersInserted() {
        return insertedRowCols != null && insertedRowCols.size() > 0;
    }

    /**
     * A null set and an empty set both mean no float members were updated.
     */
    public boolean floatMembersUpdated() {
        return updatedRowCols != null && updatedRowCols.size() > 0;
    }


    /**
     *  @param dimIndex 所有维度和位置的索引
     * @param membersKeySet 要获取位置的成员集合，如果成员不在，则不获取
     * @return 返回单元集合
     */
    @Override
    public Map<MembersKey, List<ECell>> getCellByMemberMap(Map<String, Integer> dimIndex, Set<MembersKey> membersKeySet) {
        super.getCellByMemberMap(dimIndex, membersKeySet);

        // Stays empty when no key matches; callers get an empty map, never null.
        Map<MembersKey, List<ECell>> resultMap = new HashMap<>(membersKeySet.size());

        FixSpreadManager spreadManager = (FixSpreadManager) this.getSpreadManager();
        List<MultiAreaManager> multiAreaManagers = spreadManager.getMultiAreaManager();

        Map<String, PageViewDimMember> pageViewDims = spreadManager.getPageViewDims();


        Iterator<MembersKey> iterator = membersKeySet.iterator();

        while (iterator.hasNext()) {
            MembersKey membersKey = iterator.next();
            for (Map.Entry<String, PageViewDimMember> entry : pageViewDims.entrySet()) {
                String dimNum = entry.getKey();
                PageViewDimMember member = entry.getValue();

                // 不是同一个成员
                if (!member.getNumber().equals(membersKey.getKeys()[dimIndex.get(dimNum)])) {
                    iterator.remove();
                    break;
                }
            }
        }

        // Every key failed the report-level page view, so no area is searched.
        if (CollectionUtils.isEmpty(membersKeySet)) {
            return resultMap;
        }



        for (MultiAreaManager multiAreaManager : multiAreaManagers) {

            Map<String, PageViewDimMember> areaPageViewDims = multiAreaManager.getAreaPageViewDims();

            // Each area filters a copy, so a key dropped by one area's page dimensions is still
            // tried in the next area.
            Set<MembersKey> subMemKeySet = new HashSet<>(membersKeySet);
            Iterator<MembersKey> subIte = subMemKeySet.iterator();
            while (subIte.hasNext()) {
                MembersKey membersKey = subIte.next();
                for (Map.Entry<String, PageViewDimMember> entry : areaPageViewDims.entrySet()) {
                    String dimNum = entry.getKey();
                    PageViewDimMember member = entry.getValue();

                    // 不是同一个成员
                    if (!member.getNumber().equals(membersKey.getKeys()[dimIndex.get(dimNum)])) {
                        subIte.remove();
                        break;
                    }
                }
            }

            if (CollectionUtils.isEmpty(subMemKeySet)) {
                continue;
            }


            Map<MembersKey, List<Integer>> matchRowMap = new HashMap<>(100);
            Map<Integer, Map<String, String>> matchRowMemMap = new HashMap<>(100);
            this.findMatchRows(multiAreaManager, dimIndex, subMemKeySet, matchRowMap, matchRowMemMap);

            // With no matching row or no matching column, this area cannot contain any of the
            // cells.
            if (MapUtils.isEmpty(matchRowMap)) {
                continue;
            }

            Map<MembersKey, List<Integer>> matchColMap = new HashMap<>(100);
            Map<Integer, Map<String, String>> matchColMemMap = new HashMap<>(100);
            this.findMatchCols(multiAreaManager, dimIndex, subMemKeySet, matchColMap, matchColMemMap);

            if (MapUtils.isEmpty(matchColMap)) {
                continue;
            }


            findMatchCells(multiAreaManager, dimIndex, resultMap, matchRowMap, matchColMap, matchRowMemMap, matchColMemMap);

        }


        return resultMap;
    }


    /**
     * When no manager is given, the area is found from the row and column. Returns null when there
     * is no area or no cell at that position.
     */
    public ECell getECell(MultiAreaManager multiAreaManager, int row, int col) {
        if (multiAreaManager == null) {
            AreaInfo areaInfo = this.getSpreadManager().getAreaInfoByRowCol(row, col);
            multiAreaManager = areaInfo.getMultiAreaManager();
        }
        if (multiAreaManager != null) {
            ECell eCell = multiAreaManager.getData().getECell(row, col);

            if (eCell != null) {
                // Returns the result of cloneECell rather than the stored cell itself.
                return ECell.cloneECell(eCell);
            }

        }
        return null;
    }

    private void findMatchRows(MultiAreaManager multiAreaManager,
                               Map<String, Integer> dimIndex,
                               Set<MembersKey> membersKeySet,
                               Map<MembersKey, List<Integer>> matchRowMap,
                               Map<Integer, Map<String, String>> matchRowMemMap) {

        MultiAreaManager.ValueArea valueAreaStart = multiAreaManager.getValueAreaStart();

        int rowStart = valueAreaStart.getData_row_start();

        List<String> rowDims = multiAreaManager.getRowpartitionDims();
        List<List<CellDimMember>> rowDimMems = multiAreaManager.getRowpartitionDimMems();

        Map<String, Integer> rowDimIndex = TemplateHelper.getDimPosMap(multiAreaManager.getRowHeaders());

        Map<String, Set<MembersKey>> memStrMap = new HashMap<>(membersKeySet.size());
        for (MembersKey membersKey : membersKeySet) {
            List<String> memNumList = new ArrayList<>(rowDims.size());
            for (String dimNum : rowDims) {
                memNumList.add(String.valueOf(membersKey.getKeys()[dimIndex.get(dimNum)]));
            }
            // Keys are grouped by their row-dimension members joined with commas. Keys that differ
            // only in column dimensions share one group, so one header row matches all of them.
            Set<MembersKey> set = memStrMap.computeIfAbsent(String.join(",", memNumList), k -> new HashSet<>(8));
            set.add(membersKey);
        }

        int rowIndex = -1;
        for (List<CellDimMember> oneRowDimMembers : rowDimMems) {
            rowIndex++;

            // Rows without a member for every row dimension cannot form a full key and are
            // skipped; their index still advances.
            if (oneRowDimMembers == null || oneRowDimMembers.size() < rowDims.size()) {
                continue;
            }

            List<String> memNumList = new ArrayList<>(rowDims.size());
            Map<String, String> memberMap = new HashMap<>(rowDims.size());
            for (String dimNum : rowDims) {
                Integer position = rowDimIndex.get(dimNum);
                // The position comes from the row header layout, not from the order of rowDims.
                CellDimMember cellDimMember = oneRowDimMembers.get(position);
                if (cellDimMember != null) {
                    String memNumber = cellDimMember.getDimMemberNumber();
                    // Blank members are left out of the joined key, so such a row rarely matches.
                    // With rowDims [A,B] and a key of a1,b1, the key string is "a1,b1"; a row
                    // whose B is blank gives "a1" and is skipped.
                    if (kd.bos.dataentity.utils.StringUtils.isNotBlank(memNumber)) {
                        memNumList.add(memNumber);
                        memberMap.put(dimNum, memNumber);
                    }
                }
            }

            Set<MembersKey> keySet = memStrMap.get(String.join(",", memNumList));
            if (keySet != null) {
                // rowIndex also counts skipped rows, so the absolute row stays aligned with the
                // sheet. With a data row start of 5, the third entry (index 2) is row 7.
                int matchRow = rowStart + rowIndex;
                // Keyed by absolute row, so later cell matching can read the header members of
                // that row.
                matchRowMemMap.put(matchRow, memberMap);

                keySet.forEach(membersKey -> {
                    List<Integer> matchRows = matchRowMap.computeIfAbsent(membersKey, k -> new ArrayList<>(10));
                    matchRows.add(matchRow);
                });
            }

        }

    }


    private void findMatchCols(MultiAreaManager multiAreaManager,
                               Map<String, Integer> dimIndex,
                               Set<MembersKey> membersKeySet,
                               Map<MembersKey, List<Integer>> matchColMap,
                               Map<Integer, Map<String, String>> matchColMemMap) {

        MultiAreaManager.ValueArea valueAreaStart = multiAreaManager.getValueAreaStart();

        int colStart = valueAreaStart.getData_col_start();

        List<String> colDims = multiAreaManager.getColpartitionDims();
        List<List<CellDimMember>> colDimMems = multiAreaManager.getColpartitionDimMems();


        Map<String, Set<MembersKey>> memStrMap = new HashMap<>(membersKeySet.size());
        for (MembersKey membersKey : membersKeySet) {
            List<String> memNumList = new ArrayList<>(colDims.size());
            for (String dimNum : colDims) {
                memNumList.add(String.valueOf(membersKey.getKeys()[dimIndex.get(dimNum)]));
            }
            Set<MembersKey> set = memStrMap.computeIfAbsent(String.join(",", memNumList), k -> new HashSet<>(8));
            set.add(membersKey);
        }


        int colIndex = -1;
        for (List<CellDimMember> oneColDimMembers : colDimMems) {
            colIndex++;

            if (oneColDimMembers == null || oneColDimMembers.size() < colDims.size()) {
                continue;
            }

            List<String> memNumList = new ArrayList<>(colDims.size());
            Map<String, String> memberMap = new HashMap<>(colDims.size());

            for (int i = 0; i < colDims.size(); i++) {
                String dimNum = colDims.get(i);
                // Column members are read by their position in colDims, while rows look the
                // position up from the row headers. Each column's list must follow the order of
                // getColpartitionDims.
                CellDimMember cellDimMember = oneColDimMembers.get(i);
                if (cellDimMember != null) {
                    String memNumber = cellDimMember.getDimMemberNumber();
                    if (kd.bos.dataentity.utils.StringUtils.isNotBlank(memNumber)) {
                        memNumList.add(memNumber);
                        memberMap.put(dimNum, memNumber);
                    }
                }
            }


            Set<MembersKey> keySet = memStrMap.get(String.join(",", memNumList));
            if (keySet != null) {
                // Same offset rule as rows: a data column start of 3 with index 4 gives column 7.
                int matchCol = colStart + colIndex;
                matchColMemMap.put(matchCol, memberMap);

                keySet.forEach(membersKey -> {
                    List<Integer> matchCols = matchColMap.computeIfAbsent(membersKey, k -> new ArrayList<>(10));
                    matchCols.add(matchCol);
                });
            }

        }


    }


    // 通过排序重新刷新数据
    private void refreshBySortChange() {

        // Ask first only when there are unsaved changes and the report is not locked by a mutex.
        // The answer is handled by parentPlugin under "confirmSort". Otherwise refresh at once.
        if (this.isModified() && this.canSaveReport()) {
            // 先询问用户是否需要保存
            this.getView().showConfirm(
                    ResManager.loadKDString("是否保存数据后再进行排序？", "FixReportProcess_34", "epm-eb-formplugin", new Object[]{}),
                    MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("confirmSort", parentPlugin)
            );
        } else {
            refreshSperadView();
        }

    }

    private void refreshSperadView() {

        // Each host page has its own toolbar key and refresh item. For any other parent type
        // nothing is refreshed.
        if (parentPlugin instanceof ReportPreparationListPlugin) {

            parentPlugin.itemClick(new ItemClickEvent(this.getView().getControl("toolbarap"), "refresh", null));

        } else if (parentPlugin instanceof BgTaskExecutePlugin) {

            parentPlugin.itemClick(new ItemClickEvent(this.getView().getControl("toolbaraprpt"), "refresh", null));

        } else if (parentPlugin instanceof ReportQueryListPagePlugin) {

            parentPlugin.itemClick(new ItemClickEvent(this.getView().getControl("toolbarap"), "refresh1", null));

        } else if (parentPlugin instanceof WorkbenchReportPlugin) {

            parentPlugin.itemClick(new ItemClickEvent(this.getView().getControl("toolbaraprpt"), "btn_refresh", null));
        }
    }

    // 当前报表是否可以保存（未被互斥锁定）
    private boolean canSaveReport() {

        // The page cache holds strings. Only the exact value "true" marks the report as locked;
        // absent or any other value allows saving.
        if ("true".equals(this.getPageCache().get("lockedbymutex"))) {
            return false;
        }
        return true;
    }

    private String getSortInfoKey() {

        // The process id is part of the key, so sort info for different processes in the same page
        // cache stays apart.
        return "sortInfo" + this.getProcessId();
    }


}
