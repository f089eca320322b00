/*
 * Edits the Relative rule function, which has one dimension and one member. When the base plugin
 * does not handle a property change and the dimension changes, the member field and its page-cache
 * entries are cleared. updateFunctionShow writes "<name>(dimension name,member)" into
 * "functionresult", resolving the dimension name through the model cache.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 
* @Description: 相对成员
 */

public class REFunctionEdit extends AbstractFunctionEditPlugin {

	@Override
	public boolean dealPropertyChange(PropertyChangedArgs e) {
		boolean dealed = super.dealPropertyChange(e);
		if(dealed)
			return dealed;
		String key = e.getProperty().getName();
		if(key.equals(FunctionItemEnum.DIMENSIONLIST.getKey())) {
			// A member picked under the previous dimension is invalid for the new one, so it is
			// nulled in the model and dropped from the cache.
			getDataModel().setValue(FunctionItemEnum.DIMEMBER.getKey(), null);
			getPageCache().remove(FunctionItemEnum.DIMEMBER.getKey());
			getPageCache().remove("childIsFun");
			getPageCache().remove("allvals_view_number");
		}
		return true;
	}

	@Override
	public void updateFunctionShow() {
		IDataModel dataModel = getDataModel();
		StringBuilder sb = new StringBuilder();
		sb.append(RuleFunctionEnum.Relative.getName());
		sb.append('(');
		String dimNumber = (String) dataModel.getValue(FunctionItemEnum.DIMENSIONLIST.getKey());
		// The cache lookup runs only for a non-empty dimension number; otherwise the slot stays
		// blank.
		if(StringUtils.isNotEmpty(dimNumber)) {
			IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
			Dimension dimension = modelCache.getDimension(dimNumber);
			sb.append(dimension.getName());
		}
		sb.append(',');
		// StringBuilder.append of a null String writes the text "null", so an unset member shows
		// as "<name>(D,null)".
		sb.append((String)dataModel.getValue(FunctionItemEnum.DIMEMBER.getKey()));
		sb.append(')');
		
		dataModel.setValue("functionresult", sb.toString());
		
	}

}
