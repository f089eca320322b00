package kd.epm.eb.spread.command.rangedefined;

public class WorkbookOptions {

    private boolean allowContextMenu;

    public void setAllowContextMenu(boolean arg0) {
        this.allowContextMenu = arg0;
    }
}
