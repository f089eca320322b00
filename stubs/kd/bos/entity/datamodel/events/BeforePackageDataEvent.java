// Stand-in for the host platform: the event before a list page's rows are filled in; the plug-in may change them.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class BeforePackageDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final DynamicObjectCollection pageData;

    public BeforePackageDataEvent(Object source, DynamicObjectCollection pageData) {
        super(source);
        this.pageData = pageData;
    }

    public DynamicObjectCollection getPageData() {
        return pageData;
    }
}
