/*
 * Edits the Sibling rule function, which has one dimension and one member. If the base plugin does
 * not handle a property change and the dimension changes, the member field and its page-cache
 * entries are cleared. updateFunctionShow writes "<name>(dimension name,member)" into
 * "functionresult", looking up the dimension name through the model cache.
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
* @Description: 兄弟成员
 */

public class SLFunctionEdit extends AbstractFunctionEditPlugin {

	@Override
	public boolean dealPropertyChange(PropertyChangedArgs e) {
		boolean dealed = super.dealPropertyChange(e);
		if(dealed)
			return dealed;
		String key = e.getProperty().getName();
		if(key.equals(FunctionItemEnum.DIMENSIONLIST.getKey())) {
			// The old member no longer belongs to the new dimension, so it is nulled in the model
			// and its cached keys are removed.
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
		sb.append(RuleFunctionEnum.Sibling.getName());
		sb.append('(');
		String dimNumber = (String) dataModel.getValue(FunctionItemEnum.DIMENSIONLIST.getKey());
		// Without a dimension number the name lookup is skipped and the slot stays blank.
		if(StringUtils.isNotEmpty(dimNumber)) {
			IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
			Dimension dimension = modelCache.getDimension(dimNumber);
			sb.append(dimension.getName());
		}
		sb.append(',');
		// A null member is appended as "null", e.g. "<name>(D,null)".
		sb.append((String)dataModel.getValue(FunctionItemEnum.DIMEMBER.getKey()));
		sb.append(')');
		dataModel.setValue("functionresult",sb.toString());
	}

}
