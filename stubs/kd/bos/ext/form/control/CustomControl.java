// Stand-in for the host platform: a custom control of a form.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
}
