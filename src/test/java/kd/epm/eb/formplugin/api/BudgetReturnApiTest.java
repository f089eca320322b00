package kd.epm.eb.formplugin.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.epm.eb.formplugin.Jobs;

public class BudgetReturnApiTest {
    static final String TABLE = "t_eb_cr";

    /** A record table of the business model with the bill's occupations of 100 on account 1 and 40 on account 2. */
    static String input(long bizModelId, String plugin, String params) {
        String table = TABLE + bizModelId;
        return "{'kind':'webapi','plugin':'kd.epm.eb.formplugin.api." + plugin + "','data':{'eb_businessmodel':[{'id':" + bizModelId + "}],"
                + "'bos_user':[{'id':7,'number':'U7'}]},'sql':['create table " + table + " (fid bigint, fmodelid bigint, fentitynumber varchar(50),"
                + " fbizid varchar(50), fbiznumber varchar(50), foperation varchar(30), famount decimal(23,10), frefbizid varchar(50),"
                + " fcreatorid bigint, fcreatetime timestamp, fserialtextjson varchar(500), forgunitid bigint, faccountid bigint)',"
                + "'insert into " + table + " (fid,fmodelid,fentitynumber,fbizid,foperation,famount,forgunitid,faccountid) values (1,9,\\u0027er_bill\\u0027,\\u0027B1\\u0027,\\u0027save\\u0027,100,11,1)',"
                + "'insert into " + table + " (fid,fmodelid,fentitynumber,fbizid,foperation,famount,forgunitid,faccountid) values (2,9,\\u0027er_bill\\u0027,\\u0027B1\\u0027,\\u0027save\\u0027,40,11,2)'],"
                + "'params':" + params + "}";
    }

    static List<String> writtenOff(long bizModelId) {
        List<String> rows = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("test", DBRoute.of("epm"), "select faccountid, famount, foperation, frefbizid, fserialtextjson from "
                + TABLE + bizModelId + " where frefbizid is not null order by faccountid")) {
            ds.forEach(r -> rows.add(r.get(0) + " " + r.getBigDecimal("famount").stripTrailingZeros().toPlainString() + " " + r.get(2) + " " + r.get(3) + " " + r.get(4)));
        }
        return rows;
    }

    @Test
    public void returnsWhatTheBillStillOccupiesOnEachCell() throws Exception {
        String out = Jobs.run(input(13101, "BudgetReturnApi", "{'data':[{'bostype':'er_bill','id':'B1'}]}"));
        assertTrue(out, out.contains("\"success\":true") && out.contains("success"));
        assertEquals("[1 -100 return B1 {}, 2 -40 return B1 {}]", writtenOff(13101).toString());
        out = Jobs.run(input(13102, "BudgetReturnApi", "{'data':'[{\\\"bostype\\\":\\\"er_bill\\\",\\\"id\\\":\\\"B2\\\"}]'}"));
        assertTrue(out, out.contains("\"success\":false") && out.contains("fail单据B2没有可释放的预算占用。"));
    }

    /** Two rows of one bill return what the row before left; what the bill executed is not returned. */
    @Test
    public void rowsOfOneBillReturnWhatTheRowBeforeLeftAndNoExecution() throws Exception {
        String out = Jobs.run(input(13103, "BudgetReturnApi", "{'data':[{'bostype':'er_bill','id':'B1','amount':60},{'bostype':'er_bill','id':'B1','amount':60}]}"));
        assertTrue(out, out.contains("\"success\":true"));
        List<String> rows = writtenOff(13103);
        assertTrue(rows.toString(), rows.size() == 3 && rows.containsAll(Arrays.asList("1 -60 return B1 {}", "1 -40 return B1 {}", "2 -20 return B1 {}")));
        String executed = "'insert into " + TABLE + "13104 (fid,fmodelid,fentitynumber,fbizid,foperation,famount,forgunitid,faccountid)"
                + " values (3,9,\\u0027er_bill\\u0027,\\u0027B1\\u0027,\\u0027execute\\u0027,30,11,1)'";
        Jobs.run(input(13104, "BudgetReturnApi", "{'data':[{'bostype':'er_bill','id':'B1'}]}").replace("'],'params'", "'," + executed + "],'params'"));
        assertEquals("[1 -100 return B1 {}, 2 -40 return B1 {}]", writtenOff(13104).toString());
    }
}
