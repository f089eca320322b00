/*
 * Drives the scheme-template form plug-in and checks its two trees and its answer to the validate
 * message. run builds the context of scheme 7001 on model 94700000007 through ErpSchemeJobs and
 * appends the given actions. The test clicks add with nothing ticked, then ticks templates 31 and
 * 32 and clicks add again, asking for validation after each click.
 */
package kd.epm.eb.formplugin.erp.scheme.template;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;
import kd.epm.eb.formplugin.erp.scheme.ErpSchemeJobs;

/** The templates page of a scheme: the model's templates in their catalogues (those in use), the ticked ones added to the scheme. */
public class ErpSchemeTemplateFormPluginTest {
    /** The page on scheme 7001 of model 7: catalogue 费用 under 全部, templates 31 and 32 in it, 33 stopped (status A). */
    public static String run(String actions) throws Exception {
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.erp.scheme.template.ErpSchemeTemplateFormPlugin','formId':'eb_disscheme_template',"
                + "'params':{'schemeContext':'" + ErpSchemeJobs.encoded(ErpSchemeJobs.context(7001L, 94700000007L)) + "'},"
                + "'controls':{'treetleft':'kd.bos.form.control.TreeView','treetright':'kd.bos.form.control.TreeView'},"
                + "'data':{'eb_templatecatalog':[{'id':20,'number':'all','name':'全部','model':94700000007,'level':1,'sequence':1},{'id':21,'number':'c1','name':'费用','model':94700000007,'parent':20,'level':2,'sequence':1}],"
                + "'eb_dataset':[{'id':5,'number':'DS','name':'数据集','model':94700000007,'businessmodel':0}],"
                + "'eb_templateentity':[{'id':31,'number':'T1','name':'预算表1','model':94700000007,'dataset':5,'templatecatalog':21},{'id':32,'number':'T2','name':'预算表2','model':94700000007,'dataset':5,'templatecatalog':21},"
                + "{'id':33,'number':'T3','name':'停用表','model':94700000007,'dataset':5,'templatecatalog':21,'templatestatus':'A'}]},"
                + "'actions':[" + actions + "]}");
    }

    @Test
    public void addsTheTickedTemplatesToTheScheme() throws Exception {
        // The first add, with nothing ticked, gives the tip and a false validation. The second
        // add, after the two ticks, gives a true one.
        String out = run("{'click':'btnadd'},{'receiveMessage':'validate'},{'treeNodeCheck':['treetleft','31',true]},{'treeNodeCheck':['treetleft','32',true]},"
                + "{'click':'btnadd'},{'receiveMessage':'validate'}");
        assertTrue(out, out.contains("tip: 请选择模板。"));
        // The left tree holds catalogue 费用 under 全部 with only 31 and 32, and template 33 is left
        // out. Catalogues carry the folder icon and templates the report icon.
        assertTrue(out, out.contains("state: treetleft.nodes = [全部(20, kdfont kdfont-wenjianjia)[费用(21, kdfont kdfont-wenjianjia)"
                + "[预算表1(31, kdfont kdfont-putongbaobiao), 预算表2(32, kdfont kdfont-putongbaobiao)]]]"));
        // After the second add, the right tree shows the same two templates under the same
        // catalogues.
        assertTrue(out, out.contains("state: treetright.nodes = [全部(20, kdfont kdfont-wenjianjia)[费用(21, kdfont kdfont-wenjianjia)"
                + "[预算表1(31, kdfont kdfont-putongbaobiao), 预算表2(32, kdfont kdfont-putongbaobiao)]]]"));
        // The two answers come in click order, false first and then true.
        assertTrue(out, out.contains("answered validate: success, data false\nanswered validate: success, data true"));
    }
}
