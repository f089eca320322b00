package kd.epm.eb.formplugin.model.permission;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class EpmUserDirectAssignPermPluginTest {
    private static String job(String modelId) {
        return "{'kind':'form','plugin':'kd.epm.eb.formplugin.model.permission.EpmUserDirectAssignPermPlugin','formId':'perm_userdirectassign',"
                + "'params':{'FormShowParam_appNum':'eb,bgc','FormShowParam_dimension':'DIM_EPM_MODEL'},"
                + "'controls':{'tree_allfunctionperm':'kd.bos.form.control.TreeView','tree_datarule':'kd.bos.form.control.TreeView','btn_addnode':'kd.bos.form.control.Button'},"
                + "'fields':{'perm_userdirectassign':{'user':'ref:bos_user'}},'entries':{'orglist':['org_id']},"
                + "'data':{'bos_user':[{'id':11,'number':'u1'}],'epm_model':[{'id':7,'number':'M','reporttype':'1'}],"
                + "'bos_devportal_bizapp':[{'id':'E1','number':'eb','name':'预算','bizcloud':'CE','menus':[{'id':1,'formId':'eb_model'},{'id':2,'formId':'eb_templateentity'}]},"
                + "{'id':'C1','number':'bgc','name':'预算控制','bizcloud':'CE'},{'id':'R1','number':'bgrp','name':'报表','bizcloud':'CR'}]},"
                + "'actions':[{'set':['user',11]},{'addRow':'orglist'},{'set':['org_id','" + modelId + "',0]},{'focus':['orglist',0]},"
                + "{'treeNodeClick':['tree_allfunctionperm','CE#cloud']},{'click':'btn_addnode'}]}";
    }

    @Test
    public void addingNodesReloadsTheSelectedCloudOfTheModelsApplicationsAndTicksItsChildren() throws Exception {
        String out = Jobs.run(job("7"));
        // the report application's cloud is left out, as the form's applications do not name it
        assertTrue(out, out.contains("tree_allfunctionperm.nodes = [全部(root#FIRST)[CE(CE#cloud)[预算(E1#app)[eb_model(E1#eb_model), "
                + "eb_templateentity(E1#eb_templateentity)], 预算控制(C1#app)]]]"));
        assertTrue(out, out.contains("tree_allfunctionperm.expanded = CE#cloud"));
        assertTrue(out, out.contains("tree_allfunctionperm.checked = [E1#eb_model, E1#eb_templateentity, C1#app]"));
        assertTrue(out, out.contains("tree_allfunctionperm.collapsed = E1#app"));
    }

    @Test
    public void aRowOfNoModelIsRefused() throws Exception {
        String out = Jobs.run(job("8"));
        assertTrue(out, out.contains("error: 未获取到体系信息。"));
        assertTrue(out, !out.contains("expanded"));
    }
}
