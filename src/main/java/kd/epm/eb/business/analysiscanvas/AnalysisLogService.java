/*
 * Builds one bos_log_operation record on each call from the view's form id, the operation key, and
 * the localized name and description. It stamps the record with the current time and saves it at
 * once.
 */
package kd.epm.eb.business.analysiscanvas;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Writes the operation log of canvas actions (entity bos_log_operation).
 */
public class AnalysisLogService {

    private static final AnalysisLogService INSTANCE = new AnalysisLogService();
    /**
     * The platform's operation log entity, where every record is saved.
     */
    private static final String LOG_ENTITY = "bos_log_operation";

    public static AnalysisLogService getInstance() {
        return INSTANCE;
    }

    /** Logs an operation of the view's form; the description's %1$s.. take the arguments. */
    public void writeOperateLog(IFormView view, String opKey, MultiLangEnumBridge opName, MultiLangEnumBridge opDesc, Object[] args) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        log.set("opkey", opKey);
        log.set("opname", opName.loadKDString());
        String desc = opDesc.loadKDString();
        // With null args the loaded text is kept as it is and never goes through String.format;
        // with args, "Deleted %1$s" and {"Box 1"} give "Deleted Box 1".
        log.set("opdescription", args == null ? desc : String.format(desc, args));
        // A null view leaves bizobj empty instead of failing.
        log.set("bizobj", view == null ? null : view.getEntityId());
        log.set("opdate", new Date());
        // Each call saves its own single record; nothing is batched.
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
