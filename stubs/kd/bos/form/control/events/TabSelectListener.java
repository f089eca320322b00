// Stand-in for the host platform: listens to the choice of a tab.
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent e);
}
