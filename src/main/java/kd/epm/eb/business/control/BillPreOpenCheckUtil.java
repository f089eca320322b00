package kd.epm.eb.business.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;

/** Checks made before a bill that budget control recorded is opened from the budget pages. */
public class BillPreOpenCheckUtil {

    private static final BillPreOpenCheckUtil INSTANCE = new BillPreOpenCheckUtil();
    /** The host's permission item of viewing. */
    private static final String PERM_VIEW = "47150e89000000ac";

    public static BillPreOpenCheckUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The application in which the user may view the bill (entity entityNumber, id billId): the
     * first application whose menus open the bill's form and where the user holds the view
     * permission of the bill's organisation (its org). Without one the view tells why, and null.
     */
    public String checkViewPerm(String entityNumber, String billId, IFormView view) {
        DynamicObject bill = QueryServiceHelper.queryOne(entityNumber, "id,org", new QFilter("id", "=", IDUtils.toLong(billId)).toArray());
        if (bill == null) {
            view.showTipNotification(ResManager.loadKDString("单据不存在或已被删除。", "BillPreOpenCheckUtil_0", "epm-eb-business"));
            return null;
        }
        for (DynamicObject app : QueryServiceHelper.query("bos_devportal_bizapp", "id", new QFilter[0])) {
            String appId = app.getString("id");
            for (AppMenuElement menu : AppMetaServiceHelper.loadAppMetadataById(appId).getAppMenus()) {
                if (entityNumber.equals(menu.getFormId()) && PermissionServiceHelper.checkPermission(UserUtils.getUserId(),
                        "DIM_ORG", bill.getLong("org"), appId, entityNumber, PERM_VIEW) == 1) {
                    return appId;
                }
            }
        }
        view.showTipNotification(ResManager.loadKDString("没有查看该单据的权限。", "BillPreOpenCheckUtil_1", "epm-eb-business"));
        return null;
    }
}
