// Stand-in for the host platform: hears clicks on the rows of a list.
package kd.bos.list.events;

public interface ListRowClickListener {
    default void listRowClick(ListRowClickEvent evt) {
    }

    default void listRowDoubleClick(ListRowClickEvent evt) {
    }
}
