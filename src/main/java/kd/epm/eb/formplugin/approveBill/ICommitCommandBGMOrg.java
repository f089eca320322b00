package kd.epm.eb.formplugin.approveBill;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/** The organization submit of a task's reports: the errors of a refused submit and how they are shown. */
public interface ICommitCommandBGMOrg {

    /** Adds an error to the result, which is then a failure. */
    default void addErrInoResult(OperationResult result, String msg) {
        OperateErrorInfo error = new OperateErrorInfo();
        error.setMessage(msg);
        error.setErrorLevel(ErrorLevel.Error.name());
        result.getAllErrorInfo().add(error);
        result.setSuccess(false);
    }

    /** Shows the refused submit: the title with the errors the result collected. */
    default void showOperationResult(String title, OperationResult result, IPageCache pageCache, IFormView view) {
        result.setMessage(title);
        result.setShowMessage(true);
        CommitCommandUtil.showErrInfo(result, view);
    }
}
