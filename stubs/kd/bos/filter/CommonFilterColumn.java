// Stand-in for the host platform: a column of the common filter.
package kd.bos.filter;

import kd.bos.dataentity.entity.LocaleString;

public class CommonFilterColumn extends FilterColumn {
    private boolean multi;
    private LocaleString caption;

    public CommonFilterColumn() {
    }

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
