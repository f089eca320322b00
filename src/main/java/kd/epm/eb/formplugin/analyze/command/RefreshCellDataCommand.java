package kd.epm.eb.formplugin.analyze.command;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;

import kd.epm.eb.formplugin.analyze.IDiffAnalyzePlugin;
import kd.epm.eb.olap.impl.store.OlapFactTable;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.template.spreadmanager.DiffCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * Reads the values of rows of a difference analysis sheet from the cube (each value cell stands for
 * the page members, its row's member and its column's members) and sends them to the spread; the
 * page keeps the rows it has refreshed (page cache "refreshedRows").
 */
public class RefreshCellDataCommand extends DiffAnalyzeCommand {

    private static final String CACHE_REFRESHED_ROWS = "refreshedRows";

    private int startRow;
    private int endRow;
    private DiffAnalyzeScheme diffAnalyzeScheme;
    private IDiffAnalyzeSpreadManager spreadManager;
    private boolean skipRefreshed;

    /** A command on the page's refreshed rows. */
    public RefreshCellDataCommand(IDiffAnalyzePlugin formPlugin) {
        this.formPlugin = formPlugin;
        this.formView = formPlugin.getView();
    }

    /** Refreshes rows startRow up to endRow (excluded); with skipRefreshed the rows already refreshed are left. */
    public RefreshCellDataCommand(int startRow, int endRow, DiffAnalyzeScheme diffAnalyzeScheme, IDiffAnalyzeSpreadManager spreadManager,
            boolean skipRefreshed) {
        this.startRow = startRow;
        this.endRow = endRow;
        this.diffAnalyzeScheme = diffAnalyzeScheme;
        this.spreadManager = spreadManager;
        this.skipRefreshed = skipRefreshed;
    }

    /**
     * Renews the refreshed rows after rows below row up to endRow were inserted (their marks move down
     * by as many rows) or removed (the marks below row are dropped).
     */
    public void renewRefreshedRows(int row, int endRow, boolean insert) {
        Set<Integer> renewRows = new TreeSet<>();
        for (Integer refreshed : getRefreshedRows()) {
            if (refreshed <= row) {
                renewRows.add(refreshed);
            } else if (insert) {
                renewRows.add(refreshed + endRow - row);
            }
        }
        formView.getPageCache().put(CACHE_REFRESHED_ROWS, JSON.toJSONString(renewRows));
    }

    @Override
    protected void doExecute(IDiffAnalyzePlugin formPlugin) {
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        List<DiffCellDimMember> rowCellDimMembers = spreadManager.getRowCellDimMembers();
        Set<Integer> refreshedRows = getRefreshedRows();
        List<ECell> cells = new ArrayList<>();
        for (int r = startRow; r < endRow && r < rowCellDimMembers.size(); r++) {
            DiffCellDimMember rowMember = rowCellDimMembers.get(r);
            if (rowMember == null || skipRefreshed && refreshedRows.contains(r)) {
                continue;
            }
            for (int c = sheet.getValueAreaColStart(); c < sheet.getRealMaxCols(); c++) {
                Map<String, String> members = new LinkedHashMap<>();
                spreadManager.getPageViewDims().forEach((dim, member) -> {
                    if (member != null) {
                        members.put(dim, member.getNumber());
                    }
                });
                members.put(rowMember.getDimNumber(), rowMember.getMemNumber());
                spreadManager.getColpartitionDimMemsByCol(c).values().forEach(member -> members.put(member.getDimNumber(), member.getDimMemberNumber()));
                ECell cell = sheet.getECell(r, c);
                cell.setValue(OlapFactTable.get(spreadManager.getModelid(), spreadManager.getDatasetid(), members));
                cells.add(cell);
            }
            refreshedRows.add(r);
        }
        formView.getPageCache().put(CACHE_REFRESHED_ROWS, JSON.toJSONString(refreshedRows));
        if (!cells.isEmpty()) {
            formPlugin.getspreadContainer().updateCellValue2(cells);
        }
    }

    private Set<Integer> getRefreshedRows() {
        Set<Integer> rows = new TreeSet<>();
        String json = formView.getPageCache().get(CACHE_REFRESHED_ROWS);
        if (json != null && !json.isEmpty()) {
            JSON.parseArray(json, Integer.class).forEach(rows::add);
        }
        return rows;
    }
}
