package kd.epm.eb.common.utils;

import kd.bos.form.IFormView;

/** Whether a report in approval may still be adjusted. */
public class ApproveAdjustUtils {
    private static final ApproveAdjustUtils INSTANCE = new ApproveAdjustUtils();

    public static ApproveAdjustUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Whether the report process, in approval under the bill, may be adjusted: the model allows
     * adjusting in approval (CommonUtils.approveAdjust) and the report is on an approval bill.
     */
    public boolean approveAdjust(Long modelId, Long reportProcessId, IFormView view, Long approveBillId) {
        return CommonUtils.approveAdjust(modelId) && !IDUtils.isNull(reportProcessId) && !IDUtils.isNull(approveBillId);
    }
}
