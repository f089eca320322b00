package kd.epm.eb.formplugin.erp.receive.dimension;

public class ErpReceivePreviewPlugin {
}
