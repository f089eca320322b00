/*
 * Builds the display text of a GetName rule function, with dimension and member arguments, and
 * stores it in functionresult. After the base plugin declines a property change, a new dimension
 * clears the member field and its page-cache entries, because the member depends on the dimension.
 * updateFunctionShow resolves the dimension number to its name through the model cache and appends
 * the member value after a comma.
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
 * GetName(Dimension,Member) : 函数功能返回成员的名称。
 * GetName(维度,成员)
 */
public class GNAMEFunctionEdit extends AbstractFunctionEditPlugin {

	@Override
	public boolean dealPropertyChange(PropertyChangedArgs e) {
		// A change already handled by the base plugin is returned straight away, so the member is
		// not cleared twice.
		boolean dealed = super.dealPropertyChange(e);
		if(dealed) {
			return dealed;
		}
		String key = e.getProperty().getName();
		//下拉选择维度影响维度成员
		if(key.equals(FunctionItemEnum.DIMENSIONLIST.getKey())) {
			// The member value and its page-cache entries are cleared together.
			this.getDataModel().setValue(FunctionItemEnum.DIMEMBER.getKey(), null);
			//清空缓存
			this.getPageCache().remove(FunctionItemEnum.DIMEMBER.getKey());
			this.getPageCache().remove("childIsFun");
			this.getPageCache().remove("allvals_view_number");
		}
		return true;
	}

	@Override
	public void updateFunctionShow() {
		IDataModel dataModel = this.getDataModel();
		StringBuilder sb = new StringBuilder();
		sb.append(RuleFunctionEnum.GetName.getName());
		sb.append('(');
		
		String dimNumber = (String)dataModel.getValue(FunctionItemEnum.DIMENSIONLIST.getKey());
		if(StringUtils.isNotEmpty(dimNumber)) {
			// Only a non-empty dimension number is looked up. Otherwise the text has nothing
			// before the comma.
			IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
			Dimension dimension = modelCache.getDimension(dimNumber);
			sb.append(dimension.getName());
		}
		
		sb.append(',');
		sb.append((String)dataModel.getValue(FunctionItemEnum.DIMEMBER.getKey()));
		sb.append(')');
		
		dataModel.setValue("functionresult", sb.toString());
	}
}
