// Stand-in for the host platform: listens to a grid's page changes.
package kd.bos.form.events;

public interface PagerClickListener {
    void pagerClick(PagerClickEvent e);
}
