/*
 * Rewrites the text of the member header cells on the first sheet of the analysis spreadsheet so
 * it matches a member display mode, then sends all changed cells to the spread container in one
 * batch. doExecute collects row headers from column 0 and column headers from row 0, and passes
 * each through setCellValueByDisplayType, which builds the text from user objects stored on the
 * cell. For long-name modes, ensureLongDisplay first fills in any missing long name and long
 * number, writing them onto the cell so later refreshes reuse them.
 */
package kd.epm.eb.formplugin.analyze.command;

import java.util.LinkedList;
import java.util.List;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.base.DisplayUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.analyze.IDiffAnalyzePlugin;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

//重新刷新成员显示
public class RefreshMemberDisplayCommand extends DiffAnalyzeCommand {

    /**
     * -1 means no mode was given; doExecute then reads the spread manager's current mode into this
     * field, so later runs of the same command object keep that mode.
     */
    private int memberDisplayType = -1;

    public RefreshMemberDisplayCommand(int memberDisplayType) {
        super();
        this.memberDisplayType = memberDisplayType;
    }

    @Override
    public void doExecute(IDiffAnalyzePlugin formPlugin) {

        List<ECell> eCells = new LinkedList<>();

        // Any negative value, not only -1, falls back to the manager's mode.
        if (memberDisplayType < 0) {
            memberDisplayType = formPlugin.getSpreadManager().getMemberDisplayType();
        }

        ISheet sheet = formPlugin.getSpreadManager().getEbook().getSheet(0);

        int valueRowStart = sheet.getValueAreaRowStart();
        int valueColStart = sheet.getValueAreaColStart();

        int maxRow = sheet.getRealMaxRows();
        int maxCol = sheet.getRealMaxCols();

        String value = null;

        ECell eCell = null;

        // Only column 0 is scanned for row headers, from the value-area start row up to but not
        // including the real maximum row; getECellNotAdd skips absent cells instead of creating
        // them.
        for (int row = valueRowStart; row < maxRow; row++) {
            eCell = sheet.getECellNotAdd(row, 0);
            if (eCell != null) {
                setCellValueByDisplayType(eCell);
                eCells.add(eCell);
            }
        }

        // Column headers in row 0 are refreshed only when the value area starts below row 0,
        // otherwise row 0 holds no header cells.
        if (valueRowStart > 0) {
            for (int col = valueColStart; col < maxCol; col++) {
                eCell = sheet.getECellNotAdd(0, col);
                if (eCell != null) {
                    setCellValueByDisplayType(eCell);
                    eCells.add(eCell);
                }
            }
        }

        // The update is sent once, after every collected cell has been rewritten.
        formPlugin.getspreadContainer().updateCellValue2(eCells);

    }

    /**
     * 设置显示的值
     *
     * @param eCell
     */
    private void setCellValueByDisplayType(ECell eCell) {
        String displayString;
        if (DisplayUtils.displayLongNameNumberBoolean(memberDisplayType)) {
            ensureLongDisplay(eCell);
            String longnameString = ObjUtils.getString(eCell.getUserObject("longname"));
            String longnumberString = ObjUtils.getString(eCell.getUserObject("longnumber"));
            displayString = DisplayUtils.getLongNameNumberString(memberDisplayType, longnameString, longnumberString, null);
        } else {
            // shnum is shown as the number whenever it is set; otherwise memnumber is used.
            Object shnum = eCell.getUserObject("shnum") != null ? eCell.getUserObject("shnum") : eCell.getUserObject("memnumber");
            String nameString = ObjUtils.getString(eCell.getUserObject("name"));
            String numberString = ObjUtils.getString(shnum);
            String simplenameString = ObjUtils.getString(eCell.getUserObject("simplename"));
            displayString = DisplayUtils.getNotLongDisplayString(memberDisplayType, nameString, numberString, simplenameString);
        }
        eCell.setValue(displayString);
    }

    /**
     * 补齐ECell长名称编码和名称信息
     *
     * @param eCell
     */
    private void ensureLongDisplay(ECell eCell) {
        // Returns early when both long values are already on the cell, so the model cache is
        // queried at most once per cell.
        if (eCell == null || (eCell.getUserObject("longname") != null && eCell.getUserObject("longnumber") != null)) {
            return;
        }
        String dimNumber = (String) eCell.getUserObject("dimnumber");
        String memNumber = (String) eCell.getUserObject("memnumber");

        IModelCacheHelper modelCacheHelper = formPlugin.getModelCacheHelper();
        Long viewId = formPlugin.getViewId(dimNumber);
        Member member = modelCacheHelper.getMember(dimNumber, viewId, memNumber);
        if (member != null) {
            eCell.setUserObject("longnumber", member.getLongNumber());
            // The long name is built from the member's parents in order, read from the cache for
            // the same view.
            eCell.setUserObject("longname", member.getLongName(modelCacheHelper.getParentsByOrder(viewId, member, false)));
        } else {
            eCell.setUserObject("longnumber", memNumber);
            eCell.setUserObject("longname", eCell.getUserObject("name"));
        }
    }

}
