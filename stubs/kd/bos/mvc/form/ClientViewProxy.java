// Stand-in for the host platform: the actions a view sends to the client, kept in order as text
// ("name args", "key.method[args]", "key.property = value"); a plug-in may take one back by name
// before it is sent.
package kd.bos.mvc.form;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {
    private final List<Map.Entry<String, String>> actions = new ArrayList<>();

    @Override
    public void addAction(String name, Object args) {
        actions.add(new SimpleEntry<>(name, name + " " + (args instanceof Object[] ? Arrays.deepToString((Object[]) args) : args)));
    }

    public void removeAction(String name) {
        actions.removeIf(action -> action.getKey().equals(name));
    }

    @Override
    public void invokeControlMethod(String key, String method, Object... args) {
        actions.add(new SimpleEntry<>(method, key + "." + method + Arrays.deepToString(args)));
    }

    @Override
    public void setFieldProperty(String key, String property, Object value) {
        actions.add(new SimpleEntry<>(property, key + "." + property + " = " + value));
    }

    /** What the client posted for this control: nothing in this process. */
    @Override
    public Object getViewState(String key) {
        return null;
    }

    /** The actions still to send, in order. */
    @Override
    public List<Object> getActionResult() {
        List<Object> result = new ArrayList<>();
        for (Map.Entry<String, String> action : actions) {
            result.add(action.getValue());
        }
        return result;
    }
}
