// Stand-in for the host platform: listens to clicks on the links of a grid.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent e);
}
