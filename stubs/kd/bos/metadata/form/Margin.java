// Stand-in for the host platform: the margin of a control in a layout.
package kd.bos.metadata.form;

public class Margin extends Sides {
}
