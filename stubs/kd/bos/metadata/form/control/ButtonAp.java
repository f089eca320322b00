// Stand-in for the host platform: the layout of a button.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class ButtonAp extends ControlAp<ButtonAp> {
}
