package kd.epm.eb.formplugin.paramter;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class ParamterControlPluginTest {
    private static String org(int id, String number, String name, String longNumber, int parent, boolean leaf) {
        return "{'id':" + id + ",'org':{'id':" + id + ",'number':'" + number + "','name':'" + name + "'},'longnumber':'" + longNumber + "','isleaf':" + leaf
                + ",'parent':" + parent + "}";
    }

    @Test
    public void showsTheOrganisationsOfTheFirstBillWithTheirSettings() throws Exception {
        String run = "{'kind':'form','plugin':'kd.epm.eb.formplugin.paramter.ParamterControlPlugin','formId':'eb_parametercontrolset','appId':'eb',"
                + "'controls':{'treeviewap':'kd.bos.form.control.TreeView','treeentryentity':'kd.bos.form.control.TreeEntryGrid','searchap':'kd.bos.form.control.Search',"
                + "'searchap1':'kd.bos.form.control.Search'},"
                + "'entries':{'treeentryentity':['id','pid','isgroupnode','orgid','name','orgnumber','longnumber','parent','billname','showebbalance',"
                + "'showcheckmempermission','showbeyondmessage']},"
                + "'data':{'eb_bill':[{'id':24001,'number':'er_dailyreimbursebill','name':'费用报销单','bizapp':{'id':'er','name':'费用'}}],"
                + "'bos_org_structure':[" + org(24011, "G", "集团", "G", 0, false) + "," + org(24012, "E1", "总部", "G!E1", 24011, true) + ","
                + org(24013, "E2", "分部", "G!E2", 24011, true) + "],"
                + "'eb_controlparameter':[{'id':24021,'bill':24001,'org':24011,'orgnumber':'G','showebbalance':true,'showcheckmempermission':false,'showbeyondmessage':true}]},"
                + "'sql':['create table if not exists t_eb_startparamter (fbillid bigint, forgid bigint, forgnumber varchar(50), flongnumber varchar(200),"
                + " fshowebbalance boolean, fshowcheckmempermission boolean, fshowbeyondmessage boolean)'],"
                + "'fields':{'eb_parametercontrolset':{'showebbalance':'bool','showcheckmempermission':'bool','showbeyondmessage':'bool'}},"
                + "'actions':[{'search':['searchap1','分部']},{'set':['showcheckmempermission',true,3]}]}";
        String out = Jobs.run(run);
        assertTrue(out, out.contains("treeviewap.focus = 24001"));
        assertTrue(out, out.contains("{id=24011, pid=0, isgroupnode=true, orgid=24011, name=集团, orgnumber=G, longnumber=G, parent=0, billname=费用报销单, "
                + "showebbalance=true, showcheckmempermission=false, showbeyondmessage=true}"));
        assertTrue(out, out.contains("{id=24012, pid=24011, isgroupnode=false, orgid=24012, name=总部, orgnumber=E1, longnumber=G!E1, parent=24011, "
                + "billname=费用报销单, showebbalance=true, showcheckmempermission=false, showbeyondmessage=true}"));
        assertTrue(out, out.contains("saved: eb_controlparameter {orgnumber=E2, isinfluential=false, creator=1, longnumber=G!E2, bill=24001, "
                + "showebbalance=true, showcheckmempermission=true, showbeyondmessage=true, org=24013"));
        out = Jobs.run(run.replace("{'search':['searchap1','分部']},{'set':['showcheckmempermission',true,3]}", "{'search':['searchap1','无此组织']}"));
        assertTrue(out, out.contains("tip: 未找到匹配的组织。") && !out.contains("saved:"));
        String grants = "'bos_permission':[{'user':1,'org':24013,'permitem':'47156aff000000ac'}],'bos_org_structure':";
        out = Jobs.run(run.replace("'bos_org_structure':", grants));
        assertTrue(out, out.contains("orgid=24013, name=分部") && out.contains("orgid=24011, name=集团") && !out.contains("orgid=24012"));
    }
}
