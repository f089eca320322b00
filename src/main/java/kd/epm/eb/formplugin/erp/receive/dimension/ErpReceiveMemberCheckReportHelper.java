/*
 * Fills and runs the member receive check report. It reads a compressed list of failed member tree
 * nodes from the form's custom parameters, writes one entry row per node, and closes the page from
 * its buttons. Every method is static and works on the report plugin's view and model.
 */
package kd.epm.eb.formplugin.erp.receive.dimension;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.epm.eb.business.erp.dto.ReceiveMemberTreeNode;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.compress.NewGzipUtils;

public class ErpReceiveMemberCheckReportHelper {

    public static void registerListener(ErpReceiveMemberCheckReportPlugin erpReceiveMemberCheckReportPlugin) {
        // Registers the two buttons that click handles by closing the view.
        erpReceiveMemberCheckReportPlugin.addClickListeners("btn_close", "btn_ok");
    }

    public static void afterBindData(ErpReceiveMemberCheckReportPlugin erpReceiveMemberCheckReportPlugin, EventObject e) {
        // errorNodes holds a Base64, gzip-compressed node list; when it is absent or empty, the
        // entry stays as bound and is not refreshed.
        String errorNodeStr = (String) erpReceiveMemberCheckReportPlugin.getView().getFormShowParameter().getCustomParam("errorNodes");
        if(StringUtils.isEmpty(errorNodeStr)){
            return;
        }
        List<ReceiveMemberTreeNode> errorNodes = (List<ReceiveMemberTreeNode>) NewGzipUtils.unCompressFormBase64(errorNodeStr);
        erpReceiveMemberCheckReportPlugin.getModel().beginInit();
        // All rows are created in one batch and then filled by index, so entry row i always
        // matches errorNodes.get(i).
        erpReceiveMemberCheckReportPlugin.getModel().batchCreateNewEntryRow("entryentity", errorNodes.size());
        for (int i = 0; i < errorNodes.size(); i++) {
            DynamicObject entry = erpReceiveMemberCheckReportPlugin.getModel().getEntryRowEntity("entryentity", i);
            ReceiveMemberTreeNode node = errorNodes.get(i);
            entry.set("dimension", node.getDimension());
            entry.set("originnumber", node.getOriginNumber());
            entry.set("originname", node.getOriginName());
            entry.set("targetname", node.getTargetName());
            entry.set("targetnumber", node.getTargetNumber());
            entry.set("tips", node.getCheckTips());
        }
        erpReceiveMemberCheckReportPlugin.getModel().endInit();
        // Refreshes the grid so the filled rows appear on the page.
        erpReceiveMemberCheckReportPlugin.getView().updateView("entryentity");

    }

    public static void click(ErpReceiveMemberCheckReportPlugin erpReceiveMemberCheckReportPlugin, EventObject evt) {
        // The event source is cast to Control to read its key; btn_close and btn_ok both just
        // close the view.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btn_close":
                erpReceiveMemberCheckReportPlugin.getView().close();
                break;
            case "btn_export":
                export(erpReceiveMemberCheckReportPlugin);
                break;
            case "btn_ok":
                erpReceiveMemberCheckReportPlugin.getView().close();
                break;
            default:
                break;
        }
    }

    public static void export(ErpReceiveMemberCheckReportPlugin erpReceiveMemberCheckReportPlugin) {
    }
}
