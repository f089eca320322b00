// Stand-in for the host platform: a page of a tab.
package kd.bos.form.container;

public class TabPage extends Container {
}
