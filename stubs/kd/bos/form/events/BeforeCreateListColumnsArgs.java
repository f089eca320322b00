// Stand-in for the host platform: the list asking its plug-ins for its columns before it makes them.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeCreateListColumnsArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public BeforeCreateListColumnsArgs(Object source) {
        super(source);
    }
}
