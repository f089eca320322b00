// Stand-in for the host platform: a column of a report list.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public class ReportColumn extends AbstractReportColumn {
    private static final long serialVersionUID = 1L;

    private String fieldKey;
    private String fieldType;
    private LocaleString caption;
    private ColumnStyle style;
    private boolean hide;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setStyle(ColumnStyle style) {
        this.style = style;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    @Override
    public String toString() {
        return fieldKey + "(" + caption + ", " + fieldType + (style == null ? "" : ", " + style) + (hide ? ", hidden" : "") + ")";
    }
}
