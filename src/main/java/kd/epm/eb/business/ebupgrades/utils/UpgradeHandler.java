package kd.epm.eb.business.ebupgrades.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.epm.eb.common.params.ParamServiceHelper;

/**
 * Mixed into the plug-ins whose actions must wait while the models are merged by an upgrade.
 */
public interface UpgradeHandler {

    /**
     * Refuses the action (a click, an item, a link) while a merge upgrade runs: throws
     * KDBizException, which stops the action. A running merge sets the system parameter
     * (eb_param) "eb_mergeupgrading" to "true".
     */
    default void upgradeIntercept(IFormView view, String itemKey) {
        if ("true".equalsIgnoreCase(ParamServiceHelper.queryParam("eb_mergeupgrading", "false"))) {
            throw new KDBizException(ResManager.loadKDString("模型合并升级中，请稍后再操作。", "UpgradeHandler_0",
                    "epm-eb-business", new Object[0]));
        }
    }
}
