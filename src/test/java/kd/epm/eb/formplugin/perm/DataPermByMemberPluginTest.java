/*
 * Checks the form that lists who holds data permission on a clicked member. Once a dimension is
 * chosen and a tree node is clicked, the entry grid shows each user whose grant reaches that
 * member, whether by a direct grant, by one on an ancestor, or by a grant on a dimension group.
 * JOB is a shared job prefix whose actions array stays open; each test appends its last action and
 * the closing brackets.
 */
package kd.epm.eb.formplugin.perm;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.epm.eb.formplugin.Jobs;

public class DataPermByMemberPluginTest {
    /**
     * Seeds model 96400000007 with Entity and Account dimensions, an entity tree Entity > 华东 > 上海
     * and 杭州, and a group 组织科目 joining both dimensions. Grant rows that share a rowkey form one
     * grant: rowkeys 10 and 11 pair an Entity member with account 收入. Going by the expected rows,
     * permval 5 shows as read and inherit, 3 as read and write, and 2 as write alone. The open
     * actions list starts by choosing dimension 81, Entity.
     */
    private static final String JOB = "{'kind':'form','plugin':'kd.epm.eb.formplugin.perm.DataPermByMemberPlugin','formId':'eb_datapermbymember',"
            + "'params':{'modelId':'96400000007'},'sql':['create table t_eb_memberpropertyvalue (fid bigint, fpropertyvalueid bigint, fseq int, fentryid bigint)'],"
            + "'controls':{'treeviewap':'kd.bos.form.control.TreeView','treesearch':'kd.bos.form.control.Search','entryentity':'kd.bos.form.control.EntryGrid',"
            + "'toolbar_main':'kd.bos.form.control.Toolbar'},"
            + "'fields':{'eb_datapermbymember':{'model':'ref:epm_model','bizmodel':'ref:eb_businessmodel','dimension':'ref:epm_dimension','dimview':'ref:eb_dimensionview',"
            + "'read_box':'bool','write_box':'bool','datapermextends_box':'bool'}},"
            + "'entries':{'entryentity':['source','sourceid','permway','permwaynum','user','member','read_box','write_box','datapermextends_box']},"
            + "'data':{'epm_model':[{'id':96400000007,'number':'M','name':'体系','reporttype':'1'}],"
            + "'epm_dimension':[{'id':81,'model':96400000007,'number':'Entity','name':'组织','shortnumber':'Ent','dseq':1,'membermodel':'epm_entitymembertree'},"
            + "{'id':82,'model':96400000007,'number':'Account','name':'科目','shortnumber':'Acct','dseq':2,'membermodel':'epm_accountmembertree'}],"
            + "'epm_accountmembertree':[{'id':100,'model':96400000007,'dimension':82,'number':'Account','name':'科目','isleaf':false,'level':1,'dseq':1},"
            + "{'id':101,'model':96400000007,'dimension':82,'number':'A1','name':'收入','parent':100,'isleaf':true,'level':2,'dseq':1}],"
            + "'eb_permdimgroup':[{'id':5,'model':{'id':96400000007},'entryentity':[{'dimgroupname':'组织科目','dimgroup':[{'fbasedataid':{'id':81}},{'fbasedataid':{'id':82}}]}]}],"
            + "'eb_permcontroldim':[{'id':1,'model':96400000007,'dimension':81}],"
            + "'epm_entitymembertree':[{'id':90,'model':96400000007,'dimension':81,'number':'Entity','name':'组织','isleaf':false,'level':1,'dseq':1},"
            + "{'id':91,'model':96400000007,'dimension':81,'number':'E1','name':'华东','parent':90,'isleaf':false,'level':2,'dseq':1},"
            + "{'id':92,'model':96400000007,'dimension':81,'number':'E11','name':'上海','parent':91,'isleaf':true,'level':3,'dseq':1},"
            + "{'id':93,'model':96400000007,'dimension':81,'number':'E12','name':'杭州','parent':91,'isleaf':true,'level':3,'dseq':2}],"
            + "'bos_user':[{'id':11,'name':'张三'},{'id':12,'name':'李四'}],"
            + "'eb_dimmembperm':[{'id':1,'model':96400000007,'bizmodel':0,'user':11,'rowkey':1,'dimension':'Entity','member':91,'ismember':true,'view':0,'permval':5},"
            + "{'id':2,'model':96400000007,'bizmodel':0,'user':12,'rowkey':2,'dimension':'Entity','member':92,'ismember':true,'view':0,'permval':3},"
            + "{'id':3,'model':96400000007,'bizmodel':0,'user':12,'rowkey':3,'dimension':'Entity','member':93,'ismember':true,'view':0,'permval':1},"
            // 张三 on the group: read below 华东 for 收入, then (a later row) write on 上海 for 收入, which decides there
            + "{'id':4,'model':96400000007,'bizmodel':0,'user':11,'rowkey':10,'dimension':'Entity','member':91,'ismember':true,'view':0,'permval':5},"
            + "{'id':5,'model':96400000007,'bizmodel':0,'user':11,'rowkey':10,'dimension':'Account','member':101,'ismember':true,'view':0,'permval':5},"
            + "{'id':6,'model':96400000007,'bizmodel':0,'user':11,'rowkey':11,'dimension':'Entity','member':92,'ismember':true,'view':0,'permval':2},"
            + "{'id':7,'model':96400000007,'bizmodel':0,'user':11,'rowkey':11,'dimension':'Account','member':101,'ismember':true,'view':0,'permval':2}]},"
            + "'actions':[{'set':['dimension',81]},";

    @Test
    public void listsWhoHoldsWhichDataPermissionOnTheClickedMember() throws Exception {
        // Clicks node 92, 上海, so only grants that reach 上海 should be listed.
        String out = Jobs.run(JOB + "{'treeNodeClick':['treeviewap','92']}]}");
        // 张三's grant on 华东 reaches 上海 below it; 李四's own grant on 上海 decides, his grant on 杭州 does not
        assertTrue(out, out.contains("{source=用户, sourceid=11, permway=维度:组织, permwaynum=Entity, user=张三, member=华东, "
                + "read_box=true, write_box=false, datapermextends_box=true}"));
        assertTrue(out, out.contains("{source=用户, sourceid=12, permway=维度:组织, permwaynum=Entity, user=李四, member=上海, "
                + "read_box=true, write_box=true, datapermextends_box=false}"));
        // on the group only the later row counts for 上海 and 收入: it takes the read of the earlier one away
        assertTrue(out, out.contains("{source=用户, sourceid=11, permway=维度组合:组织科目, permwaynum=!Ent!Acct, user=张三, member=上海,收入, "
                + "read_box=false, write_box=true, datapermextends_box=false}"));
        // 李四's grant on 杭州 lies on a sibling of 上海, not an ancestor, so no row for 杭州 may appear.
        assertTrue(out, !out.contains("杭州, read_box"));
        // The tree prints each node as number name(id) with its children in brackets. The root
        // prints as null(null), and the nodes below it mirror the seeded epm_entitymembertree
        // parents.
        assertTrue(out, out.contains("treeviewap.nodes = [null(null)[Entity 组织(90)[E1 华东(91)[E11 上海(92), E12 杭州(93)]]]]"));
    }

    @Test
    public void anEmptySearchIsRefused() throws Exception {
        // An empty search string is rejected with a tip and is not run.
        String out = Jobs.run(JOB + "{'search':['treesearch','']}]}");
        assertTrue(out, out.contains("tip: 请先输入要搜索的内容"));
    }
}
