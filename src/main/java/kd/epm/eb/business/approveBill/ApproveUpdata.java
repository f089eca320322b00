package kd.epm.eb.business.approveBill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Moves approve bills of the old layout to the current one: a bill whose report is kept on the
 * header (field "reportprocess") gets it as an entry row, and the report points back at the bill.
 */
public class ApproveUpdata {

    private static final ApproveUpdata INSTANCE = new ApproveUpdata();

    public static ApproveUpdata getInstance() {
        return INSTANCE;
    }

    /** Whether any old bill was moved. */
    public boolean updata() {
        DynamicObject[] bills = BusinessDataServiceHelper.load("eb_approvebill", "id,reportprocess,entryentity",
                new QFilter[]{new QFilter("reportprocess", "!=", 0L).and("reportprocess", "is not null", null)});
        if (bills.length == 0) {
            return false;
        }
        List<DynamicObject> reports = new ArrayList<>();
        for (DynamicObject bill : bills) {
            Object reportId = bill.get("reportprocess");
            DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
            row.set("reportprocess", reportId);
            bill.set("reportprocess", 0L);
            DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "eb_reportprocess");
            if (report != null) {
                report.set("approvebill", bill.getPkValue());
                reports.add(report);
            }
        }
        SaveServiceHelper.save(bills);
        if (!reports.isEmpty()) {
            SaveServiceHelper.save(reports.toArray(new DynamicObject[0]));
        }
        return true;
    }
}
