/*
 * Builds the display text of a GetNumber rule function, with dimension and member arguments, and
 * places it in functionresult. Property changes the base plugin leaves unhandled are checked for a
 * new dimension, which empties the member field and drops its page-cache entries.
 * updateFunctionShow looks up the dimension's name in the model cache by its number, then appends
 * a comma and the member value.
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
 * GetNumber(Dimension,Member) : 函数功能返回成员的编码。
 * GetNumber(维度,成员)
 */
public class GNUMFunctionEdit extends AbstractFunctionEditPlugin {

	@Override
	public boolean dealPropertyChange(PropertyChangedArgs e) {

		// A true result from the base plugin means the change is fully handled, so it is returned
		// without the steps below.
		boolean dealed = super.dealPropertyChange(e);
		if(dealed) {
			return dealed;
		}
		String key = e.getProperty().getName();
		//下拉选择维度影响维度成员
		if(key.equals(FunctionItemEnum.DIMENSIONLIST.getKey())) {
			// The member value is cleared together with its cached entries.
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
		sb.append(RuleFunctionEnum.GetNumber.getName());
		sb.append('(');
		
		String dimNumber = (String)dataModel.getValue(FunctionItemEnum.DIMENSIONLIST.getKey());
		if(StringUtils.isNotEmpty(dimNumber)) {
			// The lookup is skipped for an empty dimension number, which leaves the first argument
			// blank.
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
