// Stand-in for the host platform: listens to clicks on the items of a toolbar or menu.
package kd.bos.form.control.events;

public interface ItemClickListener {
    default void beforeItemClick(BeforeItemClickEvent evt) {
    }

    default void itemClick(ItemClickEvent evt) {
    }
}
