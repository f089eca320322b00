// Stand-in for the host platform: the padding of a control in a layout.
package kd.bos.metadata.form;

public class Padding extends Sides {
}
