// Stand-in for the host platform: listens to an entry grid binding its rows.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
    default void entryGridBindData(EntryGridBindDataEvent e) {
    }
}
