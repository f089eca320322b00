package kd.epm.eb.business.ebupgrades.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * A page that must not change a model while the model is being upgraded (an upgrade record
 * eb_upgradesrecord of the model with status "1", running).
 */
public interface UpgradeHandler {
    /** Refuses the action (control or item key; "" for any) while the page's model is upgraded. */
    default void upgradeIntercept(IFormView view, String key) {
        if (view == null) {
            return;
        }
        String cached = view.getPageCache() == null ? null : view.getPageCache().get("KEY_MODEL_ID");
        if (cached == null || cached.isEmpty() || "close".equals(key) || "refresh".equals(key)) {
            return;
        }
        Long modelId = Long.valueOf(cached);
        if (QueryServiceHelper.exists("eb_upgradesrecord", new QFilter("model", "=", modelId).and("status", "=", "1").toArray())) {
            throw new KDBizException(ResManager.loadKDString("体系正在升级，请稍后再操作。", "UpgradeHandler_0", "epm-eb-business"));
        }
    }
}
