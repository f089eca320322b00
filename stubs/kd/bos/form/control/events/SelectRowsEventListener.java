// Stand-in for the host platform: listens to a change of an entry grid's selected rows.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {
    default void selectRowsChange(SelectRowsEvent e) {
    }
}
