// Stand-in for the host platform: a group of columns of a report list.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class ReportColumnGroup extends AbstractReportColumn {
    private static final long serialVersionUID = 1L;

    private final String fieldKey;
    private final List<AbstractReportColumn> children = new ArrayList<>();

    public ReportColumnGroup(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public List<AbstractReportColumn> getChildren() {
        return children;
    }

    @Override
    public String toString() {
        return fieldKey + children;
    }
}
