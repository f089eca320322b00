package kd.epm.eb.formplugin.erp.receive.dimension;

import kd.epm.eb.formplugin.AbstractFormPlugin;

/** The preview of the members an ERP receive would bring in (the tree is filled by ErpReceiveMemberHelper). */
public class ErpReceivePreviewPlugin extends AbstractFormPlugin {
}
