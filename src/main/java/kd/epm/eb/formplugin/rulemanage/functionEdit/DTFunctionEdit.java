/*
 * Edits the Date rule function. Its single argument is one of three choices picked with
 * "singleselect": the budget period's current member, a fixed date, or a budget period.
 * dealCheckData requires a value for the chosen option. dealPageData turns the choice into the
 * parameter map, and for the current member it nests a CurrMBR function serialized to JSON.
 * updateFunctionShow renders the readable text, and both methods format dates through the one
 * shared formatter field.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.DateFunctionParamEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunctionFactory;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;

public class DTFunctionEdit extends AbstractFunctionEditPlugin{

    /**
     * The pattern gives a four-digit year, then two-digit month and day, separated by slashes. The
     * same instance is used by dealPageData and updateFunctionShow.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");

    @Override
    boolean dealCheckData() {
        String singleSelect = (String)getDataModel().getValue("singleselect");
        DateFunctionParamEnum dateFunctionParamEnum = DateFunctionParamEnum.getEnumByKey(singleSelect);
        // The value is read under the member key of the chosen option. A null value or empty text
        // fails, and the option's name fills %1 in the message.
        Object value = getDataModel().getValue(dateFunctionParamEnum.getMemberKey());
        if(value == null || StringUtils.isEmpty(value.toString())){
            getFormView().showTipNotification(ResManager.loadResFormat("%1不能为空",
                    "DTFunctionEdit_0", "epm-eb-formplugin", dateFunctionParamEnum.getName()));
            return false;
        }
        return true;
    }

    @Override
    public Map<String, Object> dealPageData() {
        Map<String, Object> allVal = new HashMap<>(16);
        String singleSelect = (String)getDataModel().getValue("singleselect");
        DateFunctionParamEnum dateFunctionParamEnum = DateFunctionParamEnum.getEnumByKey(singleSelect);
        // Only the three listed choices add an entry, under a different key for each. Any other
        // choice returns an empty map.
        switch (dateFunctionParamEnum){
            case CurrMember:
                Map<String, Object> childAllVals = new HashMap<>(16);
                // The nested function's id is "F`", then the CurrMBR name, "`" and a new global
                // long id, so each call produces a distinct id.
                IRuleFunction ruleFunction = RuleFunctionFactory.getFunction("F`"+RuleFunctionEnum.CurrMBR.getName() + "`" + DB.genGlobalLongId(), null,RuleFunctionEnum.CurrMBR.getName());
                // The nested function is fixed to the budget period dimension, stored under
                // "dimensionlist".
                childAllVals.put("dimensionlist", SysDimensionEnum.BudgetPeriod.getNumber());
                ruleFunction.setAllVals(childAllVals);
                // The nested function's display text is the value the form holds for the
                // current-member option.
                ruleFunction.setFunctionShowStr((String)getValFromDataModel(dateFunctionParamEnum.getMemberKey(), null));
                allVal.put(FunctionItemEnum.MEMBERFUN.getKey(), JsonUtils.getJsonString(ruleFunction));
                break;
            case Date:
                Object value = getDataModel().getValue(dateFunctionParamEnum.getMemberKey());
                // The value is cast to Date and stored as formatted text under the datetime key.
                allVal.put(FunctionItemEnum.DATETIME.getKey(),sdf.format((Date) value));
                break;
            case BudgetPeriod:
                // The period comes from the page cache, not from the data model.
                allVal.put(FunctionItemEnum.PERIOD.getKey(),getPageCache().get(dateFunctionParamEnum.getMemberKey()));
                break;
            default:
                break;
        }

        return allVal;
    }


    @Override
    public void updateFunctionShow() {
        IDataModel dataModel = getDataModel();

        StringBuilder sb = new StringBuilder();
        //函数名称
        sb.append(RuleFunctionEnum.Date.getName());
        sb.append('(');

        String singleSelect = (String)dataModel.getValue("singleselect");

        Object value = dataModel.getValue(DateFunctionParamEnum.getEnumByKey(singleSelect).getMemberKey());
        if(value != null){
            // Only the fixed-date choice is formatted with the pattern, and other values are
            // appended as their toString text. A null value leaves the parentheses empty.
            if(DateFunctionParamEnum.Date.getKey().equals(singleSelect)){
                sb.append(sdf.format((Date)value));
            }else{
                sb.append(value);
            }
        }
        sb.append(')');

        dataModel.setValue("functionresult",sb.toString());

    }

}
