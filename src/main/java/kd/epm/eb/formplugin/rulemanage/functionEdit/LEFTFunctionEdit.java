/*
 * Edits the arguments of a Left rule function: a member source and a length. The
 * singleselectmemfun field chooses which kind of member source is active. dealPageData and
 * updateFunctionShow both map that choice through MemberFunctionParamEnum to the matching member
 * key. dealPageData collects the active source's value and the length into a map.
 * updateFunctionShow joins the source value and the length into functionresult.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.MemberFunctionParamEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;

/**
 * Left : 函数功能截取成员前多少个字符
 * 截取自己
 * Left(被截取成员,截取位数)
 * 截取汇总层级成员或末级成员
 * Left(母成员/级别,截取位数)
 */
public class LEFTFunctionEdit extends AbstractFunctionEditPlugin {

	@Override
	boolean dealCheckData() {
		// The form passes its check exactly when checkDimGroupSingleButton passes; nothing else is
		// checked.
		return this.checkDimGroupSingleButton();
	}
	
	@Override
	public Map<String, Object> dealPageData() {
		Map<String, Object> allVal = new HashMap<String, Object>(16);
		String key;
		key = "singleselectmemfun";
		String singleSelectMemFun = (String) this.getDataModel().getValue(key);
		MemberFunctionParamEnum memberFunctionParamEnum =  MemberFunctionParamEnum.getEnumByKey(singleSelectMemFun);
		// Only the branch for the active source adds an entry, so values left in the other
		// sources' fields are not collected. Dimension-group and string-function values come from
		// the page cache, and a fixed string comes from the data model.
		switch (memberFunctionParamEnum) {
			case BTN_DIMGROUP :
				key = MemberFunctionParamEnum.BTN_DIMGROUP.getMemberKey();
				allVal.put(key, getPageCache().get(key));
				break;
			case BTN_STRINGFUN :
				key = MemberFunctionParamEnum.BTN_STRINGFUN.getMemberKey();
				allVal.put(key, getPageCache().get(key));
				break;
			case BTN_FIXSTRING :
				key = MemberFunctionParamEnum.BTN_FIXSTRING.getMemberKey();
				allVal.put(key, getValFromDataModel(key, null));
				break;
			default:
		}
		// The length is added whichever source is active.
		key = FunctionItemEnum.NUMLENGTH.getKey();
		allVal.put(key, getValFromDataModel(key, null));
		return allVal;
	}
	
	@Override
	public void updateFunctionShow() {
		IDataModel dataModel = this.getDataModel();
		StringBuilder sb = new StringBuilder();
		sb.append(RuleFunctionEnum.Left.getName());
		sb.append('(');

		String singleSelectMemFun = (String) dataModel.getValue("singleselectmemfun");
		// The display reads the active source's value from the data model under its member key. It
		// does this even for sources whose dealPageData value comes from the page cache.
		Object value = dataModel.getValue(MemberFunctionParamEnum.getEnumByKey(singleSelectMemFun).getMemberKey());
		if(value != null) {
			sb.append(value);
		}
		
		sb.append(',');

		Object numberLength = dataModel.getValue(FunctionItemEnum.NUMLENGTH.getKey());
		// The length is appended as stored, after the comma.
		sb.append(numberLength);
		sb.append(')');
		dataModel.setValue("functionresult", sb.toString());
	}
}
