// Stand-in for the host platform: a call back that the page asked the client for.
package kd.bos.form.events;

import java.util.EventObject;

public class ClientCallBackEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final String name;

    public ClientCallBackEvent(Object source, String name) {
        super(source);
        this.name = name;
    }

    /** The call back's id, as the plug-in asked for it. */
    public String getName() {
        return name;
    }
}
