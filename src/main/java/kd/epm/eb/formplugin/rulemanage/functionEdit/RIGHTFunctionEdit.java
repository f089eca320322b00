/*
 * Builds the Right string function from a source argument and a length. A radio value,
 * "singleselectmemfun", picks the source: a dimension group, a string function, or a fixed string.
 * dealPageData packs the chosen source's value together with the length into a map for the caller.
 * updateFunctionShow reads the same choice to format "<name>(source,length)" into
 * "functionresult". Validation is delegated to checkDimGroupSingleButton.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.MemberFunctionParamEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;

/**
 * 
* @Description: RIGHT
 */

public class RIGHTFunctionEdit extends AbstractFunctionEditPlugin {

	@Override
	boolean dealCheckData() {
		return checkDimGroupSingleButton();
	}

	@Override
	public Map<String, Object> dealPageData() {
		// Holds at most two entries: the selected source and the length.
		Map<String, Object> allVal = new HashMap<>(16);
		//选中的哪一项
		String singleSelectMemFun = (String) getDataModel().getValue("singleselectmemfun");
		MemberFunctionParamEnum memberFunctionParamEnum = MemberFunctionParamEnum.getEnumByKey(singleSelectMemFun);
		// Switching on a null enum throws NullPointerException, so the radio value must resolve to
		// a constant; any constant not listed here adds no source entry.
		switch (memberFunctionParamEnum){
			case BTN_DIMGROUP:{
				String memberKey = MemberFunctionParamEnum.BTN_DIMGROUP.getMemberKey();
				// Dimension-group and string-function values are read from the page cache under
				// the member key, not from the data model.
				allVal.put(memberKey,getPageCache().get(memberKey));
				break;
			}
			case BTN_STRINGFUN:{
				String memberKey = MemberFunctionParamEnum.BTN_STRINGFUN.getMemberKey();
				allVal.put(memberKey,getPageCache().get(memberKey));
				break;
			}
			case BTN_FIXSTRING:{
				String memberKey = MemberFunctionParamEnum.BTN_FIXSTRING.getMemberKey();
				// A fixed string is typed into the form, so its value is taken from the data model
				// instead.
				allVal.put(memberKey,getValFromDataModel(memberKey,null));
				break;
			}
		}
		String numLengthKey = FunctionItemEnum.NUMLENGTH.getKey();
		// The length is added whatever source is selected.
		allVal.put(numLengthKey,getValFromDataModel(numLengthKey,null));
		return allVal;

	}
	@Override
	public void updateFunctionShow() {
		IDataModel dataModel = getDataModel();
		StringBuilder sb = new StringBuilder();
		sb.append(RuleFunctionEnum.Right.getName());
		sb.append('(');
		String singleSelectMemFun = (String) dataModel.getValue("singleselectmemfun");
		// The same radio value picks which model field supplies the first argument, so it must
		// resolve to an enum constant here as well.
		Object value = dataModel.getValue(MemberFunctionParamEnum.getEnumByKey(singleSelectMemFun).getMemberKey());
		if(value!=null) {
			sb.append(value);
		}
		sb.append(',');
		Object numberLength = dataModel.getValue(FunctionItemEnum.NUMLENGTH.getKey());
		// A null length is appended as the text "null".
		sb.append(numberLength);
		sb.append(')');
		dataModel.setValue("functionresult", sb.toString());
	}

}
