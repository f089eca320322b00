/*
 * Edits the two arguments of the Concat rule function. Each argument has its own option field,
 * "singleselectmemfun" or "singleselectmemfun2". The option's key maps to an enum that names the
 * key under which the argument's value is stored. dealCheckData validates the choices,
 * dealPageData collects the chosen values into the parameter map, and updateFunctionShow renders
 * "(first,second)" after the function name.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.epm.eb.common.enums.ruleFunctionEnums.DimGroup2ParamEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.MemberFunctionParamEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.utils.StringUtils;

public class CCFunctionEdit extends AbstractFunctionEditPlugin{


    @Override
    boolean dealCheckData() {
        // The first argument is checked by the base class's checkDimGroupSingleButton, and a
        // failure there stops the check before the second argument is looked at.
        boolean result = checkDimGroupSingleButton();
        if(!result){
            return false;
        }
        String singleSelectMemFun2 = (String)getDataModel().getValue("singleselectmemfun2");
        DimGroup2ParamEnum dimGroup2ParamEnum = DimGroup2ParamEnum.getEnumByKey(singleSelectMemFun2);
        // The second argument's value is read from the data model under the member key named by
        // the selected option.
        Object value = getDataModel().getValue(dimGroup2ParamEnum.getMemberKey());
        // A null value or empty text fails, and the option's name fills %1 in the message.
        if(value == null || StringUtils.isEmpty(value.toString())){
            getFormView().showTipNotification(ResManager.loadResFormat("%1不能为空",
                    "DTFunctionEdit_0", "epm-eb-formplugin", dimGroup2ParamEnum.getName()));
            return false;
        }
        if(DimGroup2ParamEnum.BTN_FIXSTRING2.getKey().equals(singleSelectMemFun2)){
            // A fixed string is also passed to checkFixString.
            checkFixString(value.toString());
        }
        return true;
    }

    @Override
    public Map<String, Object> dealPageData() {
        // At most one entry is added per argument, keyed by the member key of the chosen option.
        Map<String, Object> allVal = new HashMap<>(16);
        String singleSelectMemFun = (String)getDataModel().getValue("singleselectmemfun");
        MemberFunctionParamEnum memberFunctionParamEnum = MemberFunctionParamEnum.getEnumByKey(singleSelectMemFun);
        // Values for the dimension-group and string-function options come from the page cache.
        // Fixed strings come from the data model through getValFromDataModel with a null default.
        // Any other option adds nothing.
        switch (memberFunctionParamEnum){
            case BTN_DIMGROUP:
                String memberKey =  MemberFunctionParamEnum.BTN_DIMGROUP.getMemberKey();
                allVal.put(memberKey,getPageCache().get(memberKey));
                break;
            case BTN_STRINGFUN:
                String memberKey2 =  MemberFunctionParamEnum.BTN_STRINGFUN.getMemberKey();
                allVal.put(memberKey2,getPageCache().get(memberKey2));
                break;
            case BTN_FIXSTRING:
                String memberKey3 = MemberFunctionParamEnum.BTN_FIXSTRING.getMemberKey();
                Object objVal3 = getValFromDataModel(memberKey3, null);
                allVal.put(memberKey3,objVal3);
                break;
            default:
                break;
        }

        String singleSelectMemFun2 = (String)getDataModel().getValue("singleselectmemfun2");
        DimGroup2ParamEnum dimGroup2ParamEnum = DimGroup2ParamEnum.getEnumByKey(singleSelectMemFun2);
        // The second argument follows the same mapping through DimGroup2ParamEnum, which has its
        // own member keys.
        switch (dimGroup2ParamEnum){
            case BTN_DIMGROUP2:
                String memberKey =  DimGroup2ParamEnum.BTN_DIMGROUP2.getMemberKey();
                allVal.put(memberKey,getPageCache().get(memberKey));
                break;
            case BTN_STRINGFUN2:
                String memberKey2 =  DimGroup2ParamEnum.BTN_STRINGFUN2.getMemberKey();
                allVal.put(memberKey2,getPageCache().get(memberKey2));
                break;
            case BTN_FIXSTRING2:
                String memberKey3 = DimGroup2ParamEnum.BTN_FIXSTRING2.getMemberKey();
                Object objVal3 = getValFromDataModel(memberKey3, null);
                allVal.put(memberKey3,objVal3);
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
        sb.append(RuleFunctionEnum.Concat.getName());

        sb.append('(');

        String singleSelectMemFun = (String)dataModel.getValue("singleselectmemfun");

        // The display text reads every option's value from the data model, even for options whose
        // saved value dealPageData takes from the page cache.
        Object value = dataModel.getValue(MemberFunctionParamEnum.getEnumByKey(singleSelectMemFun).getMemberKey());
        if(value != null){
            sb.append(value);
        }
        // A null value leaves its slot empty, so a first argument "a" with no second argument
        // renders as "(a,)".
        sb.append(',');

        String singleSelectMemFun2 = (String)dataModel.getValue("singleselectmemfun2");
        Object value2 = dataModel.getValue(DimGroup2ParamEnum.getEnumByKey(singleSelectMemFun2).getMemberKey());
        if(value2 != null){
            sb.append(value2);
        }
        sb.append(')');

        dataModel.setValue("functionresult",sb.toString());

    }

}
