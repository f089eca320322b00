// Stand-in for the host platform: the view of an open form.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    IFormView getView(String pageId);

    IFormView getParentView();

    IFormView getMainView();

    <T> T getService(Class<T> type);

    void showForm(FormShowParameter parameter);

    void showMessage(String message);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, int duration);

    void showErrorNotification(String message);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void updateView();

    void updateView(String key);

    void activate();

    void close();

    void sendFormAction(IFormView view);

    void returnDataToParent(Object data);

    void setReturnData(Object data);

    void cacheFormShowParameter();
}
