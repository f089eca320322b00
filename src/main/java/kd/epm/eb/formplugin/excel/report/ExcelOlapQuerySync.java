/*
 * Extends the OLAP query sync used by spread reports so that each packaged cell map also carries
 * the cell's formatter under the key "fm". Every constructor argument goes to the parent
 * unchanged.
 */
package kd.epm.eb.formplugin.excel.report;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

public class ExcelOlapQuerySync extends OlapQuerySync {


    public ExcelOlapQuerySync(ITemplateModel templateModel, IEbSpreadManager ebSpreadManager,
                              ISpreadContainer spreadContainer, ViewArea viewArea, Set<Integer> refreshedRows,
                              List<Map<String, Set<CellDimMember>>> alldimensionWithMembers,
                              List<Map<String, List<String[]>>> rowMemberRelMap,
                              Map<String, List<String[]>> colMemberRelMap, IModelCacheHelper modelCacheHelper) {
        super(templateModel, ebSpreadManager, spreadContainer, viewArea, refreshedRows, alldimensionWithMembers, rowMemberRelMap, colMemberRelMap, modelCacheHelper);
    }

    @Override
    protected Map<String, Object> getPacageCellMap(ECell cell) {
        // The parent builds the map first. The cast assumes every cell reaching here is a
        // StyleCell; any other ECell throws ClassCastException before the formatter is added.
        Map<String, Object> cellMap = super.getPacageCellMap(cell);
        cellMap.put("fm", ((StyleCell) cell).getFormatter());
        return cellMap;
    }
}
