// Stand-in for the host platform: the layout of an item of a toolbar.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class BarItemAp extends ControlAp<BarItemAp> {
}
