// Stand-in for the host platform: a container split in panels.
package kd.bos.form.control;

public class SplitContainer extends Control {
    public void setCollapse(String panelKey, boolean collapse) {
        state(panelKey + ".collapse", collapse);
    }

    public void hidePanel(SplitDirection direction, boolean hidden) {
        state(getKey() + "." + direction + ".hidden", hidden);
    }
}
