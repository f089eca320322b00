// Stand-in for the host platform: the layout of a page of a tab.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

public class TabPageAp extends ContainerAp<TabPageAp> {
}
