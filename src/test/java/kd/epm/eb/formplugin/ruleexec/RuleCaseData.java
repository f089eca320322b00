package kd.epm.eb.formplugin.ruleexec;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import kd.epm.eb.olap.impl.store.OlapFactTable;

/**
 * A model (98170) for the rule case jobs: Metric, Account and Entity in data set 98172 of business model 98171;
 * rule R1 (Total = Price * Qty; Tax and Net are there for rules of a test's own), case C1 running it over the organisations, the cube's prices and quantities of E1 and E2.
 */
public final class RuleCaseData {
    private RuleCaseData() {
    }

    /** The "data" and "sql" entries (without braces around them), then the case's extra records. */
    public static String input(String more) {
        return input(more, "E1", "E2");
    }

    /** The same with the organisations given (E1, E2, ... as the cube's figures name them). */
    public static String input(String more, String... entities) {
        StringBuilder trees = new StringBuilder();
        String[][] dims = {{"81", "Metric", "metric", "Amount"}, {"82", "Account", "account", "Price", "Qty", "Total", "Tax", "Net"}, {"83", "Entity", "entity"},
                {"84", "BudgetPeriod", "bperiod", "P1"}};
        dims[2] = Stream.concat(Arrays.stream(dims[2]), Arrays.stream(entities)).toArray(String[]::new);
        StringBuilder dimensions = new StringBuilder();
        for (String[] dim : dims) {
            dimensions.append(dimensions.length() == 0 ? "" : ",").append("{'id':").append(dim[0]).append(",'model':98170,'number':'").append(dim[1])
                    .append("','membermodel':'epm_").append(dim[2]).append("membertree'}");
            trees.append(",'epm_").append(dim[2]).append("membertree':[{'id':").append(dim[0]).append("0,'model':98170,'dimension':").append(dim[0])
                    .append(",'number':'").append(dim[1]).append("','isleaf':false,'parent':0}");
            for (int i = 3; i < dim.length; i++) {
                trees.append(",{'id':").append(dim[0]).append(i).append(",'model':98170,'dimension':").append(dim[0]).append(",'number':'").append(dim[i])
                        .append("','isleaf':true,'dataset':98172,'parent':").append(dim[0]).append("0}");
            }
            trees.append(']');
        }
        return "'data':{'epm_model':[{'id':98170,'number':'M97','shownumber':'M97'}],'eb_businessmodel':[{'id':98171,'model':98170}],"
                + "'epm_dimension':[" + dimensions + "]" + trees + ",'eb_dataset':[{'id':98172,'number':'DS97','model':98170,'businessmodel':98171,"
                + "'entryentity':[{'datasetdim':{'id':81}},{'datasetdim':{'id':82}},{'datasetdim':{'id':83}}]}],"
                + "'eb_bizruleset':[{'id':1701,'number':'R1','model':98170,'bizctrlrangeid':98171,'status':'1',"
                + "'formulastring':'[Metric.Amount,Account.Total] = [Metric.Amount,Account.Price] * [Metric.Amount,Account.Qty]'}],"
                + "'eb_ruleexeccase':[{'id':1700,'number':'C1','name':'方案一','model':{'id':98170,'number':'M97','shownumber':'M97'},'bizmodel':{'id':98171},'dataset':{'id':98172},'updatestatus':'A',"
                + "'selectruleentity':[{'id':1,'rulename':{'id':1701,'number':'R1'},'rangejson':'{\\'Entity\\':[{\\'number\\':\\'Entity\\',\\'range\\':\\'40\\',\\'prop\\':false}]}'}]}]" + more + "},"
                + "'sql':['create table if not exists t_eb_ruleexeccaselog (fid bigint, fstatus varchar(2), forder int, fenddate timestamp, fmodifier bigint, fcreatedate timestamp)',"
                + "'create table if not exists t_eb_rulecaselogdetail (fid bigint, fcreatedate timestamp)',"
                + "'create table if not exists t_eb_bizruleset (fid bigint, fnumber varchar(100), fdescription varchar(500))',"
                + "'merge into t_eb_bizruleset (fid, fnumber, fdescription) key (fid) values (1701, \\u0027R1\\u0027, \\u0027合计为单价乘数量\\u0027)','create table if not exists t_eb_olapfact (fmodelid bigint not null, fdatasetid bigint not null, fmemberkey varchar(4000) not null,"
                + " fvalue decimal(38,10), ftext varchar(4000), primary key (fmodelid, fdatasetid, fmemberkey))','delete from t_eb_olapfact where fmodelid = 98170',"
                + fact("E1", "Price", 5) + "," + fact("E1", "Qty", 3) + "," + fact("E2", "Price", 2) + "," + fact("E2", "Qty", 4) + "]";
    }

    /** An execution range of the case C1 ("eb_rulecaseexecrange"), the organisation given. */
    public static String range(String entity, boolean schedule) {
        return ",'eb_rulecaseexecrange':[{'id':1702,'number':'N1','defaultshowstatus':true,'schedulestatus':" + schedule
                + ",'ruleexeccaseids':[{'fbasedataid_id':1700}],'execrange':'{\\'Entity\\':[{\\'number\\':\\'" + entity + "\\',\\'range\\':\\'10\\',\\'prop\\':false}]}'}]";
    }

    private static String fact(String entity, String account, int value) {
        return "'insert into t_eb_olapfact values (98170, 98172, \\u0027Account=" + account + "|Entity=" + entity + "|Metric=Amount\\u0027, " + value + ", null)'";
    }

    /** The figure the cube holds for the organisation's account. */
    public static Object figure(String entity, String account) {
        return figure(98170L, entity, account);
    }

    /**
     * The same in the model of that id: an input whose ids 9817x are turned into those of another model
     * (its model, members and data set are kept apart in the process's caches).
     */
    public static Object figure(long model, String entity, String account) {
        Map<String, String> cell = new LinkedHashMap<>();
        cell.put("Account", account);
        cell.put("Entity", entity);
        cell.put("Metric", "Amount");
        return OlapFactTable.get(model, model + 2, cell);
    }
}
