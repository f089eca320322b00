/*
 * Builds the display text of an IsAttribute rule function, with dimension, attribute and
 * attribute-value arguments, and writes it into functionresult. Property changes the base plugin
 * leaves unhandled form a two-level cascade. A new dimension reloads the attribute choices and
 * clears the attribute; a new attribute clears the bound attribute value and its page-cache
 * entries. updateFunctionShow turns the dimension number into a name through the model cache. It
 * turns the attribute number into a name through a query on eb_customproperty for the current
 * model, and it appends the attribute value as stored.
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
 * IsAttribute(dimension, attribute, attributevalue) IsAttribute(维度，属性，属性值)
 */
public class IAFunctionEdit extends AbstractFunctionEditPlugin {

	@Override
	public void updateFunctionShow() {
		IDataModel dataModel = this.getDataModel();
		StringBuilder sb = new StringBuilder();
		sb.append(RuleFunctionEnum.IsAttribute.getName());
		sb.append('(');
		String dimNumber = (String) dataModel.getValue(FunctionItemEnum.DIMENSIONLIST.getKey());
		// An empty dimension number leaves the first argument blank and skips the cache lookup.
		if (StringUtils.isNotEmpty(dimNumber)) {
			IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
			Dimension dimension = modelCache.getDimension(dimNumber);
			sb.append(dimension.getName());
		}
		sb.append(',');
		String atNumber = (String) dataModel.getValue(FunctionItemEnum.ATTRIBUTE.getKey());
		// The attribute name is looked up by number within the current model only. An empty
		// attribute leaves the second argument blank.
		if (StringUtils.isNotEmpty(atNumber)) {
			long modelId = getModelId();
			QFBuilder qf = new QFBuilder("model", "=", modelId);
			qf.add(new QFilter("number","=",atNumber));
			DynamicObject atDoj = QueryServiceHelper.queryOne( "eb_customproperty", "id,number,name,dimension,dseq,version", qf.toArray());
			sb.append(atDoj.getString("name"));
		}
		sb.append(',');
		// The attribute value is appended exactly as entered, without any lookup.
		String attributeVal = (String) dataModel.getValue(FunctionItemEnum.ATTRIBUTEVAL.getKey());
		sb.append(attributeVal);
		sb.append(')');
		dataModel.setValue("functionresult", sb.toString());
	}

	@Override
	public boolean dealPropertyChange(PropertyChangedArgs e) {
		// Changes the base plugin handled return true right away.
		boolean dealEd = super.dealPropertyChange(e);
		if(dealEd) {
			return true;
		}
		String propName = e.getProperty().getName();
		// A dimension change reloads the attribute choices for that dimension and clears the
		// chosen attribute. An attribute change instead clears the attribute value and its two
		// page-cache entries.
		if (propName.equals(FunctionItemEnum.DIMENSIONLIST.getKey())) {
			//下拉选择维度影响属性下拉框
			updatePropList((String) e.getChangeSet()[0].getNewValue());
			//清空属性下拉框
			this.getDataModel().setValue(FunctionItemEnum.ATTRIBUTE.getKey(), null);
			//清空缓存
			this.getPageCache().remove("allvals_view_number");
		}else if(propName.equals(FunctionItemEnum.ATTRIBUTE.getKey())){

			// 清空绑定值
			this.getDataModel().setValue(FunctionItemEnum.ATTRIBUTEVAL.getKey(), null);

			//清换缓存
			this.getPageCache().remove(FunctionItemEnum.ATTRIBUTEVAL.getKey());
			this.getPageCache().remove("childIsFunByAttributeVal");
		}
		// Returns true whether or not the property was one of the two handled here.
		return true;
	}
}
