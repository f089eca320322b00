/*
 * Builds the display text of an IsChild rule function, with dimension and member arguments, in
 * functionresult. When the base plugin does not handle a property change, a new dimension clears
 * the member field and one page-cache entry. updateFunctionShow finds the dimension name by
 * scanning the cached dimension list for a matching number. It writes a single space in place of a
 * null dimension or member.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit;

import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;

public class ICFunctionEdit extends AbstractFunctionEditPlugin {

	@Override
	public boolean dealPropertyChange(PropertyChangedArgs e) {
		boolean dealed = super.dealPropertyChange(e);
		if(dealed) {
			return dealed;
		}
		
		String propName = e.getProperty().getName();
		//下拉选择维度影响维度成员
		if (propName.equals(FunctionItemEnum.DIMENSIONLIST.getKey())) {
			// Only the member value and the one cache entry are cleared here.
			this.getDataModel().setValue(FunctionItemEnum.DIMEMBER.getKey(), null);
			
			//清空缓存
			this.getPageCache().remove("allvals_view_number");
			
		}
		return true;
	
	}

	@Override
	public void updateFunctionShow() {
		StringBuilder sb = new StringBuilder(RuleFunctionEnum.IsChild.getName());
		sb.append('(');
		IDataModel dataModel = this.getDataModel();
		String dimNum = (String) dataModel.getValue(FunctionItemEnum.DIMENSIONLIST.getKey());
		if (dimNum != null) {
			// The list is scanned until the first dimension whose number equals the stored one.
			// With no match, nothing is appended before the comma.
			List<Dimension> dimInfo = this.getDimensinoListCache();
			for (Dimension dimension : dimInfo) {
				if (dimension.getNumber().equals(dimNum)) {
					sb.append(dimension.getName());
					break;
				}
			}
		} else {
			// A null argument shows as one space, so with nothing chosen the text becomes the
			// function name followed by "( , )".
			sb.append(' ');
		}
		sb.append(',');
		String membNum = (String) dataModel.getValue(FunctionItemEnum.DIMEMBER.getKey());
		if (membNum != null) {
			sb.append(membNum);
		} else {
			sb.append(' ');
		}
		sb.append(')');
		dataModel.setValue("functionresult", sb.toString());
		
	}

}
