/*
 * Pairs a formula member with a formula; both setters return this, so the two can be set in one
 * chain in either order.
 */
package kd.epm.eb.common.rule.edit;

public class CheckRangeItemPojo {
    private FormulaMembPojo formulaMembPojo;
    private FormulaPojo formulaPojo;

    public CheckRangeItemPojo setFormulaPojo(FormulaPojo formulaPojo) {
        this.formulaPojo = formulaPojo;
        return this;
    }

    public CheckRangeItemPojo setFormulaMembPojo(FormulaMembPojo formulaMembPojo) {
        this.formulaMembPojo = formulaMembPojo;
        return this;
    }

    public FormulaMembPojo getFormulaMembPojo() {
        return formulaMembPojo;
    }
}
