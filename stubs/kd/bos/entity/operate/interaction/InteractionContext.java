// Stand-in for the host platform: what an operation asks the user (a form to show with its parameters).
package kd.bos.entity.operate.interaction;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class InteractionContext implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, String> custShowParameter = new HashMap<>();

    public Map<String, String> getCustShowParameter() {
        return custShowParameter;
    }
}
