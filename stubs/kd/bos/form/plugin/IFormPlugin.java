// Stand-in for the host platform: a form plug-in, with the life-cycle events the host fires in this order.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;

public interface IFormPlugin {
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

    default void afterCreateNewData(EventObject e) {
    }

    default void beforeBindData(EventObject e) {
    }

    default void afterBindData(EventObject e) {
    }
}
