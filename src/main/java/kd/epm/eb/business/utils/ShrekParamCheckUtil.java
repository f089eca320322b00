package kd.epm.eb.business.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Checks before the storage parameters of a model's cube are saved.
 */
public class ShrekParamCheckUtil {

    private ShrekParamCheckUtil() {
    }

    /**
     * The parameters may be saved only for an existing model; otherwise a tip is shown and false
     * returned.
     */
    public static boolean shrekParamBeforeSaveData(IFormView view, Long modelId) {
        if (modelId == null || modelId == 0L
                || !QueryServiceHelper.exists("epm_model", new QFilter[]{new QFilter("id", "=", modelId)})) {
            view.showTipNotification(ResManager.loadKDString("请先选择体系。", "ShrekParamCheckUtil_0", "epm-eb-business"));
            return false;
        }
        return true;
    }
}
