package kd.epm.eb.spread.command.style;

/** Where on the spread a context menu item is offered (the viewport: the cells area). */
public class ContextMenuWorkArea {

    private boolean viewport;

    public boolean isViewport() {
        return viewport;
    }

    public ContextMenuWorkArea setViewport(boolean viewport) {
        this.viewport = viewport;
        return this;
    }
}
