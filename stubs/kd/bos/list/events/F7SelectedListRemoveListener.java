// Stand-in for the host platform: hears removals from an F7's selected list.
package kd.bos.list.events;

public interface F7SelectedListRemoveListener {
    void RemoveClick(F7SelectedListRemoveEvent evt);
}
