/*
 * Builds the display text of a GetAttribute rule function, with dimension, member and attribute
 * arguments, and writes it into the functionresult field. Property changes go to the base plugin
 * first. Only when it does not handle one does this class react to a new dimension: it reloads the
 * attribute choices and clears the member, the attribute and the related page-cache entries.
 * updateFunctionShow reads the stored dimension number, member and attribute number. It turns both
 * numbers into display names and joins the three values between parentheses.
 */
package kd.epm.eb.formplugin.rulemanage.functionEdit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

/**
 * GetAttribute(Dimension,Member,Attribute) : 函数功能获取某个自定义属性值
 * GetAttribute(维度,成员,属性值)
 */
public class GABFunctionEdit extends AbstractFunctionEditPlugin {

	@Override
	public boolean dealPropertyChange(PropertyChangedArgs e) {
		// When the base plugin has already handled the change, its result is returned at once and
		// none of the dimension-dependent clearing below runs.
		boolean dealed = super.dealPropertyChange(e);
		if(dealed) {
			return dealed;
		}
		String key = e.getProperty().getName();
		//下拉选择维度影响属性下拉框
		if(key.equals(FunctionItemEnum.DIMENSIONLIST.getKey())) {
			// The attribute choices are rebuilt for the newly chosen dimension before the old
			// attribute value is cleared.
			updatePropList((String) e.getChangeSet()[0].getNewValue());
			//清空成员数据
			this.getDataModel().setValue(FunctionItemEnum.DIMEMBER.getKey(), null);
			//清空属性下拉框
			this.getDataModel().setValue(FunctionItemEnum.ATTRIBUTE.getKey(), null);
			//清空缓存
			this.getPageCache().remove(FunctionItemEnum.DIMEMBER.getKey());
			this.getPageCache().remove("childIsFun");
			this.getPageCache().remove("allvals_view_number");
		}
		// Returns true even for properties this class does not react to.
		return true;
	}

	@Override
	public void updateFunctionShow() {
		IDataModel dataModel = this.getDataModel();
		StringBuilder sb = new StringBuilder();
		sb.append(RuleFunctionEnum.GetAttribute.getName());
		sb.append('(');

		String dimNumber = (String)dataModel.getValue(FunctionItemEnum.DIMENSIONLIST.getKey());
		if(StringUtils.isNotEmpty(dimNumber)) {
			// The dimension's display name comes from the model cache for the current model id. An
			// empty dimension number leaves nothing between the opening parenthesis and the first
			// comma.
			IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
			Dimension dimension = modelCache.getDimension(dimNumber);
			sb.append(dimension.getName());
		}
		sb.append(',');
		sb.append((String)dataModel.getValue(FunctionItemEnum.DIMEMBER.getKey()));
		sb.append(',');
		String atNumber = (String)dataModel.getValue(FunctionItemEnum.ATTRIBUTE.getKey());
		if(StringUtils.isNotEmpty(atNumber)) {
			long modelId = getModelId();
			// The attribute row in eb_customproperty is matched on both the current model and the
			// attribute number. The same number in another model is therefore not picked up.
			QFBuilder qf = new QFBuilder("model", "=", modelId);
			qf.add(new QFilter("number","=",atNumber));
			DynamicObject atDoj = QueryServiceHelper.queryOne( "eb_customproperty", "id,number,name", qf.toArray());
			sb.append(atDoj.getString("name"));
		}

		sb.append(')');
		dataModel.setValue("functionresult", sb.toString());
	}
}
