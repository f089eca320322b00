// Stand-in for the host platform: the layout of a control: its key and the features that the setters
// record; createControl gives them as the map the client gets, buildRuntimeControl the control.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class ControlAp<T> {
    private String key;
    private Style style;
    private LocaleString name;
    /** The features set on this layout, by name. */
    protected final Map<String, Object> features = new LinkedHashMap<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setId(String id) {
        features.put("id", id);
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
        features.put("name", name == null ? null : name.getLocaleValue());
    }

    public void setWidth(LocaleString width) {
        features.put("w", width == null ? null : width.getLocaleValue());
    }

    public void setHeight(LocaleString height) {
        features.put("h", height == null ? null : height.getLocaleValue());
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public void setBackColor(String backColor) {
        features.put("bc", backColor);
    }

    public void setForeColor(String foreColor) {
        features.put("fc", foreColor);
    }

    public void setGrow(int grow) {
        features.put("grow", grow);
    }

    public void setShrink(int shrink) {
        features.put("shrink", shrink);
    }

    /** The control's features as the client gets them: "id", "type", the features set and the style. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", key);
        control.put("type", getClass().getSimpleName().replaceAll("Ap$", "").toLowerCase());
        control.putAll(features);
        control.put("id", key);
        if (style != null) {
            control.put("s", style.toMap());
        }
        return control;
    }

    /** The control that runs in a view for this layout. */
    public Control buildRuntimeControl() {
        Control control = new Control();
        control.setKey(key);
        return control;
    }

    @Override
    public String toString() {
        return createControl().toString();
    }
}
