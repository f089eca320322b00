package kd.epm.eb.formplugin.batchmodify;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.eb.common.pojo.BatchModifyPojo;
import kd.epm.eb.common.utils.base.JsonUtils;

/** Opens the batch edit form (eb_batch_modify) on the chosen data. */
public class BatchModifyUtils {
    private BatchModifyUtils() {
    }

    /** The pojo goes to the form as JSON under its class name, where BatchModifyPlugin reads it. */
    public static void openDynamicEntryEntity(IFormView view, BatchModifyPojo batchModifyPojo, CloseCallBack closeCallBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_batch_modify");
        parameter.setCustomParam(BatchModifyPojo.class.getName(), JsonUtils.getJsonString(batchModifyPojo));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }
}
