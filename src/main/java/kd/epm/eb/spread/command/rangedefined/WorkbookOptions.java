/*
 * Holds whether the workbook allows a context menu; false until set.
 */
package kd.epm.eb.spread.command.rangedefined;

public class WorkbookOptions {

    private boolean allowContextMenu;

    public void setAllowContextMenu(boolean allowContextMenu) {
        this.allowContextMenu = allowContextMenu;
    }
}
