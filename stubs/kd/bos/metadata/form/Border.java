// Stand-in for the host platform: the border of a control in a layout ("1px_solid_#e5e5e5" a side).
package kd.bos.metadata.form;

public class Border extends Sides {
}
