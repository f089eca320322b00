// Stand-in for the host platform: the options of an operation, as named text variables.
package kd.bos.dataentity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class OperateOption implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, String> variables = new LinkedHashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    /** The variable's value; an unknown variable is an error. */
    public String getVariableValue(String name) {
        if (!variables.containsKey(name)) {
            throw new IllegalArgumentException("no option variable " + name);
        }
        return variables.get(name);
    }

    /** The variables by name. */
    public Map<String, String> getVariables() {
        return variables;
    }

    public String getVariableValue(String name, String defaultValue) {
        return variables.getOrDefault(name, defaultValue);
    }

    @Override
    public String toString() {
        return variables.toString();
    }
}
