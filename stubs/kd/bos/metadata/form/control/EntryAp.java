// Stand-in for the host platform: the layout of an entry grid, with the layouts of its fields.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp<EntryAp> {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public void setShowSeq(boolean showSeq) {
        features.put("showSeq", showSeq);
    }

    /** The layouts of the grid's fields (its columns), in order. */
    public List<ControlAp<?>> getItems() {
        return items;
    }

    /** The grid's features with its columns' under "items". */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        if (!items.isEmpty()) {
            control.put("items", items.stream().map(ControlAp::createControl).collect(Collectors.toList()));
        }
        return control;
    }
}
