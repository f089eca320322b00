/*
 * Edits the XRange rule function, which takes two independent dimension/member pairs. In
 * dealPropertyChange each dimension field clears only its own member and cache keys; the second
 * pair uses the keys suffixed with 2. Both pairs therefore keep separate state and never reset
 * each other. updateFunctionShow writes "<name>(dimension1,member1,dimension2,member2)" into
 * "functionresult", resolving both dimension names through a single model cache.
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
* @Description: 矩形成员
 */

public class XRFunctionEdit extends AbstractFunctionEditPlugin {

	@Override
	public boolean dealPropertyChange(PropertyChangedArgs e) {
		boolean dealed = super.dealPropertyChange(e);
		if(dealed)
			return dealed;
		String key = e.getProperty().getName();
		if(key.equals(FunctionItemEnum.DIMENSIONLIST.getKey())) {
			// Changing the first dimension leaves the second pair's member and cache untouched.
			getDataModel().setValue(FunctionItemEnum.DIMEMBER.getKey(), null);
			getPageCache().remove(FunctionItemEnum.DIMEMBER.getKey());
			getPageCache().remove("childIsFun");
			getPageCache().remove("allvals_view_number");
		}else if(key.equals(FunctionItemEnum.DIMENSIONLIST2.getKey())) {
			// Mirror of the branch above for the second pair, using "childIsFun2" and
			// "allvals_view_number_2".
			getDataModel().setValue(FunctionItemEnum.DIMEMBER2.getKey(), null);
			getPageCache().remove(FunctionItemEnum.DIMEMBER2.getKey());
			getPageCache().remove("childIsFun2");
			getPageCache().remove("allvals_view_number_2");
		}
		return true;
	}

	@Override
	public void updateFunctionShow() {
		IDataModel dataModel = getDataModel();
		StringBuilder sb = new StringBuilder();
		sb.append(RuleFunctionEnum.XRange.getName());
		sb.append('(');
		String dimNumber = (String) dataModel.getValue(FunctionItemEnum.DIMENSIONLIST.getKey());
		// The cache helper is fetched once and shared by both lookups, even when neither dimension
		// is set.
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
		if(StringUtils.isNotEmpty(dimNumber)) {
			Dimension dimension = modelCache.getDimension(dimNumber);
			sb.append(dimension.getName());
		}
		
		sb.append(',');
		// A null member is appended as "null"; with only the first pair set, the output is
		// "<name>(A,m,,null)".
		sb.append((String)dataModel.getValue(FunctionItemEnum.DIMEMBER.getKey()));
		sb.append(',');
		
		String dimNumber2 = (String) dataModel.getValue(FunctionItemEnum.DIMENSIONLIST2.getKey());
		// An empty second dimension leaves its name slot blank, as for the first.
		if(StringUtils.isNotEmpty(dimNumber2)) {
			Dimension dimension = modelCache.getDimension(dimNumber2);
			sb.append(dimension.getName());
		}
		sb.append(',');
		sb.append((String)dataModel.getValue(FunctionItemEnum.DIMEMBER2.getKey()));
		sb.append(')');
		dataModel.setValue("functionresult", sb.toString());
	}

}
