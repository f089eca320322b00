package kd.epm.eb.spread.command.style;

public class ContextMenuWorkArea {

    private boolean viewport;

    public void setViewport(boolean arg0) {
        this.viewport = arg0;
    }
}
