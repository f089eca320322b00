// Stand-in for the host platform: the actions a view sends to the client, by name with their
// parameters; a plug-in may take one back before it is sent.
package kd.bos.mvc.form;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ClientViewProxy {
    private final List<Map.Entry<String, Object>> actions = new ArrayList<>();

    public void addAction(String name, Object param) {
        actions.add(new SimpleEntry<>(name, param));
    }

    public void removeAction(String name) {
        actions.removeIf(action -> action.getKey().equals(name));
    }
}
