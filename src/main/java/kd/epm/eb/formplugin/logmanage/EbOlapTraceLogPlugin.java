/*
 * Form plugin that only runs the inherited after-bind-data handling.
 */
package kd.epm.eb.formplugin.logmanage;

import java.util.EventObject;

import kd.epm.eb.formplugin.AbstractFormPlugin;

public class EbOlapTraceLogPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }
}
