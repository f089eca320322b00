package kd.epm.eb.common.applytemplatecolumn;

import kd.bos.form.field.ComboItem;
import java.util.List;

/** A column of values; an enumeration's column offers its items. */
public class MeasureColumn extends BaseColumn {
    private List<ComboItem> enumdata;

    public List<ComboItem> getEnumdata() {
        return enumdata;
    }

    public void setEnumdata(List<ComboItem> enumdata) {
        this.enumdata = enumdata;
    }
}
