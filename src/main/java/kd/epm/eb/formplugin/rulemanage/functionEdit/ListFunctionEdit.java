/*
 * Builds the display text of a List rule function, with dimension and member-range arguments, and
 * stores it in functionresult. When the base plugin does not take a property change, a new
 * dimension clears the member range and its page-cache entries. updateFunctionShow resolves the
 * dimension number to a name through the model cache and appends the range text after a comma.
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
 * List(Dimension,Member-Member) : 函数功能读取一组维度成员。
 * List(维度,成员-成员)
 */
public class ListFunctionEdit extends AbstractFunctionEditPlugin {

	@Override
	public boolean dealPropertyChange(PropertyChangedArgs e) {
		// A change handled by the base plugin returns immediately, so the range is kept.
		boolean dealed = super.dealPropertyChange(e);
		if(dealed) {
			return dealed;
		}
		String key = e.getProperty().getName();
		//下拉选择维度影响维度成员
		if(key.equals(FunctionItemEnum.DIMENSIONLIST.getKey())) {
			// The range field, not a single-member field, is what depends on the dimension here,
			// so it is cleared along with its cache entries.
			this.getDataModel().setValue(FunctionItemEnum.DIMEMBERRANGE.getKey(), null);
			//清空缓存
			this.getPageCache().remove(FunctionItemEnum.DIMEMBERRANGE.getKey());
			this.getPageCache().remove("childIsFun");
			this.getPageCache().remove("allvals_view_number");
		}
		return true;
	}

	@Override
	public void updateFunctionShow() {
		IDataModel dataModel = this.getDataModel();
		StringBuilder sb = new StringBuilder();
		sb.append(RuleFunctionEnum.List.getName());
		sb.append('(');
		
		String dimNumber = (String)dataModel.getValue(FunctionItemEnum.DIMENSIONLIST.getKey());
		// An empty dimension number skips the lookup and leaves the first argument blank.
		if(StringUtils.isNotEmpty(dimNumber)) {
			IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
			Dimension dimension = modelCache.getDimension(dimNumber);
			sb.append(dimension.getName());
		}
		
		sb.append(',');
		sb.append((String)dataModel.getValue(FunctionItemEnum.DIMEMBERRANGE.getKey()));
		sb.append(')');
		
		dataModel.setValue("functionresult", sb.toString());
	}
}
