package kd.epm.eb.spread.template.list;

/** A list that shows its data again on request (after a form it opened changed it). */
public interface IRefreshList {

    void refresh();
}
