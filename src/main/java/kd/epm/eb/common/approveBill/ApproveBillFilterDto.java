/*
 * Carries two query settings together: a ready-built filter on a bill's creation date and a
 * query-type string. Callers set both and read them back.
 */
package kd.epm.eb.common.approveBill;

import kd.bos.orm.query.QFilter;

public class ApproveBillFilterDto {
    private QFilter createDateFilter;
    private String qryType;

    public QFilter getCreateDateFilter() {
        return createDateFilter;
    }

    public void setCreateDateFilter(QFilter createDateFilter) {
        this.createDateFilter = createDateFilter;
    }

    public String getQryType() {
        return qryType;
    }

    public void setQryType(String qryType) {
        this.qryType = qryType;
    }
}
