// Stand-in for the host platform: the list asking its plug-ins for the provider of its rows.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeCreateListDataProviderArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public BeforeCreateListDataProviderArgs(Object source) {
        super(source);
    }
}
