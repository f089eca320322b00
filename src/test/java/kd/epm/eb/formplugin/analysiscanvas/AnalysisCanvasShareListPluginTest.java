/*
 * Runs the share list plugin as user 52001 against three seeded share rows and one canvas. It
 * checks which rows the list shows under each tree node and what a name link opens. The run helper
 * builds the whole job, so each test varies only the actions.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class AnalysisCanvasShareListPluginTest {
    /**
     * Seeds share 52101 (received by 52001, status 1, canvas 52201), 52102 (received, status 0)
     * and 52103 (sent by 52001 to 52003). actions is spliced in as the body of the actions array,
     * so an empty string means no actions.
     */
    private static String run(String actions) throws Exception {
        return Jobs.run("{'kind':'list','plugin':'kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasShareListPlugin',"
                + "'formId':'eb_analysiscanvas_sharelist','billFormId':'eb_analysiscanvas_share','user':52001,"
                + "'controls':{'treeviewap':'kd.bos.form.control.TreeView'},"
                + "'data':{'eb_analysiscanvas_share':[{'id':52101,'receiver':52001,'sharers':52002,'status':'1','canvas':52201},"
                + "{'id':52102,'receiver':52001,'sharers':52002,'status':'0'},{'id':52103,'receiver':52003,'sharers':52001,'status':'1'}],"
                + "'eb_analysiscanvas':[{'id':52201,'number':'C1','name':'沙盘一','status':'1'}]},'actions':[" + actions + "]}");
    }

    @Test
    public void opensOnTheUsersSuccessfullyReceivedShares() throws Exception {
        String out = run("");
        assertTrue(out, out.contains("treeviewap.nodes = [全部(all)[我接收到的分享(receive), 我分享的(share)]]"));
        // Of the two shares received by 52001, only 52101 (status 1) is listed; 52102 (status 0)
        // is left out.
        assertTrue(out, out.contains("rows: [{sharers=52002, canvas=52201, receiver=52001, id=52101, status=1}]"));
        // The cancel-share button stays hidden on the received view.
        assertTrue(out, out.contains("btn_cancelshare.visible = false"));
    }

    @Test
    public void shareNodeListsWhatTheUserSharedAndOffersCancel() throws Exception {
        String out = run("{'treeNodeClick':['treeviewap','share']}");
        // The share node filters on sharers = 52001, which leaves only 52103.
        assertTrue(out, out.contains("rows: [{sharers=52001, receiver=52003, id=52103, status=1}]"));
        assertTrue(out, out.contains("btn_cancelshare.visible = true"));
    }

    @Test
    public void aLinkOnAShareOpensItsCanvasForDesign() throws Exception {
        String out = run("{'listHyperLinkClick':['name',0]}");
        // Row 0 is share 52101, whose canvas 52201 (name 沙盘一) supplies the caption and the id
        // passed to the design form.
        assertTrue(out, out.contains("opened: eb_analysiscanvas_design [MainNewTabPage, caption 沙盘模拟-沙盘一, callback openDesignCloseCallback"));
        assertTrue(out, out.contains("{id=52201}"));
    }
}
