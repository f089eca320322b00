// Stand-in for the host platform: the layout of a child panel of an advanced container.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

public class AdvConChildPanelAp extends ContainerAp<AdvConChildPanelAp> {
}
