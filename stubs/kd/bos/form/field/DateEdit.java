// Stand-in for the host platform: the editor of a date field.
package kd.bos.form.field;

import java.util.Date;

public class DateEdit extends FieldEdit {
    public void setMinDate(Date minDate) {
        state(getKey() + ".minDate", minDate);
    }
}
