// Stand-in for the host platform: the result of an operation: success, message, the ids it worked on
// and the errors of its validators.
package kd.bos.entity.operate.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;

import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean success = true;
    private String message;
    private boolean showMessage = true;
    private int messageType;
    private List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();
    private InteractionContext interactionContext;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    /** The errors of the operation itself. */
    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    /** The errors of the operation and of its validators. */
    @JsonIgnore
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>(allErrorInfo);
        for (ValidateResult result : validateResult.getValidateErrors()) {
            all.addAll(result.getAllErrorInfo());
        }
        return all;
    }

    public InteractionContext getInteractionContext() {
        return interactionContext;
    }

    public void setInteractionContext(InteractionContext interactionContext) {
        this.interactionContext = interactionContext;
    }

    @Override
    public String toString() {
        return (success ? "success" : "failed") + (message == null ? "" : ": " + message) + (messageType == 0 ? "" : " (type " + messageType + ")")
                + (getAllErrorOrValidateInfo().isEmpty() ? "" : " " + getAllErrorOrValidateInfo());
    }
}
