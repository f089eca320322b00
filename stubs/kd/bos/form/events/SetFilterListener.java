// Stand-in for the host platform: listens to a list setting its filter.
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
