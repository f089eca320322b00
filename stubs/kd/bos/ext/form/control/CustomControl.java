// Stand-in for the host platform: a custom control of a form; it keeps the last data sent to the client and
// shows it as the control's state "data" (an object other than a map, a list or a text as the JSON of its
// fields, as the client gets it).
package kd.bos.ext.form.control;

import java.util.Collection;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    private static final ObjectMapper FIELDS = new ObjectMapper().setVisibility(PropertyAccessor.ALL, Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, Visibility.ANY);
    private Object data;

    public void setData(Object data) {
        this.data = data;
        state(getKey() + ".data", data == null || data instanceof Map || data instanceof Collection || data instanceof CharSequence
                ? data : json(data));
    }

    private static String json(Object data) {
        try {
            return FIELDS.writeValueAsString(data);
        } catch (JsonProcessingException e) {
            return String.valueOf(data);
        }
    }

    @Override
    public String toString() {
        return getKey() + ": " + data;
    }
}
