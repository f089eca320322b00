// Stand-in for the host platform: the view of an open form.
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;

/**
 * Declares what plug-ins call on an open form: reaching its model, page cache, controls and
 * related views; opening forms; showing messages, confirm boxes and notifications; changing
 * control state; running operations; and closing or returning data. Only the interface is declared
 * here, so what each call does depends on the implementing view.
 */
public interface IFormView {
    void initialize(FormShowParameter parameter);

    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    /** The form's root container, with the controls created so far. */
    FormRoot getRootControl();

    /** Makes these keys controls that the plug-ins create in onGetControl. */
    void addCustomControls(String... keys);

    /** Registers controls built by the plug-in under their keys. */
    void createControlIndex(List<Control> controls);

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    IFormView getParentView();

    IFormView getMainView();

    <T> T getService(Class<T> type);

    void showForm(FormShowParameter parameter);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showConfirm(String message, MessageBoxOptions options);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue);

    void showTipNotification(String message);

    void showTipNotification(String message, int duration);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, int duration);

    void showErrorNotification(String message);

    void showLoading(LocaleString text);

    void hideLoading();

    void hideLoading(boolean force);

    void download(String url);

    void openUrl(String url);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    /** Runs the form operation with this key, as its button would. */
    void invokeOperation(String operateKey);

    void invokeOperation(String operateKey, OperateOption option);

    void showOperationResult(OperationResult result);

    <T> void addService(Class<T> type, T service);

    void setStatus(OperationStatus status);

    void refresh();

    void executeClientCommand(String command, Object... args);

    void addClientCallBack(String callBackId, int milliseconds);

    void activate();

    void close();

    void sendFormAction(IFormView view);

    void returnDataToParent(Object data);

    void setReturnData(Object data);

    void cacheFormShowParameter();
}
