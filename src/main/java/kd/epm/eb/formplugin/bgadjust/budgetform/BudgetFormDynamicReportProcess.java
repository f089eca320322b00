/*
 * Locks the sheet and hides every context-menu item once data is created, then reports selected
 * cells upward. A click walks the selected rectangle. It groups each cell's position under a key
 * built from that cell's dimension members in the current entity view, and writes the serialized
 * map and the number of cells visited into the parent view's page cache. A double-click on a
 * locked cell builds the same kind of map for that one cell and passes it to the grandparent view
 * through AdjustUtil.
 */
package kd.epm.eb.formplugin.bgadjust.budgetform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.common.collect.Lists;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.portal.util.SerializationUtils;
import kd.epm.eb.common.adjust.AdjustDimMem;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.bgadjust.utils.AdjustUtil;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;

/**
 * Budget-form report process of a dynamic template, as the fixed one: the sheet is read-only and
 * the members of the cells selected go up to the parent view (rptDimMemberCache, rptCellCountCache),
 * a double-clicked cell to the adjustment bill above it.
 */
public class BudgetFormDynamicReportProcess extends DynamicReportProcess {

    public BudgetFormDynamicReportProcess(IFormPlugin parentPlugin) {
        super(parentPlugin);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The sheet is locked before the menu is trimmed, so no edit path stays open.
        this.getSpreadContainer().lockSheets(Collections.singletonList("Sheet1"));
        spreadContainer.hideContextMenuItems(getHideContextMenuItems(), null);
    }

    @Override
    public void cellClick(SpreadSelector selector) {
        super.cellClick(selector);
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        int cellCount = 0;
        // Insertion order keeps the member keys in the order their cells are first met, scanning
        // row by row.
        Map<AdjustDimMem, List<String>> cellDimMemMap = new LinkedHashMap<>(16);
        for (int row = selector.getStartRow(); row <= selector.getEndRow(); row++) {
            for (int col = selector.getStartCol(); col <= selector.getEndCol(); col++) {
                addCell(cellDimMemMap, row, col);
                // Every visited cell counts, including cells without members. So a 2-row by
                // 3-column selection gives 6 even if only 4 positions land in the map.
                cellCount++;
            }
        }
        // An empty map stores null rather than a serialized empty map.
        parentView.getPageCache().put("rptDimMemberCache", CollectionUtils.isNotEmpty(cellDimMemMap) ? SerializationUtils.serializeToBase64(cellDimMemMap) : null);
        parentView.getPageCache().put("rptCellCountCache", String.valueOf(cellCount));
    }

    @Override
    public void doubleClickLockedCell(int row, int col) {
        super.doubleClickLockedCell(row, col);
        IFormView parentView = this.getView().getParentView();
        // Without a parent there is no grandparent either, and the double-click does nothing
        // beyond the superclass handling.
        IFormView adjustBillView = parentView == null ? null : parentView.getParentView();
        if (adjustBillView != null) {
            Map<AdjustDimMem, List<String>> cellDimMemMap = new LinkedHashMap<>(1);
            addCell(cellDimMemMap, row, col);
            AdjustUtil.handleReportDimMember(adjustBillView, cellDimMemMap, 1);
            getView().sendFormAction(adjustBillView);
        }
    }

    @Override
    protected List<ContextMenuItemsEnum> getHideContextMenuItems() {
        // Every value of the enum is returned, so no context-menu item stays visible.
        return Lists.newArrayList(ContextMenuItemsEnum.values());
    }

    /** Puts the cell under the members it stands for (in the report's organisation view); a cell without members is left out. */
    private void addCell(Map<AdjustDimMem, List<String>> cellDimMemMap, int row, int col) {
        Map<String, String> dimMemberMap = this.getMemberMapByCell(row, col);
        if (CollectionUtils.isNotEmpty(dimMemberMap)) {
            AdjustDimMem budgetFormCell = new AdjustDimMem(IDUtils.toLong(this.getCurrentEntityViewId()), dimMemberMap);
            // Cells whose keys are equal share one list. xy2Pos takes the column first, then the
            // row.
            cellDimMemMap.computeIfAbsent(budgetFormCell, v -> new ArrayList<>(16)).add(ExcelUtils.xy2Pos(col, row));
        }
    }
}
