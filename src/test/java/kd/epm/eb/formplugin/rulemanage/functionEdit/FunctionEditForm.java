package kd.epm.eb.formplugin.rulemanage.functionEdit;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.formplugin.Jobs;

/**
 * Opens the rule function editor (eb_rulefunctionedit) on one function, with its layout's controls, on a
 * model of three dimensions (Entity 组织, Account 科目 the main dimension, BudgetPeriod 预算期间) and a
 * dataset, and reads back the function that it returns to the rule editor.
 */
final class FunctionEditForm {
    private static final String CONTROLS = "'controls':{'entryentity':'kd.bos.form.control.EntryGrid','searchap':'kd.bos.form.control.Search',"
            + "'functiontype':'kd.bos.form.field.ComboEdit','dimensionlist':'kd.bos.form.field.ComboEdit','dimensionlist2':'kd.bos.form.field.ComboEdit',"
            + "'attribute':'kd.bos.form.field.ComboEdit','specifiedperiod':'kd.bos.form.field.ComboEdit',"
            + "'dimemberrange':'kd.bos.form.field.TextEdit','account':'kd.bos.form.field.TextEdit'}";

    /** The radio groups' defaults (a dimension group for strings, a date for Date), the date field and the level (an integer field). */
    private static final String DEFAULTS = "'defaults':{'eb_rulefunctionedit':{'singleselectmemfun':'BTN_DIMGROUP','singleselectmemfun2':'BTN_DIMGROUP2','singleselect':'Date'}},"
            + "'fields':{'eb_rulefunctionedit':{'datetime':'date','level':'int'}}";

    private FunctionEditForm() {
    }

    /** Opens the editor on the function (functionType) of model m; data adds records, actions are the user's. */
    static String run(long m, String function, String data, String actions) throws Exception {
        return Jobs.run("{'kind':'form','plugin':'kd.epm.eb.formplugin.rulemanage.functionEdit.RuleFunctionEditPlugin','formId':'eb_rulefunctionedit',"
                + "'params':{'MODELID':" + m + ",'dataset':" + (m + 2) + ",'bizModelId':" + (m + 3) + ",'mainDimNumber':'Account','functionType':'" + function + "'},"
                + CONTROLS + "," + DEFAULTS + ",'data':{'epm_model':[{'id':" + m + ",'number':'M'}],'epm_dimension':["
                + "{'id':" + (m + 11) + ",'model':" + m + ",'number':'Entity','name':'组织','dseq':1,'membermodel':'epm_entitymembertree'},"
                + "{'id':" + (m + 12) + ",'model':" + m + ",'number':'Account','name':'科目','dseq':2,'membermodel':'epm_accountmembertree'},"
                + "{'id':" + (m + 13) + ",'model':" + m + ",'number':'BudgetPeriod','name':'预算期间','dseq':3,'membermodel':'epm_periodmembertree'}]"
                + (data.isEmpty() ? "" : "," + data) + "},'actions':[" + actions + "]}");
    }

    /** The member selector closing on the members given as number, name, number, name, ... */
    static String members(String actionId, String... numberNames) {
        StringBuilder objects = new StringBuilder();
        for (int i = 0; i < numberNames.length; i += 2) {
            objects.append(i == 0 ? "" : ",").append("{'number':'").append(numberNames[i]).append("','name':'").append(numberNames[i + 1]).append("'}");
        }
        return "{'closed':{'actionId':'" + actionId + "','type':'kd.epm.eb.common.model.Member','objects':[" + objects + "]}}";
    }

    /** A function of the rule editor (as another editor returns it, Base64), on the dimension with the values given as key, value, ... */
    static String function(String name, String shown, String... keyValues) {
        IRuleFunction function = RuleFunctionFactory.getFunction("F`" + name + "`1", null, name);
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            values.put(keyValues[i], keyValues[i + 1]);
        }
        function.setAllVals(values);
        function.setFunctionShowStr(shown);
        return SerializationUtils.serializeToBase64(function);
    }

    /** The function returned to the rule editor: "name | shown text | values". */
    static String returned(String out) {
        int at = out.indexOf("returned: ");
        if (at < 0) {
            return null;
        }
        String base64 = out.substring(at + "returned: ".length(), out.indexOf('\n', at));
        IRuleFunction function = (IRuleFunction) SerializationUtils.deSerializeFromBase64(base64);
        return function.getFunctionName() + " | " + function.getFunctionShowStr() + " | " + new TreeMap<>(function.getAllVals());
    }
}
