/*
 * Runs a fixed-layout budget report embedded in an adjustment form, used as a read-only picker of
 * report cells. New data locks the first sheet and hides every context menu item, and OLAP refresh
 * is turned off so the shown values stay as loaded. Cell selection is turned into a map from
 * dimension members and entity view to cell positions. A click stores that map, Base64-serialized,
 * and the selected cell count in the parent view's page cache. A double-click sends one cell's
 * members to the grandparent adjustment bill view.
 */
package kd.epm.eb.formplugin.bgadjust.budgetform;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.adjust.AdjustDimMem;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.bgadjust.utils.AdjustUtil;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;

public class BudgetFormFixReportProcess extends FixReportProcess {

    public BudgetFormFixReportProcess(IFormPlugin parentPlugin) {
        super(parentPlugin);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Locking the sheet by name blocks edits in the spread, so cells can only be selected or
        // double-clicked.
        this.getSpreadContainer().lockSheets(Collections.singletonList("Sheet1"));
        spreadContainer.hideContextMenuItems(getHideContextMenuItems(), null);
    }

    @Override
    protected void refreshOlapData(OlapQuerySync olapQuerySync, List<Map<String, Set<CellDimMember>>> allDimMems) {
        // 不刷新OLAP数据
    }

    @Override
    public void cellClick(SpreadSelector selector) {
        super.cellClick(selector);
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        int cellCount = 0;
        Map<AdjustDimMem, List<String>> cellDimMemMap = new LinkedHashMap<>(16);
        // Loops walk the selection inclusively: rows 2 to 3 and columns 0 to 2 give six cells.
        for (int row = selector.getStartRow(); row <= selector.getEndRow(); row++) {
            for (int col = selector.getStartCol(); col <= selector.getEndCol(); col++) {
                // Cells without dimension members, such as headers, get no map entry, yet still
                // count toward cellCount below.
                Map<String, String> dimMemberMap = this.getMemberMapByCell(row, col);
                if (CollectionUtils.isNotEmpty(dimMemberMap)) {
                    Long viewId = getEntityViewId(row, col);
                    String cell = ExcelUtils.xy2Pos(col, row);
                    // Cells with the same entity view and the same members fall under one key, so
                    // their positions end up together in one list.
                    AdjustDimMem budgetFormCell = new AdjustDimMem(viewId, dimMemberMap);
                    List<String> cellList = cellDimMemMap.computeIfAbsent(budgetFormCell, v -> new ArrayList<>(16));
                    cellList.add(cell);
                }
                cellCount++;
            }
        }

        if (CollectionUtils.isNotEmpty(cellDimMemMap)) {
            parentView.getPageCache().put("rptDimMemberCache", SerializationUtils.serializeToBase64(cellDimMemMap));
        } else {
            parentView.getPageCache().put("rptDimMemberCache", null);
        }
        // The count covers every selected cell; six cells where only four have members still store
        // "6".
        parentView.getPageCache().put("rptCellCountCache", String.valueOf(cellCount));

    }

    @Override
    public void doubleClickLockedCell(int row, int col) {
        super.doubleClickLockedCell(row, col);
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            // The adjustment bill is the grandparent: the report's parent view sits between them,
            // and nothing is sent if either level is absent.
            IFormView adjustBillView = parentView.getParentView();
            if (adjustBillView != null) {
                Map<AdjustDimMem, List<String>> cellDimMemMap = new LinkedHashMap<>(1);
                Map<String, String> dimMemberMap = this.getMemberMapByCell(row, col);
                if (CollectionUtils.isNotEmpty(dimMemberMap)) {
                    Long viewId = getEntityViewId(row, col);
                    String cell = ExcelUtils.xy2Pos(col, row);
                    AdjustDimMem budgetFormCell = new AdjustDimMem(viewId, dimMemberMap);
                    List<String> cellList = cellDimMemMap.computeIfAbsent(budgetFormCell, v -> new ArrayList<>(1));
                    cellList.add(cell);
                }
                // The map is handed over even when empty, which happens when the cell has no
                // dimension members.
                AdjustUtil.handleReportDimMember(adjustBillView, cellDimMemMap, 1);
                // The bill view's changes go to the client only through this explicit action, as
                // it is a different view from this report.
                getView().sendFormAction(adjustBillView);
            }
        }
    }

    @Override
    protected List<ContextMenuItemsEnum> getHideContextMenuItems() {
        // Returns every enum value, so afterCreateNewData hides the whole context menu.
        return Lists.newArrayList(ContextMenuItemsEnum.values());
    }

    /**
     * Resolves the entity view for a cell. It starts from the form's current entity view. It then
     * switches to the view stored under "Entity_" plus the area index when the cell lies in a
     * multi-area region that has such an entry.
     */
    private Long getEntityViewId(int row, int col) {
        Long entityViewId = IDUtils.toLong(this.getCurrentEntityViewId());
        AreaInfo areaInfo = this.getSpreadManager().getAreaInfoByRowCol(row, col);
        if (areaInfo == null) {
            return entityViewId;
        }
        String areaIndex = areaInfo.getMultiAreaManager().getAreaIndex();
        if (StringUtils.isNotEmpty(areaIndex)) {
            Map<String, Long> dimensionViews = this.getSpreadManager().getDimemsionViews();
            if (dimensionViews.containsKey("Entity_" + areaIndex)) {
                entityViewId = dimensionViews.get("Entity_" + areaIndex);
            }
        }
        return entityViewId;
    }
}
