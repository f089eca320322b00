// Stand-in for the host platform: a form plug-in, with the events the host fires on it: the life
// cycle (setView, initialize, registerListener, preOpenForm, afterCreateNewData, beforeBindData,
// afterBindData), then the user's operations, answers and closes; a plug-in hears the item clicks of the
// toolbars it registers for.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;

public interface IFormPlugin extends ItemClickListener {
    void setView(IFormView view);

    default String getPluginName() {
        return getClass().getName();
    }

    default void initialize() {
    }

    default void registerListener(EventObject e) {
    }

    default void preOpenForm(PreOpenFormEventArgs e) {
    }

    default void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
    }

    default void afterCreateNewData(EventObject e) {
    }

    default void afterLoadData(EventObject e) {
    }

    default void afterCopyData(EventObject e) {
    }

    default void beforeBindData(EventObject e) {
    }

    default void afterBindData(EventObject e) {
    }

    default void onGetControl(OnGetControlArgs e) {
    }

    default void beforeDoOperation(BeforeDoOperationEventArgs e) {
    }

    default void afterDoOperation(AfterDoOperationEventArgs e) {
    }

    default void confirmCallBack(MessageBoxClosedEvent e) {
    }

    default void closedCallBack(ClosedCallBackEvent e) {
    }

    default void customEvent(CustomEventArgs e) {
    }

    /** A call back that the plug-in asked for (view.addClientCallBack) is due. */
    default void clientCallBack(ClientCallBackEvent e) {
    }

    default void beforeClosed(BeforeClosedEvent e) {
    }

    default void pageRelease(EventObject e) {
    }

    default void destory() {
    }
}
