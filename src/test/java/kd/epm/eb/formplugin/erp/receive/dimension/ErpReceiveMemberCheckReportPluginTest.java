/*
 * Passes one error node as a gzip-compressed Base64 list in the errorNodes param and checks that
 * the check report shows it as one entry row, field for field, and then closes on OK.
 */
package kd.epm.eb.formplugin.erp.receive.dimension;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.epm.eb.business.erp.dto.ReceiveMemberTreeNode;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.eb.formplugin.Jobs;

public class ErpReceiveMemberCheckReportPluginTest {
    @Test
    public void showsTheErrorNodesOfTheShowParameterAndClosesOnOk() throws Exception {
        ReceiveMemberTreeNode node = new ReceiveMemberTreeNode();
        node.setDimension("Entity");
        node.setOriginNumber("E01");
        node.setOriginName("East");
        node.setTargetNumber("T01");
        node.setTargetName("Target");
        node.setCheckTips("no target");
        List<ReceiveMemberTreeNode> nodes = new ArrayList<>();
        nodes.add(node);
        String out = Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.erp.receive.dimension.ErpReceiveMemberCheckReportPlugin',"
                + "'formId':'eb_erp_checkreport','params':{'errorNodes':'" + NewGzipUtils.compressToBase64(nodes) + "'},"
                + "'actions':[{'click':'btn_ok'}]}");
        assertTrue(out, out.contains("entryentity=[{dimension=Entity, originnumber=E01, originname=East, targetname=Target, "
                + "targetnumber=T01, tips=no target}]"));
        // The log must end with closed, under either line ending, so nothing is logged after the
        // close.
        assertTrue(out, out.endsWith("closed\n") || out.endsWith("closed\r\n"));
    }
}
