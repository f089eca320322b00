/*
 * Opens the detail-data page by passing DetailDataPlugin's eb_detail_data page code, together with
 * the caller's view, pojo and close callback, to DynamicEntryEntityUtils.openDynamicEntryEntity.
 */
package kd.epm.eb.formplugin.rulemanage.dynamic;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;

public class DetailDataUtils {
    private static final Log log = LogFactory.getLog(DetailDataUtils.class);


    public static void openDynamicEntryEntity(IFormView currentFormView, DynamicEntryEntityPojo dynamicEntryEntityPojo, CloseCallBack closeCallBack) {
        DynamicEntryEntityUtils.openDynamicEntryEntity(currentFormView, DetailDataPlugin.eb_detail_data, dynamicEntryEntityPojo, closeCallBack);
    }

}
