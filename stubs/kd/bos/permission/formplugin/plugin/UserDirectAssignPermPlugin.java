// Stand-in for the host platform: the form that assigns permissions to a user directly.
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

public class UserDirectAssignPermPlugin extends AbstractFormPlugin {
    /** The filters of the left entry's rows; the platform's form adds none. */
    protected List<QFilter> getLeftEntryFilter() {
        return new ArrayList<>();
    }
}
