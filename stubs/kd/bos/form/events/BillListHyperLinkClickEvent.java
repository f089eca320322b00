// Stand-in for the host platform: a click on a link in a list.
package kd.bos.form.events;

public class BillListHyperLinkClickEvent extends HyperLinkClickEvent {
    private static final long serialVersionUID = 1L;

    public BillListHyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        super(source, fieldName, rowIndex);
    }
}
