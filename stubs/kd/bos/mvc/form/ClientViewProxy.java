// Stand-in for the host platform: the actions a view sends to the client, by name with their
// arguments, kept in order; a plug-in may take one back before it is sent.
package kd.bos.mvc.form;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {
    private final List<Map.Entry<String, Object>> actions = new ArrayList<>();

    @Override
    public void addAction(String name, Object args) {
        actions.add(new SimpleEntry<>(name, args));
    }

    public void removeAction(String name) {
        actions.removeIf(action -> action.getKey().equals(name));
    }

    @Override
    public void invokeControlMethod(String key, String method, Object... args) {
        addAction(key + "." + method, args);
    }

    @Override
    public void setFieldProperty(String key, String property, Object value) {
        addAction(key + "." + property, value);
    }

    /** What the client posted for this control: nothing in this process. */
    @Override
    public Object getViewState(String key) {
        return null;
    }

    /** The actions still to send, in order, each as "name: args". */
    @Override
    public List<Object> getActionResult() {
        List<Object> result = new ArrayList<>();
        for (Map.Entry<String, Object> action : actions) {
            result.add(action.getKey() + ": " + action.getValue());
        }
        return result;
    }
}
