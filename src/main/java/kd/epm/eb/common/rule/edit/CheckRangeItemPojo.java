package kd.epm.eb.common.rule.edit;

public class CheckRangeItemPojo {
    private FormulaMembPojo formulaMembPojo;
    private FormulaPojo formulaPojo;

    public void setFormulaPojo(FormulaPojo formulaPojo) {
        this.formulaPojo = formulaPojo;
    }

    public void setFormulaMembPojo(FormulaMembPojo formulaMembPojo) {
        this.formulaMembPojo = formulaMembPojo;
    }
}
