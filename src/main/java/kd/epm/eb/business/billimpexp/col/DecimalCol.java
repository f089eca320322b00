/*
 * Turns a field's amount into plain decimal text for the sheet, so values never appear in exponent
 * form.
 */
package kd.epm.eb.business.billimpexp.col;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A column of an amount, given as its plain text ("0" when empty).
 */
public class DecimalCol extends ExcelCol {
    private static final long serialVersionUID = 1L;

    public DecimalCol(String key, String title, int colIndex) {
        super(key, title, colIndex);
    }

    @Override
    public Object getVal(DynamicObject row) {
        Object value = super.getVal(row);
        // Null or blank values, such as "  ", become "0".
        if (value == null || value.toString().trim().isEmpty()) {
            return "0";
        }
        // Other values are parsed from their trimmed text, so 1.5E+3 gives "1500". Text that is
        // not a number makes the BigDecimal constructor throw NumberFormatException.
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : new BigDecimal(value.toString().trim()).toPlainString();
    }
}
