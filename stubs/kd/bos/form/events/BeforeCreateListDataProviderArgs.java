// Stand-in for the host platform: before create list data provider args.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeCreateListDataProviderArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public BeforeCreateListDataProviderArgs(Object source) {
        super(source);
    }
}
