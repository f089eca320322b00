// Stand-in for the host platform: the layout of a container: a control with child layouts.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;

public class ContainerAp<T> extends ControlAp<T> {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    /** A container with the controls of its children. */
    @Override
    public Control buildRuntimeControl() {
        Container container = new Container();
        container.setKey(getKey());
        for (ControlAp<?> item : items) {
            container.getItems().add(item.buildRuntimeControl());
        }
        return container;
    }

    /** The container's features with its children's under "items". */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("items", items.stream().map(ControlAp::createControl).collect(Collectors.toList()));
        return control;
    }
}
