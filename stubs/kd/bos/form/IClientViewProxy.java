// Stand-in for the host platform: the actions a page sends to the client, kept in order.
package kd.bos.form;

import java.util.List;

public interface IClientViewProxy {
    void addAction(String action, Object args);

    void invokeControlMethod(String key, String method, Object... args);

    void setFieldProperty(String key, String property, Object value);

    /** What the client posted for this control: nothing in this process. */
    Object getViewState(String key);

    List<Object> getActionResult();
}
