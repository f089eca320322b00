package kd.epm.eb.formplugin.approveBill;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;

/**
 * A page that may show the reports of an approve bill: which bill it shows (cached in the page),
 * whether that bill is a central bill, and what a submit from the page hands back to it.
 */
public interface ApproveBillEditSupport {

    String CACHE_APPROVE_BILL_ID = "approveBillId";

    IFormView getView();

    IPageCache getPageCache();

    /** The bill the page shows: the one cached by cacheApproveBillId, else the page's parameter; 0 when none. */
    default Long getApproveBillId() {
        String cached = getPageCache().get(CACHE_APPROVE_BILL_ID);
        if (cached != null && !cached.isEmpty()) {
            return Long.valueOf(cached);
        }
        Long fromPage = ApproveBillHelper.getAppBillIdFromPage(getView());
        return fromPage == null ? 0L : fromPage;
    }

    default void cacheApproveBillId(Long approveBillId) {
        if (approveBillId == null || approveBillId == 0L) {
            getPageCache().remove(CACHE_APPROVE_BILL_ID);
        } else {
            getPageCache().put(CACHE_APPROVE_BILL_ID, String.valueOf(approveBillId));
        }
    }

    /** Whether the bill the page shows is the main bill of a central (collective) approval. */
    default boolean isCentralBill() {
        Long approveBillId = getApproveBillId();
        if (approveBillId == null || approveBillId == 0L) {
            return false;
        }
        DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill", "centralbilltype",
                new QFilter("id", "=", approveBillId).toArray());
        return bill != null && CentralBillType.Main.getNumber().equals(bill.getString("centralbilltype"));
    }

    /** A report of a central bill is locked per bill: the bill id is added to its mutex key. */
    default String addCentralBillInfo(String mutexKey) {
        if (mutexKey == null || !isCentralBill()) {
            return mutexKey;
        }
        return mutexKey + ",central," + getApproveBillId();
    }

    /** The bill the page shows (number, status, organization, dimensions, templates); null when none. */
    default ApproveBillInfo getApproveBillInfo() {
        return ApproveBillHelper.queryBill(getApproveBillId());
    }

    /**
     * The state a report of the page's central bill shows: the state of the sub bill the report was
     * submitted in, else the state given.
     */
    default String switch4SubmitBill(String reportProcessStatus, Long reportProcessId) {
        Long approveBillId = getApproveBillId();
        for (ApproveBillInfo subBill : ApproveBillHelper.getSubApproveBillLists(Collections.singleton(approveBillId), true)
                .getOrDefault(approveBillId, Collections.emptyList())) {
            if (ApproveUtils.getInstance().getApproveRefReportProcessIds(Collections.singleton(subBill.getBillId())).contains(reportProcessId)) {
                return subBill.getStatus4Rpt();
            }
        }
        return reportProcessStatus;
    }

    /** Called after a submit from the page, with the submit result as JSON; nothing by default. */
    default void afterCommitRpt(Object submitResult) {
    }
}
